/*
 * Shows a text hint that fades in and out over DURATION_MS milliseconds, either where the layout
 * puts it or placed relative to another view's position in the window. onStart looks up the text
 * view and hides the root, so show and showAbove need onStart to have run first. Tapping the
 * parent view fades the hint out. Fading out only animates alpha to zero and leaves visibility
 * VISIBLE, so the faded view keeps its place in the layout.
 */
package com.pelranix.pelranix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelranix.pelranix.R;

public class HintFragment extends androidx.fragment.app.Fragment {
    private TextView hintTextView;
    private int DURATION_MS = 300;
    private ViewGroup parentLayout;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hint, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        hintTextView = getView().findViewById(R.id.hintText);
        getView().setVisibility(View.INVISIBLE);

        ((View) getView().getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    public void hide() {
        getView().animate().alpha(0).setDuration(DURATION_MS);
    }

    public void show(String text) {
        hintTextView.setText(text);
        getView().setVisibility(View.VISIBLE);
        getView().animate().alpha(1).setDuration(DURATION_MS);
    }

    public void showAbove(View view, String text, int ...topMarginOffset) {
        // The offset is optional; only the first varargs value is used, and with none the offset
        // is 0.
        int offset = topMarginOffset.length == 0 ? 0 : topMarginOffset[0];
        int[] location = new int[2];
        view.getLocationInWindow(location);
        hintTextView.setText(text);
        setViewTopMargin(getView().getLayoutParams(), location[1], getView(), offset);
        getView().setVisibility(View.VISIBLE);
        getView().animate().alpha(1).setDuration(DURATION_MS);
    }

    public void setViewTopMargin(ViewGroup.LayoutParams layoutParams, int y, View v, int offset) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layoutParams;
        // Places the hint 250 pixels above the target's top plus the offset; a target at y=900
        // with offset 20 gives topMargin 670. The root's layout params must be MarginLayoutParams
        // or the cast above throws.
        lp.topMargin = y - 250 + offset;
        v.setLayoutParams(lp);
    }

    public void setParentLayout(ViewGroup parentLayout) { this.parentLayout = parentLayout; }
}
