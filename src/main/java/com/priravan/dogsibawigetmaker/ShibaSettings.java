/*
 * Holds one layout's display settings: side texts and their types, position, speed and club flags,
 * glasses and hat numbers, clock flag and kind. getMap writes every field as a string under its
 * own name. The JSON constructor reads those same names back and parses numbers and booleans from
 * their strings.
 */
package com.priravan.dogsibawigetmaker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShibaSettings {
    public String  textRight;
    public int typeRight;
    public String  textLeft;
    public int typeLeft;
    public int iX, iY;
    public boolean   optionFast;
    public boolean   optionClub;
    public int optionGlasses;
    public int optionHat;
    public boolean isClock;
    public int nType;

    public ShibaSettings( ) {
        this.nType = 0;
        this.textRight = "";
        this.typeRight = 0;
        this.textLeft = "";
        this.typeLeft = 0;
        this.iX = 0;
        this.iY = 0;
        this.optionFast = false;
        this.optionClub = false;
        this.optionGlasses = 0;
        this.optionHat = 0;
        this.isClock = false;
    }

    // json에서 세팅정보 변환
    public ShibaSettings( JSONObject json ) {
        // Defaults are set first because a missing key throws JSONException, which stops parsing
        // at that key. Example: JSON without "iX" keeps both texts and types and leaves iX and
        // every later field at default. A non-numeric integer field other than glasses or hat
        // throws NumberFormatException, which is not caught here.
        this.nType = 0;
        this.textRight = "";
        this.typeRight = 0;
        this.textLeft = "";
        this.typeLeft = 0;
        this.iX = 0;
        this.iY = 0;
        this.optionFast = false;
        this.optionClub = false;
        this.optionGlasses = 0;
        this.optionHat = 0;
        this.isClock = false;
        try {
             this.textRight = json.getString("textRight") ;
             this.textLeft = json.getString("textLeft");
             this.typeRight = Integer.parseInt(json.getString("typeRight"));
             this.typeLeft = Integer.parseInt(json.getString("typeLeft"));
             this.iX = Integer.parseInt(json.getString("iX"));
             this.iY = Integer.parseInt(json.getString("iY"));
             // parseBoolean returns true only for "true", ignoring case, and false for any other
             // string.
             this.optionFast = Boolean.parseBoolean(json.getString("optionFast"));
             this.optionClub = Boolean.parseBoolean(json.getString("optionClub"));
                // older settings stored these options as booleans
                try {
                    // Example: "2" gives 2. "true" fails integer parsing and gives 1, and "false"
                    // gives 0.
                    this.optionGlasses = Integer.parseInt(json.getString("optionGlasses"));
                }catch( NumberFormatException e){
                    this.optionGlasses = Boolean.parseBoolean(json.getString("optionGlasses"))?1:0;
                }
                try {
                    this.optionHat = Integer.parseInt(json.getString("optionHat"));
                }catch( NumberFormatException e){
                    this.optionHat = Boolean.parseBoolean(json.getString("optionHat"))?1:0;
                }
                this.isClock = Boolean.parseBoolean(json.getString("isClock"));
            this.nType = Integer.parseInt(json.getString("nType"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 세팅값을 맵스트링으로 변환
    public Map<String, String> getMap( ) {
        // Every value is stored as a string, with booleans as "true" or "false". These are the
        // forms the JSON constructor parses back.
        Map<String, String> arguments = new HashMap<String, String>();
        arguments.put("textRight", this.textRight);
        arguments.put("textLeft", this.textLeft);
        arguments.put("typeRight", String.valueOf(this.typeRight));
        arguments.put("typeLeft", String.valueOf(this.typeLeft));
        arguments.put("iX", String.valueOf(this.iX));
        arguments.put("iY", String.valueOf(this.iY));
        arguments.put("optionFast", String.valueOf(this.optionFast));
        arguments.put("optionClub", String.valueOf(this.optionClub));
        arguments.put("optionGlasses", String.valueOf(this.optionGlasses));
        arguments.put("optionHat", String.valueOf(this.optionHat));
        arguments.put("isClock", String.valueOf(this.isClock));
        arguments.put("nType", String.valueOf(this.nType));
        return arguments;
    }
}
