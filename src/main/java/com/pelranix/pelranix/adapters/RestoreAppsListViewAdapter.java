/*
 * Shows a list of app names as checkboxes and tracks which are ticked in two public lists.
 * switchState holds one boolean per position, and checkedApps holds the ticked names. getView
 * rebinds a possibly reused row by attaching fresh listeners and then restoring the stored state.
 * A manual tap on any row's checkbox unticks the external select-all box.
 */
package com.pelranix.pelranix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelranix.pelranix.R;

import java.util.ArrayList;
import java.util.List;

public class RestoreAppsListViewAdapter extends ArrayAdapter<String> {

    private Context mContext;
    /**
     * Replaced in the constructor by the caller's list, which is held by reference.
     */
    private List<String> appsList = new ArrayList<>();
    private CheckBox appCheckBox;
    /**
     * One entry per app position, read by getView to restore each row's tick.
     */
    public ArrayList<Boolean> switchState = new ArrayList<>();
    /**
     * Names of ticked apps in the order they were ticked.
     */
    public ArrayList<String> checkedApps = new ArrayList<>();
    private CheckBox checkBoxSelectAll;

    public RestoreAppsListViewAdapter(Context context, ArrayList<String> list, CheckBox checkBoxSelectAll) {
        super(context, 0, list);
        mContext = context;
        appsList = list;
        this.checkBoxSelectAll = checkBoxSelectAll;

        // Populate the switchState arrayList representing the checkbox states.
        switchState = new ArrayList<>(appsList.size());
        // One false per app, so every app starts unticked and set(position) in the listener stays
        // within range.
        for (int i= 0; i < appsList.size(); i++) {
            switchState.add(false);
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View listItem = convertView;
        // Inflates a new row only when no recycled view is offered.
        if(listItem == null)
            listItem = LayoutInflater.from(mContext).inflate(R.layout.list_restore_apps,parent,false);

        // Overwritten on each getView call, so the field holds the most recently bound row's
        // checkbox.
        appCheckBox = listItem.findViewById(R.id.app_list_item);
        appCheckBox.setText(appsList.get(position));


        // event listener for checkbox
        appCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Records the state by position so a recycled row can restore it.
                switchState.set(position, isChecked);
                if (isChecked) {
                    // rebinding a recycled row re-fires this listener, so avoid duplicate entries
                    if (!checkedApps.contains(appsList.get(position)))
                        checkedApps.add(appsList.get(position));
                } else
                    checkedApps.remove(appsList.get(position));


            }

        });

        // onClick fires only on a user tap, not on setChecked, so restoring state below does not
        // clear select-all; the listeners are attached before that restore so any state change
        // writes through for this row's position.
        appCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkBoxSelectAll.isChecked())
                    checkBoxSelectAll.setChecked(false);
            }
        });

        // check or uncheck checkbox based on switchState arrayList
        appCheckBox.setChecked(switchState.get(position));


        return listItem;
    }
}
