package com.pelranix.pelranix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Full-screen overlay that explains a lost internet connection. It is added over the activity's
 * fragment container and removes itself through dismissFragment.
 */
public class InternetConnectionErrorDialog extends Fragment {

    public interface InternetConnectionErrorDialogListener {
        /**
         * OK when the "do not show again" checkbox is shown.
         */
        void onOKClicked(InternetConnectionErrorDialog fragment, boolean doNotShowCheckBoxChecked);

        /**
         * OK when the checkbox is hidden.
         */
        void onOKClicked(InternetConnectionErrorDialog fragment);

        void onContactClicked();
    }

    private InternetConnectionErrorDialogListener listener;
    private boolean showCheckBox;

    public InternetConnectionErrorDialog(InternetConnectionErrorDialogListener listener, boolean showCheckBox) {
        this.listener = listener;
        this.showCheckBox = showCheckBox;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.internet_connection_error_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A clickable root takes the touches that would otherwise reach the screen beneath.
        view.setClickable(true);

        final CheckBox doNotShowCheckBox = view.findViewById(R.id.checkBoxDoNotShowConnectionError);
        doNotShowCheckBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.buttonConnectionErrorOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showCheckBox) {
                    listener.onOKClicked(InternetConnectionErrorDialog.this, doNotShowCheckBox.isChecked());
                } else {
                    listener.onOKClicked(InternetConnectionErrorDialog.this);
                }
            }
        });

        view.findViewById(R.id.buttonConnectionErrorContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContactClicked();
            }
        });
    }

    public void dismissFragment() {
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }
}
