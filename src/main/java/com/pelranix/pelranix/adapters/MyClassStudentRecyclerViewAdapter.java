/*
 * Binds a list of User students into roster rows that show a first name and a profile picture. On
 * a test roster each row also gets a status icon, a last-seen line and row click handling.
 * onBindViewHolder reads each student's StudentStatus and picks the icon and text from it. It also
 * writes the adapter-wide invite flag through setShowInviteButton, and the same call then reads
 * that flag to choose the trailing button. The delete flag, set from outside, wins over the invite
 * flag and turns the trailing button into a selection checkbox whose state is stored on the User
 * itself.
 */
package com.pelranix.pelranix.adapters;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.models.User;
import com.pelranix.pelranix.utilities.CCLogger;
import com.pelranix.pelranix.utilities.StudentStatus;
import com.pelranix.pelranix.utilities.UtilityFunctions;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.List;

public class MyClassStudentRecyclerViewAdapter extends RecyclerView.Adapter<MyClassStudentRecyclerViewAdapter.ViewHolder> {
    /**
     * Held by reference, not copied: getItemCount, every bind and every click handler read this
     * same list, so outside changes to it show up on the next bind.
     */
    private final List<User> students;
    /**
     * Fixed at construction; when false, the status icon and last-seen text are hidden and no row
     * click listener is attached in onBindViewHolder.
     */
    private final boolean isTestRoster;

    /**
     * Callbacks for the hosting screen; both receive the User found at the position captured when
     * the row was bound.
     */
    public interface ClassStudentRecyclerViewListener {
        void studentWasClicked(User student);
        void studentReinviteWasClicked(User student);
    }

    /**
     * May stay null; each click handler checks it before calling.
     */
    private ClassStudentRecyclerViewListener classStudentRecyclerViewListener;
    /**
     * Delete mode takes precedence over invite mode when both flags are true.
     */
    private boolean showDeleteButton;
    /**
     * On a test roster this flag is rewritten during each bind from that row's status, so its
     * value at any moment reflects the last row bound.
     */
    private boolean showInviteButton;

    public MyClassStudentRecyclerViewAdapter(List<User> items, boolean isTestRoster) {
        students = items;
        this.isTestRoster = isTestRoster;
        showDeleteButton = false;
        showInviteButton = false;
    }

