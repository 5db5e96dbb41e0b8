/*
 * Builds a typed holder for the transaction detail screen by inflating its layout or taking an
 * existing root, then checking that each required child view exists. Both inflate methods end in
 * bind, which looks up 19 child ids in a fixed order, reports the first missing one by resource
 * name in an exception, and otherwise passes every found view to the private constructor. The
 * resulting object keeps the views in final fields, with the root reachable through getRoot.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ActivityTransactionDetailCleanBinding {
  /**
   * Private and returned only by getRoot, after bind has cast it to CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialButton secondaryButton;

  @NonNull
  public final MaterialButton tertiaryButton;

  @NonNull
  public final MaterialButton quaternaryButton;

  @NonNull
  public final MaterialCardView card1;

  @NonNull
  public final MaterialCardView card2;

  @NonNull
  public final MaterialCardView card3;

  @NonNull
  public final TextView label1;

  @NonNull
  public final TextView label2;

  @NonNull
  public final TextView label3;

  @NonNull
  public final TextView label4;

  @NonNull
  public final TextView label5;

  @NonNull
  public final TextView label6;

  @NonNull
  public final TextView label7;

  @NonNull
  public final TextView label8;

  @NonNull
  public final TextView label9;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Typed as plain View, so any class of view under the divider id passes the lookup.
   */
  @NonNull
  public final View divider;

  /**
   * Only bind calls this, after every lookup has returned a non-null view; the arguments follow
   * the lookup order.
   */
  private ActivityTransactionDetailCleanBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull MaterialButton primaryButton,
      @NonNull MaterialButton secondaryButton, @NonNull MaterialButton tertiaryButton,
      @NonNull MaterialButton quaternaryButton, @NonNull MaterialCardView card1,
      @NonNull MaterialCardView card2, @NonNull MaterialCardView card3,
      @NonNull TextView label1, @NonNull TextView label2, @NonNull TextView label3,
      @NonNull TextView label4, @NonNull TextView label5, @NonNull TextView label6,
      @NonNull TextView label7, @NonNull TextView label8, @NonNull TextView label9,
      @NonNull Toolbar toolbar, @NonNull View divider) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.tertiaryButton = tertiaryButton;
    this.quaternaryButton = quaternaryButton;
    this.card1 = card1;
    this.card2 = card2;
    this.card3 = card3;
    this.label1 = label1;
    this.label2 = label2;
    this.label3 = label3;
    this.label4 = label4;
    this.label5 = label5;
    this.label6 = label6;
    this.label7 = label7;
    this.label8 = label8;
    this.label9 = label9;
    this.toolbar = toolbar;
    this.divider = divider;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTransactionDetailCleanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTransactionDetailCleanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view as the layout's own root, which
    // bind requires; the parent only supplies layout parameters.
    View root = inflater.inflate(LayoutIds.activityTransactionDetailClean, parent, false);
    if (attachToParent) {
      // Attachment happens here, and requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTransactionDetailCleanBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its id can be reported.
    int id;
    missingId: {
      id = ResourceIds.transactionAppBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = ResourceIds.transactionPrimaryButton;
      MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = ResourceIds.transactionSecondaryButton;
      MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = ResourceIds.transactionTertiaryButton;
      MaterialButton tertiaryButton = ViewBindings.findChildViewById(rootView, id);
      if (tertiaryButton == null) {
        break missingId;
      }

      id = ResourceIds.transactionQuaternaryButton;
      MaterialButton quaternaryButton = ViewBindings.findChildViewById(rootView, id);
      if (quaternaryButton == null) {
        break missingId;
      }

      id = ResourceIds.transactionCard1;
      MaterialCardView card1 = ViewBindings.findChildViewById(rootView, id);
      if (card1 == null) {
        break missingId;
      }

      id = ResourceIds.transactionCard2;
      MaterialCardView card2 = ViewBindings.findChildViewById(rootView, id);
      if (card2 == null) {
        break missingId;
      }

      id = ResourceIds.transactionCard3;
      MaterialCardView card3 = ViewBindings.findChildViewById(rootView, id);
      if (card3 == null) {
        break missingId;
      }

      id = ResourceIds.transactionLabel1;
      TextView label1 = ViewBindings.findChildViewById(rootView, id);
      if (label1 == null) {
        break missingId;
      }

      id = ResourceIds.transactionLabel2;
      TextView label2 = ViewBindings.findChildViewById(rootView, id);
      if (label2 == null) {
        break missingId;
      }

      id = ResourceIds.transactionLabel3;
      TextView label3 = ViewBindings.findChildViewById(rootView, id);
      if (label3 == null) {
        break missingId;
      }

      id = ResourceIds.transactionLabel4;
      TextView label4 = ViewBindings.findChildViewById(rootView, id);
      if (label4 == null) {
        break missingId;
      }

      id = ResourceIds.transactionLabel5;
      TextView label5 = ViewBindings.findChildViewById(rootView, id);
      if (label5 == null) {
        break missingId;
      }

      id = ResourceIds.transactionLabel6;
      TextView label6 = ViewBindings.findChildViewById(rootView, id);
      if (label6 == null) {
        break missingId;
      }

      id = ResourceIds.transactionLabel7;
      TextView label7 = ViewBindings.findChildViewById(rootView, id);
      if (label7 == null) {
        break missingId;
      }

      id = ResourceIds.transactionLabel8;
      TextView label8 = ViewBindings.findChildViewById(rootView, id);
      if (label8 == null) {
        break missingId;
      }

      id = ResourceIds.transactionLabel9;
      TextView label9 = ViewBindings.findChildViewById(rootView, id);
      if (label9 == null) {
        break missingId;
      }

      // Same shared toolbar id as the subscription binding, unlike the transaction-prefixed ids
      // around it.
      id = ResourceIds.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = ResourceIds.transactionDivider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The root is cast rather than looked up; a root that is not a CoordinatorLayout fails here
      // with a ClassCastException.
      return new ActivityTransactionDetailCleanBinding((CoordinatorLayout) rootView, appBar,
          primaryButton, secondaryButton, tertiaryButton, quaternaryButton, card1, card2, card3,
          label1, label2, label3, label4, label5, label6, label7, label8, label9, toolbar,
          divider);
    }
    // Runs only after a break, converting the failing id into its resource name so the message
    // identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is thrown instead of returning a binding with missing views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
