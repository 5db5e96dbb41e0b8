/*
 * Binds a PIN login layout rooted at a ConstraintLayout, exposing its login button, logo, a
 * container, four digit EditText fields and title, subtitle, hint and error texts. Both inflate
 * variants pass the inflated view to bind, which resolves all eleven required children beneath the
 * root and either returns a complete, immutable binding or throws with the name of the first one
 * it could not find.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

public final class ActivityPinLoginBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final LinearLayout pinContainer;

  @NonNull
  public final EditText pinDigit1;

  @NonNull
  public final EditText pinDigit2;

  @NonNull
  public final EditText pinDigit3;

  @NonNull
  public final EditText pinDigit4;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final TextView errorText;

  /**
   * Stores the views without validating them; bind is the only caller and passes only views that
   * its lookups have already found.
   */
  private ActivityPinLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton loginButton, @NonNull ImageView logoImage,
      @NonNull LinearLayout pinContainer, @NonNull EditText pinDigit1, @NonNull EditText pinDigit2,
      @NonNull EditText pinDigit3, @NonNull EditText pinDigit4, @NonNull TextView titleText,
      @NonNull TextView subtitleText, @NonNull TextView hintText, @NonNull TextView errorText) {
    this.rootView = rootView;
    this.loginButton = loginButton;
    this.logoImage = logoImage;
    this.pinContainer = pinContainer;
    this.pinDigit1 = pinDigit1;
    this.pinDigit2 = pinDigit2;
    this.pinDigit3 = pinDigit3;
    this.pinDigit4 = pinDigit4;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.hintText = hintText;
    this.errorText = errorText;
  }

  /**
   * Returns the root view given to bind, typed as ConstraintLayout.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPinLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPinLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only supplies layout parameters here and the returned view
    // is the layout's own root.
    View root = inflater.inflate(app.res.LayoutIds.activity_pin_login, parent, false);
    // Requires a non-null parent when attachToParent is true, since the view is added to it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPinLoginBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // On a break, id holds the constant of the lookup that failed. The digit fields are checked in
    // order 1 to 4, so if several are missing the lowest-numbered one is reported.
    missingId: {
      id = app.res.ResourceIds.resourceId2131230938;
      MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231336;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231442;
      // The container and the digit fields are each looked up beneath rootView on their own;
      // nothing here checks that the digits sit inside the container.
      LinearLayout pinContainer = ViewBindings.findChildViewById(rootView, id);
      if (pinContainer == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231623;
      EditText pinDigit1 = ViewBindings.findChildViewById(rootView, id);
      if (pinDigit1 == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231624;
      EditText pinDigit2 = ViewBindings.findChildViewById(rootView, id);
      if (pinDigit2 == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231625;
      EditText pinDigit3 = ViewBindings.findChildViewById(rootView, id);
      if (pinDigit3 == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231626;
      EditText pinDigit4 = ViewBindings.findChildViewById(rootView, id);
      if (pinDigit4 == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231952;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131232105;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131232126;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131232214;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the inflated root is not a ConstraintLayout.
      return new ActivityPinLoginBinding((ConstraintLayout) rootView, loginButton, logoImage,
          pinContainer, pinDigit1, pinDigit2, pinDigit3, pinDigit4, titleText, subtitleText,
          hintText, errorText);
    }
    // getResourceName maps the failing id to its resource name for the message and throws
    // Resources.NotFoundException if the id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
