/*
 * Binds a PIN setup layout rooted at a ConstraintLayout, exposing its confirm button, a container,
 * four digit EditText fields and title, subtitle, hint and error texts. Both inflate variants pass
 * the new view to bind, which finds all ten required children beneath the root and returns an
 * immutable binding, or throws naming the first one missing. The container, digit, subtitle, hint
 * and error lookups use the same id constants as the PIN login binding; only the button and title
 * ids differ.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

public final class ActivityPinSetupBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton confirmButton;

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
   * Keeps the views exactly as bind found them; it checks nothing, so every argument must already
   * be known to be non-null.
   */
  private ActivityPinSetupBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton confirmButton, @NonNull LinearLayout pinContainer,
      @NonNull EditText pinDigit1, @NonNull EditText pinDigit2, @NonNull EditText pinDigit3,
      @NonNull EditText pinDigit4, @NonNull TextView titleText, @NonNull TextView subtitleText,
      @NonNull TextView hintText, @NonNull TextView errorText) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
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

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPinSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching the result anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPinSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout's own root, even
    // when it is then added to parent.
    View root = inflater.inflate(app.res.LayoutIds.activity_pin_setup, parent, false);
    // Requires a non-null parent when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPinSetupBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // id is set before each lookup and left unchanged on a break, so it names the view that
    // failed; the order below decides which one is reported when several are absent.
    missingId: {
      id = app.res.ResourceIds.resourceId2131230892;
      MaterialButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = app.res.ResourceIds.resourceId2131231442;
      LinearLayout pinContainer = ViewBindings.findChildViewById(rootView, id);
      if (pinContainer == null) {
        break missingId;
      }

      // Digit fields are checked from 1 to 4, so if pinDigit2 and pinDigit3 are both missing only
      // pinDigit2's id is reported.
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

      id = app.res.ResourceIds.resourceId2131232101;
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

      // Reached only after all ten lookups succeed; the cast requires the inflated root to be a
      // ConstraintLayout.
      return new ActivityPinSetupBinding((ConstraintLayout) rootView, confirmButton, pinContainer,
          pinDigit1, pinDigit2, pinDigit3, pinDigit4, titleText, subtitleText, hintText, errorText);
    }
    // getResourceName turns the failing id into a readable resource name for the message and
    // throws Resources.NotFoundException for an id unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
