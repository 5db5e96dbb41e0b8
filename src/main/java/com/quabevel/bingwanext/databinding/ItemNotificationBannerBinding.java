/*
 * Binds the notification banner card: a MaterialCardView root with a MaterialButton, two
 * ImageViews and three TextViews. bind resolves the button first, then the two images, then the
 * texts, and builds the binding only when all six are present. The fields are set once in the
 * private constructor and never change.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemNotificationBannerBinding {
  private final MaterialCardView rootView;

  public final MaterialButton actionButton;

  public final ImageView leadingImage;

  /**
   * Filled from itemIconImage, the ID that ItemNotificationRowBinding uses for its iconImage
   * field.
   */
  public final ImageView closeImage;

  public final TextView firstText;

  public final TextView secondText;

  public final TextView thirdText;

  private ItemNotificationBannerBinding(MaterialCardView rootView,
      MaterialButton actionButton, ImageView leadingImage,
      ImageView closeImage, TextView firstText, TextView secondText,
      TextView thirdText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.leadingImage = leadingImage;
    this.closeImage = closeImage;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
  }

  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * No parent is used, so the banner comes back unattached.
   */
  public static ItemNotificationBannerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemNotificationBannerBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only. addView below requires it to be non-null when
    // attachToParent is true.
    View root = inflater.inflate(LayoutIds.itemNotificationBanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a MaterialCardView. A view of another type passes the lookups but fails the
   * cast in the return.
   */
  public static ItemNotificationBannerBinding bind(View rootView) {
    // Resolves each required child in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      id = ResourceIds.bannerActionButton;
      // findChildViewById casts its result to the declared type, so a view with this ID that is
      // not a MaterialButton throws ClassCastException here instead of giving null.
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = ResourceIds.bannerLeadingImage;
      ImageView leadingImage = ViewBindings.findChildViewById(rootView, id);
      if (leadingImage == null) {
        break missingId;
      }

      // The shared itemIconImage ID goes into closeImage, and the search stays inside this
      // rootView.
      id = ResourceIds.itemIconImage;
      ImageView closeImage = ViewBindings.findChildViewById(rootView, id);
      if (closeImage == null) {
        break missingId;
      }

      id = ResourceIds.bannerFirstText;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.bannerSecondText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResourceIds.bannerThirdText;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      return new ItemNotificationBannerBinding((MaterialCardView) rootView, actionButton,
          leadingImage, closeImage, firstText, secondText, thirdText);
    }
    // For example, if the button and both images are found but bannerFirstText is not, the message
    // names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
