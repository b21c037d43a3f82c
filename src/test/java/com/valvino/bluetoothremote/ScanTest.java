/*
 * Checks the scan screen reached from the add menu: what a scan lists and how its rows are
 * colored, how tapping a row saves its device, with a confirmation dialog for devices that are not
 * cameras, and the help dialog's pages. Each test first waits out the launch scan, then opens the
 * screen through openScanScreen.
 */
package com.valvino.bluetoothremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.valvino.bluetoothremote.ui.helpers.Wrapper;
import com.valvino.bluetoothremote.ui.scan.HelpDialogFragment;

import org.junit.Test;

import java.util.Map;

/** Jobs 2 and 3: adding a camera from the scan screen, and the help dialog. */
public class ScanTest extends AppTest {

    private ListView openScanScreen(String... saved) {
        start(saved);
        // Eleven seconds of looper time let the scan started at launch end before the screen
        // opens.
        idle(11000);
        clickMenu(R.id.addDevice);
        assertEquals("Add new Camera", activity.getSupportActionBar().getTitle());
        return activity.findViewById(R.id.listBle);
    }

    private int rowColor(ListView list, int position) {
        // Uses the position as the child index, which holds only while the list is scrolled to the
        // top.
        return ((TextView) list.getChildAt(position)).getCurrentTextColor();
    }

    @Test
    public void scanListsDevicesAndTappingACameraSavesIt() {
        ListView list = openScanScreen();
        click(R.id.scanBle);
        // The scan lists all four devices: a camera's row is orange, and the last row, the
        // non-camera band, is black.
        assertEquals(4, list.getCount());
        assertEquals("GoPro 1234    " + FRONT, ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.orange_500), rowColor(list, 0));
        assertEquals(Color.BLACK, rowColor(list, 3));

        click(R.id.scanBle);
        // A second press during a scan only shows a message.
        assertShows("Scan already in progress");

        clickRow(list, 0);
        assertShows("Camera added");
        // Saving turns the row green and stores the device under its advertised name.
        assertEquals(ContextCompat.getColor(activity, R.color.green), rowColor(list, 0));
        assertEquals("GoPro 1234", Wrapper.deserialize(activity, "savedDevices", "savedDevicesKey").get(FRONT));

        idle(3000);
        clickRow(list, 0);
        // Three more seconds pass before the same row is tapped again, and the tap now reports the
        // camera as already saved.
        assertShows("Camera already added");
    }

    @Test
    public void aDeviceThatIsNoCameraIsSavedOnlyAfterYes() {
        ListView list = openScanScreen(FRONT, "Front");
        // A camera already saved shows green as soon as the screen opens.
        assertEquals(ContextCompat.getColor(activity, R.color.green), rowColor(list, 0));
        clickRow(list, 3);
        assertShows("This device doesn't appear to be a GoPro camera. Do you want to add it anyway?");
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // No leaves the store with only the one camera saved at start.
        assertEquals(1, Wrapper.deserialize(activity, "savedDevices", "savedDevicesKey").size());
        clickRow(list, 3);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Map saved = Wrapper.deserialize(activity, "savedDevices", "savedDevicesKey");
        // Yes saves the band under its advertised name.
        assertEquals("Fitness Band", saved.get(BAND));

        shadowOf((BluetoothDevice) list.getItemAtPosition(2)).setName(null);   // its name no longer known
        clickRow(list, 2);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A device whose name is no longer known is still saved after Yes, keyed by its address.
        assertTrue(Wrapper.deserialize(activity, "savedDevices", "savedDevicesKey").containsKey(HELMET));
    }

    @Test
    public void helpTextOpensOnePagePerTopic() {
        openScanScreen();
        click(R.id.help_scan);
        HelpDialogFragment help = (HelpDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HelpDialogFragment");
        // The dialog is found by its fragment tag, and its root view is the pager with one page
        // per topic, three in all.
        ViewPager2 pager = (ViewPager2) help.getView();
        assertEquals(3, pager.getAdapter().getItemCount());
        assertShows("Camera not found");
        assertShows(activity.getString(R.string.help_not_found));
        pager.setCurrentItem(1);
        idle(1000);
        // Moving to page 1 brings the second topic's title into view.
        assertShows("Camera doesn't connect");
    }
}
