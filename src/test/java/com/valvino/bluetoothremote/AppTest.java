package com.valvino.bluetoothremote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valvino.bluetoothremote.ui.control.ControlFragment;
import com.valvino.bluetoothremote.ui.helpers.BLEHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Cameras;

/** Starts the app as a user does, against the camera stand-in, and reads what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String FRONT = "D4:D9:19:A1:00:01", BACK = "D4:D9:19:A1:00:02",
            HELMET = "D4:D9:19:A1:00:03", BAND = "5C:F3:70:00:00:04";
    protected Cameras cameras;
    protected MainActivity activity;

    @Before
    public void installCameras() throws Exception {
        // The app keeps its Bluetooth state in static fields, which live on between tests.
        BLEHelper.mScanning = false;
        BLEHelper.connectedGatts.clear();
        BLEHelper.recordingList.clear();
        BLEHelper.confirmedCmdMap.clear();
        BLEHelper.quickSettingsChanged.clear();
        BLEHelper.writeSettingsQueue = null;
        // So does the material library's snackbar queue: a snackbar left showing by an earlier test
        // never times out, its looper being gone, and a new one would wait behind it, held only
        // weakly, until a garbage collection drops it.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        cameras = Cameras.install();
        for (String address : cameras.devices.keySet()) {
            BLEHelper.setPreviousConnectionState(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    @After
    public void finishSettingsWrites() throws InterruptedException {
        // A batch of settings still waiting for a confirmation would take the next test's turn.
        for (int i = 0; i < 300 && BLEHelper.processorThread != null && BLEHelper.processorThread.isAlive(); i++) {
            Thread.sleep(10);
            idle(100);
        }
    }

    /** Starts the app with these cameras saved (address, name, ...), its permissions granted. */
    protected MainActivity start(String... saved) {
        Map<String, String> devices = new LinkedHashMap<>();
        for (int i = 0; i < saved.length; i += 2) devices.put(saved[i], saved[i + 1]);
        RuntimeEnvironment.getApplication().getSharedPreferences("savedDevices", 0).edit()
                .putString("savedDevicesKey", new Gson().toJson(devices)).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle(0);
        return activity;
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; the app also works on its own threads. */
    protected void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(condition.getAsBoolean());
        idle(1000);
    }

    protected void clickMenu(int id) {
        activity.mTopToolbar.getMenu().performIdentifierAction(id, 0);
        idle(1000);
    }

    protected void clickRow(ListView list, int position) {
        idle(0);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle(1000);
    }

    /** The position of the saved camera's row in the control screen's list. */
    protected int position(String address) {
        ListView list = activity.findViewById(R.id.listBonded);
        for (int i = 0; i < list.getCount(); i++) {
            if (((BluetoothDevice) list.getItemAtPosition(i)).getAddress().equals(address)) return i;
        }
        return -1;
    }

    protected View row(String address) {
        idle(0);
        return ((ListView) activity.findViewById(R.id.listBonded)).getChildAt(position(address));
    }

    /** Selects the saved camera's row in the control screen's list. */
    protected void select(String address) {
        clickRow(activity.findViewById(R.id.listBonded), position(address));
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle(1000);
    }

    /** Every text shown in the activity and in the latest dialog. */
    protected List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    protected void assertShows(String text) {
        assertTrue(text + " not in " + texts(), texts().contains(text));
    }

    /** Clicks the latest dialog's button (DialogInterface.BUTTON_POSITIVE, ...). */
    protected void clickDialog(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(1000);
    }

    protected String snackbar() {
        return ((TextView) ControlFragment.mSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }
}
