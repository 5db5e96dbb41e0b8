/*
 * Binds the views of one inflated layout whose root is a CoordinatorLayout, giving callers typed
 * fields instead of repeated id lookups. Either inflate overload inflates the layout and passes
 * the root to bind, which looks up 43 child views by id in a fixed order and fails fast on the
 * first one that is absent. Only after every lookup succeeds does bind cast the root and call the
 * private constructor, so a caller gets either an object whose every field is non-null or an
 * exception naming the missing id. Nothing is cached: each inflate or bind call yields a fresh,
 * independent object.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.res.ResourceIds;
import app.res.LayoutIds;

/**
 * Immutable holder: every field is final and set once in the private constructor, so the
 * references never change after bind returns, and the object keeps the views reachable for as long
 * as the caller holds it.
 */
public final class FragmentCloudServerHomeBinding {
  /**
   * Kept private and exposed through getRoot; its type comes from the cast in bind, which throws
   * ClassCastException if the bound root is some other class.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final LinearLayout linearLayout3;

  @NonNull
  public final MaterialButton materialButton;

  @NonNull
  public final MaterialCardView cardView1;

  @NonNull
  public final MaterialCardView cardView2;

  @NonNull
  public final FloatingActionButton floatingActionButton;

  @NonNull
  public final ImageView imageView2;

  /**
   * view1 and view2 to view4 are declared as plain View, so whatever class the layout puts under
   * those ids is accepted; callers needing a subtype must cast it themselves.
   */
  @NonNull
  public final View view1;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final ImageView imageView4;

  @NonNull
  public final LinearLayout linearLayout4;

  @NonNull
  public final LinearLayout linearLayout5;

  @NonNull
  public final LinearLayout linearLayout6;

  @NonNull
  public final LinearLayout linearLayout7;

  /**
   * Both RecyclerViews are handed over exactly as found; nothing here sets an adapter or layout
   * manager, so that setup is up to the caller.
   */
  @NonNull
  public final RecyclerView recyclerView1;

  @NonNull
  public final RecyclerView recyclerView2;

  /**
   * The 22 TextViews share one type, so nothing at compile time stops a mix-up between them; only
   * the matching argument order in bind and the constructor keeps each field tied to its own id.
   */
  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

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

  @NonNull
  public final TextView textView20;

  @NonNull
  public final TextView textView21;

  @NonNull
  public final TextView textView22;

  @NonNull
  public final View view2;

  @NonNull
  public final View view3;

  @NonNull
  public final View view4;

