/*
 * Holds typed references to the six views of the activity_choose_profile_picture layout, so
 * callers reach them without looking each one up. The static inflate overloads create the layout,
 * and the bind overloads wrap a root that is already inflated. Each overload without a component
 * argument adds DataBindingUtil's default component and calls its deprecated twin, which passes
 * the layout id to ViewDataBinding. The fields are final and are set once, by the constructor that
 * a concrete subclass calls with the views it has found.
 */
package com.pelranix.pelranix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelranix.pelranix.R;
import com.pelranix.pelranix.utilities.CircularImageView;

public abstract class ActivityChooseProfilePictureBinding extends ViewDataBinding {

  @NonNull
  public final Button buttonContinueWithoutPhoto;

  @NonNull
  public final Button buttonUpload;

  @NonNull
  public final LinearLayout linearLayout5;

  @NonNull
  public final CircularImageView profilePicture;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textViewPictureOptional;

  /**
   * The two Buttons share a type, so swapping buttonContinueWithoutPhoto and buttonUpload in a
   * caller still compiles but wires each field to the other view.
   */
  protected ActivityChooseProfilePictureBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button buttonContinueWithoutPhoto, Button buttonUpload,
      LinearLayout linearLayout5, CircularImageView profilePicture, ProgressBar progressBar,
      TextView textViewPictureOptional) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonContinueWithoutPhoto = buttonContinueWithoutPhoto;
    this.buttonUpload = buttonUpload;
    this.linearLayout5 = linearLayout5;
    this.profilePicture = profilePicture;
    this.progressBar = progressBar;
    this.textViewPictureOptional = textViewPictureOptional;
  }

  @NonNull
  public static ActivityChooseProfilePictureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The default component is whatever DataBindingUtil holds, which is null unless one was set;
    // the call then goes to the four-argument form.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ActivityChooseProfilePictureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityChooseProfilePictureBinding>inflateInternal(inflater, R.layout.activity_choose_profile_picture, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityChooseProfilePictureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ActivityChooseProfilePictureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false means the root comes back unattached, and no parent
    // layout params are applied to it.
    return ViewDataBinding.<ActivityChooseProfilePictureBinding>inflateInternal(inflater, R.layout.activity_choose_profile_picture, null, false, component);
  }

  public static ActivityChooseProfilePictureBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ActivityChooseProfilePictureBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id tells ViewDataBinding which binding to build for this view, and the result is
    // cast down, so the view should be the root of this layout.
    return (ActivityChooseProfilePictureBinding)bind(component, view, R.layout.activity_choose_profile_picture);
  }
}
