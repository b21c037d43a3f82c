/*
 * Drives the control screen as a user would, through AppTest's helpers, and checks both what the
 * screen shows and what reaches the cameras. Each test starts the app with saved cameras and links
 * them through connect, which selects rows, presses Connect and waits until BLEHelper holds one
 * GATT link per address. The selected rows then decide which cameras the record, tag, sleep and
 * quick-setting buttons act on. Results are read from snackbar text and row views, and from each
 * camera's recording flag and settings map.
 */
package com.valvino.bluetoothremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvino.bluetoothremote.ui.control.ControlFragment;
import com.valvino.bluetoothremote.ui.helpers.BLEHelper;
import com.valvino.bluetoothremote.ui.helpers.Constants;
import com.valvino.bluetoothremote.ui.helpers.Wrapper;

import org.junit.Test;

import java.util.UUID;

/** Jobs 5 to 9: connect, record, tag, sleep and quick settings. */
public class ControlTest extends AppTest {

    /** Selects the saved cameras, presses Connect and waits for their links. */
    private void connect(String... addresses) throws InterruptedException {
        // Clicking a selected row again deselects it, as SavedCamerasTest shows, so the addresses
        // passed must be distinct.
        for (String address : addresses) select(address);
        click(R.id.btnConnect);
        // The test waits on the link count rather than on a message because the links complete on
        // the app's own threads. until fails the test after about 1000 rounds.
        until(() -> BLEHelper.connectedGatts.size() == addresses.length);
    }

    /**
     * Presses the action on the snackbar now showing, which in these tests opens a help or
     * explanation dialog.
     */
    private void clickAction() {
        ControlFragment.mSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle(1000);
    }