  /**
   * Private so that bind is the only way to create an instance. Parameters are positional and many
   * share a type, so a change to this list must be mirrored in the call at the end of bind, or
   * views would silently land in the wrong fields.
   */
  private FragmentCloudServerHomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout linearLayout1, @NonNull LinearLayout linearLayout2,
      @NonNull ImageView imageView1, @NonNull LinearLayout linearLayout3,
      @NonNull MaterialButton materialButton, @NonNull MaterialCardView cardView1,
      @NonNull MaterialCardView cardView2, @NonNull FloatingActionButton floatingActionButton,
      @NonNull ImageView imageView2, @NonNull View view1, @NonNull ImageView imageView3,
      @NonNull ImageView imageView4, @NonNull LinearLayout linearLayout4,
      @NonNull LinearLayout linearLayout5, @NonNull LinearLayout linearLayout6,
      @NonNull LinearLayout linearLayout7, @NonNull RecyclerView recyclerView1,
      @NonNull RecyclerView recyclerView2, @NonNull TextView textView1,
      @NonNull TextView textView2, @NonNull TextView textView3, @NonNull TextView textView4,
      @NonNull TextView textView5, @NonNull TextView textView6, @NonNull TextView textView7,
      @NonNull TextView textView8, @NonNull TextView textView9, @NonNull TextView textView10,
      @NonNull TextView textView11, @NonNull TextView textView12, @NonNull TextView textView13,
      @NonNull TextView textView14, @NonNull TextView textView15, @NonNull TextView textView16,
      @NonNull TextView textView17, @NonNull TextView textView18, @NonNull TextView textView19,
      @NonNull TextView textView20, @NonNull TextView textView21, @NonNull TextView textView22,
      @NonNull View view2, @NonNull View view3, @NonNull View view4) {
    // Plain assignments with no checks; the non-null guarantee comes entirely from bind.
    this.rootView = rootView;
    this.linearLayout1 = linearLayout1;
    this.linearLayout2 = linearLayout2;
    this.imageView1 = imageView1;
    this.linearLayout3 = linearLayout3;
    this.materialButton = materialButton;
    this.cardView1 = cardView1;
    this.cardView2 = cardView2;
    this.floatingActionButton = floatingActionButton;
    this.imageView2 = imageView2;
    this.view1 = view1;
    this.imageView3 = imageView3;
    this.imageView4 = imageView4;
    this.linearLayout4 = linearLayout4;
    this.linearLayout5 = linearLayout5;
    this.linearLayout6 = linearLayout6;
    this.linearLayout7 = linearLayout7;
    this.recyclerView1 = recyclerView1;
    this.recyclerView2 = recyclerView2;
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
    this.textView21 = textView21;
    this.textView22 = textView22;
    this.view2 = view2;
    this.view3 = view3;
    this.view4 = view4;
  }

  /**
   * Returns the root view bind received, so the caller can place the whole layout in its view
   * hierarchy from this one reference.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent: the layout is inflated detached, and because no parent is
   * given, layout attributes declared on its root are not turned into LayoutParams; the caller
   * must attach it somewhere.
   */
  @NonNull
  public static FragmentCloudServerHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCloudServerHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout's own root rather than
    // the parent; the parent is still passed so the inflater can build LayoutParams for that root.
    View root = inflater.inflate(LayoutIds.fragmentCloudServerHome, parent, false);
    // Attaching is done by hand after inflation; a true flag needs a non-null parent, because
    // addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // The freshly inflated root goes through the same checks as a view inflated elsewhere, so both
    // paths fail the same way on a missing child.
    return bind(root);
  }

  /**
   * Works on any view tree, including one inflated outside this class, as long as it contains all
   * 43 ids and its root is a CoordinatorLayout.
   */
  @NonNull
  public static FragmentCloudServerHomeBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id, which is reported below.
    int id;
    // The labeled block gives one exit for every failure: a break skips the constructor call and
    // falls through to the throw, with id still holding the id that was being looked up. Lookups
    // run in field order, so only the first absent view is reported; for example, if linearLayout1
    // is found but linearLayout2 is not, the message names the second id and the remaining 41 ids
    // are never searched.
    missingId: {
      id = ResourceIds.cloudServerHomeLinearLayout1;
      // The generic return is cast to the declared type on assignment, so a view that exists under
      // this id but has another class fails with ClassCastException rather than reaching the null
      // check.
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeLinearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeImageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeLinearLayout3;
      LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout3 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeMaterialButton;
      MaterialButton materialButton = ViewBindings.findChildViewById(rootView, id);
      if (materialButton == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeCardView1;
      MaterialCardView cardView1 = ViewBindings.findChildViewById(rootView, id);
      if (cardView1 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeCardView2;
      MaterialCardView cardView2 = ViewBindings.findChildViewById(rootView, id);
      if (cardView2 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeFloatingActionButton;
      // Looked up under the root like every other view; where it sits in the tree does not matter
      // to this search as long as it lies beneath the root.
      FloatingActionButton floatingActionButton = ViewBindings.findChildViewById(rootView, id);
      if (floatingActionButton == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeImageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeView1;
      View view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeImageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeImageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeLinearLayout4;
      LinearLayout linearLayout4 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeLinearLayout5;
      LinearLayout linearLayout5 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout5 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeLinearLayout6;
      LinearLayout linearLayout6 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout6 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeLinearLayout7;
      LinearLayout linearLayout7 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout7 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeRecyclerView1;
      RecyclerView recyclerView1 = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView1 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeRecyclerView2;
      RecyclerView recyclerView2 = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView2 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView5;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView6;
      TextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView9;
      TextView textView9 = ViewBindings.findChildViewById(rootView, id);
      if (textView9 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView10;
      TextView textView10 = ViewBindings.findChildViewById(rootView, id);
      if (textView10 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView11;
      TextView textView11 = ViewBindings.findChildViewById(rootView, id);
      if (textView11 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView12;
      TextView textView12 = ViewBindings.findChildViewById(rootView, id);
      if (textView12 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView13;
      TextView textView13 = ViewBindings.findChildViewById(rootView, id);
      if (textView13 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView14;
      TextView textView14 = ViewBindings.findChildViewById(rootView, id);
      if (textView14 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView15;
      TextView textView15 = ViewBindings.findChildViewById(rootView, id);
      if (textView15 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView16;
      TextView textView16 = ViewBindings.findChildViewById(rootView, id);
      if (textView16 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView17;
      TextView textView17 = ViewBindings.findChildViewById(rootView, id);
      if (textView17 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView18;
      TextView textView18 = ViewBindings.findChildViewById(rootView, id);
      if (textView18 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView19;
      TextView textView19 = ViewBindings.findChildViewById(rootView, id);
      if (textView19 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView20;
      TextView textView20 = ViewBindings.findChildViewById(rootView, id);
      if (textView20 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView21;
      TextView textView21 = ViewBindings.findChildViewById(rootView, id);
      if (textView21 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeTextView22;
      TextView textView22 = ViewBindings.findChildViewById(rootView, id);
      if (textView22 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeView2;
      View view2 = ViewBindings.findChildViewById(rootView, id);
      if (view2 == null) {
        break missingId;
      }

      id = ResourceIds.cloudServerHomeView3;
      View view3 = ViewBindings.findChildViewById(rootView, id);
      if (view3 == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all 43 views were found.
      id = ResourceIds.cloudServerHomeView4;
      View view4 = ViewBindings.findChildViewById(rootView, id);
      if (view4 == null) {
        break missingId;
      }

      // The root cast happens only after every child lookup succeeded, so a root of the wrong
      // class surfaces as ClassCastException, and only when no id is missing.
      return new FragmentCloudServerHomeBinding((CoordinatorLayout) rootView, linearLayout1,
          linearLayout2, imageView1, linearLayout3, materialButton, cardView1, cardView2,
          floatingActionButton, imageView2, view1, imageView3, imageView4, linearLayout4,
          linearLayout5, linearLayout6, linearLayout7, recyclerView1, recyclerView2, textView1,
          textView2, textView3, textView4, textView5, textView6, textView7, textView8, textView9,
          textView10, textView11, textView12, textView13, textView14, textView15, textView16,
          textView17, textView18, textView19, textView20, textView21, textView22, view2, view3,
          view4);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // names the view readably.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning null, so callers never receive a
    // half-filled binding and need no null check on the result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
