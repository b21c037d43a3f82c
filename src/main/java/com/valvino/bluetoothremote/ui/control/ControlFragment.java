/*
 * Shows the saved BLE devices as a tickable list and sends camera commands to the ticked ones.
 * onCreateView creates the BLEHelper, starts a scan, builds the list through setList and wires the
 * listeners. Ticking a row adds its address to arraySelected, which connect(null), the command
 * methods and removeDevices all iterate. Commands are written only to devices present in the
 * helper's connected GATT map; any other ticked device gets a "not connected" snackbar.
 * Connection, notification and read events come back through callbacks from bleCallbacks, which
 * reach the activity, list and snackbar through static fields and redraw the list on the UI
 * thread.
 */
package com.valvino.bluetoothremote.ui.control;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvino.bluetoothremote.MainActivity;
import com.valvino.bluetoothremote.R;
import com.valvino.bluetoothremote.ui.adapters.BondedAdapter;
import com.valvino.bluetoothremote.ui.helpers.BLEHelper;
import com.valvino.bluetoothremote.ui.helpers.Constants;
import com.valvino.bluetoothremote.ui.helpers.Wrapper;
import com.valvino.bluetoothremote.ui.interfaces.BleCallback;
import com.valvino.bluetoothremote.ui.scan.HelpDialogFragment;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.transition.MaterialSharedAxis;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class ControlFragment extends Fragment {
    /**
     * Only the most recently built snackbar is kept here, and it is the one onStop dismisses;
     * every loop below overwrites it once per device it reports on.
     */
    public static Snackbar mSnackbar;
    public static MainActivity mAct;
    public static Context mContext;
    /**
     * Maps MAC address to display name. setList replaces it with the helper's saved list, and
     * onBleRead and removeDevices change it before persisting it through Wrapper.serialize.
     */
    public static Map<String, String> savedDevices;
    public static BondedAdapter mBondedList;
    public static ListView listBonded;
    /**
     * The activity's progress bar, not part of this fragment's layout; it is shown when a scan
     * starts and hidden by the scan's delayed stop or by the first successful connection.
     */
    static ProgressBar prgBar;
    /**
     * MAC addresses of ticked rows. The contains checks in the row click listener keep it free of
     * duplicates, and every setList call replaces it with an empty list, so rebuilding the list
     * also forgets the selection.
     */
    public static ArrayList<String> arraySelected;
    public static BLEHelper ble;
    /**
     * Assigned in onPrepareOptionsMenu and shown only while at least one row is ticked.
     */
    public static MenuItem itemRemoveDevice;
    public static MenuItem itemAddDevice;
    public static View recordingSpinner;
    public static Button recordingCircle;
    public MenuItem itemClose, itemSettings;
    public Wrapper wrapper;
    SwipeRefreshLayout pullToRefresh;
    Button btnStartRec, btnConnect, btnStandBy, btnTag, qControlsBtn;
    MaterialButtonToggleGroup wbGroup1, wbGroup2;
    ViewGroup controlContent;
    View qControls;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;

    /**
     * A call that starts a scan posts its stop 11000 ms later on the main looper. A pull-to-refresh
     * during a running scan posts none, so only that scan's own stop ends it.
     */
    private void scanBluetooth() {
        // The bar is made visible before the helper is asked to scan; when the helper returns
        // false, no delayed stop is posted here.
        prgBar.setVisibility(View.VISIBLE);
        if (!ble.scanBluetooth()) return;

        // Stops scanning after 11 seconds.
        Handler handler = new Handler(Looper.getMainLooper());
        // The runnable runs on the main thread, so it may touch the progress bar; it hides the bar
        // first and then stops the helper's scan.
        handler.postDelayed(new Runnable() {
            public void run() {
                prgBar.setVisibility(View.INVISIBLE);
                ble.stopScan();
                Log.i("Handler", "notifyDataSetChanged()");
            }
        }, 11000);
    }

    /**
     * With null, queues a connection for every ticked address, resolved through getRemoteDevice;
     * otherwise queues only the given device. Each queued device gets its own callback from
     * bleCallbacks(), so the UI reacts the same way in both cases. With nothing ticked, the null
     * case queues nothing.
     */
    public static void connect(BluetoothDevice device) {
        if (device == null) {
            for (String deviceMac : arraySelected) {
                ble.addToConnectQueue(ble.mBluetoothAdapter.getRemoteDevice(deviceMac), bleCallbacks());
            }
        } else {
            ble.addToConnectQueue(device, bleCallbacks());
        }
    }
    /**
     * Sends one shared command to every ticked device: stop if any ticked device is in the
     * helper's recording list, start otherwise. Example: with A and B ticked and only B recording,
     * COMMAND_STOP_REC is chosen, so A is sent stop as well.
     */
    public void startRec() {
        ArrayList<BluetoothDevice> recordingList = ble.getRecordingList();
        // Default Kommando
        byte[] command = Constants.COMMAND_START_REC;
        // Wenn die Zielkamera am recorden ist, change command to stop_rec
        for (BluetoothDevice recordingDevice : recordingList) {
            // One recording device among the ticked ones decides the command, so the scan ends at
            // the first match.
            if (arraySelected.contains(recordingDevice.getAddress())) {
                command = Constants.COMMAND_STOP_REC;
                break;
            }
        }

        // The connected map is read once. Lookups use the BluetoothDevice from getRemoteDevice,
        // and these match the map's keys because BluetoothDevice equality compares addresses.
        Map<BluetoothDevice, BluetoothGatt> connectedGatts = ble.getConnectedGatts();
        for (String SavedDeviceMac : arraySelected) {
            Log.i("startRec", "connectedGatts: " + connectedGatts.size() + " " + connectedGatts.toString());
            BluetoothDevice device = ble.mBluetoothAdapter.getRemoteDevice(SavedDeviceMac);
            Log.i("startRec", "device: " + device.toString() + " with command: " + command.toString());
            if (connectedGatts.containsKey(device)) {
                BLEHelper.write(connectedGatts.get(device), Constants.SERVICE_UUID, Constants.COMMAND_UUID, command);
            } else {
                // If device is not connected display that it is not connected
                mSnackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), savedDevices.get(device.getAddress()) + " not connected.", Snackbar.LENGTH_LONG);
                mSnackbar.setAnchorView(getActivity().findViewById(R.id.controls));
                // The snackbar is built for each unconnected device, and mSnackbar ends up holding
                // the last one built.
                getActivity().runOnUiThread(() -> mSnackbar.show());
            }
        }
    }
    /**
     * Same pattern as startRec, but it always writes COMMAND_SLEEP and does not check the
     * recording list.
     */
    public void standBy() {
        Map<BluetoothDevice, BluetoothGatt> connectedGatts = ble.getConnectedGatts();
        for (String SavedDeviceMac : arraySelected) {
            BluetoothDevice device = ble.mBluetoothAdapter.getRemoteDevice(SavedDeviceMac);
            if (connectedGatts.containsKey(device)) {
                BLEHelper.write(connectedGatts.get(device), Constants.SERVICE_UUID, Constants.COMMAND_UUID, Constants.COMMAND_SLEEP);
            } else {
                mSnackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), savedDevices.get(device.getAddress()) + " not connected.", Snackbar.LENGTH_LONG);
                mSnackbar.setAnchorView(getActivity().findViewById(R.id.controls));
                getActivity().runOnUiThread(() -> mSnackbar.show());
            }
        }
    }

    /**
     * Same pattern as standBy, writing COMMAND_TAG to each ticked device that is connected.
     */
    public void tag() {
        Map<BluetoothDevice, BluetoothGatt> connectedGatts = ble.getConnectedGatts();
        for (String SavedDeviceMac : arraySelected) {
            BluetoothDevice device = ble.mBluetoothAdapter.getRemoteDevice(SavedDeviceMac);
            if (connectedGatts.containsKey(device)) {
                BLEHelper.write(connectedGatts.get(device), Constants.SERVICE_UUID, Constants.COMMAND_UUID, Constants.COMMAND_TAG);
            } else {
                mSnackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), savedDevices.get(device.getAddress()) + " not connected.", Snackbar.LENGTH_LONG);
                mSnackbar.setAnchorView(getActivity().findViewById(R.id.controls));
                getActivity().runOnUiThread(() -> mSnackbar.show());
            }
        }
    }
    /**
     * Sends the checked button of one toggle group as a single setting. The key is the group's
     * view tag and the value is the button's label; for example, a group tagged "T" with a checked
     * button labelled "L" gives {T=L}. Clearing quickSettingsChanged and redrawing first resets
     * the per-device confirmations, and new ones arrive through quickSettingsBleCallback.
     */
    public void set_quick_settings(MaterialButtonToggleGroup toggleGroup) {
        BLEHelper.quickSettingsChanged.clear();
        getActivity().runOnUiThread(() -> mBondedList.notifyDataSetChanged());
        // Both check marks in the quick-control panel are hidden again for each new setting.
        qControls.findViewById(R.id.qwb_check).setVisibility(View.INVISIBLE);
        qControls.findViewById(R.id.qiso_check).setVisibility(View.INVISIBLE);
        LinkedHashMap<String, String> settingsMap = new LinkedHashMap<>();
        int selectedId = toggleGroup.getCheckedButtonId();
        // If the group has no checked button, the map stays empty, but it is still queued to every
        // ticked device that is connected.
        if (selectedId != View.NO_ID) {
            String quickSettings = ((Button) qControls.findViewById(selectedId)).getText().toString();
            settingsMap.put(toggleGroup.getTag().toString(), quickSettings);
        }
        Map<BluetoothDevice, BluetoothGatt> connectedGatts = ble.getConnectedGatts();
        for (String SavedDeviceMac : arraySelected) {
            BluetoothDevice device = ble.mBluetoothAdapter.getRemoteDevice(SavedDeviceMac);
            if (connectedGatts.containsKey(device)) {
                ble.addToSettingsQueue(device, settingsMap, quickSettingsBleCallback());
            } else {
                // If device is not connected display that it is not connected
                mSnackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), savedDevices.get(device.getAddress()) + " not connected.", Snackbar.LENGTH_LONG);
                mSnackbar.setAnchorView(getActivity().findViewById(R.id.controls));
                getActivity().runOnUiThread(() -> mSnackbar.show());
            }
        }
    }
    /**
     * Each notification records its device through addQuickSettingsChanged and then redraws the
     * list on the UI thread.
     */
    public BleCallback quickSettingsBleCallback() {
        return new BleCallback() {
            @Override
            public void onBleCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String message) {
                super.onBleCharacteristicChange(gatt, characteristic, message);
                ble.addQuickSettingsChanged(gatt.getDevice());
                getActivity().runOnUiThread(() -> mBondedList.notifyDataSetChanged());
            }
        };
    }
    /**
     * Builds a fresh callback for each connection request. It uses only static fields, so mAct,
     * mBondedList, prgBar and savedDevices must already be set by onCreateView and setList.
     * Connect and disconnect snackbars sit above the settings bottom bar when a fragment tagged
     * SettingsFragment is visible, and above the control bar otherwise.
     */
    public static BleCallback bleCallbacks() {
        return new BleCallback() {
            @Override
            public void onBleConnectionStateChange(BluetoothGatt gatt, int status, int newState, int previousState) {
                super.onBleConnectionStateChange(gatt, status, newState, previousState);
                Log.i("BluetoothGattCallback", "new ConnectionState is: " + newState);

                // On Connection
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A successful connection ends the progress indication even while the scan's
                    // delayed stop is still pending.
                    prgBar.setVisibility(View.INVISIBLE);
                    mAct.runOnUiThread(() -> mBondedList.notifyDataSetChanged());
                    mSnackbar = Snackbar.make(mAct.findViewById(android.R.id.content), "Connected to " + savedDevices.get(gatt.getDevice().getAddress()), Snackbar.LENGTH_LONG);
                    if (mAct.getSupportFragmentManager().findFragmentByTag("SettingsFragment") != null
                            && mAct.getSupportFragmentManager().findFragmentByTag("SettingsFragment").isVisible()) {
                        mSnackbar.setAnchorView(mAct.findViewById(R.id.settings_bottom));
                    } else {
                        mSnackbar.setAnchorView(mAct.findViewById(R.id.controls));
                    }
                    mAct.runOnUiThread(mSnackbar::show);
                }

                // On Disconnection
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Only a device that was connected before is reported as a disconnect, with
                    // the R.string.disconnect info dialog. Any other previous state is reported as
                    // a failed connection, with the help dialog.
                    if (previousState == BluetoothProfile.STATE_CONNECTED) {
                        mAct.runOnUiThread(() -> mBondedList.notifyDataSetChanged());
                        mSnackbar = Snackbar.make(mAct.findViewById(android.R.id.content), "Disconnected from " + savedDevices.get(gatt.getDevice().getAddress()), Snackbar.LENGTH_LONG);
                        mSnackbar.setAction("Info",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new MaterialAlertDialogBuilder(ControlFragment.mContext)
                                                .setMessage(ControlFragment.mContext.getResources().getString(R.string.disconnect))
                                                .setNeutralButton("Ok", null)
                                                .show();
                                    }
                                });
                        if (mAct.getSupportFragmentManager().findFragmentByTag("SettingsFragment") != null
                                && mAct.getSupportFragmentManager().findFragmentByTag("SettingsFragment").isVisible()) {
                            mSnackbar.setAnchorView(mAct.findViewById(R.id.settings_bottom));
                        } else {
                            mSnackbar.setAnchorView(mAct.findViewById(R.id.controls));
                        }
                        mAct.runOnUiThread(mSnackbar::show);
                    } else {
                        mSnackbar = Snackbar.make(mAct.findViewById(android.R.id.content), "Couldn't connect to " + savedDevices.get(gatt.getDevice().getAddress()), Snackbar.LENGTH_LONG);
                        mSnackbar.setAction("Info",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        FragmentManager fm = mAct.getSupportFragmentManager();
                                        HelpDialogFragment communicationsHelp = new HelpDialogFragment();
                                        communicationsHelp.show(fm, "HelpDialogFragment");
                                    }
                                });
                        if (mAct.getSupportFragmentManager().findFragmentByTag("SettingsFragment") != null
                                && mAct.getSupportFragmentManager().findFragmentByTag("SettingsFragment").isVisible()) {
                            mSnackbar.setAnchorView(mAct.findViewById(R.id.settings_bottom));
                        } else {
                            mSnackbar.setAnchorView(mAct.findViewById(R.id.controls));
                        }
                        mAct.runOnUiThread(mSnackbar::show);
                    }
                }
            }

            @Override
            public void onBleServiceDiscovered(BluetoothGatt gatt, int status) {
                super.onBleServiceDiscovered(gatt, status);
            }

            @Override
            public void onBleCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String message) {
                // A command response shows the device's text, if there is any, and redraws the
                // list. A settings response only redraws and passes null upward, so the base
                // callback never gets its text. For any other characteristic the method does
                // nothing and the base method is not called.
                if (characteristic.getUuid().equals(UUID.fromString(Constants.COMMAND_RESPONSE_UUID))) {
                    Log.i("ControlFragment", "onBleCharacteristicChange");
                    if (message != null) {
                        mSnackbar = Snackbar.make(mAct.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
                        mSnackbar.setAnchorView(mAct.findViewById(R.id.controls));
                        mAct.runOnUiThread(mSnackbar::show);
                    }
                    // Update ListView in UI-Thread when value changed
                    Log.i("ControlFragment", "notifyDataSetChanged");
                    mAct.runOnUiThread(() -> mBondedList.notifyDataSetChanged());
                    super.onBleCharacteristicChange(gatt, characteristic, message);
                } else if (characteristic.getUuid().equals(UUID.fromString(Constants.SETTINGS_RESPONSE_UUID))) {
                    mAct.runOnUiThread(() -> mBondedList.notifyDataSetChanged());
                    super.onBleCharacteristicChange(gatt, characteristic, null);
                }
            }

            @Override
            public void onBleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Treats the read value as the device's UTF-8 name. A changed name is stored,
                // persisted and followed by a full setList rebuild, and that rebuild clears the
                // selection. An unchanged name therefore causes no UI work and keeps the ticked
                // rows.
                byte[] data = characteristic.getValue();
                String deviceName = new String(data, StandardCharsets.UTF_8);
                if (!Objects.equals(savedDevices.get(gatt.getDevice().getAddress()), deviceName)) {
                    savedDevices.put(gatt.getDevice().getAddress(), deviceName);
                    Wrapper.serialize(mAct, savedDevices, "savedDevices", "savedDevicesKey");
                    // setList replaces the ListView's adapter, so it has to run on the UI thread.
                    mAct.runOnUiThread(() -> setList());
                }
                super.onBleRead(gatt, characteristic, status);
            }

            @Override
            public void onBleWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onBleWrite(gatt, characteristic, status);
            }
        };
    }

    /**
     * Rebuilds the list: it resets the selection, reloads savedDevices from the helper, turns each
     * address into a BluetoothDevice, and installs a new BondedAdapter and row click listener on
     * the shared ListView.
     */
    public static void setList() {
        arraySelected = new ArrayList<>();

        Log.i("setList", "savedDevices1: " + savedDevices);

        // get updated list from ble
        ble.refreshSavedList();
        // refreshSavedList runs first so that getSavedList returns the refreshed entries.
        savedDevices = ble.getSavedList();
        Log.i("setList", "savedDevices2: " + savedDevices);

        // Create new adapter for bonded device list
        LinkedHashMap<BluetoothDevice, String> mDevices = new LinkedHashMap<>();
        // The LinkedHashMap keeps the key order that savedDevices yields, so rows appear in that
        // order.
        for (String key : savedDevices.keySet()) {
            mDevices.put(ble.mBluetoothAdapter.getRemoteDevice(key), savedDevices.get(key));
        }
        mBondedList = new BondedAdapter(mAct, mContext, R.layout.connected_row, mDevices);

        // Assign Adapter to ListView
        listBonded.setAdapter(mBondedList);
        Log.i("bondedList", "listBonded: " + listBonded);

        // List Click
        listBonded.setOnItemClickListener((parent, view, position, id) -> {
            Log.i("bondedList", "Click on item position received: " + position);

            // Tapping anywhere on the row toggles its checkbox, and the selection then follows the
            // checkbox state.
            CheckBox cb = view.findViewById(R.id.deviceCheckbox);
            cb.toggle();

            BluetoothDevice device = (BluetoothDevice) listBonded.getItemAtPosition(position);
            if (cb.isChecked() && !arraySelected.contains(device.getAddress())) {
                arraySelected.add(device.getAddress());
            } else if (!cb.isChecked() && arraySelected.contains(device.getAddress())) {
                arraySelected.remove(device.getAddress());
            }
            // The remove menu item is shown exactly while at least one address is ticked.
            itemRemoveDevice.setVisible(arraySelected.size() > 0);
        });
    }

    /**
     * Deletes every ticked address from savedDevices and from the helper's connected GATT map,
     * clears those addresses from the selection, persists the smaller map and rebuilds the list.
     * Removals from arraySelected are collected in removeKeys and applied after the loop, because
     * removing while iterating would throw ConcurrentModificationException.
     */
    private void removeDevices() {
        Log.i("removeDevices", "savedDevices are: " + savedDevices);
        Map<BluetoothDevice, BluetoothGatt> connectedGatts = ble.getConnectedGatts();

        ArrayList<String> removeKeys = new ArrayList<>();

        for (String deviceMac : arraySelected) {
            Log.i("arraySelected", "deviceMac is: " + deviceMac);
            savedDevices.remove(deviceMac);
            ble.removeConnectedGatts(deviceMac);
            removeKeys.add(deviceMac);
        }
        //Remove Devices from ArraySelected
        arraySelected.removeAll(removeKeys);

        // Write SAVED_DEVICES to Persistent Storage
        Wrapper.serialize(getActivity(), savedDevices, "savedDevices", "savedDevicesKey");

        // setList also replaces arraySelected with an empty list, which is why the remove item is
        // hidden right after.
        setList();
        itemRemoveDevice.setVisible(false);
    }

    private void setListeners () {
        btnConnect.setOnClickListener(view -> connect(null));

        btnStartRec.setOnClickListener(view -> startRec());

        btnStandBy.setOnClickListener(view -> standBy());

        btnTag.setOnClickListener(view -> tag());

        // The swipe spinner stops at once, and scan progress is shown by prgBar instead.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scanBluetooth();
                pullToRefresh.setRefreshing(false);
            }
        });

        // Toggles the quick-control panel. Showing slides it up by its own height; hiding slides
        // it back to translation 0 and makes it invisible when the slide ends, through
        // HideQControlsListener. In both cases the quick-settings confirmations are cleared first.
        qControlsBtn.setOnClickListener(view -> {
            BLEHelper.quickSettingsChanged.clear();
            getActivity().runOnUiThread(() -> mBondedList.notifyDataSetChanged());
            if (qControls.getVisibility() == View.VISIBLE) {
                qControls.animate()
                        .translationY(0.0F) // Move the view back to its start position
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .setListener(new HideQControlsListener(ControlFragment.this));
            } else {
                // Make view visible before starting the animation
                qControls.setVisibility(View.VISIBLE);
                // The height is read at click time; for example, a 200 px panel gives translationY
                // -200.
                qControls.animate()
                        .translationY(-qControls.getHeight()) // Position view on screen!
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .setListener(null); // No action on end!
            }
        });

        // The two wb groups act as one: a new check sends the setting and clears the other group,
        // so at most one button across both stays checked. The isChecked test skips the uncheck
        // events that clearChecked itself fires.
        wbGroup1.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked && checkedId != View.NO_ID) {
                set_quick_settings(wbGroup1);
                wbGroup2.clearChecked();
            }
        });

        wbGroup2.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked && checkedId != View.NO_ID) {
                set_quick_settings(wbGroup2);
                wbGroup1.clearChecked();
            }
        });

        // The iso group is looked up here rather than kept in a field, and it sends its setting
        // without clearing any other group.
        MaterialButtonToggleGroup isoBtnGroup = qControls.findViewById(R.id.qisoBtnGroup);
        isoBtnGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked && checkedId != View.NO_ID) {
                set_quick_settings(group);
            }
        });
    }

    /**
     * Runs each time the menu is prepared and stores the items in the fields that the row click
     * listener and removeDevices read.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Control your Camera");
        itemRemoveDevice = menu.findItem(R.id.removeDevice);
        itemAddDevice = menu.findItem(R.id.addDevice);
        itemClose = menu.findItem(R.id.close);
        itemSettings = menu.findItem(R.id.settings);

        itemAddDevice.setVisible(true);
        itemClose.setVisible(false);
        itemSettings.setVisible(true);

        itemRemoveDevice.setVisible(arraySelected.size() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the remove item opens a confirmation dialog, and devices are deleted only after
        // "Yes". The method returns true for any item.
        if (item == itemRemoveDevice) {
            new AlertDialog.Builder(getContext())
                    .setMessage("Do you want to remove the selected devices?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDevices();
                        }
                    })
                    .setNegativeButton("No", null)
                    .create()
                    .show();
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses only the last snackbar that was built.
        if (mSnackbar != null) {
            mAct.runOnUiThread(() -> mSnackbar.dismiss());
        }
    }

    /**
     * mAct, mContext, prgBar, listBonded and ble are assigned before scanBluetooth and setList,
     * which read them.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_control, container, false);

        setHasOptionsMenu(true);
        setReenterTransition(new MaterialSharedAxis(MaterialSharedAxis.Z, false));
        setExitTransition(new MaterialSharedAxis(MaterialSharedAxis.Z, true));
        mAct = ((MainActivity) getActivity());
        mContext = getContext();

        qControls = view.findViewById(R.id.quick_controls);
        qControlsBtn = view.findViewById(R.id.qControlsBtn);
        controlContent = view.findViewById(R.id.control_content);
        wbGroup1 = view.findViewById(R.id.qwbBtnGroup1);
        wbGroup2 = view.findViewById(R.id.qwbBtnGroup2);

        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        btnStartRec = view.findViewById(R.id.startRec);
        btnConnect = view.findViewById(R.id.btnConnect);
        btnStandBy = view.findViewById(R.id.standBy);
        btnTag = view.findViewById(R.id.btnTag);


        prgBar = getActivity().findViewById(R.id.progressBar);
        listBonded = view.findViewById(R.id.listBonded);
        // Starts empty and is replaced by the helper's saved list when setList runs a few lines
        // below.
        savedDevices = new HashMap<>();
        wrapper = new Wrapper();
        recordingSpinner = view.findViewById(R.id.recording_spinner);
        recordingCircle = view.findViewById(R.id.startRecCircle);

        ble = new BLEHelper(getActivity());
        // quickSettingsChanged is static, so it is cleared to drop confirmations left over from an
        // earlier instance of this fragment.
        BLEHelper.quickSettingsChanged.clear();

        scanBluetooth();
        setList();
        setListeners();

        return view;
    }

}
