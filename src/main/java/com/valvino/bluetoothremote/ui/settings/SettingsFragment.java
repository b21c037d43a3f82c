/*
 * Shows settings for saved cameras as tabs over a ViewPager2. onCreateView reads the saved
 * address-to-name map through BLEHelper, builds tab titles from the names and a device-to-name map
 * from Bluetooth devices looked up by address, and sets the pager's adapter from that map.
 * onViewCreated, which runs after onCreateView, attaches a TabLayoutMediator that labels each tab
 * from titles. While the menu is shown the action bar's elevation is set to 0, and onStop restores
 * it from a static stored value.
 */
package com.valvino.bluetoothremote.ui.settings;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.valvino.bluetoothremote.MainActivity;
import com.valvino.bluetoothremote.R;
import com.valvino.bluetoothremote.ui.helpers.BLEHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.transition.MaterialSharedAxis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsFragment extends Fragment {

    public BLEHelper ble;
    public MenuItem itemClose;
    public MenuItem itemAddDevice;
    public MenuItem itemSettings;
    public MenuItem itemRemoveDevice;
    /**
     * Static, so each new SettingsFragment view replaces it.
     */
    public static Map<String, String> savedDevices;
    private ViewPager2 viewPager;
    public ArrayList<String> titles;
    /**
     * Static and shared by all instances; it keeps its default 0 until onPrepareOptionsMenu sees a
     * nonzero elevation, and in that case onStop sets elevation 0.
     */
    public static float savedElevation;

    public SettingsFragment() {}

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // viewPager and titles are set in onCreateView, which runs before this; tab i is labeled
        // titles.get(i).
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(titles.get(position));
        }).attach();
        Log.i("SettingsFragment","Attaching Tabs");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Camera Settings");
        // The current elevation is stored before it is set to 0, so onStop() can put it back. A
        // second call finds it 0 already and keeps the stored one.
        float elevation = ((MainActivity) getActivity()).getSupportActionBar().getElevation();
        if (elevation != 0)
            savedElevation = elevation;
        ((MainActivity) getActivity()).getSupportActionBar().setElevation(0);
        // The menu must contain all four ids or setVisible throws NullPointerException; only Close
        // is shown.
        itemRemoveDevice= menu.findItem(R.id.removeDevice);
        itemAddDevice= menu.findItem(R.id.addDevice);
        itemClose = menu.findItem(R.id.close);
        itemSettings = menu.findItem(R.id.settings);
        itemAddDevice.setVisible(false);
        itemClose.setVisible(true);
        itemSettings.setVisible(false);
        itemRemoveDevice.setVisible(false);
    }

    @Override
    public void onStop() {
        // After the base stop, the action bar gets back the elevation stored in
        // onPrepareOptionsMenu.
        super.onStop();
        ((MainActivity) getActivity()).getSupportActionBar().setElevation(savedElevation);
    }

    /**
     * onCreateView() for SettingsFragment
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return view
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        setHasOptionsMenu(true);

        setEnterTransition(new MaterialSharedAxis(MaterialSharedAxis.Z, true));
        setReturnTransition(new MaterialSharedAxis(MaterialSharedAxis.Z, false));

        // Set up ViewPager
        viewPager = view.findViewById(R.id.pager);
        ble = new BLEHelper(getActivity());
        // Keys are used below as Bluetooth addresses and values as tab titles.
        savedDevices = ble.getSavedList();

        LinkedHashMap<BluetoothDevice, String> deviceList = new LinkedHashMap<>();

        titles = new ArrayList<>();
        if (!savedDevices.isEmpty()) {
            // Titles and deviceList fill in the same loop, so the i-th title matches the i-th
            // entry in deviceList's insertion order; getRemoteDevice throws
            // IllegalArgumentException for a malformed address.
            for (String address : savedDevices.keySet()) {
                titles.add(savedDevices.get(address));
                deviceList.put(ble.mBluetoothAdapter.getRemoteDevice(address), savedDevices.get(address));
            }
        } else {
            // With nothing saved, three fixed titles are used and deviceList stays empty.
            titles = new ArrayList<>(Arrays.asList("GoPro1", "GoPro2", "GoPro3"));
        }
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getActivity(), getContext(), deviceList, viewPager);
        viewPager.setAdapter(viewPagerAdapter);

        return view;
    }
}
