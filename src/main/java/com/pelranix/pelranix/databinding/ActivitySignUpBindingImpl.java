/*
 * Binds the activity_sign_up layout to the fields of ActivitySignUpBinding. The public constructor
 * has mapBindings walk the inflated tree and fill an array by view id, using the slot table built
 * in the static block. The private constructor then casts each slot into the matching superclass
 * field. With no variables or observables, the dirty flag goes from all ones, to 1 in
 * invalidateAll, to 0 in executeBindings, and nothing is ever pushed to the views.
 */
package com.pelranix.pelranix.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelranix.pelranix.R;

/**
 * Binding for R.layout.activity_sign_up, written as the data-binding compiler would write it:
 * the layout has no variables, so it only hands each view with an id to its field.
 */
public class ActivitySignUpBindingImpl extends ActivitySignUpBinding {

    /**
     * Null tells mapBindings there are no included layouts to resolve, so only the ids in
     * sViewsWithIds are collected.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to its slot in the bindings array; slot 0 is the root. The casts in
        // the private constructor read the same slots.
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots run from 1 to 55 with no gaps. A new view needs a new slot here, a bigger array
        // size in the public constructor and a cast in the private constructor, all kept in step.
        sViewsWithIds.put(R.id.backConstraintLayout, 1);
        sViewsWithIds.put(R.id.backBarImage, 2);
        sViewsWithIds.put(R.id.signUpBannerTextView, 3);
        sViewsWithIds.put(R.id.placeSnackbar, 4);
        sViewsWithIds.put(R.id.placeSnackbar2, 5);
        sViewsWithIds.put(R.id.linearLayout3, 6);
        sViewsWithIds.put(R.id.txtChoose, 7);
        sViewsWithIds.put(R.id.txtIm, 8);
        sViewsWithIds.put(R.id.teacherButtonContainer, 9);
        sViewsWithIds.put(R.id.imageButtonTeacher, 10);
        sViewsWithIds.put(R.id.buttonTeacherText, 11);
        sViewsWithIds.put(R.id.studentButtonContainer, 12);
        sViewsWithIds.put(R.id.imageButtonStudent, 13);
        sViewsWithIds.put(R.id.buttonStudentText, 14);
        sViewsWithIds.put(R.id.buttonSignup, 15);
        sViewsWithIds.put(R.id.buttonSignup_next, 16);
        sViewsWithIds.put(R.id.view7, 17);
        sViewsWithIds.put(R.id.or_text_view, 18);
        sViewsWithIds.put(R.id.vw2, 19);
        sViewsWithIds.put(R.id.google_sign_in_button, 20);
        sViewsWithIds.put(R.id.imageView, 21);
        sViewsWithIds.put(R.id.apple_sign_in_button, 22);
        sViewsWithIds.put(R.id.imageViewApple, 23);
        sViewsWithIds.put(R.id.vwSignupBottom, 24);
        sViewsWithIds.put(R.id.txtUseYourSchoolMsg, 25);
        sViewsWithIds.put(R.id.ll_basic_detail, 26);
        sViewsWithIds.put(R.id.editTextFirstName, 27);
        sViewsWithIds.put(R.id.editTextLastName, 28);
        sViewsWithIds.put(R.id.editTextSchoolEmail, 29);
        sViewsWithIds.put(R.id.textViewErrorMessageEmail, 30);
        sViewsWithIds.put(R.id.button_next_, 31);
        sViewsWithIds.put(R.id.ll_password, 32);
        sViewsWithIds.put(R.id.linearLayoutPassword, 33);
        sViewsWithIds.put(R.id.txt_input_password, 34);
        sViewsWithIds.put(R.id.editTextPassword, 35);
        sViewsWithIds.put(R.id.passwordHintButton, 36);
        sViewsWithIds.put(R.id.hintPassword, 37);
        sViewsWithIds.put(R.id.textViewErrorMessagePassword, 38);
        sViewsWithIds.put(R.id.linearLayoutConfirmPassword, 39);
        sViewsWithIds.put(R.id.txt_input_confirm_password, 40);
        sViewsWithIds.put(R.id.editTextConfirmPassword, 41);
        sViewsWithIds.put(R.id.textViewErrorMessageConfirmPassword, 42);
        sViewsWithIds.put(R.id.buttonContinue, 43);
        sViewsWithIds.put(R.id.linearLayout5, 44);
        sViewsWithIds.put(R.id.textView_picture_optional, 45);
        sViewsWithIds.put(R.id.imageViewCamera, 46);
        sViewsWithIds.put(R.id.textViewErrorMessagePictureRequired, 47);
        sViewsWithIds.put(R.id.buttonUpload, 48);
        sViewsWithIds.put(R.id.button_sign_up_without_photo, 49);
        sViewsWithIds.put(R.id.checkBoxTermsConditions, 50);
        sViewsWithIds.put(R.id.txtRegister1, 51);
        sViewsWithIds.put(R.id.txt_register_2, 52);
        sViewsWithIds.put(R.id.txtRegister3, 53);
        sViewsWithIds.put(R.id.txt_register_4, 54);
        // The highest slot is 55, so with the root in slot 0 the array needs 56 entries.
        sViewsWithIds.put(R.id.progressBar, 55);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // dirty flags
    private long mDirtyFlags = 0xffffffffffffffffL;

    /**
     * Used when inflating. mapBindings fills an Object[56] from the root's view tree, and the
     * delegated private constructor reads that array once and keeps no reference to it.
     */
    public ActivitySignUpBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 56 must be one more than the highest slot in sViewsWithIds, or the constructor's
        // casts would read past the filled range.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 56, sIncludes, sViewsWithIds));
    }
    private ActivitySignUpBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the field order of ActivitySignUpBinding, not the slot order.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[22]
            , (android.widget.ImageView) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (android.widget.Button) bindings[43]
            , (android.widget.Button) bindings[31]
            , (android.widget.Button) bindings[49]
            , (android.widget.Button) bindings[15]
            , (android.widget.Button) bindings[16]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[11]
            , (android.widget.Button) bindings[48]
            , (android.widget.TextView) bindings[50]
            , (com.google.android.material.textfield.TextInputEditText) bindings[41]
            , (android.widget.EditText) bindings[27]
            , (android.widget.EditText) bindings[28]
            , (com.google.android.material.textfield.TextInputEditText) bindings[35]
            , (android.widget.EditText) bindings[29]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[20]
            , (android.widget.TextView) bindings[37]
            , (android.widget.ImageButton) bindings[13]
            , (android.widget.ImageButton) bindings[10]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.ImageView) bindings[23]
            , (com.pelranix.pelranix.utilities.CircularImageView) bindings[46]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.LinearLayout) bindings[44]
            , (android.widget.LinearLayout) bindings[39]
            , (android.widget.LinearLayout) bindings[33]
            , (android.widget.LinearLayout) bindings[26]
            , (android.widget.LinearLayout) bindings[32]
            , (android.widget.TextView) bindings[18]
            , (android.widget.ImageButton) bindings[36]
            , (android.widget.ScrollView) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (android.widget.ProgressBar) bindings[55]
            , (android.widget.TextView) bindings[3]
            , (android.widget.RelativeLayout) bindings[12]
            , (android.widget.RelativeLayout) bindings[9]
            , (android.widget.TextView) bindings[42]
            , (android.widget.TextView) bindings[30]
            , (android.widget.TextView) bindings[38]
            , (android.widget.TextView) bindings[47]
            , (android.widget.TextView) bindings[45]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (com.google.android.material.textfield.TextInputLayout) bindings[40]
            , (com.google.android.material.textfield.TextInputLayout) bindings[34]
            , (android.widget.TextView) bindings[51]
            , (android.widget.TextView) bindings[52]
            , (android.widget.TextView) bindings[53]
            , (android.widget.TextView) bindings[54]
            , (android.widget.TextView) bindings[25]
            , (android.view.View) bindings[17]
            , (android.view.View) bindings[19]
            , (android.view.View) bindings[24]
            );
        // Slot 0 always holds the root, which has no field in the superclass and is kept here
        // instead.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // The root's plain tag is reset. setRootTag then records this binding on the root so
        // DataBindingUtil.getBinding(root) can find it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and schedules the first executeBindings, so hasPendingBindings
        // stays true until that frame runs.
        invalidateAll();
    }

    /**
     * Sets the one flag bit this binding uses, then calls requestRebind outside the lock.
     * requestRebind arranges for executeBindings to run on a later frame instead of right away.
     */
    @Override
    public void invalidateAll() {
        // Every read and write of mDirtyFlags holds this object's lock, because hasPendingBindings
        // may be called from a thread other than the one that rebinds.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * Reports true from construction until executeBindings has run once after each invalidateAll.
     * Both the all-ones start value and the value 1 count as pending.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layout declares no variables. Any id is accepted and reported as set, and the value is
     * neither stored nor bound.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    /**
     * There are no observable fields, so no change ever marks this binding dirty or triggers a
     * rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * There are no expressions to evaluate. Clearing the flag is the whole rebind, and it is what
     * turns hasPendingBindings false.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
