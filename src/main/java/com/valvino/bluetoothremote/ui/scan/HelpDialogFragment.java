/*
 * Shows help as a dialog of swipeable pages, one per topic, each built from a title and a pair of
 * string resources.
 */
package com.valvino.bluetoothremote.ui.scan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.valvino.bluetoothremote.R;

import java.util.LinkedHashMap;

/**
 * Dialog with one page per help topic: a title mapped to its issue and help strings.
 */
public class HelpDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout's root is the pager itself, which is returned as the dialog's whole
        // view.
        ViewPager2 viewPager = (ViewPager2) inflater.inflate(R.layout.fragment_help, container, false);
        // LinkedHashMap keeps insertion order, so the pages appear in the order the topics are put
        // below, which ScanTest relies on when it checks page 1.
        LinkedHashMap<String, int[]> helpMap = new LinkedHashMap<>();
        helpMap.put("Camera not found", new int[]{R.string.issue_not_found, R.string.help_not_found});
        helpMap.put("Camera doesn't connect", new int[]{R.string.issue_no_connect, R.string.help_no_connect});
        helpMap.put("Bluetooth", new int[]{R.string.issue_bluetooth, R.string.help_bluetooth});
        viewPager.setAdapter(new ViewPagerAdapter(getContext(), helpMap, viewPager));
        return viewPager;
    }
}
