package com.pelranix.pelranix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelranix.pelranix.R;

import java.util.regex.Pattern;

/**
 * Search box placed as a static fragment in the roster, class and test hub screens. Its host must
 * implement SearchBarFragmentListener; it gets a whole-name pattern on every change of the text.
 */
public class SearchBarFragment extends Fragment {

    public interface SearchBarFragmentListener {
        void updateSearchResult(Pattern pattern);
    }

    private SearchBarFragmentListener listener;
    private EditText editTextSearch;
    private View clearButton;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // No caller hands a listener in, so the host activity is the listener.
        listener = (SearchBarFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_bar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editTextSearch = view.findViewById(R.id.editTextSearch);
        clearButton = view.findViewById(R.id.imageButtonClearSearch);

        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString().trim();
                clearButton.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                // Callers use matcher(name).matches(), so the pattern covers the whole name; an
                // empty search matches every name.
                Pattern pattern = Pattern.compile(".*" + Pattern.quote(text) + ".*",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
                listener.updateSearchResult(pattern);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTextSearch.setText("");
            }
        });
    }

    /**
     * True while the search box holds text, that is while a search filters the list.
     */
    public boolean isSearchBarActive() {
        return editTextSearch != null && !editTextSearch.getText().toString().trim().isEmpty();
    }
}
