/*
 * Holds typed, final references to the many views of the activity_sign_up layout. A concrete
 * subclass finds the views and hands them to the protected constructor in one long positional
 * list. The inflate overloads build the binding from the layout, and the bind overloads wrap a
 * root that is already inflated. Each overload without a component argument adds DataBindingUtil's
 * default component and calls a deprecated twin, which passes the layout id to ViewDataBinding.
 */
package com.pelranix.pelranix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.utilities.CircularImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class ActivitySignUpBinding extends ViewDataBinding {

  /**
   * This is a ConstraintLayout, not a Button, so it has no button text, and clicks must be handled
   * by a listener set on the layout itself.
   */
  @NonNull
  public final ConstraintLayout appleSignInButton;

  @NonNull
  public final ImageView backBarImage;

  @NonNull
  public final ConstraintLayout backConstraintLayout;

  @NonNull
  public final Button buttonContinue;

  @NonNull
  public final Button buttonNext;

  @NonNull
  public final Button buttonSignUpWithoutPhoto;

  @NonNull
  public final Button buttonSignup;

  @NonNull
  public final Button buttonSignupNext;

  @NonNull
  public final TextView buttonStudentText;

  @NonNull
  public final TextView buttonTeacherText;

  @NonNull
  public final Button buttonUpload;

  /**
   * This view is typed as a TextView, so it has no checked state, and code that needs one cannot
   * get it from this reference.
   */
  @NonNull
  public final TextView checkBoxTermsConditions;

  /**
   * The two password inputs are TextInputEditText, while the name and email inputs are plain
   * EditText, so only these two fit where a TextInputEditText is required.
   */
  @NonNull
  public final TextInputEditText editTextConfirmPassword;

  @NonNull
  public final EditText editTextFirstName;

  @NonNull
  public final EditText editTextLastName;

  @NonNull
  public final TextInputEditText editTextPassword;

  @NonNull
  public final EditText editTextSchoolEmail;

  /**
   * Like appleSignInButton, this is a ConstraintLayout, so clicks are handled by a listener on the
   * layout rather than by a Button.
   */
  @NonNull
  public final ConstraintLayout googleSignInButton;

  @NonNull
  public final TextView hintPassword;

  @NonNull
  public final ImageButton imageButtonStudent;

  @NonNull
  public final ImageButton imageButtonTeacher;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView imageViewApple;

  @NonNull
  public final CircularImageView imageViewCamera;

  @NonNull
  public final LinearLayout linearLayout3;

  @NonNull
  public final LinearLayout linearLayout5;

  @NonNull
  public final LinearLayout linearLayoutConfirmPassword;

  @NonNull
  public final LinearLayout linearLayoutPassword;

  @NonNull
  public final LinearLayout llBasicDetail;

  @NonNull
  public final LinearLayout llPassword;

  @NonNull
  public final TextView orTextView;

  @NonNull
  public final ImageButton passwordHintButton;

  /**
   * This field is a ScrollView, while placeSnackbar2 is a ConstraintLayout, so code that switches
   * between them gets different parent types.
   */
  @NonNull
  public final ScrollView placeSnackbar;

  @NonNull
  public final ConstraintLayout placeSnackbar2;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView signUpBannerTextView;

  @NonNull
  public final RelativeLayout studentButtonContainer;

  @NonNull
  public final RelativeLayout teacherButtonContainer;

  @NonNull
  public final TextView textViewErrorMessageConfirmPassword;

  @NonNull
  public final TextView textViewErrorMessageEmail;

  @NonNull
  public final TextView textViewErrorMessagePassword;

  @NonNull
  public final TextView textViewErrorMessagePictureRequired;

  @NonNull
  public final TextView textViewPictureOptional;

  @NonNull
  public final TextView txtChoose;

  @NonNull
  public final TextView txtIm;

  @NonNull
  public final TextInputLayout txtInputConfirmPassword;

  @NonNull
  public final TextInputLayout txtInputPassword;

  @NonNull
  public final TextView txtRegister1;

  @NonNull
  public final TextView txtRegister2;

  @NonNull
  public final TextView txtRegister3;

  @NonNull
  public final TextView txtRegister4;

  @NonNull
  public final TextView txtUseYourSchoolMsg;

  /**
   * These are plain View references, so only View methods such as visibility and background apply
   * to them.
   */
  @NonNull
  public final View view7;

  @NonNull
  public final View vw2;

  @NonNull
  public final View vwSignupBottom;

  /**
   * The parameters follow the field names in alphabetical order, and many neighbours share a type,
   * such as txtRegister1 to txtRegister4 or the error TextViews. A mix-up in a caller therefore
   * still compiles but binds the wrong view to a field.
   */
  protected ActivitySignUpBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout appleSignInButton, ImageView backBarImage,
      ConstraintLayout backConstraintLayout, Button buttonContinue, Button buttonNext,
      Button buttonSignUpWithoutPhoto, Button buttonSignup, Button buttonSignupNext,
      TextView buttonStudentText, TextView buttonTeacherText, Button buttonUpload,
      TextView checkBoxTermsConditions, TextInputEditText editTextConfirmPassword,
      EditText editTextFirstName, EditText editTextLastName, TextInputEditText editTextPassword,
      EditText editTextSchoolEmail, ConstraintLayout googleSignInButton, TextView hintPassword,
      ImageButton imageButtonStudent, ImageButton imageButtonTeacher, ImageView imageView,
      ImageView imageViewApple, CircularImageView imageViewCamera, LinearLayout linearLayout3,
      LinearLayout linearLayout5, LinearLayout linearLayoutConfirmPassword,
      LinearLayout linearLayoutPassword, LinearLayout llBasicDetail, LinearLayout llPassword,
      TextView orTextView, ImageButton passwordHintButton, ScrollView placeSnackbar,
      ConstraintLayout placeSnackbar2, ProgressBar progressBar, TextView signUpBannerTextView,
      RelativeLayout studentButtonContainer, RelativeLayout teacherButtonContainer,
      TextView textViewErrorMessageConfirmPassword, TextView textViewErrorMessageEmail,
      TextView textViewErrorMessagePassword, TextView textViewErrorMessagePictureRequired,
      TextView textViewPictureOptional, TextView txtChoose, TextView txtIm,
      TextInputLayout txtInputConfirmPassword, TextInputLayout txtInputPassword,
      TextView txtRegister1, TextView txtRegister2, TextView txtRegister3, TextView txtRegister4,
      TextView txtUseYourSchoolMsg, View view7, View vw2, View vwSignupBottom) {
    // _localFieldCount, the root and the component go to the parent unchanged; this class keeps
    // only the view references.
    super(_bindingComponent, _root, _localFieldCount);
    this.appleSignInButton = appleSignInButton;
    this.backBarImage = backBarImage;
    this.backConstraintLayout = backConstraintLayout;
    this.buttonContinue = buttonContinue;
    this.buttonNext = buttonNext;
    this.buttonSignUpWithoutPhoto = buttonSignUpWithoutPhoto;
    this.buttonSignup = buttonSignup;
    this.buttonSignupNext = buttonSignupNext;
    this.buttonStudentText = buttonStudentText;
    this.buttonTeacherText = buttonTeacherText;
    this.buttonUpload = buttonUpload;
    this.checkBoxTermsConditions = checkBoxTermsConditions;
    this.editTextConfirmPassword = editTextConfirmPassword;
    this.editTextFirstName = editTextFirstName;
    this.editTextLastName = editTextLastName;
    this.editTextPassword = editTextPassword;
    this.editTextSchoolEmail = editTextSchoolEmail;
    this.googleSignInButton = googleSignInButton;
    this.hintPassword = hintPassword;
    this.imageButtonStudent = imageButtonStudent;
    this.imageButtonTeacher = imageButtonTeacher;
    this.imageView = imageView;
    this.imageViewApple = imageViewApple;
    this.imageViewCamera = imageViewCamera;
    this.linearLayout3 = linearLayout3;
    this.linearLayout5 = linearLayout5;
    this.linearLayoutConfirmPassword = linearLayoutConfirmPassword;
    this.linearLayoutPassword = linearLayoutPassword;
    this.llBasicDetail = llBasicDetail;
    this.llPassword = llPassword;
    this.orTextView = orTextView;
    this.passwordHintButton = passwordHintButton;
    this.placeSnackbar = placeSnackbar;
    this.placeSnackbar2 = placeSnackbar2;
    this.progressBar = progressBar;
    this.signUpBannerTextView = signUpBannerTextView;
    this.studentButtonContainer = studentButtonContainer;
    this.teacherButtonContainer = teacherButtonContainer;
    this.textViewErrorMessageConfirmPassword = textViewErrorMessageConfirmPassword;
    this.textViewErrorMessageEmail = textViewErrorMessageEmail;
    this.textViewErrorMessagePassword = textViewErrorMessagePassword;
    this.textViewErrorMessagePictureRequired = textViewErrorMessagePictureRequired;
    this.textViewPictureOptional = textViewPictureOptional;
    this.txtChoose = txtChoose;
    this.txtIm = txtIm;
    this.txtInputConfirmPassword = txtInputConfirmPassword;
    this.txtInputPassword = txtInputPassword;
    this.txtRegister1 = txtRegister1;
    this.txtRegister2 = txtRegister2;
    this.txtRegister3 = txtRegister3;
    this.txtRegister4 = txtRegister4;
    this.txtUseYourSchoolMsg = txtUseYourSchoolMsg;
    this.view7 = view7;
    this.vw2 = vw2;
    this.vwSignupBottom = vwSignupBottom;
  }

  @NonNull
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The default component is whatever DataBindingUtil holds, null unless one was set, and the
    // call then goes to the four-argument form.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The parent supplies layout params, and attachToRoot decides whether the inflated view is
    // added to it; with false, the view is returned detached but sized for that parent.
    return ViewDataBinding.<ActivitySignUpBinding>inflateInternal(inflater, R.layout.activity_sign_up, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the root comes back detached, and no parent
    // layout params are applied.
    return ViewDataBinding.<ActivitySignUpBinding>inflateInternal(inflater, R.layout.activity_sign_up, null, false, component);
  }

  public static ActivitySignUpBinding bind(@NonNull View view) {
    // Forwards with the default component, the same way the inflate overloads do.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ActivitySignUpBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells ViewDataBinding which binding to build, and the result is cast to this
    // type, so the view passed in should be the root of activity_sign_up.
    return (ActivitySignUpBinding)bind(component, view, R.layout.activity_sign_up);
  }
}
