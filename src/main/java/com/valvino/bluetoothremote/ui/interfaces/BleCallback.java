/*
 * Defines the listener through which BLEHelper reports GATT events: link state changes, service
 * discovery, characteristic reads, writes and notifications, the end of a settings batch, and
 * failed writes.
 */
package com.valvino.bluetoothremote.ui.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives BLEHelper's events. Every method does nothing, so a caller overrides only the events it
 * handles.
 */
public class BleCallback {

    public void onBleConnectionStateChange(BluetoothGatt gatt, int status, int newState, int previousState) {}

    public void onBleServiceDiscovered(BluetoothGatt gatt, int status) {}

    public void onBleWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

    public void onBleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

    public void onBleCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String message) {}

    public void onAllSettingsWritten() {}

    /**
     * A failed write is reported as text, while the GATT events above carry the platform's status
     * codes.
     */
    public void onWriteIssue(String message) {}
}
