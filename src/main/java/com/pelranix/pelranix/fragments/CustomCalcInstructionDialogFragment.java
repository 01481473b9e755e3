package com.pelranix.pelranix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.CustomCalculatorActivity;

/**
 * Explains how a custom calculator is built. Shown by CustomCalculatorActivity, which makes it
 * non-cancelable; the close button hands back to the activity so it can go on to naming.
 */
public class CustomCalcInstructionDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_custom_calc_instruction, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonCloseInstruction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CustomCalculatorActivity) getActivity()).dismissInstructionDialog();
            }
        });
    }
}
