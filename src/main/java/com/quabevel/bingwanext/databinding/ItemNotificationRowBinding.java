/*
 * Binds the notification row card, a MaterialCardView holding an ImageButton, an ImageView and
 * three TextViews. bind looks up the five children by ID in field order and builds the instance
 * only when all of them are found. Three of these IDs, itemIconImage, itemBodyText and
 * itemEntryText, also appear in other item layouts, and the lookups are scoped to the given root.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemNotificationRowBinding {
  private final MaterialCardView rootView;

  /**
   * An ImageButton, unlike the MaterialButton in ItemNotificationBannerBinding.
   */
  public final ImageButton actionButton;

  public final ImageView iconImage;

  public final TextView firstText;

  public final TextView secondText;

  public final TextView thirdText;

  private ItemNotificationRowBinding(MaterialCardView rootView,
      ImageButton actionButton, ImageView iconImage, TextView firstText,
      TextView secondText, TextView thirdText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.iconImage = iconImage;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
  }

  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the row is returned detached.
   */
  public static ItemNotificationRowBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemNotificationRowBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent only shapes LayoutParams. Attaching needs a non-null parent.
    View root = inflater.inflate(LayoutIds.itemNotificationRow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a MaterialCardView, or the cast in the return throws ClassCastException.
   */
  public static ItemNotificationRowBinding bind(View rootView) {
    // Resolves each required child in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      id = ResourceIds.rowActionButton;
      ImageButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = ResourceIds.itemIconImage;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      // firstText comes from the shared itemBodyText ID, and secondText below from itemEntryText.
      id = ResourceIds.itemBodyText;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.itemEntryText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResourceIds.rowThirdText;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      return new ItemNotificationRowBinding((MaterialCardView) rootView, actionButton, iconImage,
          firstText, secondText, thirdText);
    }
    // id names the failed lookup, for example ResourceIds.rowThirdText if the first four children
    // were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