    /**
     * True when the camera's 0x2902 client configuration descriptor on this characteristic holds
     * the standard enable-notification value, meaning the app subscribed to it.
     */
    private boolean notifies(String address, String uuid) {
        return java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                cameras.devices.get(address).gatt.getService(UUID.fromString(Constants.SERVICE_UUID)).getCharacteristic(UUID.fromString(uuid))
                        .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue());
    }

    /**
     * After linking, the app replaces each saved name with the one it reads from the device. The
     * row and the saved store change from Front to Front Camera and from Back to Back Camera.
     */
    @Test
    public void connectLinksTheSelectedCamerasAndReadsTheirNames() throws Exception {
        start(FRONT, "Front", BACK, "Back");
        connect(FRONT, BACK);
        // Either message may be the one left showing, depending on which link completes last.
        assertTrue(snackbar().equals("Connected to Front Camera") || snackbar().equals("Connected to Back Camera"));
        assertEquals("Front Camera", ((TextView) row(FRONT).findViewById(R.id.deviceNameTxt)).getText().toString());
        assertEquals("Back Camera", Wrapper.deserialize(activity, "savedDevices", "savedDevicesKey").get(BACK));
        for (String address : new String[]{FRONT, BACK}) {
            // Both response characteristics must be subscribed on every linked camera.
            assertTrue(notifies(address, Constants.COMMAND_RESPONSE_UUID));
            assertTrue(notifies(address, Constants.SETTINGS_RESPONSE_UUID));
        }
    }

    @Test
    public void aDeviceWithoutTheCameraServicesStillConnects() throws Exception {
        start(BAND, "Band");
        BluetoothDevice band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BAND);
        // The interceptor makes this one device link, offering only the standard battery service
        // 0x180F, and reports the connection from the main looper.
        shadowOf(band).setGattConnectionInterceptor(gatt -> {   // it links, with a battery service only
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(BAND));
        });
        connect(BAND);
        // Lacking the camera services does not block the Connected message, and the saved name
        // Band is shown unchanged.
        assertEquals("Connected to Band", snackbar());
    }

    @Test
    public void aFailedLinkOffersHelpAndSleepEndsTheLinkWithAnExplanation() throws Exception {
        start(BAND, "Band", FRONT, "Front");
        // Without the interceptor used in the previous test, BAND does not link and the failure
        // message appears instead.
        select(BAND);
        click(R.id.btnConnect);
        until(() -> snackbar().equals("Couldn't connect to Band"));
        // The failure snackbar's action opens the help dialog, whose first topic title is checked.
        clickAction();
        assertShows("Camera not found");

        connect(FRONT);
        // FRONT is selected again after connecting, as every test here does before acting on a
        // linked camera.
        select(FRONT);
        click(R.id.standBy);
        // Stand By ends the link itself: no GATT remains, and the snackbar's action explains with
        // the disconnect string.
        assertEquals("Disconnected from Front Camera", snackbar());
        assertTrue(BLEHelper.connectedGatts.isEmpty());
        clickAction();
        assertShows(activity.getString(R.string.disconnect));
    }

    @Test
    public void recordStartsAndStopsTheSelectedCameras() throws Exception {
        start(FRONT, "Front", BACK, "Back", HELMET, "Helmet");
        connect(FRONT, BACK);
        select(FRONT);
        select(BACK);
        click(R.id.startRec);
        // Recording is read from each camera's own flag, not from the app's state.
        assertTrue(cameras.devices.get(FRONT).recording && cameras.devices.get(BACK).recording);
        // While recording, the spinner replaces the record circle, and the second press reverses
        // both.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_spinner).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.startRecCircle).getVisibility());

        click(R.id.startRec);
        assertFalse(cameras.devices.get(FRONT).recording || cameras.devices.get(BACK).recording);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recording_spinner).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startRecCircle).getVisibility());

        // HELMET is saved but never linked, so record only reports that it is not connected.
        select(HELMET);
        click(R.id.startRec);
        assertEquals("Helmet not connected.", snackbar());
    }

    @Test
    public void oneRecordingCameraMakesRecordStopAll() throws Exception {
        start(FRONT, "Front", BACK, "Back");
        connect(FRONT, BACK);
        // Setting the flag directly makes BACK record without any command from the app.
        cameras.devices.get(BACK).recording = true;   // started with the camera's own button
        select(BACK);
        click(R.id.startRec);
        // The app reports BACK's recording instead of starting it.
        assertEquals("Back Camera is already recording", snackbar());

        select(FRONT);
        // The next press acts as stop: BACK stops, FRONT, never started, is reported as already
        // stopped, and the app's recording list ends empty.
        click(R.id.startRec);
        assertFalse(cameras.devices.get(BACK).recording);
        assertEquals("Front Camera recording has already stopped", snackbar());
        assertTrue(BLEHelper.recordingList.isEmpty());
    }

    @Test
    public void tagNeedsRecording() throws Exception {
        start(FRONT, "Front");
        connect(FRONT);
        select(FRONT);
        // Before recording, tag only shows a hint.
        click(R.id.btnTag);
        assertEquals("Start recording to tag", snackbar());
        click(R.id.startRec);
        click(R.id.btnTag);
        // Once recording, the tag command is the last one sent, and the earlier hint is still the
        // snackbar's text.
        assertArrayEquals(Constants.COMMAND_TAG, BLEHelper.lastCmd);
        assertEquals("Start recording to tag", snackbar());   // no new message
        assertTrue(cameras.devices.get(FRONT).recording);
    }

    @Test
    public void quickSettingsReachTheCamerasAndConfirmationsShowInRows() throws Exception {
        start(FRONT, "Front", HELMET, "Helmet");
        View panel = activity.findViewById(R.id.quick_controls);
        click(R.id.qControlsBtn);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Open, the panel sits translated by minus its own height, compared within 0.1 pixel.
        assertEquals(-panel.getHeight(), panel.getTranslationY(), 0.1);

        connect(FRONT, HELMET);
        select(FRONT);
        select(HELMET);
        ViewGroup wb2 = activity.findViewById(R.id.qwbBtnGroup2);
        wb2.getChildAt(0).performClick();   // 5500k
        // Each camera's settings map gains one entry per setting written, so waiting for both
        // sizes to reach 1 covers the write to each camera.
        until(() -> cameras.devices.get(FRONT).settings.size() == 1 && cameras.devices.get(HELMET).settings.size() == 1);
        // 5500k is stored under key 11 with value 2, the bytes whiteBalanceCmd gives in RulesTest.
        assertEquals(Byte.valueOf((byte) 2), cameras.devices.get(FRONT).settings.get((byte) 11));
        assertEquals(View.VISIBLE, row(FRONT).findViewById(R.id.quick_settings_check).getVisibility());
        // HELMET stores the value yet its row shows no check, so the check follows the camera's
        // reply rather than the write itself.
        assertEquals(View.INVISIBLE, row(HELMET).findViewById(R.id.quick_settings_check).getVisibility());

        ((ViewGroup) activity.findViewById(R.id.qisoBtnGroup)).getChildAt(2).performClick();   // 400
        until(() -> cameras.devices.get(FRONT).settings.size() == 2);
        // ISO 400 is stored under key 13 as value 2. The wait needs only FRONT's map to reach two
        // entries.
        assertEquals(Byte.valueOf((byte) 2), cameras.devices.get(FRONT).settings.get((byte) 13));

        click(R.id.qControlsBtn);
        // A second press of the same button hides the panel again.
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }
}
