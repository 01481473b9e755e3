package com.pelranix.pelranix.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.activities.ClassActivity;
import com.pelranix.pelranix.activities.CustomCalculatorActivity;
import com.pelranix.pelranix.activities.TestHubActivity;
import com.pelranix.pelranix.models.CalcControl;
import com.pelranix.pelranix.models.Class;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.OneButtonDialog;
import com.pelranix.pelranix.utilities.TwoButtonDialog;
import com.pelranix.pelranix.utilities.UtilityFunctions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TestHubRecyclerViewAdapter extends RecyclerView.Adapter<TestHubRecyclerViewAdapter.ViewHolder> implements Serializable {
    // class members
    private ArrayList<Object> items;
    private Object selectedItem;
    /**
     * Keyed by the item object itself, so lookups rely on the item's equals and hashCode. A holder
     * rebound to another item loses its earlier entry, so each holder stands under one item only.
     */
    private final Map<Object, ViewHolder> holders; // to be able to view non-visible holders from the layout manager
    private Context context;


    /**
     * Constructor for the TestHubRecyclerViewAdapter
     *
     * @param context The context
     * @param items   An arraylist containing objects
     */
    public TestHubRecyclerViewAdapter(Context context, ArrayList<Object> items) {
        // The list is kept by reference and getItems returns it as is, until filter replaces it.
        // The context must be a TestHubActivity, because the click handlers cast it to Activity
        // and TestHubActivity.
        this.items = items;
        holders = new HashMap<>();
        this.context = context;
    }


    /**
     *
     * @param parent   The recycler view
     * @param viewType The current view type
     * @return The inflated layout
     */
    @Override
    public TestHubRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself. Passing the parent
        // still gives the row layout params suited to it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_start_test_item, parent, false);
        return new TestHubRecyclerViewAdapter.ViewHolder(view);
    }


    /**
     *
     * @param holder   The view holder containing the list item elements
     * @param position The current element's position
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // When items is null, no text, listeners or selection state are bound. Only the margin
        // step below runs.
        if (items != null) {
            // get the item
            final Object item = items.get(position);

            // set item values
            if (item instanceof Class) {
                holder.textViewItemName.setText(((Class) item).getName());

                // The count is passed twice to getQuantityString below. The first picks the plural
                // form and the second fills the format argument.
                int studentCount = ((Class) item).getStudentCount();

                holder.textViewClassCode.setText("Code: " + ((Class) item).getClassCode());
                holder.textViewClassCode.setVisibility(View.VISIBLE);
                holder.textViewItemStudentsCount.setText(context.getResources().getQuantityString(R.plurals.classrooms_teacher_students_quantity_plurals
                        , studentCount, studentCount));


                // on edit buttons
                holder.textViewEditItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CCLogger.log_d("Selected edit classroom");
                        // check whether the action may continue
                        if (!UtilityFunctions.getInstance().shouldContinue(context))
                            return;

                        Intent i = new Intent(view.getContext(), ClassActivity.class);

                        Class classroom = (Class) item;

                        // Request code 1 marks a classroom edit. Request code 2 below marks a
                        // custom calculator edit, so the activity can tell the two results apart.
                        i.putExtra("class", classroom);
                        ((Activity)context).startActivityForResult(i, 1);
                    }
                });


                //on delete buttons
                holder.textViewDeleteItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CCLogger.log_d("Selected delete classroom");
                        // check whether the action may continue
                        if (!UtilityFunctions.getInstance().shouldContinue(context))
                            return;

                        final TwoButtonDialog confirmDeleteClassDialog = new TwoButtonDialog((Activity) context);
                        confirmDeleteClassDialog.setTitle(R.string.warning).setMessage(R.string.classrooms_teacher_delete_selected_classrooms_alert_dialog_message)
                                .invertButtonColors().setRightButtonText(R.string.classrooms_teacher_delete_all_alert_dialog_ok_button)
                                .setRightButtonOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        CCLogger.log_d("Delete classroom confirmed");
                                        // The dialog is closed before the delete request is sent
                                        // to the activity.
                                        confirmDeleteClassDialog.dismiss();
                                        ((TestHubActivity) context).sendDeleteSelectedClassroomRequest(item);
                                    }
                                }).show();
                    }
                });
            } else if (item instanceof CalcControl) {
                holder.textViewItemName.setText(((CalcControl) item).getName());
                holder.textViewItemStudentsCount.setText("");
                // INVISIBLE keeps the code's space in the layout, so rows of both types stay
                // aligned.
                holder.textViewClassCode.setVisibility(View.INVISIBLE);

                // on edit buttons
                holder.textViewEditItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CCLogger.log_d("Selected edit custom calc");
                        // check whether the action may continue
                        if (!UtilityFunctions.getInstance().shouldContinue(context))
                            return;

                        Intent i = new Intent(view.getContext(), CustomCalculatorActivity.class);

                        CalcControl customCalc = (CalcControl) item;

                        i.putExtra("customCalc", customCalc);
                        ((Activity)context).startActivityForResult(i, 2);
                    }
                });


                //on delete buttons
                holder.textViewDeleteItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CCLogger.log_d("Selected delete custom calc");
                        // check whether the action may continue
                        if (!UtilityFunctions.getInstance().shouldContinue(context))
                            return;

                        final TwoButtonDialog confirmDeleteCustomCalc = new TwoButtonDialog((Activity) context);
                        confirmDeleteCustomCalc.setTitle(R.string.warning).setMessage(R.string.calc_control_delete_selected_alert_dialog_message)
                                .invertButtonColors().setRightButtonText(R.string.classrooms_teacher_delete_all_alert_dialog_ok_button)
                                .setRightButtonOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        CCLogger.log_d("Delete custom calc confirmed");
                                        confirmDeleteCustomCalc.dismiss();
                                        ((TestHubActivity) context).sendDeleteSelectedCustomCalcRequest(item);
                                    }
                                }).show();
                    }
                });
            }

            // add to holders hashmap, dropping the entry of the item this holder showed before
            holders.values().remove(holder);
            holders.put(item, holder);

            // set selected item
            holder.viewItemSelected.setVisibility(selectedItem != null && selectedItem.equals(item) ?
                    View.VISIBLE : View.INVISIBLE);

            // change item logo to the appropriate image
            if (holder.viewItemSelected.getVisibility() == View.VISIBLE)
                holder.imageViewItemLogo.setImageResource(R.drawable.ic_circle_selected);
            else
                holder.imageViewItemLogo.setImageResource(R.drawable.ic_circle_not_selected);

            // on item click
            holder.linearLayoutListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // retrieve the selection views of the item's holder
                    View selected = holders.get(item).viewItemSelected;
                    ImageView imageViewItemLogo = holders.get(item).imageViewItemLogo;

                    // The toggle is decided by what the holder currently shows, not by
                    // selectedItem. If a holder was rebound or updated elsewhere, its visibility
                    // decides whether this click selects or deselects.
                    if (selected.getVisibility() == View.VISIBLE) {
                        // reset selected item value
                        selectedItem = null;
                        selected.setVisibility(View.INVISIBLE);

                        // clear the item on the test hub
                        setSelectedItemOnTestHub(item, false);

                        // change item logo to the appropriate image
                        imageViewItemLogo.setImageResource(R.drawable.ic_circle_not_selected);
                    } else {
                        // check if the item is class and it has no students
                        if (item instanceof Class && ((Class) item).getStudentCount() <= 0) {
                            OneButtonDialog alertDialog = new OneButtonDialog((Activity) context);
                            alertDialog.setTitle(R.string.empty_class_dialog_title)
                                    .setMessage(R.string.empty_class_dialog_message)
                                    .show();

                            // reset selected item value
                            selectedItem = null;
                            setSelectedItemOnTestHub(item, false);
                            selected.setVisibility(View.INVISIBLE);

                            // change item logo to the appropriate image
                            imageViewItemLogo.setImageResource(R.drawable.ic_circle_not_selected);
                        } else {
                            // After any branch of this click, setItemsUnselected runs and brings
                            // every other bound row in line with selectedItem.
                            selectedItem = item;
                            selected.setVisibility(View.VISIBLE);

                            // set the current item as selected on the test hub
                            setSelectedItemOnTestHub(item, true);

                            // change item logo to the appropriate image
                            imageViewItemLogo.setImageResource(R.drawable.ic_circle_selected);
                        }
                    }

                    // set the other items unselected
                    setItemsUnselected();
                }
            });
        }

        // if this is the last element of the recycler view, set a margin of 80dp, else set it to 0dp
        if (position + 1 == getItemCount()) {
            // Converts using the system display density. For example, at a density of 2.0, 80dp
            // becomes 160 pixels.
            DisplayMetrics metric = Resources.getSystem().getDisplayMetrics();
            // convert from dp to pixel
            int pixel = (int) (80 * metric.density);
            // Every other position resets the margin to 0. Recycled views keep their layout
            // params, so a row that was once last would otherwise keep the extra space.
            setBottomMargin(holder.itemView, pixel);
        } else {
            // reset margin to 0
            setBottomMargin(holder.itemView, 0);
        }
    }


    /**
     * This function sets all items except the selected one unselected
     */
    public void setItemsUnselected() {
        for (Object item : items) {
            // This compares references, while onBindViewHolder uses equals. Only the exact
            // selectedItem instance is marked selected here; an equal but distinct object is
            // cleared.
            if (item != selectedItem) {
                if (holders.get(item) != null) {
                    holders.get(item).viewItemSelected.setVisibility(View.INVISIBLE);

                    // change item logo to the appropriate image
                    holders.get(item).imageViewItemLogo.setImageResource(R.drawable.ic_circle_not_selected);
                }
            } else {
                if (holders.get(item) != null) {
                    holders.get(item).viewItemSelected.setVisibility(View.VISIBLE);

                    // change item logo to the appropriate image
                    holders.get(item).imageViewItemLogo.setImageResource(R.drawable.ic_circle_selected);
                }
            }
        }
    }


    /**
     * Set the bottom margin of the view
     *
     * @param view         The view to edit
     * @param bottomMargin The bottom margin to set
     */
    public static void setBottomMargin(View view, int bottomMargin) {
        // Only views whose params support margins are changed. Any other view is left as it is.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, bottomMargin);
            // Changing the params object in place does not trigger a new layout on its own, so one
            // is requested here.
            view.requestLayout();
        }
    }


    /**
     * Sets a new list and notifies the list adapter
     *
     * @param filterList The filtered list
     */
    public void filter(ArrayList<Object> filterList) {
        // A copy is made so later changes to filterList do not reach the adapter. The list passed
        // to the constructor is no longer used after this.
        items = new ArrayList<>();
        items.addAll(filterList);
        // Rebinds every visible row. Holders for items that were filtered out stay in the map.
        notifyDataSetChanged();
    }


    /**
     * Simulates an item click action
     *
     * @param itemToSelect The object to be selected
     */
    public void selectItem(Object itemToSelect) throws NullPointerException {
        // no holder for this object, look for an item with the same id
        if (holders.get(itemToSelect) == null) {
            // The object passed in may not be in the map, for example a custom calc whose fields
            // have changed. In that case this matches on getId among the current items instead.
            for (Object object : items) {
                if (object instanceof Class && itemToSelect instanceof Class) {
                    if (((Class) object).getId().equals(((Class) itemToSelect).getId())) {
                        selectedItem = object;
                        // selectedItem is set before the click, but the click handler then
                        // overwrites it. The click toggles, so an item whose row already shows as
                        // selected ends up deselected.
                        holders.get(selectedItem).linearLayoutListItem.performClick();
                        break;
                    }
                }
                else if (object instanceof CalcControl && itemToSelect instanceof CalcControl) {
                    if (((CalcControl) object).getId().equals(((CalcControl) itemToSelect).getId())) {
                        selectedItem = object;
                        holders.get(selectedItem).linearLayoutListItem.performClick();
                        break;
                    }
                }
            }
            // If no item with the same id and type is found, nothing changes.
            return;
        }

        // resets non-selected items to reset the test-hub
        setItemsUnselected();

        // click item
        holders.get(itemToSelect).linearLayoutListItem.performClick();
    }


    /*********************************** Private Functions *******************************/
    /*************************************************************************************/

    /**
     * Sets the selected item on test hub
     * @param selectedItem The selected item
     * @param selected True if to set as selected, false if to set as unselected
     */
    private void setSelectedItemOnTestHub(Object selectedItem, boolean selected) {
        if (selectedItem instanceof Class) {
            if (selected)
                ((TestHubActivity)context).setSelectedClassroomOnToolbar((Class) selectedItem);
            else
                ((TestHubActivity)context).setSelectedClassroomOnToolbar(null);
        }
        else if (selectedItem instanceof CalcControl) {
            if (selected)
                ((TestHubActivity)context).setSelectedCustomCalcOnToolbar((CalcControl) selectedItem);
            else
                ((TestHubActivity)context).setSelectedCustomCalcOnToolbar(null);
        }
    }


    /*****************************************Getters && Setters*********************************************/
    /*********************************************************************************************************/
    /**
     * Get the current list size
     *
     * @return The list size
     */
    @Override
    public int getItemCount() {
        // Throws if items is null.
        return items.size();
    }


    /**
     * Get the current arraylist
     *
     * @return The arraylist
     */
    public ArrayList<Object> getItems() {
        return items;
    }


    /**
     * Sets the current selected value
     * @param selectedItem The object to be selected
     */
    public void setSelectedItem(Object selectedItem) {
        // Only the field is set. Rows update on the next bind or the next call to
        // setItemsUnselected.
        this.selectedItem = selectedItem;
    }


    /**
     * View holder class that holds the layout items elements for modification
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewItemName;
        private TextView textViewItemStudentsCount;
        private TextView textViewClassCode;
        private LinearLayout linearLayoutListItem;
        private View viewItemSelected;
        private ImageView imageViewItemLogo;
        private ImageView textViewEditItem;
        private ImageView textViewDeleteItem;

        /**
         * The view holder for the recycler view list items
         * @param view The current view
         */
        private ViewHolder(View view) {
            super(view);
            textViewItemName = view.findViewById(R.id.textViewItemName);
            textViewItemStudentsCount = view.findViewById(R.id.textViewItemStudentsCount);
            textViewClassCode = view.findViewById(R.id.textViewClassCode);
            linearLayoutListItem = view.findViewById(R.id.linearLayoutListItem);
            viewItemSelected = view.findViewById(R.id.viewItemSelected);
            imageViewItemLogo = view.findViewById(R.id.imageViewItemLogo);
            textViewEditItem = view.findViewById(R.id.textViewEditItem);
            textViewDeleteItem = view.findViewById(R.id.textViewDeleteItem);
        }


        /**
         * Returns the text of the view holder object
         * @return The text of the view holder object
         */
        @Override
        public String toString() {
            // Returns the name shown on the row, which is whatever was last bound to it.
            return textViewItemName.getText().toString();
        }
    }
}
