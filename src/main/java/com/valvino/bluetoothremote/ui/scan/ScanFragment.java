/*
 * Lets the user scan for Bluetooth devices and save chosen ones into a stored address-to-name map.
 * A button tap calls scan, which starts a BLEHelper scan and posts a main-thread task that stops
 * it and hides the activity's progress bar 11 seconds later. onCreateView sets a ScanAdapter on
 * the list; tapping a row saves the device at once when its name starts with "GoPro", or else only
 * after Yes in a confirm dialog through AddAnywayListener. saveDevice reads the map through
 * Wrapper, adds the address if new, writes it back and calls ControlFragment.setList. Snackbar
 * feedback goes through the shared mSnackbar field, which onStop dismisses.
 */
package com.valvino.bluetoothremote.ui.scan;

import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valvino.bluetoothremote.MainActivity;
import com.valvino.bluetoothremote.R;
import com.valvino.bluetoothremote.ui.adapters.ScanAdapter;
import com.valvino.bluetoothremote.ui.control.ControlFragment;
import com.valvino.bluetoothremote.ui.helpers.BLEHelper;
import com.valvino.bluetoothremote.ui.helpers.Wrapper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;
import com.google.android.material.transition.MaterialSharedAxis;

import java.util.ArrayList;
import java.util.Map;

public class ScanFragment extends Fragment {

    /**
     * Created in onCreateView; scan() checks and drives its scanning state.
     */
    public BLEHelper ble;
    public Wrapper wrapper;
    Button btnScan;
    ListView listBle;
    ProgressBar prgBar;
    MaterialTextView helpTxtView;
    /**
     * Static, so it holds the adapter made by whichever ScanFragment last ran displayScanList.
     */
    public static ScanAdapter mScanAdapter;
    public MenuItem itemClose;
    public MenuItem itemAddDevice;
    public MenuItem itemSettings;
    public MenuItem itemRemoveDevice;
    /**
     * Refilled from storage on every saveDevice call, so it reflects what is stored rather than
     * earlier taps.
     */
    private Map<String, String> saveDeviceMap;
    /**
     * Holds the last snackbar made so onStop can dismiss it when the fragment leaves the screen.
     */
    public Snackbar mSnackbar;
    private ArrayList<BluetoothDevice> scanList;

    public ScanFragment() {}

