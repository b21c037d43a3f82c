/*
 * Backs a list of saved devices, given as an ordered map from device to display name. Each row
 * shows the device's name and address and the chosen name, plus four indicators. Every time a row
 * is drawn, it reads the `BLEHelper`'s current scan list, connected GATT map, recording list and
 * quick-settings-changed collection. These color the Bluetooth, power and record icons and toggle
 * a check mark, so the indicators reflect helper state at draw time. The device and name lists are
 * fixed when the adapter is built.
 */
package com.valvino.bluetoothremote.ui.adapters;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.valvino.bluetoothremote.R;
import com.valvino.bluetoothremote.ui.helpers.BLEHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BondedAdapter extends BaseAdapter {

    private final ArrayList<BluetoothDevice> mDeviceList;
    private final ArrayList<String> mNameList;
    private final Context mContext;
    public BLEHelper ble;
    private Map<BluetoothDevice, BluetoothGatt> connectedGatts;
    private ArrayList<BluetoothDevice> scanList;
    private ArrayList<BluetoothDevice> recordingList;

    /**
     * Copies the map into two parallel lists at construction. Later changes to the map do not
     * reach the adapter.
     */
    public BondedAdapter(Activity act, Context context, int textViewResourceId, LinkedHashMap<BluetoothDevice, String> items) {
        mContext = context;
        // Keys and values of the same `LinkedHashMap` iterate in the same order, so index i of
        // `mNameList` names the device at index i of `mDeviceList`.
        mDeviceList = new ArrayList<>(items.keySet());
        mNameList = new ArrayList<>(items.values());

        ble = new BLEHelper(act);
    }

    public int getCount() {
        return mDeviceList.size();
    }

    public Object getItem(int i) {
        return mDeviceList.get(i);
    }

    public long getItemId(int i) {
        // The row id is simply its position.
        return i;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // Fetched anew for each row, so every redraw picks up the helper's latest scan, connection
        // and recording state.
        scanList = ble.getScanList();
        connectedGatts = ble.getConnectedGatts();
        recordingList = ble.getRecordingList();

        // Reuses a recycled row when one is given. Otherwise it inflates `connected_row` against
        // the parent without attaching it.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.connected_row, parent, false);
        }
        BluetoothDevice device = mDeviceList.get(position);
        String name = mNameList.get(position);

        ImageView bluetoothImageView = view.findViewById(R.id.deviceBluetooth);
        // Bluetooth icon is blue when the device is in the current scan results, grey otherwise.
        if (scanList.contains(device)) {
            bluetoothImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.bluetooth, null));
        } else {
            bluetoothImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.grey_400, null));
        }

        ImageView powerImageView = view.findViewById(R.id.devicePower);
        // A connected device turns the power icon green and also forces the Bluetooth icon blue.
        // For example, a connected device missing from the scan list shows a blue Bluetooth icon
        // and a green power icon.
        if (connectedGatts.containsKey(device)) {
            powerImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.green, null));
            bluetoothImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.bluetooth, null));
        } else {
            powerImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.grey_400, null));
        }

        ImageView recordingImageView = view.findViewById(R.id.deviceRecord);
        // Record icon is red while the device is in the helper's recording list.
        if (recordingList.contains(device)) {
            recordingImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.red_700, null));
        } else {
            recordingImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.grey_400, null));
        }

        ImageView changedImageView = view.findViewById(R.id.quick_settings_check);
        // Uses `INVISIBLE` rather than `GONE`, so the check mark keeps its space and the row
        // layout does not shift.
        if (ble.getQuickSettingsChanged().contains(device)) {
            changedImageView.setVisibility(View.VISIBLE);
        } else {
            changedImageView.setVisibility(View.INVISIBLE);
        }

        TextView deviceInfoText = view.findViewById(R.id.deviceInfoTxt);
        // String concatenation renders a null device name as the text "null" before the address.
        deviceInfoText.setText(device.getName() + "    " + device.getAddress());

        TextView deviceNameText = view.findViewById(R.id.deviceNameTxt);
        // Shows the display name from the map, which may differ from the device's own name.
        deviceNameText.setText(name);


        return view;
    }
}
