/*
 * Static helpers keep string maps in a private SharedPreferences file named by spName, storing one
 * JSON string per key and using Gson for the conversion. Presets uses them with the "savedPresets"
 * file.
 */
package com.valvino.bluetoothremote.ui.helpers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.valvino.bluetoothremote.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class Wrapper extends MainActivity {

    public static Map deserialize(Activity activity, String spName, String spKey) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(spName, MODE_PRIVATE);
        // A missing key falls back to the JSON of an empty HashMap, so an absent entry
        // deserializes to an empty map rather than null.
        String jsonString = sharedPreferences.getString(spKey, (new Gson()).toJson(new HashMap()));

        // type token keeps the generic map type for Gson
        TypeToken<HashMap<String, String>> token = new TypeToken<HashMap<String, String>>() {};

        Log.i("Wrapper", "token: " + token);

        // A stored string that is not a JSON object makes Gson throw a JsonSyntaxException.
        return (new Gson()).fromJson(jsonString, token.getType());
    }

    public static void serialize(Activity activity,  Map<String, String> object, String spName, String spKey) {
        // Null values are written too, so a device saved without a name keeps its entry.
        String jsonString = new GsonBuilder().serializeNulls().create().toJson(object);
        Log.i("ScanFragment", "jsonString: " + jsonString);

        SharedPreferences sharedPreferences = activity.getSharedPreferences(spName, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(spKey, jsonString);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getKeys or deserialize already sees the new value.
        editor.apply();
    }

    public static String[] getKeys(Activity activity, String spName) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(spName, MODE_PRIVATE);
        // Every key in the file is returned, so anything else stored in that file also shows up as
        // a preset name.
        return sharedPreferences.getAll().keySet().toArray(new String[0]);
    }

    public static void deleteSharedPreferenceKey(Activity activity, String spName, String spKey) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(spName, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(spKey);
        editor.apply();
    }
}
