/*
 * Dialog button handler that carries a fragment, the tapped row view and the chosen Bluetooth
 * device, and on any click passes them to the fragment's saveDevice, ignoring the button index.
 */
package com.valvino.bluetoothremote.ui.scan;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;

class AddAnywayListener implements DialogInterface.OnClickListener {
    final ScanFragment fragment;
    final View view;
    final BluetoothDevice device;

    AddAnywayListener(ScanFragment fragment, View view, BluetoothDevice device) {
        this.fragment = fragment;
        this.view = view;
        this.device = device;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        fragment.saveDevice(view, device);
    }
}