    /**
     * method for scanning available devices
     */
    public void scan(){
        // Made visible before the check, so it also shows when a scan is already running; in this
        // method only the delayed task below hides it.
        prgBar.setVisibility(View.VISIBLE);
        if (ble.isScanning()) {
            Log.i("getScanList", "ble.isScanning:" + ble.isScanning());
            // The snackbar sits in the activity's scan_content view, anchored to scan_bottom so it
            // appears above that view, and is shown via runOnUiThread.
            mSnackbar = Snackbar.make(getActivity().findViewById(R.id.scan_content), "Scan already in progress", Snackbar.LENGTH_LONG);
            mSnackbar.setAnchorView(getActivity().findViewById(R.id.scan_bottom));
            getActivity().runOnUiThread(() -> mSnackbar.show());
        } else {
            ble.scanBluetooth();
            // Stops scanning after 11 seconds and hides progress bar.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ble.stopScan();
                    prgBar.setVisibility(View.INVISIBLE);
                }
            }, 11000);
        }
    }

    /**
     * method for displaying results of scanned devices
     */
    public void displayScanList(){
        Log.i("displayScan", "scanList is: " + scanList);
        // A new adapter with the scan_row layout is made on every call and stored in the static
        // field.
        mScanAdapter = new ScanAdapter(getActivity(), R.layout.scan_row);
        listBle.setAdapter(mScanAdapter);
        listBle.setOnItemClickListener((parent, view, position, id) -> {
            // The item comes from the adapter and is cast to BluetoothDevice, so the adapter must
            // hold BluetoothDevice items or the cast throws ClassCastException.
            BluetoothDevice bleDevice = (BluetoothDevice) listBle.getItemAtPosition(position);
            // A null name counts as not a GoPro, and testing it first keeps startsWith off a null;
            // e.g. "GoPro Hero" saves at once while an unnamed device asks first.
            if (bleDevice.getName() == null || !bleDevice.getName().startsWith("GoPro")) {
                // No just closes the dialog; Yes hands the same row view and device to saveDevice
                // through AddAnywayListener.
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage("This device doesn't appear to be a GoPro camera. Do you want to add it anyway?")
                        .setPositiveButton("Yes", new AddAnywayListener(this, view, bleDevice))
                        .setNegativeButton("No", null)
                        .create()
                        .show();
            } else {
                saveDevice(view, bleDevice);
            }
        });
    }

    /**
     * Method for saving the selected Bluetooth device
     */
    final void saveDevice(View view, BluetoothDevice bleDevice) {

        // Loads the map from storage on each call, so the duplicate check below runs against what
        // is stored; the result must be non-null for containsKey.
        saveDeviceMap = Wrapper.deserialize(getActivity(), "savedDevices", "savedDevicesKey");

        // Keyed by address, so a device is saved only once even if tapped again; a repeat tap only
        // shows "Camera already added".
        if (!saveDeviceMap.containsKey(bleDevice.getAddress())) {
            // Turns found device green in the Scan list to indicate that it has
            // been saved.
            TextView text = view.findViewById(R.id.scanTxt);
            // Only the tapped row's text is recolored; the color is read from resources with no
            // theme.
            Resources res = getContext().getResources();
            int color = ResourcesCompat.getColor(res, R.color.green,null);
            text.setTextColor(color);

            // Show snackbar when device is saved
            mSnackbar = Snackbar.make(getActivity().findViewById(R.id.scan_content), "Camera added", Snackbar.LENGTH_LONG);
            mSnackbar.setAnchorView(getActivity().findViewById(R.id.scan_bottom));
            getActivity().runOnUiThread(() -> mSnackbar.show());

            // Adds selected devices to savedDevices Map and saved to SharedPreferences.
            // Otherwise, shows that the device has already been added in a snackbar.
            Log.i("MainActivity", "savedDeviceMap does not contain address: " + bleDevice.getAddress());
            // For an unnamed device added through the dialog, the stored name is null.
            saveDeviceMap.put(bleDevice.getAddress(), bleDevice.getName());
            // The whole map is written back under the same file and key names it was read from,
            // and setList is called only after this write.
            Wrapper.serialize(getActivity(), saveDeviceMap, "savedDevices", "savedDevicesKey");
            ControlFragment.setList();
        } else {
            // Repeat tap: row color and storage stay unchanged.
            mSnackbar = Snackbar.make(getActivity().findViewById(R.id.scan_content), "Camera already added", Snackbar.LENGTH_LONG);
            mSnackbar.setAnchorView(getActivity().findViewById(R.id.scan_bottom));
            getActivity().runOnUiThread(() -> mSnackbar.show());
        }
    }

    /**
     * Method for listening to button scan
     */
    private void btnListeners() {
        // onClick listener - starts the BLE scanner
        btnScan.setOnClickListener(v -> {
            Log.i("btnScan", "Scan clicked. Running scanBluetooth()");
            scan();
        });

        // The help link opens HelpDialogFragment through the activity's fragment manager, tagged
        // "HelpDialogFragment".
        helpTxtView.setOnClickListener(v -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            HelpDialogFragment myDialogFragment = new HelpDialogFragment();
            myDialogFragment.show(fragmentManager, "HelpDialogFragment");
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs because onCreateView calls setHasOptionsMenu(true); the menu must contain all four
        // ids or the setVisible calls throw NullPointerException. Only Close stays visible here.
        super.onPrepareOptionsMenu(menu);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Add new Camera");
        itemRemoveDevice= menu.findItem(R.id.removeDevice);
        itemAddDevice= menu.findItem(R.id.addDevice);
        itemClose = menu.findItem(R.id.close);
        itemSettings = menu.findItem(R.id.settings);
        itemAddDevice.setVisible(false);
        itemClose.setVisible(true);
        itemSettings.setVisible(false);
        itemRemoveDevice.setVisible(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null until a snackbar has been made.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    /**
     * onCreateView() for ScanFragment
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All views and helpers are assigned before displayScanList and btnListeners, which
        // dereference listBle, btnScan and helpTxtView.
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        setHasOptionsMenu(true);
        listBle = view.findViewById(R.id.listBle);
        // The progress bar is looked up in the activity's layout, not in this fragment's view.
        prgBar = getActivity().findViewById(R.id.progressBar);
        btnScan = view.findViewById(R.id.scanBle);
        helpTxtView = view.findViewById(R.id.help_scan);
        wrapper = new Wrapper();
        ble = new BLEHelper(getActivity());

        // Shared-axis Z transitions: forward on entering, reversed on return.
        setEnterTransition(new MaterialSharedAxis(MaterialSharedAxis.Z, true));
        setReturnTransition(new MaterialSharedAxis(MaterialSharedAxis.Z, false));

        Log.i("onCreateView Scan", "ble.getScanList()" + ble.getScanList());
        displayScanList();
        btnListeners();

        return view;
    }
}
