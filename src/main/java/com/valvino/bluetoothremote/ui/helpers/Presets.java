/*
 * Stores, lists, loads and deletes named presets through Wrapper, using the activity passed to the
 * constructor. Each preset is a map of setting labels to values, saved as a JSON string under its
 * own key in the "savedPresets" preferences file.
 */
package com.valvino.bluetoothremote.ui.helpers;

import android.app.Activity;

import com.valvino.bluetoothremote.MainActivity;

import java.util.Map;

public class Presets extends MainActivity {
    private static Map<String, String> savedPresets;
    private final Activity act;
    private String[] savedPresetKeys;

    public Presets(Activity activity) {
        act = activity;
    }

    public void saveAsPreset(String key, Map<String, String> currentSettings) {
        Wrapper.serialize(act, currentSettings, "savedPresets", key);
    }

    public String[] getSavedPresetKeys() {
        savedPresetKeys = Wrapper.getKeys(act, "savedPresets");
        return savedPresetKeys;
    }

    public void deletePreset(String key) {
        Wrapper.deleteSharedPreferenceKey(act, "savedPresets", key);
    }

    /**
     * Returns an empty map, not null, when no preset is saved under the key.
     */
    public Map getPreset(String key) {
        return Wrapper.deserialize(act, "savedPresets", key);
    }
}
