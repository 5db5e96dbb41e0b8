/*
 * Wraps the inflated home dashboard layout, whose root must be a CoordinatorLayout, and exposes 39
 * of its descendant views as public final fields so callers can reach them without repeated
 * lookups. Either inflate overload inflates the layout resource and hands the resulting root view
 * to bind. bind resolves each child by resource id in a fixed order and throws as soon as one is
 * absent. Only bind calls the private constructor, so every instance holds a complete set of
 * non-null references tied to one view tree. The binding keeps no other state and does nothing
 * after construction but return the stored references.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

/**
 * Holds references only and never observes or changes the views, so any listener, adapter or text
 * has to be set by the caller through the public fields.
 */
public final class FragmentHomeDashboardBinding {
  /**
   * The same object that was passed to bind, after its cast to CoordinatorLayout; reachable only
   * through getRoot.
   */
  private final CoordinatorLayout root;

  public final ImageView imageView1;

  public final MaterialButton button;

  public final FrameLayout frameLayout1;

  public final FrameLayout frameLayout2;

  public final FrameLayout frameLayout3;

  public final FrameLayout frameLayout4;

  public final MaterialCardView cardView1;

  public final MaterialCardView cardView2;

  public final FloatingActionButton fab;

  /**
   * Declared as plain View, so bind accepts whatever widget class carries this id. Every other
   * field comes from a cast lookup, which throws ClassCastException on a type mismatch.
   */
  public final View view;

  public final ImageView imageView2;

  public final ImageView imageView3;

  public final LinearLayout linearLayout1;

  public final LinearLayout linearLayout2;

  public final LinearLayout linearLayout3;

  public final LinearLayout linearLayout4;

  public final ProgressBar progressBar;

  public final RecyclerView recyclerView;

  public final SwipeRefreshLayout swipeRefreshLayout;

  public final TextView textView1;

  public final TextView textView2;

  public final TextView textView3;

  public final TextView textView4;

  public final TextView textView5;

  public final TextView textView6;

  public final TextView textView7;

  public final TextView textView8;

  public final TextView textView9;

  public final TextView textView10;

  public final TextView textView11;

  public final TextView textView12;

  public final TextView textView13;

  public final TextView textView14;

  public final TextView textView15;

  public final TextView textView16;

  public final TextView textView17;

  public final TextView textView18;

  public final TextView textView19;

  public final TextView textView20;

  private FragmentHomeDashboardBinding(@NonNull CoordinatorLayout root,
      @NonNull ImageView imageView1, @NonNull MaterialButton button,
      @NonNull FrameLayout frameLayout1, @NonNull FrameLayout frameLayout2,
      @NonNull FrameLayout frameLayout3, @NonNull FrameLayout frameLayout4,
      @NonNull MaterialCardView cardView1, @NonNull MaterialCardView cardView2,
      @NonNull FloatingActionButton fab, @NonNull View view, @NonNull ImageView imageView2,
      @NonNull ImageView imageView3, @NonNull LinearLayout linearLayout1,
      @NonNull LinearLayout linearLayout2, @NonNull LinearLayout linearLayout3,
      @NonNull LinearLayout linearLayout4, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull TextView textView1, @NonNull TextView textView2, @NonNull TextView textView3,
      @NonNull TextView textView4, @NonNull TextView textView5, @NonNull TextView textView6,
      @NonNull TextView textView7, @NonNull TextView textView8, @NonNull TextView textView9,
      @NonNull TextView textView10, @NonNull TextView textView11, @NonNull TextView textView12,
      @NonNull TextView textView13, @NonNull TextView textView14, @NonNull TextView textView15,
      @NonNull TextView textView16, @NonNull TextView textView17, @NonNull TextView textView18,
      @NonNull TextView textView19, @NonNull TextView textView20) {
    this.root = root;
    this.imageView1 = imageView1;
    this.button = button;
    this.frameLayout1 = frameLayout1;
    this.frameLayout2 = frameLayout2;
    this.frameLayout3 = frameLayout3;
    this.frameLayout4 = frameLayout4;
    this.cardView1 = cardView1;
    this.cardView2 = cardView2;
    this.fab = fab;
    this.view = view;
    this.imageView2 = imageView2;
    this.imageView3 = imageView3;
    this.linearLayout1 = linearLayout1;
    this.linearLayout2 = linearLayout2;
    this.linearLayout3 = linearLayout3;
    this.linearLayout4 = linearLayout4;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.textView3 = textView3;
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
    this.textView20 = textView20;
  }

