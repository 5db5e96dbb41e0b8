/*
 * Binds the statistics layout's views into final typed fields. inflate turns
 * LayoutIds.activity_offer_statistics into a tree, bind looks up twelve required ids beneath its
 * root in order, and the private constructor stores them. The first id not found stops bind with a
 * NullPointerException naming it, so a returned binding has no null fields.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import app.res.LayoutIds;
import app.res.ResourceIds;

/**
 * Final with a private constructor, so instances come only from bind, which both inflate overloads
 * call.
 */
public final class ActivityOfferStatisticsBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final LinearLayout chartLayout;

  /**
   * A RecyclerView reference only. bind attaches no adapter or layout manager to it.
   */
  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Seven TextView fields told apart only by their numbered ids. Nothing in this class gives the
   * numbers a meaning, and all seven share one type, so their order in bind's return is the only
   * link between each field and its view.
   */
  @NonNull
  public final TextView statValueText1;

  @NonNull
  public final TextView statValueText2;

  @NonNull
  public final TextView statValueText3;

  @NonNull
  public final TextView statValueText4;

  @NonNull
  public final TextView statValueText5;

  @NonNull
  public final TextView statValueText6;

  @NonNull
  public final TextView statValueText7;

  @NonNull
  public final LinearLayout summaryLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Parameter order differs from field declaration order: summaryLayout comes second here but is
   * declared after statValueText7. bind passes arguments in this parameter order. Because
   * summaryLayout and chartLayout are both LinearLayout, swapping them would compile and silently
   * cross the two fields.
   */
  private ActivityOfferStatisticsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull LinearLayout summaryLayout,
      @NonNull LinearLayout chartLayout, @NonNull RecyclerView recyclerView,
      @NonNull TextView statValueText1, @NonNull TextView statValueText2,
      @NonNull TextView statValueText3, @NonNull TextView statValueText4,
      @NonNull TextView statValueText5, @NonNull TextView statValueText6,
      @NonNull TextView statValueText7, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.chartLayout = chartLayout;
    this.recyclerView = recyclerView;
    this.statValueText1 = statValueText1;
    this.statValueText2 = statValueText2;
    this.statValueText3 = statValueText3;
    this.statValueText4 = statValueText4;
    this.statValueText5 = statValueText5;
    this.statValueText6 = statValueText6;
    this.statValueText7 = statValueText7;
    this.summaryLayout = summaryLayout;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOfferStatisticsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOfferStatisticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even with a parent, so parent only supplies layout params and
    // attaching is left to the addView below. When attachToParent is true, parent must not be
    // null.
    View root = inflater.inflate(LayoutIds.activity_offer_statistics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOfferStatisticsBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id still held in id.
    int id;
    // Lookups follow the constructor's parameter order, not field declaration order. So
    // summaryLayout is checked second and is reported first if it and chartLayout are both
    // missing.
    missingId: {
      id = ResourceIds.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = ResourceIds.summaryLayout;
      LinearLayout summaryLayout = ViewBindings.findChildViewById(rootView, id);
      if (summaryLayout == null) {
        break missingId;
      }

      id = ResourceIds.chartLayout;
      LinearLayout chartLayout = ViewBindings.findChildViewById(rootView, id);
      if (chartLayout == null) {
        break missingId;
      }

      id = ResourceIds.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ResourceIds.statValueText1;
      TextView statValueText1 = ViewBindings.findChildViewById(rootView, id);
      if (statValueText1 == null) {
        break missingId;
      }

      id = ResourceIds.statValueText2;
      TextView statValueText2 = ViewBindings.findChildViewById(rootView, id);
      if (statValueText2 == null) {
        break missingId;
      }

      id = ResourceIds.statValueText3;
      TextView statValueText3 = ViewBindings.findChildViewById(rootView, id);
      if (statValueText3 == null) {
        break missingId;
      }

      id = ResourceIds.statValueText4;
      TextView statValueText4 = ViewBindings.findChildViewById(rootView, id);
      if (statValueText4 == null) {
        break missingId;
      }

      id = ResourceIds.statValueText5;
      TextView statValueText5 = ViewBindings.findChildViewById(rootView, id);
      if (statValueText5 == null) {
        break missingId;
      }

      id = ResourceIds.statValueText6;
      TextView statValueText6 = ViewBindings.findChildViewById(rootView, id);
      if (statValueText6 == null) {
        break missingId;
      }

      id = ResourceIds.statValueText7;
      TextView statValueText7 = ViewBindings.findChildViewById(rootView, id);
      if (statValueText7 == null) {
        break missingId;
      }

      // Typed as the androidx.appcompat Toolbar, so a platform Toolbar under this id fails with
      // ClassCastException.
      id = ResourceIds.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityOfferStatisticsBinding((CoordinatorLayout) rootView, appBarLayout,
          summaryLayout, chartLayout, recyclerView, statValueText1, statValueText2,
          statValueText3, statValueText4, statValueText5, statValueText6, statValueText7,
          toolbar);
    }
    // Reached only through a break. id names the first missing view and is turned into a
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
