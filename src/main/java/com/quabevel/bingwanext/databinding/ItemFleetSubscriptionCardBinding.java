/*
 * Binds the fleet subscription card layout and exposes its MaterialCardView root twice, through
 * getRoot and as the cardContainer field, together with six TextViews. bind casts the root first,
 * then resolves the texts in order from subscriptionFirstText to subscriptionSixthText and stops
 * at the first one missing. The fields are set once in the private constructor and are non-null in
 * every instance.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemFleetSubscriptionCardBinding {
  private final MaterialCardView rootView;

  /**
   * The same object as rootView, so getRoot() and cardContainer always return one and the same
   * view.
   */
  public final MaterialCardView cardContainer;

  public final TextView deviceNameText;

  public final TextView serverBadge;

  public final TextView statusText;

  public final TextView planNameText;

  public final TextView subscriptionBadge;

  public final TextView planDetailsText;

  private ItemFleetSubscriptionCardBinding(MaterialCardView rootView,
      MaterialCardView cardContainer, TextView deviceNameText,
      TextView serverBadge, TextView statusText, TextView planNameText,
      TextView subscriptionBadge, TextView planDetailsText) {
    this.rootView = rootView;
    this.cardContainer = cardContainer;
    this.deviceNameText = deviceNameText;
    this.serverBadge = serverBadge;
    this.statusText = statusText;
    this.planNameText = planNameText;
    this.subscriptionBadge = subscriptionBadge;
    this.planDetailsText = planDetailsText;
  }

  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the card is returned unattached.
   */
  public static ItemFleetSubscriptionCardBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemFleetSubscriptionCardBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is only used to build LayoutParams. attachToParent true needs a non-null parent
    // for the addView below.
    View root = inflater.inflate(LayoutIds.itemFleetSubscriptionCard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fields and IDs are paired by position. For example, subscriptionSecondText fills serverBadge
   * and subscriptionFifthText fills subscriptionBadge.
   */
  public static ItemFleetSubscriptionCardBinding bind(View rootView) {
    // Resolves each required child in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      // This cast runs before id is assigned. A root that is not a card therefore fails with
      // ClassCastException, not the missing-view exception, and the cast in the return can no
      // longer fail.
      MaterialCardView cardContainer = (MaterialCardView) rootView;
      id = ResourceIds.subscriptionFirstText;
      TextView deviceNameText = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameText == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionSecondText;
      TextView serverBadge = ViewBindings.findChildViewById(rootView, id);
      if (serverBadge == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionThirdText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionFourthText;
      TextView planNameText = ViewBindings.findChildViewById(rootView, id);
      if (planNameText == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionFifthText;
      TextView subscriptionBadge = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionBadge == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionSixthText;
      TextView planDetailsText = ViewBindings.findChildViewById(rootView, id);
      if (planDetailsText == null) {
        break missingId;
      }

      // rootView and cardContainer are passed as the same view.
      return new ItemFleetSubscriptionCardBinding((MaterialCardView) rootView, cardContainer,
          deviceNameText, serverBadge, statusText, planNameText, subscriptionBadge,
          planDetailsText);
    }
    // id is always assigned here, because each break happens after at least one assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
