package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

/**
 * Binds the fleet subscription card. The MaterialCardView root is exposed both by getRoot() and as
 * cardContainer, and the two are the same object.
 */
public final class ItemFleetSubscriptionCardBinding {
  private final MaterialCardView rootView;

  public final MaterialCardView cardContainer;

  public final TextView firstText;

  public final TextView secondText;

  public final TextView thirdText;

  public final TextView fourthText;

  public final TextView fifthText;

  public final TextView sixthText;

  private ItemFleetSubscriptionCardBinding(MaterialCardView rootView,
      MaterialCardView cardContainer, TextView firstText,
      TextView secondText, TextView thirdText, TextView fourthText,
      TextView fifthText, TextView sixthText) {
    this.rootView = rootView;
    this.cardContainer = cardContainer;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fourthText = fourthText;
    this.fifthText = fifthText;
    this.sixthText = sixthText;
  }

  public MaterialCardView getRoot() {
    return rootView;
  }

  public static ItemFleetSubscriptionCardBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemFleetSubscriptionCardBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.itemFleetSubscriptionCard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemFleetSubscriptionCardBinding bind(View rootView) {
    // Resolves each required child in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root of the wrong type throws ClassCastException
      // even when children are also missing. cardContainer is the root itself, not a child found
      // by id.
      MaterialCardView cardContainer = (MaterialCardView) rootView;
      id = ResourceIds.subscriptionFirstText;
      // findChildViewById searches only the root's descendants, which is why the card itself is
      // taken by cast and not by id.
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionSecondText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionThirdText;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionFourthText;
      TextView fourthText = ViewBindings.findChildViewById(rootView, id);
      if (fourthText == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionFifthText;
      TextView fifthText = ViewBindings.findChildViewById(rootView, id);
      if (fifthText == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionSixthText;
      TextView sixthText = ViewBindings.findChildViewById(rootView, id);
      if (sixthText == null) {
        break missingId;
      }

      // This second cast of the same root cannot fail once the cast above has succeeded.
      return new ItemFleetSubscriptionCardBinding((MaterialCardView) rootView, cardContainer,
          firstText, secondText, thirdText, fourthText, fifthText, sixthText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
