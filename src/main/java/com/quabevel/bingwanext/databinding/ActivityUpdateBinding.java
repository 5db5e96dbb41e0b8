/*
 * Binds the update screen's layout to typed fields: a button, a card, a logo, a content layout, a
 * divider, a progress bar and four text views. Inflation goes through inflate and then bind, or a
 * caller passes an existing root straight to bind. bind resolves each view by id and either
 * returns a complete binding or throws, naming the first id it could not find.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ActivityUpdateBinding {
  @NonNull
  public final MaterialButton updateButton;

  @NonNull
  public final MaterialCardView updateCard;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final View divider;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView versionText;

  @NonNull
  public final TextView sizeText;

  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The parameter order differs from the field order: divider is declared after contentLayout but
   * passed last. Any call must follow these parameter positions, as the return in bind does.
   */
  private ActivityUpdateBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton updateButton, @NonNull MaterialCardView updateCard,
      @NonNull ImageView logoImage, @NonNull LinearLayout contentLayout,
      @NonNull ProgressBar progressBar, @NonNull TextView titleText, @NonNull TextView messageText,
      @NonNull TextView versionText, @NonNull TextView sizeText, @NonNull View divider) {
    this.rootView = rootView;
    this.updateButton = updateButton;
    this.updateCard = updateCard;
    this.logoImage = logoImage;
    this.contentLayout = contentLayout;
    this.divider = divider;
    this.progressBar = progressBar;
    this.titleText = titleText;
    this.messageText = messageText;
    this.versionText = versionText;
    this.sizeText = sizeText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.activity_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the ten views in the same order as the constructor's parameters, so when several
   * views are missing, the earliest one in that order is reported.
   */
  @NonNull
  public static ActivityUpdateBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = ResourceIds.update_button;
      MaterialButton updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      id = ResourceIds.update_card;
      MaterialCardView updateCard = ViewBindings.findChildViewById(rootView, id);
      if (updateCard == null) {
        break missingId;
      }

      id = ResourceIds.logo_image;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      // The field contentLayout comes from update_content_layout, and progressBar comes from
      // update_progress_bar, so the field names differ from the ids.
      id = ResourceIds.update_content_layout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ResourceIds.update_progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = ResourceIds.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.message_text;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = ResourceIds.version_text;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      id = ResourceIds.size_text;
      TextView sizeText = ViewBindings.findChildViewById(rootView, id);
      if (sizeText == null) {
        break missingId;
      }

      id = ResourceIds.divider;
      // divider is typed as plain View, so any view class with this id satisfies the lookup; only
      // a missing id fails.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The ConstraintLayout cast is unchecked until all ten lookups pass, so a root of another
      // type fails here with ClassCastException, not with the missing-view message.
      return new ActivityUpdateBinding((ConstraintLayout) rootView, updateButton, updateCard,
          logoImage, contentLayout, progressBar, titleText, messageText, versionText, sizeText,
          divider);
    }
    // Converts the id of the failed lookup into a resource name such as <pkg>:id/size_text for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
