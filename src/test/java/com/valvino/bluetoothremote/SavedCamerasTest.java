/*
 * Checks the control screen's list of saved cameras: what each row shows, how its icons are tinted
 * as link and recording state change, that pulling the list starts a new scan, and that the remove
 * menu deletes the selected cameras from the list, the saved store and the live links.
 */
package com.valvino.bluetoothremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvino.bluetoothremote.ui.control.ControlFragment;
import com.valvino.bluetoothremote.ui.helpers.BLEHelper;
import com.valvino.bluetoothremote.ui.helpers.Wrapper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Job 4: the saved cameras' list. */
public class SavedCamerasTest extends AppTest {

    /**
     * Builds the expected filter from the color resource in SRC_ATOP mode and compares it with the
     * filter set on the row's icon.
     */
    private void assertIcon(View row, int icon, int color) {
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, color), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) row.findViewById(icon)).getColorFilter());
    }

    @Test
    public void rowsShowNamesAndStateIcons() throws Exception {
        start(FRONT, "Front", BACK, "Back");
        View row = row(FRONT);
        assertEquals("Front", ((TextView) row.findViewById(R.id.deviceNameTxt)).getText().toString());
        // The info line joins the device's advertised name and its address with four spaces.
        assertEquals("GoPro 1234    " + FRONT, ((TextView) row.findViewById(R.id.deviceInfoTxt)).getText().toString());
        assertIcon(row, R.id.deviceBluetooth, R.color.grey_400);
        idle(1000);
        // After one second of looper time the Bluetooth icon takes the bluetooth color, while the
        // power icon stays grey with nothing linked.
        assertIcon(row(FRONT), R.id.deviceBluetooth, R.color.bluetooth);
        assertIcon(row(FRONT), R.id.devicePower, R.color.grey_400);

        select(FRONT);
        click(R.id.btnConnect);
        until(() -> BLEHelper.connectedGatts.size() == 1);
        select(FRONT);
        click(R.id.startRec);
        // Recording FRONT tints its power icon green and its record icon red, while BACK, never
        // linked, keeps a grey record icon.
        assertIcon(row(FRONT), R.id.devicePower, R.color.green);
        assertIcon(row(FRONT), R.id.deviceRecord, R.color.red_700);
        assertIcon(row(BACK), R.id.deviceRecord, R.color.grey_400);
    }

    @Test
    public void pullToRefreshScansAgain() {
        start();
        // After 11 seconds the scan started at launch has ended, so the refresh below must start a
        // new one.
        idle(11000);
        assertFalse(BLEHelper.mScanning);
        SwipeRefreshLayout pull = activity.findViewById(R.id.pullToRefresh);
        // Calls the listener stored in SwipeRefreshLayout's private mListener field, as a pull
        // would, without simulating the gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        assertTrue(BLEHelper.mScanning);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // The pull spinner stops at once, and the progress bar shows the scan instead.
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void selectedCamerasAreRemovedAfterYes() throws Exception {
        start(FRONT, "Front", BACK, "Back", HELMET, "Helmet");
        ListView list = activity.findViewById(R.id.listBonded);
        select(FRONT);
        click(R.id.btnConnect);
        until(() -> BLEHelper.connectedGatts.size() == 1);

        select(FRONT);
        select(HELMET);
        assertTrue(activity.mTopToolbar.getMenu().findItem(R.id.removeDevice).isVisible());
        select(HELMET);
        // Clicking HELMET a second time deselects it, leaving FRONT, selected after the link, as
        // the only entry.
        assertEquals(1, ControlFragment.arraySelected.size());
        clickMenu(R.id.removeDevice);
        assertShows("Do you want to remove the selected devices?");
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // Three saved cameras minus FRONT leave two rows and two saved entries. FRONT's link is
        // closed, and with nothing selected the remove item hides.
        assertEquals(2, list.getCount());
        Map saved = Wrapper.deserialize(activity, "savedDevices", "savedDevicesKey");
        assertEquals(2, saved.size());
        assertFalse(saved.containsKey(FRONT));
        assertTrue(BLEHelper.connectedGatts.isEmpty());
        assertFalse(activity.mTopToolbar.getMenu().findItem(R.id.removeDevice).isVisible());
    }
}
