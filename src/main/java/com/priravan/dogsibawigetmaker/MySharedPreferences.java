/*
 * Wraps one private shared-preferences file for reading and writing string, boolean and int values
 * by key. Each put commits at once, and each getValue returns the given default when the key is
 * absent or reading it throws.
 */
package com.priravan.dogsibawigetmaker;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreferences {
    public  static final String PREF_MAIN_RATE = "PREF_MAIN_RATE";
    public  static final String PREF_MAIN_RATE_COUNT = "PREF_MAIN_RATE_COUNT";

    private final String PREF_NAME = "com.priravan.dogsibawigetmaker";

    /**
     * Static, so every instance reads and writes through the context from the most recent
     * constructor call.
     */
    static Context mContext;

    public MySharedPreferences(Context c)
    {
        mContext = c;
    }

    public void put(String key, String value)
    {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(key, value);
        // commit writes synchronously before returning, so a read that follows sees the value.
        editor.commit();
    }
    public void put(String key,boolean value)
    {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(key, value);
        editor.commit();
    }
    public void put(String key,int value)
    {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(key, value);
        editor.commit();
    }
    public String getValue(String key, String dftValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Reading a key stored as another type throws ClassCastException, which the catch turns
        // into the default; e.g. getValue("visible", "x") on a stored boolean returns "x".
        try
        {
            return pref.getString(key, dftValue);
        }
        catch (Exception e)
        {
            return dftValue;
        }
    }

    public int getValue(String key, int dftValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        try
        {
            return pref.getInt(key, dftValue);
        }
        catch (Exception e)
        {
            return dftValue;
        }
    }
    public boolean getValue(String key, boolean dftValue) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        try
        {
            return pref.getBoolean(key, dftValue);
        }
        catch (Exception e)
        {
            return dftValue;
        }
    }

    /**
     * Removes every key in the file; SettingActivity's reset button calls this.
     */
    public void clear(){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }
}
