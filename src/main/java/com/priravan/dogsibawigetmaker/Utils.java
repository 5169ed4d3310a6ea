/*
 * Saves and restores widget layouts and item choices in the app's private Android storage, and
 * supplies a shared random number source. It has two file formats, each with its own file. newSave
 * and newLoad store each layout's settings map as JSON. saveLayouts and getLayouts store each
 * layout as a record of comma-separated fields. Each load method reads only what its matching save
 * method writes. Item choices are kept as one JSON string under the "items" preference key, and
 * all of this hangs off one lazily created instance reached through I().
 */
package com.priravan.dogsibawigetmaker;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Created on the first call to I() and reused by every later call.
	 */
	private static Utils instance = null;

    int nRating;
    Random mRandom = null;

    public float fGlobalScale = 0.0f;

    /**
     * Returns the shared instance, creating it on first use; the methods below also reach Log
     * through it.
     */
    public static Utils I() {
        if(instance == null) {
            instance = new Utils();
        }

        return instance;
    }

    public void newSave(Context con, ArrayList<ShibaLayout> arryShibaLayouts) {
        try {
            // MODE_PRIVATE replaces the file's previous contents, so after a save the file holds
            // only the passed list; an empty list leaves an empty file, which newLoad reads back
            // as no layouts.
            FileOutputStream fileOS = con.openFileOutput("shibaoption.txt", Context.MODE_PRIVATE);

            StringBuilder data = new StringBuilder("");
            for( ShibaLayout layout : arryShibaLayouts )
            {
                // Each layout is written as one JSON object followed by "@", which newLoad splits
                // on. An "@" in a text is written as its JSON unicode escape.
                JSONObject obj = new JSONObject( layout.mSettings.getMap() );
                data.append( obj.toString().replace( "@", "\\u0040" ) );
                data.append( "@" );
            }

            // getBytes and the matching new String in newLoad both use the platform default
            // charset, so text round-trips on the same device.
            fileOS.write( data.toString().getBytes() );
            fileOS.close();

            Utils.I().Log("", "saveLayouts" + arryShibaLayouts.size());

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<ShibaLayout> newLoad(Context context) {
        ArrayList<ShibaLayout> arryShiba = new ArrayList<ShibaLayout>();
        // The resource block closes the stream on every exit; if nothing has been saved yet,
        // FileNotFoundException is caught and an empty list is returned.
        try (FileInputStream fileIS = context.openFileInput("shibaoption.txt")) {

            // An empty file returns an empty list before any buffer is allocated.
            if(fileIS.available() < 1) {
                return arryShiba;
            }

            // The buffer is sized to the byte count available() reports for the file.
            byte[] data = new byte[fileIS.available()];
            while (fileIS.read(data) != -1);

            String sData = new String(data);

            Utils.I().Log("", sData);

            // Because "@" inside values was escaped on save, splitting only cuts between records;
            // e.g. "{"a":1}@{"b":2}@" gives two pieces, since split drops the trailing empty
            // string.
            String[] aSplit = sData.split("@");
            for ( String sSplit : aSplit )
            {
                if ( sSplit == null || sSplit.isEmpty() )
                    continue;

                Utils.I().Log("", sSplit);

                // A malformed record throws JSONException, which ends the loop; layouts built
                // before it are still returned.
                JSONObject obj = new JSONObject( sSplit );
                ShibaSettings settings = new ShibaSettings( obj );
                arryShiba.add(new ShibaLayout(context, settings));
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Utils.I().Log("", "getLayouts" + arryShiba.size());
        return arryShiba;
    }

	public void saveLayouts(Context con, ArrayList<ShibaLayout> arryShibaLayouts) {
		try {
			FileOutputStream fileOS = con.openFileOutput("halayouts.txt", Context.MODE_PRIVATE);

			StringBuilder data = new StringBuilder("");
			for(ShibaLayout layout : arryShibaLayouts) {
				// This append order fixes each field's position in the record. 0 is the type, 1
				// and 2 the right and left texts, 3 and 4 the position, 5 and 6 the fast and club
				// flags, 7 and 8 the left and right types, 9 the glasses and 10 the clock flag. Each
				// record ends with ";". The texts are URI-encoded, so a "," or ";" in them stays in
				// its field.
				data.append(layout.mSettings.nType);
				data.append(",");
				data.append(Uri.encode(layout.mSettings.textRight));
				data.append(",");
				data.append(Uri.encode(layout.mSettings.textLeft));
				data.append(",");
				data.append(layout.mSettings.iX);
				data.append(",");
				data.append(layout.mSettings.iY);
				data.append(",");
				data.append(layout.mSettings.optionFast);
				data.append(",");
				data.append(layout.mSettings.optionClub);
                data.append(",");
                data.append(layout.mSettings.typeLeft);
                data.append(",");
                data.append(layout.mSettings.typeRight);
                data.append(",");
                data.append(layout.mSettings.optionGlasses);
                data.append(",");
                data.append(layout.mSettings.isClock);
				data.append(";");
			}

            fileOS.write(data.toString().getBytes());
			fileOS.close();

            Utils.I().Log("", "saveLayouts" + arryShibaLayouts.size());

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<ShibaLayout> getLayouts(Context context) {
		ArrayList<ShibaLayout> arryShiba = new ArrayList<ShibaLayout>();
		// Same empty and missing-file handling as newLoad, but for the comma-separated file.
		try (FileInputStream fileIS = context.openFileInput("halayouts.txt")) {

            if(fileIS.available() < 1) {
                return arryShiba;
            }

			byte[] data = new byte[fileIS.available()];
			while (fileIS.read(data) != -1);

			String sData = new String(data);

            Utils.I().Log("", sData);

			// Uri.encode turns "," and ";" in texts into percent escapes, so a record
			// "1,ab,cd,10,20,true,false,1,2,0,false;" splits cleanly into 11 fields.
			String[] aSplit = sData.split(";");
			for(String sSplit : aSplit) {
                if(sSplit == null || sSplit.isEmpty())
                    continue;

                Utils.I().Log("", sSplit);

                String[] asSplit = sSplit.split(",");
				boolean fast = false, club = false, clock = false;
                // These defaults stand for fields that a shorter record lacks.
                int rType = 1, lType = 1, Glasses = 0;

                // older records carry fewer fields; missing ones keep their defaults
                if(asSplit.length > 5) {
					fast = Boolean.parseBoolean(asSplit[5]);
					club = Boolean.parseBoolean(asSplit[6]);
				}
                if(asSplit.length > 7) {
                    lType = Integer.parseInt(asSplit[7]);
                    rType = Integer.parseInt(asSplit[8]);
                }
                // An 11-field record reaches this branch, which reads indexes 9 and 10.
                if(asSplit.length > 9) {
                    Glasses = Integer.parseInt(asSplit[9]);
                    clock = Boolean.parseBoolean(asSplit[10]);
                }

				ShibaSettings settings = new ShibaSettings();
				// Texts are decoded back from the percent escapes applied in saveLayouts.
				settings.textRight = Uri.decode(asSplit[1]);
				settings.textLeft = Uri.decode(asSplit[2]);
				settings.optionFast = fast;
				settings.optionClub = club;
                settings.optionGlasses = Glasses;
				settings.nType = Integer.parseInt(asSplit[0]);
				settings.typeRight = rType;
                settings.typeLeft = lType;
				settings.iX = Integer.parseInt(asSplit[3]);
				settings.iY = Integer.parseInt(asSplit[4]);
				settings.isClock = clock;
				arryShiba.add(new ShibaLayout(context, settings));
            }

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

        Utils.I().Log("", "getLayouts" + arryShiba.size());
        return arryShiba;
	}

    public void initItems(Context con)
    {
        MySharedPreferences pref = new MySharedPreferences( con );
        // An empty string is not valid JSON, so the next loadItems call hits its catch and returns
        // an empty map.
        pref.put("items", "");
    }

    public void saveItems(Context con, Map<String, String> items)
    {
        // Every map entry is stored, but loadItems reads back only the "hats" and "glasses" keys.
        JSONObject jsonObject = new JSONObject(items);

        MySharedPreferences pref = new MySharedPreferences( con );
        pref.put("items", jsonObject.toString() );
    }

    public Map<String, String> loadItems(Context con)
    {
        Map<String, String> returnValue = new HashMap<String, String>();
        MySharedPreferences pref = new MySharedPreferences( con );
        String sts = pref.getValue("items", "");

        try {
            // If "hats" is present but "glasses" is missing, getString throws after "hats" is
            // already stored, so the caller gets a map with only "hats".
            JSONObject json = new JSONObject(sts);
            returnValue.put( "hats", json.getString( "hats" ) );
            returnValue.put( "glasses", json.getString( "glasses" ) );
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return returnValue;
    }

    // logging is disabled
    public void Log(String tag, String message) {
    }

    /**
     * The result lies from ncoeff to ncoeff + nrange - 1; e.g. (3, 5) yields 5, 6 or 7. nrange
     * must be positive, or nextInt throws IllegalArgumentException.
     */
    public int getRandom(int nrange, int ncoeff) {
        // The Random is created on first use and shared by all later calls.
        if(mRandom == null)
            mRandom = new Random();
        return mRandom.nextInt(nrange) + ncoeff;
    }
}
