/*
 * Supplies one help page per entry of a title-to-resource-ids map to a RecyclerView-backed pager.
 * The constructor copies the map's keys and values into two parallel lists; because a
 * LinkedHashMap iterates in insertion order, index i of both lists belongs to the same entry.
 * onCreateViewHolder inflates help_page, and onBindViewHolder fills the title, issue and help text
 * for a position from those lists.
 */
package com.valvino.bluetoothremote.ui.scan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.valvino.bluetoothremote.R;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Adapter class showing one page per help message
 */
public class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.ViewHolder>
{
    public View currentItemView;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Used only for getItemCount; the two lists are copies taken in the constructor, so the count
     * and the lists differ if the map changes afterwards.
     */
    private  LinkedHashMap<String, int[]> helpMessages;
    private ArrayList<String> helpTitleArray;
    private ArrayList<int[]> helpTextArray;
    private List<BluetoothDevice> mDeviceList;

    // View holder class, here we define and initialize the views
    public class ViewHolder extends RecyclerView.ViewHolder {

        public MaterialTextView titleTextView;
        public MaterialTextView helpTextView;
        public MaterialTextView issueTextView;

        /**
         * Views are looked up once per inflated page and reused on each bind.
         */
        ViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.help_title);
            helpTextView = itemView.findViewById(R.id.help_text);
            issueTextView = itemView.findViewById(R.id.issue_text);
        }
    }

    ViewPagerAdapter(Context context, LinkedHashMap<String, int[]> helpMap, ViewPager2 viewPager) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        helpMessages = helpMap;
        helpTitleArray = new ArrayList<String>(helpMap.keySet());
        // Each int[] holds two string resource ids: [0] the issue text and [1] the help text.
        helpTextArray = new ArrayList<>(helpMap.values());
    }

    // Inflates the layout from XML when needed
    @Override
    public ViewPagerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.help_page, parent, false);
        return new ViewHolder(view);
    }

    // Binds the data with the Views declared in onCreateViewHolder()
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String title = helpTitleArray.get(position);
        // E.g. with {"A"->[x,y], "B"->[p,q]}, position 1 shows title "B", issue from p and help
        // from q; an array shorter than two entries throws here or on the next line.
        String issue = mContext.getResources().getString(helpTextArray.get(position)[0]);
        String help = mContext.getResources().getString(helpTextArray.get(position)[1]);

        holder.titleTextView.setText(title);
        holder.issueTextView.setText(issue);
        holder.helpTextView.setText(help);
    }

    // Gets number of help messages (how many pages should be shown)
    @Override
    public int getItemCount() {
        return helpMessages.size();
    }
}
