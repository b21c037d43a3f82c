/*
 * Backs a ViewPager2 with one camera-settings page per device name, each page holding rows of
 * toggle-button groups plus a preset dropdown. Binding a page wires its buttons: Apply reads the
 * checked buttons into a tag-to-text map and queues it on BLEHelper for the device at that page's
 * position, with a callback that shows a check mark per confirmed setting and hides the progress
 * bar when writing ends or fails. Save As captures the same map into the settings field and opens
 * a dialog that stores it under a name through Presets, while the static applyPreset does the
 * reverse, checking buttons from a stored map. The static presets and presetAdapter, and the
 * progress-bar, Apply-button and current-page fields, are shared across pages, so each refers to
 * whichever page last set it.
 */
package com.valvino.bluetoothremote.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.valvino.bluetoothremote.R;
import com.valvino.bluetoothremote.ui.adapters.PresetAdapter;
import com.valvino.bluetoothremote.ui.helpers.BLEHelper;
import com.valvino.bluetoothremote.ui.helpers.Constants;
import com.valvino.bluetoothremote.ui.helpers.Presets;
import com.valvino.bluetoothremote.ui.interfaces.BleCallback;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.ViewHolder> {

    /**
     * One entry per page; its size is the item count, and it holds three placeholder names when
     * the device map is empty.
     */
    private final List<String> mNameList;
    /**
     * Index-aligned with mNameList because both come from the same LinkedHashMap; stays null when
     * the map was empty, which makes Apply send nothing.
     */
    private List<BluetoothDevice> mDeviceList;
    private final ViewPager2 viewPager2;

    /**
     * Reassigned by every ViewHolder constructor, so it refers to the adapter of the most recently
     * created page, not necessarily the page shown.
     */
    public static PresetAdapter presetAdapter;
    public static ArrayList<String> presetList;

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final Activity mActivity;
    /**
     * Static so the static applyPreset can read it; it is first set in the ViewHolder constructor,
     * so applyPreset needs at least one page to have been created.
     */
    private static Presets presets;

    private ProgressBar applyProgressBar;

    private Button btnApply;

    /**
     * Every Apply press, from any page, goes through this one helper's settings queue.
     */
    public BLEHelper ble;

    public View currentItemView;

    /**
     * Written by the Save As click and read later by the dialog's Save button, so a preset stores
     * the selection as it was when Save As was pressed, even if buttons change while the dialog is
     * open.
     */
    private Map<String,String> settings = new LinkedHashMap<>();

    /**
     * Custom ViewHolder for viewpager2. Contains a LinearLayout and necessary objects for preset
     * dropdown.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout linearLayout;

        ViewHolder(View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.pager_container);

            // Each new page builds a fresh Presets and PresetAdapter, replacing the shared static
            // ones.
            presets = new Presets(mActivity);

            presetAdapter = new PresetAdapter(mActivity, R.layout.preset_dropdown_row, itemView);
            AutoCompleteTextView dropdown =
                    itemView.findViewById(R.id.filled_exposed_dropdown);
            dropdown.setAdapter(presetAdapter);
        }
    }

    /**
     * Creates an instance of class ViewPagerAdapter.
     * @param activity The activity to be passed into ble class.
     * @param context The context used for inflating views and dialogs.
     * @param deviceMap Map of BluetoothDevices and their names
     * @param viewPager2 The viewpager itself.
     */
    ViewPagerAdapter(Activity activity, Context context, LinkedHashMap<BluetoothDevice, String> deviceMap, ViewPager2 viewPager2) {
        mActivity = activity;
        mContext = context;
        ble = new BLEHelper(mActivity);
        mInflater = LayoutInflater.from(mContext);

        if (deviceMap.isEmpty()) {
            // placeholder pages when no devices are given
            mNameList = new ArrayList<>(Arrays.asList("GoPro1", "GoPro2", "GoPro3"));
        } else {
            // LinkedHashMap values and keySet iterate in insertion order, so index i in both lists
            // is the same device.
            mNameList = new ArrayList<>(deviceMap.values());
            mDeviceList = new ArrayList<>(deviceMap.keySet());
        }

        this.viewPager2 = viewPager2;
    }

    @NonNull
    @Override
    public ViewPagerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemView = mInflater.inflate(R.layout.viewpager_settings, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * Toggle progress indicator on Apply button pressed, send settings to device, and add all other
     * listeners for viewpager items.
     * @param holder The ViewHolder object.
     * @param position The view item position.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // These fields point at the most recently bound page until Apply is pressed, which points
        // them at the pressed page. showApplyProgress, hideApplyProgress and the check marks in the
        // BLE callback act on that page.
        currentItemView = holder.linearLayout;
        applyProgressBar = currentItemView.findViewById(R.id.progress_bar);
        btnApply = currentItemView.findViewById(R.id.apply);
        // The listener repoints the shared fields because binding another page after this one may
        // have moved them elsewhere.
        btnApply.setOnClickListener(view -> {
            currentItemView = holder.linearLayout;
            applyProgressBar = currentItemView.findViewById(R.id.progress_bar);
            btnApply = currentItemView.findViewById(R.id.apply);
            // clear circle checks
            int[] circleChecks = {
                    R.id.wb_check, R.id.iso_check, R.id.fps_check, R.id.fov_check,
                    R.id.res_check, R.id.shutter_check, R.id.ev_check, R.id.eis_check
            };

            // Check marks from an earlier press are hidden so that only responses to this press
            // show.
            for (int id : circleChecks) {
                holder.linearLayout.findViewById(id).setVisibility(View.INVISIBLE);
            }

            // This local map shadows the settings field, so Apply never changes what Save As will
            // store.
            final LinkedHashMap<String, String> settings = buildSettingsMap(holder);

            // only send if a setting is selected
            if (!settings.isEmpty()) {
                // Placeholder pages have no device list, so nothing is sent and no progress is
                // shown.
                if (mDeviceList != null) {
                    showApplyProgress();
                    // position is captured at bind time; for example the second page (position 1)
                    // sends to the second device in the map.
                    ble.addToSettingsQueue(
                            mDeviceList.get(position),
                            settings,
                            viewPagerBleCallbacks()
                    );
                }
            } else {
                Snackbar snackbar = Snackbar.make(mActivity.findViewById(android.R.id.content),
                        "No settings selected.", Snackbar.LENGTH_LONG);
                snackbar.setAnchorView(mActivity.findViewById(R.id.settings_bottom));
                mActivity.runOnUiThread(snackbar::show);
            }
        });

        View saveAs = holder.linearLayout.findViewById(R.id.saveAs);
        saveAs.setOnClickListener(view -> {
            // Assigned to the field rather than a local because the dialog's Save handler reads it
            // later.
            settings = buildSettingsMap(holder);

            if (!settings.isEmpty()) {
                buildDialog(holder.linearLayout);
            } else {
                Snackbar snackbar = Snackbar.make(mActivity.findViewById(android.R.id.content),
                        "No settings selected.", Snackbar.LENGTH_LONG);
                snackbar.setAnchorView(mActivity.findViewById(R.id.settings_bottom));
                mActivity.runOnUiThread(snackbar::show);
            }
        });

        View resInfo = holder.linearLayout.findViewById(R.id.res_text);
        resInfo.setOnClickListener(view -> new MaterialAlertDialogBuilder(mContext)
                .setMessage(R.string.res_info)
                .setNeutralButton("OK", null).create().show());

        // paired button groups clear each other when one gets a checked button
        final MaterialButtonToggleGroup wbBtnGroup1 =
                holder.linearLayout.findViewById(R.id.wbBtnGroup1);
        final MaterialButtonToggleGroup wbBtnGroup2 =
                holder.linearLayout.findViewById(R.id.wbBtnGroup2);
        // Holders are rebound as pages scroll, so old listeners are removed first; otherwise each
        // bind would stack another listener.
        wbBtnGroup1.clearOnButtonCheckedListeners();
        wbBtnGroup1.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // clearChecked on the other group fires its listener with isChecked false, which this
            // test ignores, so the two groups don't clear each other in a loop.
            if (isChecked && checkedId != View.NO_ID) {
                wbBtnGroup2.clearChecked();
            }
        });
        wbBtnGroup2.clearOnButtonCheckedListeners();
        wbBtnGroup2.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked && checkedId != View.NO_ID) {
                wbBtnGroup1.clearChecked();
            }
        });

        // Same mutual clearing as the white-balance pair, applied to the two resolution rows.
        MaterialButtonToggleGroup resBtnGroup1 =
                holder.linearLayout.findViewById(R.id.resBtnGroup1);
        MaterialButtonToggleGroup resBtnGroup2 =
                holder.linearLayout.findViewById(R.id.resBtnGroup2);
        resBtnGroup1.clearOnButtonCheckedListeners();
        resBtnGroup1.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked && checkedId != View.NO_ID) {
                resBtnGroup2.clearChecked();
            }
        });
        resBtnGroup2.clearOnButtonCheckedListeners();
        resBtnGroup2.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked && checkedId != View.NO_ID) {
                resBtnGroup1.clearChecked();
            }
        });

        int[] btnIdArray = {
                R.id.resBtnGroup1, R.id.resBtnGroup2, R.id.fpsBtnGroup, R.id.fovBtnGroup,
                R.id.wbBtnGroup1, R.id.wbBtnGroup2, R.id.isoBtnGroup, R.id.shutterBtnGroup,
                R.id.evBtnGroup,  R.id.eisBtnGroup
        };

        // any manual button change marks the dropdown as a new preset
        for (int id : btnIdArray) {
            MaterialButtonToggleGroup group = holder.linearLayout.findViewById(id);
            AutoCompleteTextView dropdown = holder.linearLayout.findViewById(R.id.filled_exposed_dropdown);
            for(int i = 0; i < group.getChildCount(); i++) {
                View mb = group.getChildAt(i);
                // setOnClickListener replaces any earlier click listener, so rebinding doesn't
                // stack these the way checked listeners would.
                mb.setOnClickListener(view -> {
                    dropdown.clearFocus();
                    dropdown.setTextKeepState("New Preset");
                });
            }
        }

    }

    /**
     * Build a map containing each toggle group's tag as key and the text of its checked button
     * as value.
     * @param holder The ViewHolder object.
     * @return Map containing group tags and selected settings as a pair.
     */
    private LinkedHashMap<String, String> buildSettingsMap(ViewHolder holder) {
        // Same group order as in onBindViewHolder and applyPreset; the map keeps this insertion
        // order, so resolution entries come first.
        final int[] btnIdArray = {
                R.id.resBtnGroup1, R.id.resBtnGroup2, R.id.fpsBtnGroup, R.id.fovBtnGroup,
                R.id.wbBtnGroup1, R.id.wbBtnGroup2, R.id.isoBtnGroup, R.id.shutterBtnGroup,
                R.id.evBtnGroup,  R.id.eisBtnGroup
        };

        final LinkedHashMap<String, String> settings = new LinkedHashMap<>();

        for (int groupId : btnIdArray) {
            MaterialButtonToggleGroup btnGroup = holder.linearLayout.findViewById(groupId);

            // Groups with nothing checked return NO_ID and are left out, so the map is empty when
            // no button on the page is checked.
            final int checkedBtn = btnGroup.getCheckedButtonId();
            String setting;
            if (checkedBtn != View.NO_ID) {
                Button button = holder.linearLayout.findViewById(checkedBtn);
                setting = button.getText().toString();
                // The group's tag is the key; if two groups share a tag, the later one in the
                // array overwrites the earlier, and because paired groups clear each other at most
                // one of a pair contributes.
                settings.put(btnGroup.getTag().toString(), setting);
            }
        }

        return settings;
    }

    /**
     * Apply a chosen preset by getting the map of settings from saved Preset objects and
     * checking the button in each 'group' (toggle buttons) corresponding to a setting.
     * @param item The name of the selected preset.
     * @param itemView The current view.
     */
    public static void applyPreset(String item, View itemView) {

        final int[] btnIdArray = {
                R.id.resBtnGroup1, R.id.resBtnGroup2, R.id.fpsBtnGroup, R.id.fovBtnGroup,
                R.id.wbBtnGroup1, R.id.wbBtnGroup2, R.id.isoBtnGroup, R.id.shutterBtnGroup,
                R.id.evBtnGroup,  R.id.eisBtnGroup
        };

        // clear all buttons
        for (int id : btnIdArray) {
            final MaterialButtonToggleGroup btnGroup = itemView.findViewById(id);
            btnGroup.clearChecked();
        }

        Map<String,String> map = presets.getPreset(item);
        AutoCompleteTextView dropdown = itemView.findViewById(R.id.filled_exposed_dropdown);
        dropdown.clearFocus();
        // The dropdown shows the chosen preset's name and its list is closed after selection.
        dropdown.setTextKeepState(item);
        dropdown.dismissDropDown();

        // Keys outside the switch are ignored; for resolution and white balance the value is tried
        // in both groups of the pair, since the matching button sits in only one of them.
        for (String key : map.keySet()) {
            String value = map.get(key);

            MaterialButtonToggleGroup btnGroup;
            switch (key) {
                case "resSet":
                    btnGroup = itemView.findViewById(R.id.resBtnGroup1);
                    selectButton(btnGroup, value);
                    btnGroup = itemView.findViewById(R.id.resBtnGroup2);
                    selectButton(btnGroup, value);
                    break;
                case "fpsSet":
                    btnGroup = itemView.findViewById(R.id.fpsBtnGroup);
                    selectButton(btnGroup, value);
                    break;
                case "fovSet":
                    btnGroup = itemView.findViewById(R.id.fovBtnGroup);
                    selectButton(btnGroup, value);
                    break;
                case "wbSet":
                    btnGroup = itemView.findViewById(R.id.wbBtnGroup1);
                    selectButton(btnGroup, value);
                    btnGroup = itemView.findViewById(R.id.wbBtnGroup2);
                    selectButton(btnGroup, value);
                    break;
                case "isoSet":
                    btnGroup = itemView.findViewById(R.id.isoBtnGroup);
                    selectButton(btnGroup, value);
                    break;
                case "shutterSet":
                    btnGroup = itemView.findViewById(R.id.shutterBtnGroup);
                    selectButton(btnGroup, value);
                    break;
                case "evSet":
                    btnGroup = itemView.findViewById(R.id.evBtnGroup);
                    selectButton(btnGroup, value);
                    break;
                case "eisSet":
                    btnGroup = itemView.findViewById(R.id.eisBtnGroup);
                    selectButton(btnGroup, value);
                    break;
            }
        }
    }

    /**
     * Helper function to check the button of a 'group' whose text matches a value.
     * @param btnGroup The btnGroup to search through.
     * @param value The button text to match.
     */
    private static void selectButton(MaterialButtonToggleGroup btnGroup, String value) {
        // Compares each button's full text with the value, case-sensitively; a group with no match
        // stays unchecked and every matching button gets checked.
        int btnCount = btnGroup.getChildCount();
        for (int j = 0; j < btnCount; j++) {
            // The cast requires every child of the group to be a MaterialButton.
            final MaterialButton button = (MaterialButton)btnGroup.getChildAt(j);
            if (value.contentEquals(button.getText())) {
                button.setChecked(true);
            }
        }
    }

    /**
     * Builds a saveAs dialog.
     * @param itemView The current view.
     */
    public void buildDialog(View itemView) {
        // The Save button gets a null listener here and a real one after show, because getButton
        // only returns it once the dialog is shown, and a listener set directly on the button
        // keeps the dialog open when validation fails.
        final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(mContext);
        builder.setMessage("Save As")
                .setView(R.layout.saveas_dialog)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Requests the keyboard up front so the name field can be typed into at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        final Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // verify preset name and no duplicates
                TextInputLayout til_dialog = alertDialog.findViewById(R.id.saveas_preset_til);
                String presetName = til_dialog.getEditText().getText().toString();
                AutoCompleteTextView editTextDropdown =
                        itemView.findViewById(R.id.filled_exposed_dropdown);

                // An empty name only shows an error and leaves the dialog open.
                if (presetName.isEmpty()) {
                    til_dialog.setError("Enter Preset Name");
                } else if (PresetAdapter.items.contains(presetName)) {
                    final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(mContext);
                    builder.setMessage("A preset with this name already exists. Do you want to replace it?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    alertDialog.dismiss();
                                    // The name is already in the item list, so only the stored
                                    // settings are replaced and the adapter is told to refresh.
                                    presets.saveAsPreset(presetName, settings);
                                    editTextDropdown.clearFocus();
                                    editTextDropdown.setTextKeepState(presetName);
                                    mActivity.runOnUiThread(() -> presetAdapter.notifyDataSetChanged());
                                }
                            }).setNegativeButton("No", null);
                    AlertDialog confirm = builder.create();
                    confirm.show();
                } else {
                    alertDialog.dismiss();
                    presets.saveAsPreset(presetName, settings);
                    // A new name is put at index 0 so it appears first in the dropdown list.
                    PresetAdapter.items.add(0, presetName);
                    editTextDropdown.clearFocus();
                    editTextDropdown.setTextKeepState(presetName);
                }
            }
        });
    }

    /**
     * Gets the number of the ViewHolders.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return mNameList.size();
    }

    /**
     * Acts on whatever page the shared fields last pointed at; the button label is cleared while
     * the bar is visible.
     */
    public void showApplyProgress() {
        mActivity.runOnUiThread(() -> {
            applyProgressBar.setVisibility(View.VISIBLE);
            btnApply.setText("");
        });
    }

    /**
     * Restores the label and hides the bar on the page the shared fields point at, which is the
     * page last pressed unless another page was bound since.
     */
    public void hideApplyProgress() {
        mActivity.runOnUiThread(() -> {
            applyProgressBar.setVisibility(View.INVISIBLE);
            btnApply.setText("Apply");
        });
    }

    /**
     * A view listener that processes responses from BLE device and calls hideApplyProgress if all
     * settings were written or a write issue occurred.
     * @return Callback interface for onBleCharacteristicChange, onAllSettingsWritten and onWriteIssue.
     */
    private BleCallback viewPagerBleCallbacks() {
        // A fresh callback is made per Apply press, but all of them act through the shared
        // current-page fields.
        return new BleCallback() {
            @Override
            public void onBleCharacteristicChange(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  String message) {
                // BLE callbacks can arrive off the UI thread, so view changes are posted. The
                // characteristic value is read before that, as the next response overwrites it. A
                // response matching none of the constants changes nothing.
                byte[] value = characteristic.getValue();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("ViewPager",
                                "onBleCharacteristicChange triggered");

                        // The whole response array is compared against each known response in
                        // turn; the first match decides which check mark appears.
                        if (Arrays.equals(value, Constants.WB_RESPONSE)) {
                            currentItemView.findViewById(R.id.wb_check).setVisibility(View.VISIBLE);
                        } else if (Arrays.equals(value, Constants.ISO_RESPONSE)) {
                            currentItemView.findViewById(R.id.iso_check).setVisibility(View.VISIBLE);
                        } else if (Arrays.equals(value, Constants.FPS_RESPONSE)) {
                            currentItemView.findViewById(R.id.fps_check).setVisibility(View.VISIBLE);
                        } else if (Arrays.equals(value, Constants.FOV_RESPONSE)) {
                            currentItemView.findViewById(R.id.fov_check).setVisibility(View.VISIBLE);
                        } else if (Arrays.equals(value, Constants.RES_RESPONSE)) {
                            currentItemView.findViewById(R.id.res_check).setVisibility(View.VISIBLE);
                        } else if (Arrays.equals(value, Constants.SHUTTER_RESPONSE)) {
                            currentItemView.findViewById(R.id.shutter_check).setVisibility(View.VISIBLE);
                        } else if (Arrays.equals(value, Constants.EV_RESPONSE)) {
                            currentItemView.findViewById(R.id.ev_check).setVisibility(View.VISIBLE);
                        } else if (Arrays.equals(value, Constants.EIS_RESPONSE)) {
                            currentItemView.findViewById(R.id.eis_check).setVisibility(View.VISIBLE);
                        }
                    }
                });

                super.onBleCharacteristicChange(gatt, characteristic, message);
            }

            @Override
            public void onAllSettingsWritten() {
                // Writing is finished, so the button returns to its normal state.
                hideApplyProgress();
                super.onAllSettingsWritten();
            }

            @Override
            public void onWriteIssue(String message) {
                // Shows the helper's message and re-enables the Apply label, so a failed write
                // doesn't leave the spinner running.
                Snackbar snackbar = Snackbar.make(mActivity.findViewById(
                        android.R.id.content), message, Snackbar.LENGTH_LONG);
                snackbar.setAnchorView(mActivity.findViewById(R.id.settings_bottom));
                mActivity.runOnUiThread(snackbar::show);
                hideApplyProgress();
                super.onWriteIssue(message);
            }
        };
    }
}
