/*
 * Supplies the dropdown of saved preset names read from `Presets`. Tapping a name applies that
 * preset through `ViewPagerAdapter` to the view given at construction. Tapping the delete icon
 * removes the preset from storage and from the list, and blanks the dropdown box if it was empty
 * or showing that preset. It then refreshes the dropdown on the UI thread. The name list is
 * static, so every instance shares it and each new adapter reloads it.
 */
package com.valvino.bluetoothremote.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvino.bluetoothremote.R;
import com.valvino.bluetoothremote.ui.helpers.Presets;
import com.valvino.bluetoothremote.ui.settings.ViewPagerAdapter;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;

public class PresetAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * Static and replaced on each construction. `getCount` and `getItem` read it instead of
     * `ArrayAdapter`'s own storage.
     */
    public static ArrayList<String> items;
    private final int layoutId;
    private final Activity act;
    private final View itemView;


    public PresetAdapter(Activity activity, int textViewResourceId, View adapterView) {
        // The superclass gets no objects, so the count and items come only from the overrides
        // below.
        super(activity, textViewResourceId);

        Presets presets = new Presets(activity);
        act = activity;
        // Wrapped in a new `ArrayList` because the list from `Arrays.asList` is fixed-size and
        // `remove` in the delete handler needs a resizable list.
        items = new ArrayList<>(Arrays.asList(presets.getSavedPresetKeys()));

        layoutId = textViewResourceId;
        // View holding the dropdown box; it is passed to `applyPreset` and searched for
        // `filled_exposed_dropdown` on delete.
        itemView = adapterView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public String getItem(int i) {
        return items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(layoutId, null);
        }

        TextView item = convertView.findViewById(R.id.dropdown_preset_name);
        item.setText(items.get(position));

        // Listeners are set again on every bind, so a recycled row's captured position matches the
        // row now shown.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewPagerAdapter.applyPreset(items.get(position), itemView);
            }
        });

        ImageView delete = convertView.findViewById(R.id.dropdown_preset_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Presets presets = new Presets(act);
                presets.deletePreset(items.get(position));
                Log.i("PresetAdapter", "Delete " + items.get(position));
                MaterialAutoCompleteTextView box = itemView.findViewById(R.id.filled_exposed_dropdown);
                // Blank the box when it is empty or shows the deleted preset
                if (box.getText().toString().isEmpty()) {
                    box.setText(" ");
                } else if (box.getText().toString().equals(items.get(position))) {
                    box.setText(" ");
                }
                // Removed only after the log and the box comparison, which both read
                // `items.get(position)`.
                items.remove(position);

                // `notifyDataSetChanged` is posted through `runOnUiThread`, so the dropdown is
                // refreshed on the UI thread.
                act.runOnUiThread(() -> {
                    notifyDataSetChanged();
                });
            }
        });

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