  /**
   * This is the view given to bind, so for an instance made by inflate it is the freshly inflated
   * layout root, never the parent.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return root;
  }

  /**
   * With a null parent and no attaching, the inflated root gets no layout params from a parent,
   * and the caller must add getRoot() to a container itself.
   */
  @NonNull
  public static FragmentHomeDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it
   * directly; with a null parent and false, this behaves like the one-argument overload.
   */
  @NonNull
  public static FragmentHomeDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root from the parent's type,
    // while false keeps it from attaching. With true the inflater would return parent itself, and
    // bind would then search and cast the wrong view.
    View root = inflater.inflate(LayoutIds.fragmentHomeDashboard, parent, false);
    // Attaching by hand after inflation keeps the returned value as the layout root, and the
    // parent gains it as its last child.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if a child is missing the exception is raised with the root
    // already added to parent when attachToParent was true.
    return bind(root);
  }

  @NonNull
  public static FragmentHomeDashboardBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first one missing is reported by its resource name.
    int id;
    // The labelled block gives one exit for failure. Each null lookup breaks out to the code after
    // the block, where id still holds the id that failed, while a full pass returns from inside
    // the block and never reaches the throw.
    missingId: {
      // id is set before each lookup, not after, so it already names the failing view when the
      // following check breaks out.
      id = ResourceIds.homeDashboardImageView1;
      // findChildViewById searches the descendants of rootView. The cast throws
      // ClassCastException, not the missing-view error, if the view at this id is of another
      // class.
      ImageView imageView1 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      // If the button is absent, imageView1 is found, id becomes homeDashboardButton, the check
      // breaks, and the remaining 37 lookups never run.
      id = ResourceIds.homeDashboardButton;
      MaterialButton button = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardFrameLayout1;
      FrameLayout frameLayout1 = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (frameLayout1 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardFrameLayout2;
      FrameLayout frameLayout2 = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (frameLayout2 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardFrameLayout3;
      FrameLayout frameLayout3 = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (frameLayout3 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardFrameLayout4;
      FrameLayout frameLayout4 = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (frameLayout4 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardCardView1;
      MaterialCardView cardView1 = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (cardView1 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardCardView2;
      MaterialCardView cardView2 = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (cardView2 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardFab;
      FloatingActionButton fab = (FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardView;
      // Only presence is checked for this view, since no cast follows.
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardImageView2;
      ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardImageView3;
      ImageView imageView3 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardLinearLayout1;
      LinearLayout linearLayout1 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardLinearLayout2;
      LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardLinearLayout3;
      LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout3 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardLinearLayout4;
      LinearLayout linearLayout4 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardProgressBar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardRecyclerView;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardSwipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView1;
      TextView textView1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView2;
      TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView3;
      TextView textView3 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView4;
      TextView textView4 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView5;
      TextView textView5 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView6;
      TextView textView6 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView7;
      TextView textView7 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView8;
      TextView textView8 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView9;
      TextView textView9 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView9 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView10;
      TextView textView10 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView10 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView11;
      TextView textView11 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView11 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView12;
      TextView textView12 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView12 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView13;
      TextView textView13 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView13 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView14;
      TextView textView14 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView14 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView15;
      TextView textView15 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView15 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView16;
      TextView textView16 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView16 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView17;
      TextView textView17 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView17 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView18;
      TextView textView18 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView18 == null) {
        break missingId;
      }

      id = ResourceIds.homeDashboardTextView19;
      TextView textView19 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView19 == null) {
        break missingId;
      }

      // Last of the 39 checks. If textView20 alone is missing, all 38 earlier lookups succeed, id
      // is left as homeDashboardTextView20, and the throw below reports that id's name.
      id = ResourceIds.homeDashboardTextView20;
      TextView textView20 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView20 == null) {
        break missingId;
      }

      // The cast of rootView to CoordinatorLayout happens only here, after all 39 children were
      // found, so a root of another class passes every lookup and then fails with
      // ClassCastException.
      return new FragmentHomeDashboardBinding((CoordinatorLayout) rootView, imageView1, button,
          frameLayout1, frameLayout2, frameLayout3, frameLayout4, cardView1, cardView2, fab, view,
          imageView2, imageView3, linearLayout1, linearLayout2, linearLayout3, linearLayout4,
          progressBar, recyclerView, swipeRefreshLayout, textView1, textView2, textView3, textView4,
          textView5, textView6, textView7, textView8, textView9, textView10, textView11, textView12,
          textView13, textView14, textView15, textView16, textView17, textView18, textView19,
          textView20);
    }
    // Turns the numeric id into its full resource name for the message; getResourceName throws
    // Resources.NotFoundException if rootView's resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException with the fixed prefix followed by that
    // resource name, so the name is the only detail identifying which view was absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
