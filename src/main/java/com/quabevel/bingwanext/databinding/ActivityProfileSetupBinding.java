/*
 * Binds a profile setup layout rooted at a LinearLayout, exposing a save button, four text inputs
 * with their input layouts, an avatar container and a title. The inflate methods create the view
 * and delegate to bind, which looks up all eleven required children beneath the root and either
 * builds an immutable binding or throws with the resource name of the first one it cannot find.
 * Each lookup searches only beneath the given root, so id constants that other bindings map to
 * differently named fields do not interfere here.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Only bind creates instances, and it does so only after every view has been found, so no public
 * field is ever null.
 */
public final class ActivityProfileSetupBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final TextInputEditText firstNameInput;

  @NonNull
  public final TextInputEditText lastNameInput;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final TextInputEditText phoneInput;

  @NonNull
  public final TextInputLayout firstNameLayout;

  @NonNull
  public final TextInputLayout lastNameLayout;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextInputLayout phoneLayout;

  @NonNull
  public final FrameLayout avatarContainer;

  @NonNull
  public final TextView titleText;

  /**
   * Assigns the found views without further checks; bind is its only caller and passes only views
   * its lookups have found.
   */
  private ActivityProfileSetupBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton saveButton, @NonNull TextInputEditText firstNameInput,
      @NonNull TextInputEditText lastNameInput, @NonNull TextInputEditText emailInput,
      @NonNull TextInputEditText phoneInput, @NonNull TextInputLayout firstNameLayout,
      @NonNull TextInputLayout lastNameLayout, @NonNull TextInputLayout emailLayout,
      @NonNull TextInputLayout phoneLayout, @NonNull FrameLayout avatarContainer,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.saveButton = saveButton;
    this.firstNameInput = firstNameInput;
    this.lastNameInput = lastNameInput;
    this.emailInput = emailInput;
    this.phoneInput = phoneInput;
    this.firstNameLayout = firstNameLayout;
    this.lastNameLayout = lastNameLayout;
    this.emailLayout = emailLayout;
    this.phoneLayout = phoneLayout;
    this.avatarContainer = avatarContainer;
    this.titleText = titleText;
  }

  /**
   * Returns the view passed to bind, already cast to LinearLayout there.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is neither attached nor given layout parameters from
    // a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout's own root comes back; parent, when present, only
    // supplies its layout parameters.
    View root = inflater.inflate(app.res.LayoutIds.activity_profile_setup, parent, false);
    // Requires a non-null parent whenever attachToParent is true, because the view is added to it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileSetupBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // id is reassigned before each lookup and kept on a break, so it always names the view that
    // failed; with several views absent, the earliest in this order is reported.
    missingId: {
      id = app.res.ResourceIds.resourceId2131230892;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231200;
      // Each input field is checked before its input layout, so an inflated tree missing both
      // firstNameInput and firstNameLayout reports the input's id.
      TextInputEditText firstNameInput = ViewBindings.findChildViewById(rootView, id);
      if (firstNameInput == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231207;
      TextInputEditText lastNameInput = ViewBindings.findChildViewById(rootView, id);
      if (lastNameInput == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231211;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231221;
      TextInputEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231413;
      TextInputLayout firstNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstNameLayout == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231427;
      TextInputLayout lastNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (lastNameLayout == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231441;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231458;
      TextInputLayout phoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneLayout == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231631;
      // The avatar container is required like every other view; a layout without it fails here
      // rather than returning a binding with a null container.
      FrameLayout avatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarContainer == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131232157;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new ActivityProfileSetupBinding((LinearLayout) rootView, saveButton, firstNameInput,
          lastNameInput, emailInput, phoneInput, firstNameLayout, lastNameLayout, emailLayout,
          phoneLayout, avatarContainer, titleText);
    }
    // getResourceName converts the failing id to its resource name for the message and throws
    // Resources.NotFoundException for an id unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