    // This is to set the height of the bottom margin of the last item of the list
    private static void setBottomMargin(View view, int bottomMargin) {
        // Only layouts whose params carry margins are changed; for any other params the call does
        // nothing, and requestLayout makes the new margin take effect.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, bottomMargin);
            view.requestLayout();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_class_student, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The last row gets 72 dp of extra space below it, converted to pixels with the system
        // display density, e.g. 72 × 2.0 = 144 px; every other row is reset to 0 because a
        // recycled view may still carry the margin it had as the last row.
        if (position + 1 == getItemCount())
            setBottomMargin(holder.itemView, (int) (72 * Resources.getSystem().getDisplayMetrics().density));
        else
            setBottomMargin(holder.itemView, 0);

        holder.studentName.setText(students.get(position).getFirstName());
        holder.profilePicture.setImageURI(Uri.parse(students.get(position).getPictureUrl()));
        if (isTestRoster) {
            StudentStatus studentStatus =  students.get(position).getIsTakingTest();
            // Each listed status sets the icon and the adapter-wide invite flag, and only ONLINE
            // turns the flag off; a status not listed leaves both as they were from the previous
            // bind.
            switch (studentStatus) {
                case ONLINE:
                    holder.onlineStatus.setImageResource(R.drawable.indicator_dot_green);
                    setShowInviteButton(false);
                    break;
                case DISCONNECTED:
                    holder.onlineStatus.setImageResource(R.drawable.ic_danger);
                    setShowInviteButton(true);
                    break;
                case LEFT:
                    holder.onlineStatus.setImageResource(R.drawable.indicator_dot_red);
                    setShowInviteButton(true);
                    break;
                case OFFLINE:
                    holder.onlineStatus.setImageResource(R.drawable.indicator_dot_yellow);
                    setShowInviteButton(true);
                    break;
                default:
                    break;
            }

            holder.lastSeenValue.setVisibility(View.VISIBLE);
            String lastSeenUTC = students.get(position).getLastSeen();
            Date lastSeenDate = UtilityFunctions.getInstance().dateFromString(lastSeenUTC);
            String timeSinceLastSeen, formattedTimeSinceLastSeen, lastSeenLocalTimeZone;
            // The elapsed-time string is computed for every status, but only non-OFFLINE statuses
            // format it and convert the date to local time; OFFLINE keeps the raw UTC string and a
            // null elapsed value, which its pending-invite text does not use.
            timeSinceLastSeen = UtilityFunctions.getInstance().timeSinceDate(lastSeenDate);

            if (!studentStatus.equals(StudentStatus.OFFLINE)) {
                formattedTimeSinceLastSeen = UtilityFunctions.getInstance().formatTimeSinceDate(timeSinceLastSeen);
                lastSeenLocalTimeZone = UtilityFunctions.getInstance().dateToLocalTimeZone(lastSeenDate);
            } else {
                holder.lastSeenValue.setText("");
                formattedTimeSinceLastSeen = null;
                lastSeenLocalTimeZone = lastSeenUTC;
            }

            // An ONLINE student whose formatted elapsed value counts as under two minutes shows
            // the active text; otherwise the text carries the local time and the formatted elapsed
            // value.
            if (studentStatus == StudentStatus.ONLINE) {
                if (formattedTimeSinceLastSeen != null && isLessThanTwoMinAgo(formattedTimeSinceLastSeen))
                    holder.lastSeenValue.setText(holder.view.getResources().getString(R.string.text_active_students));
                else {
                    holder.lastSeenValue.setText(holder.view.getResources().getString(
                            R.string.text_last_active, lastSeenLocalTimeZone, formattedTimeSinceLastSeen));
                }
            }

            // LEFT and DISCONNECTED fill the same two arguments, local time then elapsed value,
            // into their own strings.
            if(studentStatus == StudentStatus.LEFT)
                holder.lastSeenValue.setText(holder.view.getResources().getString(R.string.text_left, lastSeenLocalTimeZone, formattedTimeSinceLastSeen));

            if(studentStatus == StudentStatus.DISCONNECTED)
                holder.lastSeenValue.setText(holder.view.getResources().getString(R.string.text_disconnected, lastSeenLocalTimeZone, formattedTimeSinceLastSeen));

            // Overwrites the empty text set earlier for OFFLINE.
            if(studentStatus == StudentStatus.OFFLINE) {
                holder.lastSeenValue.setText(holder.view.getResources().getString(R.string.text_pending_invite));
            }


            // The handler captures the bind-time position; if the list has shrunk since, get
            // throws and the sizes are logged to file and to the error log instead of reaching the
            // listener.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        User clickedStudent = students.get(position);
                        if (classStudentRecyclerViewListener != null)
                            classStudentRecyclerViewListener.studentWasClicked(clickedStudent);
                    } catch (IndexOutOfBoundsException e) {
                        CCLogger.log_file("Error when pressing on the student. Students size was: "
                                + students.size() + " but position was: " + position, Log.DEBUG);
                        CCLogger.log_e(e, "Error when pressing on the student. Students size was: "
                                + students.size() + " but position was: " + position);
                    }
                }
            });

        } else {
            // Plain rosters hide both status views entirely.
            holder.onlineStatus.setVisibility(View.GONE);
            holder.lastSeenValue.setVisibility(View.GONE);
        }

        // Delete mode: the trailing control shows the student's isSelectedForDeletion flag as a
        // filled or empty checkbox image.
        if (showDeleteButton) {
            toggleStudentSelectionButtonImage(holder, students.get(position).isSelectedForDeletion);
            holder.buttonDeleteStudent.setVisibility(View.VISIBLE);
            holder.reinviteButton.setVisibility(View.GONE);
            holder.buttonDeleteStudent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag on the User model rather than in the view, so the selection
                    // survives recycling and can be read back from the list.
                    students.get(position).isSelectedForDeletion = !students.get(position).isSelectedForDeletion;
                    toggleStudentSelectionButtonImage(holder, students.get(position).isSelectedForDeletion);
                }
            });
        } else if (showInviteButton) {
            // Reinvite mode, reached when delete mode is off and the invite flag is on, either
            // from this row's status on a test roster or from the setter.
            holder.buttonDeleteStudent.setVisibility(View.GONE);
            holder.reinviteButton.setVisibility(View.VISIBLE);
            holder.reinviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        User clickedStudent = students.get(position);
                        if (classStudentRecyclerViewListener != null)
                            classStudentRecyclerViewListener.studentReinviteWasClicked(clickedStudent);
                    } catch (IndexOutOfBoundsException e) {
                        CCLogger.log_file("Error when pressing the reinvite button. Students size was: "
                                + students.size() + " but position was: " + position, Log.DEBUG);
                        CCLogger.log_e(e, "Error when pressing the reinvite button. Students size was: "
                                + students.size() + " but position was: " + position);
                    }
                }
            });

            // The label shows whether a reinvite for this student is already under way.
            if (students.get(position).isInReinviteProcess)
                holder.reinviteButton.setText(R.string.fragment_class_student_button_sent);
            else
                holder.reinviteButton.setText(R.string.fragment_class_student_button_reinvite);
        } else {
            // Neither mode: both trailing controls are hidden so a recycled row does not keep the
            // last row's button.
            holder.buttonDeleteStudent.setVisibility(View.GONE);
            holder.reinviteButton.setVisibility(View.GONE);
        }

    }

    /**
     * Only a one-character string can count as recent: its single digit is parsed and compared
     * with 2, so "1" gives true and "5" gives false, while any longer value such as "12" returns
     * false without parsing.
     */
    private boolean isLessThanTwoMinAgo(String s) {
        String lastCharacter = s.substring(s.length() - 1);

        if (s.length() <= 1) {
            return Integer.parseInt(lastCharacter) < 2;
        }

        return false;
    }

    /**
     * A true value shows the filled checkbox image and false shows the empty one.
     */
    private void toggleStudentSelectionButtonImage(ViewHolder holder, Boolean isSelected) {
        if (isSelected)
            holder.buttonDeleteStudent.setImageResource(R.drawable.checbox_filled);
        else
            holder.buttonDeleteStudent.setImageResource(R.drawable.checkbox_unfilled);
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    /**
     * Looks up each row view once per inflated layout so that binds reuse the references.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;
        private final TextView studentName;
        private final SimpleDraweeView profilePicture;
        private final ImageView onlineStatus;
        private final TextView lastSeenValue;
        private final ImageButton buttonDeleteStudent;
        private final Button reinviteButton;

        ViewHolder(View view) {
            super(view);
            this.view = view;
            studentName = view.findViewById(R.id.contentStudent);
            profilePicture = view.findViewById(R.id.profilePicture);
            onlineStatus = view.findViewById(R.id.imageViewOnlineStatus);
            lastSeenValue = view.findViewById(R.id.textViewLastSeenValue);
            buttonDeleteStudent = view.findViewById(R.id.buttonDeleteStudent);
            reinviteButton = view.findViewById(R.id.reinviteButton);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns click forwarding off.
     */
    public void setClassStudentRecyclerViewListener(ClassStudentRecyclerViewListener classStudentRecyclerViewListener) {
        this.classStudentRecyclerViewListener = classStudentRecyclerViewListener;
    }

    /**
     * Only changes the flag; rows already on screen keep their controls until they are bound
     * again.
     */
    public void setShowDeleteButton(boolean showDeleteButton) {
        this.showDeleteButton = showDeleteButton;
    }

    /**
     * Also called from onBindViewHolder on test rosters, so a value set from outside can be
     * replaced by the next bound row's status.
     */
    public void setShowInviteButton(boolean showInviteButton) {
        this.showInviteButton = showInviteButton;
    }
}
