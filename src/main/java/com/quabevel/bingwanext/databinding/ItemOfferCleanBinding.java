/*
 * Binds the clean offer card layout to the same five children as ItemOfferBinding: an icon
 * ImageView, a SwitchMaterial and three TextViews under a MaterialCardView root. The only
 * difference in this class is the layout that inflate loads. bind looks up the same IDs in the
 * same order and fails on the first one missing.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemOfferCleanBinding {
  private final MaterialCardView rootView;

  public final ImageView iconImage;

  /**
   * A view with this ID that is not a SwitchMaterial makes the lookup throw ClassCastException
   * instead of returning null.
   */
  public final SwitchMaterial offerSwitch;

  public final TextView firstText;

  public final TextView secondText;

  public final TextView thirdText;

  private ItemOfferCleanBinding(MaterialCardView rootView, ImageView iconImage,
      SwitchMaterial offerSwitch, TextView firstText,
      TextView secondText, TextView thirdText) {
    this.rootView = rootView;
    this.iconImage = iconImage;
    this.offerSwitch = offerSwitch;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
  }

  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the card is returned detached and without parent-derived LayoutParams.
   */
  public static ItemOfferCleanBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemOfferCleanBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // This layout differs from the one ItemOfferBinding inflates. The parent only shapes
    // LayoutParams.
    View root = inflater.inflate(LayoutIds.itemOfferClean, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a MaterialCardView. Since the IDs match ItemOfferBinding, a root that has
   * them binds through either class.
   */
  public static ItemOfferCleanBinding bind(View rootView) {
    // Resolves each required child in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      id = ResourceIds.offerIconImage;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = ResourceIds.offerSwitch;
      SwitchMaterial offerSwitch = ViewBindings.findChildViewById(rootView, id);
      if (offerSwitch == null) {
        break missingId;
      }

      id = ResourceIds.offerFirstText;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.offerSecondText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResourceIds.offerThirdText;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      return new ItemOfferCleanBinding((MaterialCardView) rootView, iconImage, offerSwitch,
          firstText, secondText, thirdText);
    }
    // id holds the lookup that failed, for example ResourceIds.offerSwitch if only the icon was
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
