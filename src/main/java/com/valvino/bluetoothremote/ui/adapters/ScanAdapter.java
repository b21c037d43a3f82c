/*
 * Shows the current BLE scan results held by a `BLEHelper`. `getCount`, `getItem` and `getView`
 * all read the helper's scan list on each call instead of a copy. Each row shows the name and
 * address in black. A name with the prefix checked in `getView` turns green if its address is
 * among `ControlFragment.savedDevices`, orange otherwise.
 */
package com.valvino.bluetoothremote.ui.adapters;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.valvino.bluetoothremote.R;
import com.valvino.bluetoothremote.ui.control.ControlFragment;
import com.valvino.bluetoothremote.ui.helpers.BLEHelper;

public class ScanAdapter extends BaseAdapter {

    private final Activity act;
    private final int layoutId;
    private BLEHelper ble;

    public ScanAdapter(Activity act, int textViewResourceId) {
        this.act = act;
        layoutId = textViewResourceId;

        ble = new BLEHelper(act);
    }

    public View getView(int position, View view, ViewGroup parent) {

        //If our list item (view) is currently empty, then we need to instantiate it
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(layoutId, null);
        }

        // Position indexes the helper's live scan list directly, the same list `getCount` sizes.
        BluetoothDevice device = ble.getScanList().get(position);

        TextView item = view.findViewById(R.id.scanTxt);
        item.setText(device.getName() + "    " + device.getAddress());
        item.setTextColor(ResourcesCompat.getColor(act.getResources(), R.color.black, null));

        // Guards against a null device name before the prefix check.
        if (device.getName() != null && device.getName().startsWith("GoPro")) {
            // `savedDevices` is keyed by the address string, not by the device object.
            if (ControlFragment.savedDevices.containsKey(device.getAddress())) {
                item.setTextColor(ResourcesCompat.getColor(act.getResources(), R.color.green, null));
            } else {
                item.setTextColor(ResourcesCompat.getColor(act.getResources(), R.color.orange_500, null));
            }
        }

        return view;
    }

    public int getCount() {
        return ble.getScanList().size();
    }

    public Object getItem(int i) {
        return ble.getScanList().get(i);
    }

    public long getItemId(int i) {
        return i;
    }
}
