/*
 * Binds the log entry card, a MaterialCardView holding an icon ImageView and five TextViews. bind
 * looks up the six children by ID and returns a binding only when every one exists. Two of its
 * IDs, itemBodyText and itemEntryText, are also used by other item layouts. That does not matter
 * here, because each lookup searches only under the given root.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemLogEntryBinding {
  private final MaterialCardView rootView;

  public final ImageView iconImage;

  public final TextView firstText;

  public final TextView secondText;

  public final TextView thirdText;

  public final TextView fourthText;

  public final TextView fifthText;

  /**
   * Private; only bind reaches it, so every field is non-null once an instance exists.
   */
  private ItemLogEntryBinding(MaterialCardView rootView, ImageView iconImage,
      TextView firstText, TextView secondText, TextView thirdText,
      TextView fourthText, TextView fifthText) {
    this.rootView = rootView;
    this.iconImage = iconImage;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fourthText = fourthText;
    this.fifthText = fifthText;
  }

  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the card is returned detached and without parent-derived LayoutParams.
   */
  public static ItemLogEntryBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemLogEntryBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent only shapes LayoutParams. A true attachToParent with a null parent throws at
    // addView.
    View root = inflater.inflate(LayoutIds.itemLogEntry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a MaterialCardView, or the cast in the return throws ClassCastException after
   * all lookups have succeeded.
   */
  public static ItemLogEntryBinding bind(View rootView) {
    // Resolves each required child in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      id = ResourceIds.logIconImage;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = ResourceIds.logFirstText;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.logSecondText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      // thirdText is filled from the shared itemBodyText ID, not from a log-specific ID.
      id = ResourceIds.itemBodyText;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = ResourceIds.logFourthText;
      TextView fourthText = ViewBindings.findChildViewById(rootView, id);
      if (fourthText == null) {
        break missingId;
      }

      // fifthText comes from itemEntryText, the same ID that the earnings entry and notification
      // row bindings look up.
      id = ResourceIds.itemEntryText;
      TextView fifthText = ViewBindings.findChildViewById(rootView, id);
      if (fifthText == null) {
        break missingId;
      }

      return new ItemLogEntryBinding((MaterialCardView) rootView, iconImage, firstText, secondText,
          thirdText, fourthText, fifthText);
    }
    // id names the lookup that failed, for example ResourceIds.logIconImage if even the first
    // child is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
