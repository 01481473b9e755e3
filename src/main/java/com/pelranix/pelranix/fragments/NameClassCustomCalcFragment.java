package com.pelranix.pelranix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.ClassActivity;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.pelranix.pelranix.utilities.Validator;

/**
 * Naming screen for a class (ClassActivity) or a custom calculator (CustomCalculatorActivity).
 * The host must implement NameClassCustomCalcFragmentListener. The host sets topPadding and, when
 * renaming, name before the fragment is shown.
 */
public class NameClassCustomCalcFragment extends Fragment {

    public interface NameClassCustomCalcFragmentListener {
        void namingFinished(String name);

        /**
         * @param firstTime true when nothing had a name yet, so the host has nothing to go back to
         */
        void createCancelled(Boolean firstTime);
    }

    /**
     * Top inset (status bar or cutout) applied above the content.
     */
    public int topPadding = 0;
    /**
     * Current name to prefill; null when a new class or calculator is being named.
     */
    public String name;

    private NameClassCustomCalcFragmentListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // No caller hands a listener in, so the host activity is the listener.
        listener = (NameClassCustomCalcFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_name_class_custom_calc, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + topPadding, view.getPaddingRight(), view.getPaddingBottom());
        // The screen covers the host's views, so it keeps their touches.
        view.setClickable(true);

        final boolean isClass = getActivity() instanceof ClassActivity;
        final EditText editTextName = view.findViewById(R.id.editTextName);
        final TextView textViewError = view.findViewById(R.id.textViewNameErrorMessage);
        TextView textViewTitle = view.findViewById(R.id.textViewNamingTitle);

        textViewTitle.setText(isClass ? R.string.naming_title_class : R.string.naming_title_custom_calc);
        editTextName.setHint(isClass ? R.string.naming_hint_class : R.string.naming_hint_custom_calc);
        if (name != null) {
            editTextName.setText(name);
            editTextName.setSelection(name.length());
        }

        view.findViewById(R.id.buttonNamingSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textViewError.setText("");
                boolean valid;
                if (isClass) {
                    valid = Validator.isClassNameValid(editTextName, textViewError);
                } else {
                    valid = Validator.isCalcControlNameValid(editTextName, getContext());
                }
                if (valid) {
                    UtilityFunctions.getInstance().hideKeyboard(getContext(), editTextName);
                    // Both validators write the trimmed name back into the field.
                    listener.namingFinished(editTextName.getText().toString());
                }
            }
        });

        view.findViewById(R.id.buttonNamingCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilityFunctions.getInstance().hideKeyboard(getContext(), editTextName);
                listener.createCancelled(name == null);
            }
        });
    }
}
