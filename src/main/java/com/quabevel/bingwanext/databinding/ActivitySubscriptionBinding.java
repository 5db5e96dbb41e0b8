/*
 * Builds a typed holder for the subscription screen's view tree and checks that every required
 * child view exists before any of them can be used. Callers either inflate the screen's layout
 * through one of the two inflate methods, which both end in bind, or pass an already inflated root
 * straight to bind. bind looks up each view id in a fixed order and stops at the first id that
 * finds nothing, turning it into an exception named after that id. Only when all lookups succeed
 * does it call the private constructor, which stores every view in a final field.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ActivitySubscriptionBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same object that was passed to bind,
   * cast to CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each public view field is final and assigned once in the constructor from a lookup in bind
   * that has already been checked for null, so callers can read it without a null check for the
   * life of the binding.
   */
  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialButton secondaryButton;

  @NonNull
  public final MaterialButton tertiaryButton;

  @NonNull
  public final MaterialButton quaternaryButton;

  @NonNull
  public final MaterialCardView planCard1;

  @NonNull
  public final MaterialCardView planCard2;

  @NonNull
  public final MaterialCardView planCard3;

  @NonNull
  public final MaterialCardView planCard4;

  @NonNull
  public final MaterialCardView planCard5;

  @NonNull
  public final MaterialCardView planCard6;

  @NonNull
  public final MaterialCardView planCard7;

  @NonNull
  public final MaterialCardView planCard8;

  @NonNull
  public final TextView headerLabel;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final RecyclerView subscriptionList;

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
  public final TextView label10;

  @NonNull
  public final TextView label11;

  @NonNull
  public final TextView label12;

  @NonNull
  public final TextView label13;

  @NonNull
  public final TextView label14;

  @NonNull
  public final TextView label15;

  @NonNull
  public final TextView label16;

  @NonNull
  public final TextView label17;

  @NonNull
  public final TextView label18;

  @NonNull
  public final TextView label19;

  /**
   * Looked up through the shared ResourceIds.toolbar rather than a subscription-specific id; the
   * transaction detail binding uses that same id field.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView footerLabel;

  /**
   * Private so that bind is the only way to get an instance; its arguments arrive in the same
   * order as the lookups in bind, root first and 37 child views after it.
   */
  private ActivitySubscriptionBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton primaryButton, @NonNull MaterialButton secondaryButton,
      @NonNull MaterialButton tertiaryButton, @NonNull MaterialButton quaternaryButton,
      @NonNull MaterialCardView planCard1, @NonNull MaterialCardView planCard2,
      @NonNull MaterialCardView planCard3, @NonNull MaterialCardView planCard4,
      @NonNull MaterialCardView planCard5, @NonNull MaterialCardView planCard6,
      @NonNull MaterialCardView planCard7, @NonNull MaterialCardView planCard8,
      @NonNull TextView headerLabel, @NonNull LinearLayout contentLayout,
      @NonNull ProgressBar loadingProgress, @NonNull RecyclerView subscriptionList,
      @NonNull TextView label1, @NonNull TextView label2, @NonNull TextView label3,
      @NonNull TextView label4, @NonNull TextView label5, @NonNull TextView label6,
      @NonNull TextView label7, @NonNull TextView label8, @NonNull TextView label9,
      @NonNull TextView label10, @NonNull TextView label11, @NonNull TextView label12,
      @NonNull TextView label13, @NonNull TextView label14, @NonNull TextView label15,
      @NonNull TextView label16, @NonNull TextView label17, @NonNull TextView label18,
      @NonNull TextView label19, @NonNull Toolbar toolbar, @NonNull TextView footerLabel) {
    this.rootView = rootView;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.tertiaryButton = tertiaryButton;
    this.quaternaryButton = quaternaryButton;
    this.planCard1 = planCard1;
    this.planCard2 = planCard2;
    this.planCard3 = planCard3;
    this.planCard4 = planCard4;
    this.planCard5 = planCard5;
    this.planCard6 = planCard6;
    this.planCard7 = planCard7;
    this.planCard8 = planCard8;
    this.headerLabel = headerLabel;
    this.contentLayout = contentLayout;
    this.loadingProgress = loadingProgress;
    this.subscriptionList = subscriptionList;
    this.label1 = label1;
    this.label2 = label2;
    this.label3 = label3;
    this.label4 = label4;
    this.label5 = label5;
    this.label6 = label6;
    this.label7 = label7;
    this.label8 = label8;
    this.label9 = label9;
    this.label10 = label10;
    this.label11 = label11;
    this.label12 = label12;
    this.label13 = label13;
    this.label14 = label14;
    this.label15 = label15;
    this.label16 = label16;
    this.label17 = label17;
    this.label18 = label18;
    this.label19 = label19;
    this.toolbar = toolbar;
    this.footerLabel = footerLabel;
  }

  /**
   * Returns the stored root without any further lookup or cast.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the inflated root is not attached anywhere and has no
   * parent to take layout parameters from.
   */
  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent may be null only when attachToParent is false.
   */
  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so the call returns the layout's own root rather
    // than the parent, which is what bind needs. Passing the parent still lets the inflater build
    // the root's layout parameters from it.
    View root = inflater.inflate(LayoutIds.activitySubscription, parent, false);
    // Attaching is done here by hand instead. If attachToParent is true and parent is null, this
    // call throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binds the freshly inflated root whether or not it was attached.
    return bind(root);
  }

  /**
   * Fails on the first required child id that is absent under rootView. A found view whose class
   * does not match the declared local type fails the generic assignment with a ClassCastException
   * instead.
   */
  @NonNull
  public static ActivitySubscriptionBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its id can be reported.
    int id;
    // Every check breaks out of this labeled block. Falling off its end is impossible because the
    // last statement inside returns, so code after the block runs only for a missing view.
    missingId: {
      // id is set before each lookup so that after a break it still holds the id that failed. For
      // example, if the first seven lookups succeed and planCard4 is absent, id equals
      // ResourceIds.subscriptionPlanCard4 and the lookups after it never run.
      id = ResourceIds.subscriptionPrimaryButton;
      MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionSecondaryButton;
      MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionTertiaryButton;
      MaterialButton tertiaryButton = ViewBindings.findChildViewById(rootView, id);
      if (tertiaryButton == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionQuaternaryButton;
      MaterialButton quaternaryButton = ViewBindings.findChildViewById(rootView, id);
      if (quaternaryButton == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionPlanCard1;
      MaterialCardView planCard1 = ViewBindings.findChildViewById(rootView, id);
      if (planCard1 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionPlanCard2;
      MaterialCardView planCard2 = ViewBindings.findChildViewById(rootView, id);
      if (planCard2 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionPlanCard3;
      MaterialCardView planCard3 = ViewBindings.findChildViewById(rootView, id);
      if (planCard3 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionPlanCard4;
      MaterialCardView planCard4 = ViewBindings.findChildViewById(rootView, id);
      if (planCard4 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionPlanCard5;
      MaterialCardView planCard5 = ViewBindings.findChildViewById(rootView, id);
      if (planCard5 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionPlanCard6;
      MaterialCardView planCard6 = ViewBindings.findChildViewById(rootView, id);
      if (planCard6 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionPlanCard7;
      MaterialCardView planCard7 = ViewBindings.findChildViewById(rootView, id);
      if (planCard7 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionPlanCard8;
      MaterialCardView planCard8 = ViewBindings.findChildViewById(rootView, id);
      if (planCard8 == null) {
        break missingId;
      }

      // The order here decides which id gets reported when several views are missing; only the
      // first one in this sequence is named.
      id = ResourceIds.subscriptionHeaderLabel;
      TextView headerLabel = ViewBindings.findChildViewById(rootView, id);
      if (headerLabel == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionContentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLoadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionList;
      RecyclerView subscriptionList = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionList == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel1;
      TextView label1 = ViewBindings.findChildViewById(rootView, id);
      if (label1 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel2;
      TextView label2 = ViewBindings.findChildViewById(rootView, id);
      if (label2 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel3;
      TextView label3 = ViewBindings.findChildViewById(rootView, id);
      if (label3 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel4;
      TextView label4 = ViewBindings.findChildViewById(rootView, id);
      if (label4 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel5;
      TextView label5 = ViewBindings.findChildViewById(rootView, id);
      if (label5 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel6;
      TextView label6 = ViewBindings.findChildViewById(rootView, id);
      if (label6 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel7;
      TextView label7 = ViewBindings.findChildViewById(rootView, id);
      if (label7 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel8;
      TextView label8 = ViewBindings.findChildViewById(rootView, id);
      if (label8 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel9;
      TextView label9 = ViewBindings.findChildViewById(rootView, id);
      if (label9 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel10;
      TextView label10 = ViewBindings.findChildViewById(rootView, id);
      if (label10 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel11;
      TextView label11 = ViewBindings.findChildViewById(rootView, id);
      if (label11 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel12;
      TextView label12 = ViewBindings.findChildViewById(rootView, id);
      if (label12 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel13;
      TextView label13 = ViewBindings.findChildViewById(rootView, id);
      if (label13 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel14;
      TextView label14 = ViewBindings.findChildViewById(rootView, id);
      if (label14 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel15;
      TextView label15 = ViewBindings.findChildViewById(rootView, id);
      if (label15 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel16;
      TextView label16 = ViewBindings.findChildViewById(rootView, id);
      if (label16 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel17;
      TextView label17 = ViewBindings.findChildViewById(rootView, id);
      if (label17 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel18;
      TextView label18 = ViewBindings.findChildViewById(rootView, id);
      if (label18 == null) {
        break missingId;
      }

      id = ResourceIds.subscriptionLabel19;
      TextView label19 = ViewBindings.findChildViewById(rootView, id);
      if (label19 == null) {
        break missingId;
      }

      // The toolbar is checked near the end, so a layout missing both a label and the toolbar
      // reports the label.
      id = ResourceIds.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Last lookup; once it passes, all 37 required children are known to be non-null.
      id = ResourceIds.subscriptionFooterLabel;
      TextView footerLabel = ViewBindings.findChildViewById(rootView, id);
      if (footerLabel == null) {
        break missingId;
      }

      // The root itself is cast, not looked up, so a root that is not a CoordinatorLayout throws a
      // ClassCastException here after every child has been found.
      return new ActivitySubscriptionBinding((CoordinatorLayout) rootView, primaryButton,
          secondaryButton, tertiaryButton, quaternaryButton, planCard1, planCard2, planCard3,
          planCard4, planCard5, planCard6, planCard7, planCard8, headerLabel, contentLayout,
          loadingProgress, subscriptionList, label1, label2, label3, label4, label5, label6,
          label7, label8, label9, label10, label11, label12, label13, label14, label15, label16,
          label17, label18, label19, toolbar, footerLabel);
    }
    // Reached only through a break. The resource name of the failed id, for example
    // package:id/name, replaces the bare integer in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException carrying that name, so no partial binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
