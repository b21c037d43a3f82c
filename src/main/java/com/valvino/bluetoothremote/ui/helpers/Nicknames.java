/*
 * Nicknames for Bluetooth devices are kept in the private preferences file "savedNicknames", keyed
 * by device address, and read back together as an address-to-nickname map.
 */
package com.valvino.bluetoothremote.ui.helpers;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;

import com.valvino.bluetoothremote.MainActivity;

import java.util.Map;

@SuppressWarnings({"unused", "unchecked"})
public class Nicknames extends MainActivity {
    private final Activity act;

    public Nicknames(Activity act) {
        this.act = act;
    }

    // Save a nickname
    public void saveNickname(BluetoothDevice device, String nickname) {
        SharedPreferences sharedPref = act.getSharedPreferences("savedNicknames", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Saving again for the same address replaces the earlier nickname.
        editor.putString(device.getAddress(), nickname);
        // apply writes in the background and reports no failure.
        editor.apply();
    }

    // Get the saved nicknames
    public Map<String, String> getNicknames() {
        SharedPreferences sharedPref = act.getSharedPreferences("savedNicknames", MODE_PRIVATE);
        // Returns every entry in the file, one per saved address.
        return (Map<String, String>) sharedPref.getAll();
    }
}
