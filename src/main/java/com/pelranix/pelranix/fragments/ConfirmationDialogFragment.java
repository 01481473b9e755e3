/*
 * Builds the lock confirmation dialog. newInstance stores the calculator name in the fragment
 * arguments and the listener in a field. onAttach replaces a lost listener with the host activity.
 * onViewCreated then fills the title and message from the name and wires the two buttons. Confirm
 * calls the listener and does not dismiss the dialog, while cancel only dismisses it.
 */
package com.pelranix.pelranix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelranix.pelranix.R;

/**
 * Asks the teacher to confirm locking a whole calculator ("matrix", "scientific", "graphing" or
 * "symbolic") in a custom calculator, with a "don't show again" checkbox the caller reads through
 * isCheckBoxChecked.
 */
public class ConfirmationDialogFragment extends DialogFragment {

    /**
     * Receives the confirm button that was clicked. The dialog stays open after this call, so the
     * implementer decides whether to dismiss it and reads isCheckBoxChecked while the view still
     * exists.
     */
    public interface ConfirmationDialogFragmentListener {
        void onClickConfirm(View view);
    }

    private ConfirmationDialogFragmentListener listener;
    private CheckBox checkBoxDoNotShowAgain;

    /**
     * The name goes into the arguments so it survives the dialog being re-created. The listener
     * field does not survive and is restored in onAttach.
     */
    public static ConfirmationDialogFragment newInstance(String calcName, ConfirmationDialogFragmentListener listener) {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putString("calcName", calcName);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A dialog re-created by the system has lost the listener given to newInstance; the host
        // activity's own listener takes its place.
        if (listener == null) {
            // If the host activity does not implement ConfirmationDialogFragmentListener, this
            // cast throws ClassCastException.
            listener = (ConfirmationDialogFragmentListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_lock_confirmation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkBoxDoNotShowAgain = view.findViewById(R.id.checkBoxLockDoNotShowAgain);

        // A switch on a null string throws NullPointerException, so the calcName argument has to
        // be set, as newInstance does.
        String calcName = getString(calcNameResource(getArguments().getString("calcName")));
        ((TextView) view.findViewById(R.id.textViewLockConfirmationTitle)).setText(getString(R.string.lock_confirmation_title, calcName));
        ((TextView) view.findViewById(R.id.textViewLockConfirmationMessage)).setText(getString(R.string.lock_confirmation_message, calcName));

        view.findViewById(R.id.buttonLockConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickConfirm(v);
            }
        });

        view.findViewById(R.id.buttonLockCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Returns false until onViewCreated has found the checkbox.
     */
    public boolean isCheckBoxChecked() {
        return checkBoxDoNotShowAgain != null && checkBoxDoNotShowAgain.isChecked();
    }

    /**
     * Maps the argument to a display-name string. For example, "graphing" gives
     * lock_calc_name_graphing, while "symbolic" or any unrecognised string falls through to
     * lock_calc_name_symbolic.
     */
    private static int calcNameResource(String calcName) {
        switch (calcName) {
            case "matrix":
                return R.string.lock_calc_name_matrix;
            case "scientific":
                return R.string.lock_calc_name_scientific;
            case "graphing":
                return R.string.lock_calc_name_graphing;
            default:
                return R.string.lock_calc_name_symbolic;
        }
    }
}
