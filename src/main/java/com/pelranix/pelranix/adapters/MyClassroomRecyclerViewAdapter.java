/*
 * Binds a list of Class items into rows that show the class name and the teacher name prefixed
 * with "With ", and gives the final row extra bottom margin. The list is held by reference and
 * read directly on every bind and every count.
 */
package com.pelranix.pelranix.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.models.Class;

import java.util.List;

public class MyClassroomRecyclerViewAdapter extends RecyclerView.Adapter<MyClassroomRecyclerViewAdapter.ViewHolder> {

    private final List<Class> classrooms;
    private Context context;

    public MyClassroomRecyclerViewAdapter(Context context, List<Class> items) {
        classrooms = items;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_classroom, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Reads the item before the null checks below.
        holder.classroom.setText(classrooms.get(position).getName());

        // set class teacher field
        if (classrooms != null) {
            Class classroom = classrooms.get(position);
            if (classroom != null) {
                // The prefix is a fixed English string concatenated in code.
                holder.textViewItemClassroomTeacherName.setText("With " + classroom.getTeacherName());
            }
        }

        // handle last list item height
        if((position + 1) == getItemCount()){
            // The last row gets 80 dp converted to pixels, e.g. 80 × 3.0 = 240 px at density 3;
            // other rows are reset to 0 because views are recycled.
            setBottomMargin(holder.itemView, (int)(80 * Resources.getSystem().getDisplayMetrics().density));
        } else {
            setBottomMargin(holder.itemView, 0);
        }
    }

    @Override
    public int getItemCount() {
        return classrooms.size();
    }

    /**
     * Leaves the view untouched unless its params carry margins, then relayouts it with only the
     * bottom margin changed.
     */
    public static void setBottomMargin(View view, int bottomMargin) {
        if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, bottomMargin);
            view.requestLayout();
        }
    }

    /**
     * An inner, non-static class, so each holder keeps a reference to its adapter.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;
        private final TextView classroom;
        public TextView textViewItemClassroomTeacherName;
        public ImageView imageViewItemLogo;

        private ViewHolder(View view) {
            super(view);
            this.view = view;
            classroom = view.findViewById(R.id.classroomListItem);
            imageViewItemLogo = view.findViewById(R.id.imageViewItemLogo);
            textViewItemClassroomTeacherName = view.findViewById(R.id.textViewItemClassroomTeacherName);
        }
        /**
         * Returns the class name currently shown in the row.
         */
        @Override
        public String toString() {
            return classroom.getText().toString();
        }
    }

    /**
     * Position 0 reports type 1 and every other row type 0; onCreateViewHolder inflates the same
     * layout for both, so the split only keeps the first row's views in a recycling pool apart
     * from the rest.
     */
    @Override
    public int getItemViewType(int position) {
        // the first item gets its own view type
        if (position == 0) return 1;
        return 0;
    }
}
