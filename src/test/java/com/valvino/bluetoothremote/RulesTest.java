/*
 * Checks the lookups and stores the screens rest on, apart from the screen flows: turning labels
 * into command bytes, reading empty from unsaved stores, and which camera reply confirms a quick
 * setting.
 */
package com.valvino.bluetoothremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
import android.view.ViewGroup;

import com.valvino.bluetoothremote.ui.helpers.BLEHelper;
import com.valvino.bluetoothremote.ui.helpers.Constants;
import com.valvino.bluetoothremote.ui.helpers.Presets;
import com.valvino.bluetoothremote.ui.helpers.Wrapper;

import org.junit.Test;

import java.util.UUID;

/** The rules that the jobs rest on: command bytes, stores and confirmations. */
public class RulesTest extends AppTest {

    @Test
    public void labelsAndSettingKeysGiveCommandBytes() {
        assertArrayEquals(new byte[]{3, 11, 1, 2}, Constants.whiteBalanceCmd("5500k"));
        assertArrayEquals(new byte[]{3, 2, 1, 18}, Constants.resolutionCmd("4k 4:3"));
        assertArrayEquals(new byte[]{3, 73, 1, 18}, BLEHelper.findCmd("shutterSet", "1/240"));
        assertArrayEquals(new byte[]{3, 15, 1, 3}, BLEHelper.findCmd("evSet", "+0.5"));
        // An unknown setting key yields an empty array, while a known key with an unknown label
        // throws NullPointerException.
        assertEquals(0, BLEHelper.findCmd("zoomSet", "2x").length);
        assertThrows(NullPointerException.class, () -> BLEHelper.findCmd("evSet", "1"));
    }

    @Test
    public void storesReadBackEmptyWhenNothingIsSaved() {
        start();
        // start() with no cameras saves an empty map, which must read back empty, and getPreset on
        // a name never saved returns an empty map rather than null.
        assertTrue(Wrapper.deserialize(activity, "savedDevices", "savedDevicesKey").isEmpty());
        assertTrue(new Presets(activity).getPreset("Unknown").isEmpty());
    }

    @Test
    public void onlyTheReplyForTheLastSettingConfirmsIt() throws Exception {
        start(HELMET, "Helmet");
        select(HELMET);
        click(R.id.btnConnect);
        until(() -> BLEHelper.connectedGatts.size() == 1);
        select(HELMET);
        ((ViewGroup) activity.findViewById(R.id.qwbBtnGroup1)).getChildAt(0).performClick();   // Auto, not confirmed
        until(() -> cameras.devices.get(HELMET).settings.size() == 1);

        // With one link, the first value in connectedGatts is HELMET's GATT.
        BluetoothGatt gatt = BLEHelper.connectedGatts.values().iterator().next();
        BluetoothGattCharacteristic response = gatt.getService(UUID.fromString(Constants.SERVICE_UUID))
                .getCharacteristic(UUID.fromString(Constants.SETTINGS_RESPONSE_UUID));
        response.setValue(new byte[]{2, 13, 0});   // the ISO setting's reply
        // Calls the app's GATT callback directly, as the platform does on a notification, then
        // lets the main looper run what it posts.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, response);
        idle(100);
        // The reply's second byte, 13, is not the key of the last write, 11, so nothing is
        // confirmed and the row stays unchecked.
        assertNull(BLEHelper.confirmedCmdMap.get(gatt.getDevice()));
        assertEquals(View.INVISIBLE, row(HELMET).findViewById(R.id.quick_settings_check).getVisibility());

        response.setValue(new byte[]{2, 11, 0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, response);
        idle(100);
        // The matching reply records the whole Auto command as the device's first confirmed entry
        // and shows the row's check.
        assertArrayEquals(Constants.whiteBalanceCmd("Auto"), BLEHelper.confirmedCmdMap.get(gatt.getDevice()).get(0));
        assertEquals(View.VISIBLE, row(HELMET).findViewById(R.id.quick_settings_check).getVisibility());
    }
}
