/*
 * Binds the offer card, a MaterialCardView holding an icon ImageView, a SwitchMaterial and three
 * TextViews. bind resolves the children in that order and creates the binding only after all five
 * are found. ItemOfferCleanBinding uses the same five IDs but inflates a different layout.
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

public final class ItemOfferBinding {
  private final MaterialCardView rootView;

  public final ImageView iconImage;

  /**
   * Typed as SwitchMaterial. A view with offerSwitch's ID that has another type makes the lookup
   * throw ClassCastException.
   */
  public final SwitchMaterial offerSwitch;

  public final TextView firstText;

  public final TextView secondText;

  public final TextView thirdText;

  private ItemOfferBinding(MaterialCardView rootView, ImageView iconImage,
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
   * No parent is used, so the card comes back detached.
   */
  public static ItemOfferBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemOfferBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only, and the addView below needs it to be non-null.
    View root = inflater.inflate(LayoutIds.itemOffer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only the five IDs and the card root type are checked. A view inflated from another layout
   * binds here if it has both.
   */
  public static ItemOfferBinding bind(View rootView) {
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

      return new ItemOfferBinding((MaterialCardView) rootView, iconImage, offerSwitch, firstText,
          secondText, thirdText);
    }
    // For example, if the icon and switch exist but offerFirstText does not, id equals
    // ResourceIds.offerFirstText here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
