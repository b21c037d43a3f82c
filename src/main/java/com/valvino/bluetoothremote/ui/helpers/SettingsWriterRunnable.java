/*
 * Writes one settings command to a GATT characteristic and retries every 3 seconds on the main
 * looper until BLEHelper.confirmedCmdMap lists the command for the device or five writes have been
 * made. After the fifth unconfirmed write it records the command as confirmed, notifies the
 * waiting SettingsProcessorRunnable through writeSettingsLock, and reports a write issue to the
 * callback.
 */
package com.valvino.bluetoothremote.ui.helpers;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valvino.bluetoothremote.ui.control.ControlFragment;
import com.valvino.bluetoothremote.ui.interfaces.BleCallback;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsWriterRunnable implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String serviceUUID, characteristicsUUID;
    private final byte[] cmd;
    private final BluetoothGatt gatt;
    private int tryCount;
    private BleCallback bleCallback;

    public int getTryCount() {
        return tryCount;
    }

    public SettingsWriterRunnable(BluetoothGatt gatt, String serviceUUID, String characteristicsUUID, byte[] cmd, BleCallback bleCallback) {
        this.gatt = gatt;
        this.cmd = cmd;
        this.serviceUUID = serviceUUID;
        this.characteristicsUUID = characteristicsUUID;
        this.bleCallback = bleCallback;
        // The count starts at 1 and is incremented after each write. Writes therefore happen on
        // tries 1 to 5, at about 0, 3, 6, 9 and 12 seconds, and the run at about 15 seconds gives
        // up.
        tryCount = 1;
    }

    @Override
    public void run() {
        // Commands are matched by content with Arrays.equals, so a confirmed command with the same
        // bytes from any earlier writer also counts. Once the command is found, run() does nothing
        // and the retry chain ends.
        ArrayList<byte[]> confirmedCmds = BLEHelper.confirmedCmdMap.get(gatt.getDevice());
        boolean isCmdInList = false;

        if (confirmedCmds != null) {
            for (byte[] confCmd : confirmedCmds) {
                if (Arrays.equals(confCmd, cmd)) {
                    isCmdInList = true;
                }
            }
        }

        // retry 5 times
        if (!isCmdInList && tryCount <= 5) {
            Log.i("BLEWriter", "Cmd: " + Arrays.toString(cmd) + "TryCount: " + tryCount);
            if (BLEHelper.connectedGatts.containsKey(gatt.getDevice())) {
                BLEHelper.write(gatt, this.serviceUUID, this.characteristicsUUID, this.cmd);
                tryCount++;
                handler.postDelayed(this, 3000);
            } else {
                // When the device is disconnected, no retry is scheduled, so this writer stops
                // here and only a connection is started.
                BLEHelper.act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ControlFragment.connect(gatt.getDevice());
                    }
                });
            }
        } else if (!isCmdInList && tryCount > 5) {
            synchronized (BLEHelper.writeSettingsLock) {
                BLEHelper.addConfirmedCmd(gatt.getDevice(), cmd); // mark it as confirmed anyway so processing can move on
                BLEHelper.writeSettingsLock.notify();
                bleCallback.onWriteIssue("Couldn't write all settings");
            }
        }
    }
}
