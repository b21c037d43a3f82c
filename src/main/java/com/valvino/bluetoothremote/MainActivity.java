/*
 * Hosts the toolbar and swaps fragments into the `nav_host_fragment` container when toolbar menu
 * items are picked. `onCreate` sets up the toolbar, a `BLEHelper`, the settings and scan fragments
 * and a partial wake lock, then asks for location, Bluetooth and wake-lock permissions. A refused
 * permission reopens the OK/Cancel dialog, which can request them again. The wake lock stays held
 * from `onCreate` until `onDestroy`, which first closes every GATT connection the helper reports
 * and then releases it. The fragment fields are static, so all instances of the activity share
 * them.
 */
package com.valvino.bluetoothremote;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valvino.bluetoothremote.ui.helpers.BLEHelper;
import com.valvino.bluetoothremote.ui.scan.ScanFragment;
import com.valvino.bluetoothremote.ui.settings.SettingsFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to every `requestPermissions` call here; `onRequestPermissionsResult`
     * only acts on results carrying this code.
     */
    public final static int REQUEST_PERMISSION = 200;

    // For toolbar
    public Toolbar mTopToolbar;
    public MenuItem itemSettings;
    public MenuItem itemClose;
    public MenuItem itemAddDevice;
    public MenuItem itemRemoveDevice;

    public static Fragment controlFragment;
    public static Fragment settingsFragment;
    /**
     * Static and reassigned in each `onCreate`, so a recreated activity replaces the settings and
     * scan fragments that earlier instances stored.
     */
    public static Fragment scanFragment;

    public static FragmentTransaction settingsFT;
    public static int controlFragmentId;

    /**
     * Created in `onCreate`; `onDestroy` reads its map of connected GATT objects to close them.
     */
    public BLEHelper ble;
    /**
     * Acquired in `onCreate` with no timeout and released only in `onDestroy`, so the CPU stays
     * awake for the whole life of the activity.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the inflated `toolbar_menu` appear in the action bar set up in
        // `onCreate`.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar button clicks

        int id = item.getItemId();
        Log.i("Fragment", "item is: " + item + " and id is: " + id);

        // Settings and add-device both replace the container and push the transaction on the back
        // stack. Close then pops one entry, so the previous fragment comes back. For example, open
        // settings, then close, and the earlier fragment is shown again.
        if (id == R.id.settings) {
            // Handle go to settings
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.nav_host_fragment, settingsFragment, "SettingsFragment")
                    .addToBackStack(null)
                    .commit();
        } else if (id == R.id.addDevice) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.nav_host_fragment, scanFragment, "ScanFragment")
                    .addToBackStack(null)
                    .commit();
        } else if (id == R.id.close) {
            getSupportFragmentManager().popBackStack();
        }
        // Unmatched items fall through to the superclass, and its result is returned for matched
        // ones as well.
        return super.onOptionsItemSelected(item);
    }

    // Permissions
    private void requestPermission() {
        // Asks only when at least one of the five permissions checked by `checkPermission` is
        // missing.
        if (!checkPermission()) {
            // Explain why the permissions are needed before asking again
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                showMessageOKCancel("Location permission and Bluetooth is required to scan for BLE devices.",
                        (dialog, which) -> requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WAKE_LOCK}, REQUEST_PERMISSION));
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WAKE_LOCK}, REQUEST_PERMISSION);
            }
        }
    }

    /**
     * True only if all five permissions are granted; any single denial makes it false.
     */
    private boolean checkPermission() {
        int result1 = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int result2 = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int result3 = checkSelfPermission(Manifest.permission.BLUETOOTH);
        int result4 = checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
        int result5 = checkSelfPermission(Manifest.permission.WAKE_LOCK);
        return result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED && result3 == PackageManager.PERMISSION_GRANTED && result4 == PackageManager.PERMISSION_GRANTED && result5 == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // An empty result array means the request was interrupted, so nothing is shown.
                // Otherwise the indexes follow the order of the requested array: coarse, fine,
                // Bluetooth, Bluetooth admin, wake lock.
                if (grantResults.length > 0) {
                    boolean locationAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean accessFineAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean accessBluAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean accessBluAdminAccepted = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean accessWakeAccepted = grantResults[4] == PackageManager.PERMISSION_GRANTED;

                    // If any one permission is denied, the rationale dialog shows again. Each OK
                    // makes a fresh request, so the prompt repeats until all are granted or the
                    // user cancels.
                    if (!(locationAccepted && accessFineAccepted && accessBluAccepted && accessBluAdminAccepted && accessWakeAccepted)) {
                        showMessageOKCancel("Location permission and Bluetooth is required to scan for BLE devices.",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WAKE_LOCK}, REQUEST_PERMISSION);
                                    }
                                });
                    }
                }
                break;
        }
    }

    /**
     * The negative button has a null listener, so Cancel just dismisses the dialog without a
     * callback.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new MaterialAlertDialogBuilder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    protected void onDestroy() {
        // Closes each GATT connection still held by the helper before the activity goes away. The
        // wake lock is released after that, then the superclass runs.
        Map<BluetoothDevice, BluetoothGatt> connectedGatts = ble.getConnectedGatts();
        for (BluetoothGatt g : connectedGatts.values()) {
            g.close();
        }
        wakeLock.release();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set up toolbar
        mTopToolbar = findViewById(R.id.my_toolbar);
        // Installing the toolbar as the support action bar lets `onCreateOptionsMenu` fill it and
        // lets `getSupportActionBar` return it on the next line.
        setSupportActionBar(mTopToolbar);
        getSupportActionBar().setTitle("Control your Camera");

        // Must exist before `onDestroy`, which reads its connected GATT map without a null check.
        ble = new BLEHelper(this);

        settingsFragment = new SettingsFragment();
        scanFragment = new ScanFragment();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
        // Matched by `release` in `onDestroy`. An acquire without a timeout keeps the lock until
        // then.
        wakeLock.acquire();

        // Runs on every creation, but shows a prompt only when some permission is still missing.
        requestPermission();
    }
}
