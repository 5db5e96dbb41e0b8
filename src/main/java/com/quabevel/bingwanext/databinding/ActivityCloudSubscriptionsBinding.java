/*
 * Holds typed references to the 29 child views of the layout LayoutIds.activityCloudSubscriptions,
 * whose root is a CoordinatorLayout. The views are 20 text views, six card views, a progress bar,
 * a RecyclerView and a toolbar. inflate builds the tree and passes it to bind, and bind can also
 * wrap a tree that already exists. bind looks up each view by resource id in field order and
 * either constructs the binding with every reference non-null or throws, naming the first view it
 * could not find. This class only finds views; it sets no text, adapter or listener on them.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityCloudSubscriptionsBinding {
  /**
   * The root is private and returned through getRoot. Every other field is public and final, and
   * each is set once in the constructor.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  /**
   * Each card field is guaranteed non-null once bind returns, because bind throws before
   * constructing if any card is missing.
   */
  @NonNull
  public final MaterialCardView cardView1;

  @NonNull
  public final MaterialCardView cardView2;

  @NonNull
  public final MaterialCardView cardView3;

  @NonNull
  public final MaterialCardView cardView4;

  @NonNull
  public final MaterialCardView cardView5;

  @NonNull
  public final MaterialCardView cardView6;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * This class sets neither an adapter nor a layout manager on the list; it only holds the
   * reference.
   */
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final TextView textView6;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final TextView textView9;

  @NonNull
  public final TextView textView10;

  @NonNull
  public final TextView textView11;

  @NonNull
  public final TextView textView12;

  @NonNull
  public final TextView textView13;

  @NonNull
  public final TextView textView14;

  @NonNull
  public final TextView textView15;

  @NonNull
  public final TextView textView16;

  @NonNull
  public final TextView textView17;

  @NonNull
  public final TextView textView18;

  @NonNull
  public final TextView textView19;

  /**
   * Declared between textView19 and textView20. The constructor parameters and the lookups in bind
   * follow this same order.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView textView20;

  /**
   * Takes thirty parameters, the root and then the 29 views in field order. The constructor is
   * private, so bind, which inflate also uses, is the only way to build an instance.
   */
  private ActivityCloudSubscriptionsBinding(@NonNull final CoordinatorLayout rootView,
      @NonNull final TextView textView1, @NonNull final TextView textView2,
      @NonNull final MaterialCardView cardView1, @NonNull final MaterialCardView cardView2,
      @NonNull final MaterialCardView cardView3, @NonNull final MaterialCardView cardView4,
      @NonNull final MaterialCardView cardView5, @NonNull final MaterialCardView cardView6,
      @NonNull final TextView textView3, @NonNull final ProgressBar progressBar,
      @NonNull final RecyclerView recyclerView, @NonNull final TextView textView4,
      @NonNull final TextView textView5, @NonNull final TextView textView6,
      @NonNull final TextView textView7, @NonNull final TextView textView8,
      @NonNull final TextView textView9, @NonNull final TextView textView10,
      @NonNull final TextView textView11, @NonNull final TextView textView12,
      @NonNull final TextView textView13, @NonNull final TextView textView14,
      @NonNull final TextView textView15, @NonNull final TextView textView16,
      @NonNull final TextView textView17, @NonNull final TextView textView18,
      @NonNull final TextView textView19, @NonNull final Toolbar toolbar,
      @NonNull final TextView textView20) {
    this.rootView = rootView;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.cardView1 = cardView1;
    this.cardView2 = cardView2;
    this.cardView3 = cardView3;
    this.cardView4 = cardView4;
    this.cardView5 = cardView5;
    this.cardView6 = cardView6;
    this.textView3 = textView3;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.textView4 = textView4;
    this.textView5 = textView5;
    this.textView6 = textView6;
    this.textView7 = textView7;
    this.textView8 = textView8;
    this.textView9 = textView9;
    this.textView10 = textView10;
    this.textView11 = textView11;
    this.textView12 = textView12;
    this.textView13 = textView13;
    this.textView14 = textView14;
    this.textView15 = textView15;
    this.textView16 = textView16;
    this.textView17 = textView17;
    this.textView18 = textView18;
    this.textView19 = textView19;
    this.toolbar = toolbar;
    this.textView20 = textView20;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCloudSubscriptionsBinding inflate(@NonNull final LayoutInflater inflater) {
    // Shortcut for inflate(inflater, null, false): there is no parent and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCloudSubscriptionsBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The parent supplies layout params only, and the root is attached separately below.
    final View root = inflater.inflate(LayoutIds.activityCloudSubscriptions, parent, false);
    // With attachToParent set to true, a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCloudSubscriptionsBinding bind(@NonNull final View rootView) {
    // Leaves the block at the first required view that is missing.
    int id;
    // The 29 lookups run in declaration order, and the first null breaks out while id still holds
    // that view's id.
    missingId: {
      id = ResourceIds.textView1;
      final TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = ResourceIds.textView2;
      final TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // The card lookups come after the two text views, so a missing card stops the scan before
      // progressBar and any later view is looked up.
      id = ResourceIds.cardView1;
      final MaterialCardView cardView1 = ViewBindings.findChildViewById(rootView, id);
      if (cardView1 == null) {
        break missingId;
      }

      id = ResourceIds.cardView2;
      final MaterialCardView cardView2 = ViewBindings.findChildViewById(rootView, id);
      if (cardView2 == null) {
        break missingId;
      }

      id = ResourceIds.cardView3;
      final MaterialCardView cardView3 = ViewBindings.findChildViewById(rootView, id);
      if (cardView3 == null) {
        break missingId;
      }

      id = ResourceIds.cardView4;
      final MaterialCardView cardView4 = ViewBindings.findChildViewById(rootView, id);
      if (cardView4 == null) {
        break missingId;
      }

      id = ResourceIds.cardView5;
      final MaterialCardView cardView5 = ViewBindings.findChildViewById(rootView, id);
      if (cardView5 == null) {
        break missingId;
      }

      id = ResourceIds.cardView6;
      final MaterialCardView cardView6 = ViewBindings.findChildViewById(rootView, id);
      if (cardView6 == null) {
        break missingId;
      }

      id = ResourceIds.textView3;
      final TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = ResourceIds.progressBar;
      final ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // A missing RecyclerView is reported like any other view; bind provides no fallback.
      id = ResourceIds.recyclerView;
      final RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ResourceIds.textView4;
      final TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = ResourceIds.textView5;
      final TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      id = ResourceIds.textView6;
      final TextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      id = ResourceIds.textView7;
      final TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = ResourceIds.textView8;
      final TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = ResourceIds.textView9;
      final TextView textView9 = ViewBindings.findChildViewById(rootView, id);
      if (textView9 == null) {
        break missingId;
      }

      id = ResourceIds.textView10;
      final TextView textView10 = ViewBindings.findChildViewById(rootView, id);
      if (textView10 == null) {
        break missingId;
      }

      id = ResourceIds.textView11;
      final TextView textView11 = ViewBindings.findChildViewById(rootView, id);
      if (textView11 == null) {
        break missingId;
      }

      id = ResourceIds.textView12;
      final TextView textView12 = ViewBindings.findChildViewById(rootView, id);
      if (textView12 == null) {
        break missingId;
      }

      id = ResourceIds.textView13;
      final TextView textView13 = ViewBindings.findChildViewById(rootView, id);
      if (textView13 == null) {
        break missingId;
      }

      id = ResourceIds.textView14;
      final TextView textView14 = ViewBindings.findChildViewById(rootView, id);
      if (textView14 == null) {
        break missingId;
      }

      id = ResourceIds.textView15;
      final TextView textView15 = ViewBindings.findChildViewById(rootView, id);
      if (textView15 == null) {
        break missingId;
      }

      id = ResourceIds.textView16;
      final TextView textView16 = ViewBindings.findChildViewById(rootView, id);
      if (textView16 == null) {
        break missingId;
      }

      id = ResourceIds.textView17;
      final TextView textView17 = ViewBindings.findChildViewById(rootView, id);
      if (textView17 == null) {
        break missingId;
      }

      id = ResourceIds.textView18;
      final TextView textView18 = ViewBindings.findChildViewById(rootView, id);
      if (textView18 == null) {
        break missingId;
      }

      id = ResourceIds.textView19;
      final TextView textView19 = ViewBindings.findChildViewById(rootView, id);
      if (textView19 == null) {
        break missingId;
      }

      // toolbar is checked after textView19 and before textView20, matching the constructor's
      // argument order.
      id = ResourceIds.toolbar;
      final Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = ResourceIds.textView20;
      final TextView textView20 = ViewBindings.findChildViewById(rootView, id);
      if (textView20 == null) {
        break missingId;
      }

      // Reached only when all 29 lookups succeed. The cast throws ClassCastException if the root
      // is not a CoordinatorLayout.
      return new ActivityCloudSubscriptionsBinding((CoordinatorLayout) rootView, textView1,
          textView2, cardView1, cardView2, cardView3, cardView4, cardView5, cardView6, textView3,
          progressBar, recyclerView, textView4, textView5, textView6, textView7, textView8,
          textView9, textView10, textView11, textView12, textView13, textView14, textView15,
          textView16, textView17, textView18, textView19, toolbar, textView20);
    }
    // For example, if textView5 is the only view missing, the scan stops at its check with id
    // equal to ResourceIds.textView5, and the message ends with that id's resource name.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
