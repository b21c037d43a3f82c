/*
 * Drains one device's batch of pending settings from BLEHelper.writeSettingsQueue, writing them
 * one at a time to that device's GATT settings characteristic. For each setting it posts a
 * SettingsWriterRunnable to the main thread and then waits on BLEHelper.writeSettingsLock until a
 * notify wakes it. When the batch is done it signals the callback and calls
 * BLEHelper.writeNextSettings. If the device has no connected GATT, the batch stays queued and a
 * connection to the device is started instead.
 */
package com.valvino.bluetoothremote.ui.helpers;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valvino.bluetoothremote.ui.control.ControlFragment;
import com.valvino.bluetoothremote.ui.interfaces.BleCallback;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsProcessorRunnable implements Runnable {

    private Activity act;
    private BleCallback bleCallback;

    public SettingsProcessorRunnable(Activity activity, BleCallback bleCallback) {
        act = activity;
        this.bleCallback = bleCallback;
    }

    @Override
    public void run() {
        // The lock is held for the whole run. wait() releases it, so the writer, which notifies
        // under the same lock, can get in. Because the lock is held from posting a writer until
        // the wait begins, a notify cannot slip in between those two steps.
        synchronized (BLEHelper.writeSettingsLock) {
            if (BLEHelper.writeSettingsQueue != null && !BLEHelper.writeSettingsQueue.isEmpty()) {
                Map.Entry<BluetoothDevice, LinkedHashMap<String, String>> entry = BLEHelper.writeSettingsQueue.entrySet().iterator().next();


                BluetoothDevice currentDevice = entry.getKey();
                LinkedHashMap<String, String> deviceSettings = entry.getValue();
                // Writers run on the main looper, so run() must not itself execute on the main
                // thread. Waiting there would block the very thread that has to run the writer.
                Handler handler = new Handler(Looper.getMainLooper());


                if (BLEHelper.connectedGatts.containsKey(currentDevice)) {
                    // The entry is removed only once the GATT is known to be connected; in the
                    // else branch it stays queued.
                    BLEHelper.writeSettingsQueue.remove(currentDevice); // delete from the list

                    // LinkedHashMap iterates in insertion order, so settings are written in the
                    // order they were added to the batch.
                    for (String key : deviceSettings.keySet()) {
                        String value = deviceSettings.get(key);
                        Log.i("writeQueueProcessor", "Writing settings: " + key);
                        BluetoothGatt gatt = BLEHelper.connectedGatts.get(currentDevice);
                        SettingsWriterRunnable settingsWriterRunnable = new SettingsWriterRunnable(gatt, Constants.SERVICE_UUID, Constants.SETTINGS_UUID, BLEHelper.findCmd(key, value), bleCallback);
                        handler.post(settingsWriterRunnable);

                        // wait until the writer confirms the setting or gives up
                        try {
                            Log.i("writeQueueProcessor", "Waiting thread: " + Thread.currentThread());
                            BLEHelper.writeSettingsLock.wait();
                            Log.i("writeQueueProcessor", "Resumed thread: " + Thread.currentThread());

                            // capable of setting interrupt from outer thread context
                            if (Thread.currentThread().isInterrupted()) {
                                handler.removeCallbacks(settingsWriterRunnable);
                                break;
                            }
                        } catch (InterruptedException e) {
                            Log.i("writeQueueProcessor", e.toString());
                        }
                    }

                    bleCallback.onAllSettingsWritten(); // trigger UI update
                    Log.i("writeQueueProcessor", "All settings written for: " + currentDevice.getAddress());

                    //  write the remaining batches
                    BLEHelper.writeNextSettings();
                } else {
                    // With no GATT for this device, nothing is written or waited on, and control
                    // falls through to the interrupt at the end of run().
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ControlFragment.connect(currentDevice);
                        }
                    });
                }
            }
            // mark this processing thread as finished
            Thread.currentThread().interrupt();
        }
    }
}
