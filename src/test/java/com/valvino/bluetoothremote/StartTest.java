/*
 * Drives MainActivity under Robolectric to check the start, the explanation dialog after a denied
 * permission, and leaving the scan screen and the activity. Each test builds and sets up a new
 * activity and stores it in the inherited activity field. The first and last tests keep the
 * ActivityController so they can destroy the activity, then check that the wake lock is released
 * and the open GATT link is closed.
 */
package com.valvino.bluetoothremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;

import com.valvino.bluetoothremote.ui.control.ControlFragment;
import com.valvino.bluetoothremote.ui.helpers.BLEHelper;
import com.valvino.bluetoothremote.ui.scan.ScanFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 1 and 12: the start, and closing screens and the app. */
public class StartTest extends AppTest {

    @Test
    public void startShowsTheControlScreenScansAndHoldsAWakeLock() {
        // setup() takes the activity through create, start, resume and visible, so the fragment,
        // title, permission request and wake lock already exist when the assertions run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof ControlFragment);
        assertEquals("Control your Camera", activity.getSupportActionBar().getTitle());
        // The start asks for five permissions in one request, so this count changes if one is
        // added or dropped.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // Advancing the main looper by 11000 ms moves time past the end of the scan, after which
        // the progress bar is hidden and BLEHelper.mScanning is false.
        idle(11000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertFalse(BLEHelper.mScanning);
        // Destroying the activity must release the wake lock taken at start.
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void anyDenialExplainsAndOkAsksAgain() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int[] is all zeros, which equals PERMISSION_GRANTED, so only the fifth permission
        // is denied here, and that one denial is enough to show the explanation.
        int[] results = new int[5];
        results[4] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(0);
        assertShows("Location permission and Bluetooth is required to scan for BLE devices.");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The OK button must issue a new permission request, checked by identity against the
        // request made at start.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // All granted: no dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[5]);
        idle(0);
        assertFalse(texts().contains("Location permission and Bluetooth is required to scan for BLE devices."));
    }

    @Test
    public void closeGoesBackAndLeavingClosesConnections() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        clickMenu(R.id.addDevice);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof ScanFragment);
        assertTrue(activity.mTopToolbar.getMenu().findItem(R.id.close).isVisible());
        clickMenu(R.id.close);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof ControlFragment);
        assertEquals("Control your Camera", activity.getSupportActionBar().getTitle());

        // With FRONT selected, connect opens a GATT link to that device, and until waits for the
        // link to be set before the activity is destroyed.
        ControlFragment.arraySelected.add(FRONT);
        ControlFragment.connect(null);
        until(() -> cameras.devices.get(FRONT).gatt != null);
        controller.destroy();
        // Destroying the activity must close that GATT link as well as release the wake lock.
        assertTrue(shadowOf(cameras.devices.get(FRONT).gatt).isClosed());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
