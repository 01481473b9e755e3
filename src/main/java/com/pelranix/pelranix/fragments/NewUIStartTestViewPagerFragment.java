/*
 * Hosts a list page that switches between three states: the list, an empty-list message and a
 * progress bar. Each show method leaves exactly one of them visible. The adapter can be handed in
 * before the view exists, and onCreateView attaches it when the view is built. The show methods
 * catch the exception thrown when they run before onCreateView and only log it, leaving the views
 * unchanged.
 */
package com.pelranix.pelranix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.adapters.TestHubRecyclerViewAdapter;
import com.pelranix.pelranix.utilities.CCLogger;

public class NewUIStartTestViewPagerFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Kept here so an adapter set before the view exists can be attached in onCreateView; setting
     * it later does not attach it to a RecyclerView that already exists.
     */
    private TestHubRecyclerViewAdapter recyclerViewAdapter;
    private TextView textViewEmptyListMessage;
    private ProgressBar progressBar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_start_test, container, false);
        recyclerView = fragmentView.findViewById(R.id.recyclerViewStartTestList);
        textViewEmptyListMessage = fragmentView.findViewById(R.id.textViewEmptyListMessage);

        if(recyclerViewAdapter != null) {
            recyclerView.setAdapter(recyclerViewAdapter);
        }

        progressBar = fragmentView.findViewById(R.id.class_and_custom_calc_progress_bar);

        return fragmentView;
    }


    /**
     * Takes a string resource id rather than text, since it goes to setText(int).
     */
    public void showEmptyListMessage(int stringToSet) {
        try {
            textViewEmptyListMessage.setText(stringToSet);
            recyclerView.setVisibility(View.GONE);
            textViewEmptyListMessage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } catch (NullPointerException e) {
            CCLogger.log_e("The view hasn't been initialized yet\n" + e.fillInStackTrace());
        }
    }

    public void showList() {
        try {
            recyclerView.setVisibility(View.VISIBLE);
            textViewEmptyListMessage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } catch (NullPointerException e) {
            CCLogger.log_e("The view hasn't been initialized yet\n" + e.fillInStackTrace());
        }
    }

    public void showProgressBar() {
        try {
            recyclerView.setVisibility(View.GONE);
            textViewEmptyListMessage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            CCLogger.log_e("The view hasn't been initialized yet\n" + e.fillInStackTrace());
        }
    }

    public void scrollRecyclerViewToPosition(int position) {
        // Must only be called after onCreateView; unlike the show methods it has no guard, so a
        // null recyclerView throws.
        recyclerView.scrollToPosition(position);
    }

    public void setRecyclerViewAdapter(TestHubRecyclerViewAdapter recyclerViewAdapter) {
        this.recyclerViewAdapter = recyclerViewAdapter;
    }
}
