/*
 * Checks the settings screen: one tab per saved camera, and button groups whose checked labels
 * make up the chosen settings. It covers Apply writing them to that tab's camera with a progress
 * state and a check per confirmed setting, and the retries and final error when a camera never
 * confirms. Presets are saved, picked, replaced and deleted. openSettings links one camera and
 * opens the screen, and choose and checked press and read buttons by their label, so tests name
 * values as a user sees them.
 */
package com.valvino.bluetoothremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.valvino.bluetoothremote.ui.adapters.PresetAdapter;
import com.valvino.bluetoothremote.ui.helpers.BLEHelper;
import com.valvino.bluetoothremote.ui.helpers.Presets;
import com.valvino.bluetoothremote.ui.settings.ViewPagerAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Jobs 10 and 11: camera settings and presets. */
public class SettingsTest extends AppTest {

    /** Connects the saved camera and opens the settings screen on its tab. */
    private void openSettings(String address, String name) throws InterruptedException {
        start(address, name);
        select(address);
        click(R.id.btnConnect);
        until(() -> BLEHelper.connectedGatts.size() == 1);
        clickMenu(R.id.settings);
    }

    /** Checks the button with this label in the group, as a user's tap does. */
    private void choose(int group, String label) {
        MaterialButtonToggleGroup buttons = activity.findViewById(group);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Every button with a matching label is clicked, and idle(0) then runs what the clicks
            // posted.
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(label)) buttons.getChildAt(i).performClick();
        }
        idle(0);
    }

    private boolean checked(int group, String label) {
        MaterialButtonToggleGroup buttons = activity.findViewById(group);
        // NO_ID means nothing in the group is checked, and the method returns false instead of
        // looking up a missing view.
        return buttons.getCheckedButtonId() != View.NO_ID
                && ((Button) activity.findViewById(buttons.getCheckedButtonId())).getText().toString().equals(label);
    }

    @Test
    public void applySendsTheChosenValuesToTheTabsCamera() throws Exception {
        openSettings(FRONT, "Front");
        assertEquals("Camera Settings", activity.getSupportActionBar().getTitle());
        assertEquals("Front Camera", ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).getText().toString());
        click(R.id.res_text);
        assertShows(activity.getString(R.string.res_info));
        // Dismissing the info dialog keeps texts() from reading it together with later messages.
        ShadowDialog.getLatestDialog().dismiss();

        click(R.id.apply);
        // Apply with nothing chosen writes nothing and only reports it.
        assertShows("No settings selected.");

        choose(R.id.resBtnGroup2, "2.7k 4:3");
        choose(R.id.fpsBtnGroup, "60");
        choose(R.id.evBtnGroup, "+0.5");
        choose(R.id.eisBtnGroup, "On");
        Button apply = activity.findViewById(R.id.apply);
        apply.performClick();   // read before the looper runs the writes and their end
        // During the writes the button's text is emptied and the progress bar shows. Both revert
        // when the batch ends.
        assertEquals("", apply.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        Map<Byte, Byte> settings = cameras.devices.get(FRONT).settings;
        // The wait needs all four values stored and the button's text back to Apply, which marks
        // the end of the batch.
        until(() -> settings.size() == 4 && apply.getText().toString().equals("Apply"));
        // Each value lands under its own key: 2, 3, 15 and 78 hold 6, 5, 3 and 1. Key 15 with
        // value 3 agrees with findCmd for +0.5 in RulesTest.
        assertEquals(Byte.valueOf((byte) 6), settings.get((byte) 2));
        assertEquals(Byte.valueOf((byte) 5), settings.get((byte) 3));
        assertEquals(Byte.valueOf((byte) 3), settings.get((byte) 15));
        assertEquals(Byte.valueOf((byte) 1), settings.get((byte) 78));
        for (int check : new int[]{R.id.res_check, R.id.fps_check, R.id.ev_check, R.id.eis_check}) {
            assertEquals(View.VISIBLE, activity.findViewById(check).getVisibility());
        }
        // Only the written settings get a check. White balance, never chosen, stays unchecked, and
        // the progress bar hides.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wb_check).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void applyShowsItsProgressOnThePressedTab() throws Exception {
        start(FRONT, "Front", BACK, "Back");
        select(FRONT);
        click(R.id.btnConnect);
        until(() -> BLEHelper.connectedGatts.size() == 1);
        clickMenu(R.id.settings);
        ViewPager2 pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);   // a look at the other camera's tab binds its page last
        idle(1000);
        pager.setCurrentItem(0);
        idle(1000);
        // The page is taken from the ViewHolder at adapter position 0, FRONT's tab, rather than
        // through activity.findViewById, which could return the same id from the other bound page.
        View page = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView;
        ((ViewGroup) page.findViewById(R.id.eisBtnGroup)).getChildAt(0).performClick();   // On
        Button apply = page.findViewById(R.id.apply);
        apply.performClick();
        assertEquals("", apply.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.progress_bar).getVisibility());
        until(() -> apply.getText().toString().equals("Apply"));
        // The check and the restored Apply text appear on the pressed tab's own page.
        assertEquals(View.VISIBLE, page.findViewById(R.id.eis_check).getVisibility());
    }

    @Test
    public void withNothingSavedThreePlaceholderTabsShow() {
        start();
        clickMenu(R.id.settings);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // With no saved cameras the screen still shows three tabs, each with a placeholder label.
        assertEquals(3, tabs.getTabCount());
        assertEquals("GoPro3", tabs.getTabAt(2).getText().toString());
    }

    @Test
    public void anUnconfirmedSettingIsTriedFiveTimesThreeSecondsApart() throws Exception {
        openSettings(HELMET, "Helmet");
        choose(R.id.wbBtnGroup1, "4000k");
        activity.findViewById(R.id.apply).performClick();
        Map<Byte, Byte> settings = cameras.devices.get(HELMET).settings;
        // The first try comes from the app's own thread, so the loop sleeps as well as advancing
        // the looper, for at most about 3 s of wall time.
        for (int i = 0; i < 300 && settings.isEmpty(); i++) {   // the first try
            Thread.sleep(10);
            idle(10);
        }
        // HELMET stores writes but never confirms them, so the batch keeps retrying. Clearing the
        // map shows each later try: nothing arrives by 2.5 s.
        settings.clear();
        idle(2500);
        assertTrue(settings.isEmpty());
        idle(1000);
        // The second try, at 3 s, stores 4000k as value 5 under key 11.
        assertEquals(Byte.valueOf((byte) 5), settings.get((byte) 11));
        idle(8000);
        // At 11.5 s the third and fourth tries, at 6 s and 9 s, have overwritten the same key, and
        // no error is shown yet.
        assertFalse(texts().contains("Couldn't write all settings"));
        settings.clear();
        idle(1000);
        assertEquals(1, settings.size());   // the fifth try, 12 s after the first
        settings.clear();
        // After the fifth try, no sixth write arrives, the error appears, and the button is
        // restored to Apply.
        until(() -> texts().contains("Couldn't write all settings"));
        assertTrue(settings.isEmpty());
        assertEquals("Apply", ((Button) activity.findViewById(R.id.apply)).getText().toString());
    }

    @Test
    public void presetsAreSavedPickedReplacedAndDeleted() {
        start();
        clickMenu(R.id.settings);
        click(R.id.saveAs);
        // Save As with nothing chosen only shows the message.
        assertShows("No settings selected.");

        choose(R.id.wbBtnGroup2, "Native");
        choose(R.id.shutterBtnGroup, "1/240");
        click(R.id.saveAs);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextInputLayout name = dialog.findViewById(R.id.saveas_preset_til);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Yes with an empty name sets the field's error and leaves the dialog open.
        assertEquals("Enter Preset Name", name.getError().toString());
        assertTrue(dialog.isShowing());
        name.getEditText().setText("Evening");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // The new preset is the only item in PresetAdapter's static list, and the store holds its
        // shutter value.
        assertEquals("Evening", PresetAdapter.items.get(0));
        assertEquals("1/240", new Presets(activity).getPreset("Evening").get("shutterSet"));

        choose(R.id.shutterBtnGroup, "1/60");
        click(R.id.saveAs);
        name = ShadowDialog.getLatestDialog().findViewById(R.id.saveas_preset_til);
        name.getEditText().setText("Evening");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Saving under an existing name asks first. Yes overwrites the stored values and keeps a
        // single list entry.
        assertShows("A preset with this name already exists. Do you want to replace it?");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1/60", new Presets(activity).getPreset("Evening").get("shutterSet"));
        assertEquals(1, PresetAdapter.items.size());

        choose(R.id.wbBtnGroup1, "Auto");
        // The dropdown row is built straight from the static presetAdapter with a throwaway
        // parent, so no dropdown needs to open.
        View row = ViewPagerAdapter.presetAdapter.getView(0, null, new FrameLayout(activity));
        row.findViewById(R.id.dropdown_preset_name).performClick();
        // Picking the preset sets each group from the saved values and clears groups the preset
        // lacks, so Auto, chosen just before, ends unchecked.
        assertTrue(checked(R.id.wbBtnGroup2, "Native"));
        assertTrue(checked(R.id.shutterBtnGroup, "1/60"));
        assertEquals(View.NO_ID, ((MaterialButtonToggleGroup) activity.findViewById(R.id.wbBtnGroup1)).getCheckedButtonId());

        row.findViewById(R.id.dropdown_preset_delete).performClick();
        assertTrue(PresetAdapter.items.isEmpty());
        // Delete empties both the adapter's list and the stored preset names.
        assertEquals(0, new Presets(activity).getSavedPresetKeys().length);
    }
}
