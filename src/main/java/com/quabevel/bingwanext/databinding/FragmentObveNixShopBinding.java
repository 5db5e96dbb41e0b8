/*
 * Wraps the inflated shop layout, whose root must be a FrameLayout, and exposes 25 of its
 * descendant views as public final fields. These include three TextInputEditText fields, three
 * TextInputLayout views, five switches, a RecyclerView and a NestedScrollView. inflate builds the
 * view tree from the layout resource and passes its root to bind, which resolves every child by id
 * in declaration order and throws on the first one that is absent. Only bind reaches the private
 * constructor, so an instance exists only when all 25 references are non-null. The class holds
 * nothing beyond these references and never alters the views.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

/**
 * Each field's type must agree with the matching constructor parameter and with the cast in bind.
 * A mismatch with the parameter fails to compile, and a mismatch with the layout fails at the
 * cast.
 */
public final class FragmentObveNixShopBinding {
  /**
   * The view passed to bind, cast to FrameLayout; callers reach it only through getRoot.
   */
  private final FrameLayout root;

  public final TextInputEditText editText1;

  public final TextInputEditText editText2;

  public final TextInputEditText editText3;

  public final MaterialCardView cardView;

  public final LinearLayout linearLayout1;

  public final TextView textView1;

  public final ExtendedFloatingActionButton fab;

  public final ImageView imageView;

  public final LinearLayout linearLayout2;

  public final TextView textView2;

  public final FrameLayout frameLayout;

  public final RecyclerView recyclerView;

  public final LinearLayout linearLayout3;

  public final LinearLayout linearLayout4;

  public final LinearLayout linearLayout5;

  public final NestedScrollView scrollView;

  public final LinearLayout linearLayout6;

  public final SwitchMaterial switch1;

  public final SwitchMaterial switch2;

  public final SwitchMaterial switch3;

  public final SwitchMaterial switch4;

  public final SwitchMaterial switch5;

  public final TextInputLayout inputLayout1;

  public final TextInputLayout inputLayout2;

  public final TextInputLayout inputLayout3;

  /**
   * Reached only from bind after every argument has been checked for null. There are runs of three
   * TextInputEditText, five SwitchMaterial and three TextInputLayout parameters, so reordering the
   * arguments at the call in bind would compile silently and bind the wrong widgets.
   */
  private FragmentObveNixShopBinding(@NonNull FrameLayout root, @NonNull TextInputEditText editText1,
      @NonNull TextInputEditText editText2, @NonNull TextInputEditText editText3,
      @NonNull MaterialCardView cardView, @NonNull LinearLayout linearLayout1,
      @NonNull TextView textView1, @NonNull ExtendedFloatingActionButton fab,
      @NonNull ImageView imageView, @NonNull LinearLayout linearLayout2,
      @NonNull TextView textView2, @NonNull FrameLayout frameLayout,
      @NonNull RecyclerView recyclerView, @NonNull LinearLayout linearLayout3,
      @NonNull LinearLayout linearLayout4, @NonNull LinearLayout linearLayout5,
      @NonNull NestedScrollView scrollView, @NonNull LinearLayout linearLayout6,
      @NonNull SwitchMaterial switch1, @NonNull SwitchMaterial switch2,
      @NonNull SwitchMaterial switch3, @NonNull SwitchMaterial switch4,
      @NonNull SwitchMaterial switch5, @NonNull TextInputLayout inputLayout1,
      @NonNull TextInputLayout inputLayout2, @NonNull TextInputLayout inputLayout3) {
    this.root = root;
    this.editText1 = editText1;
    this.editText2 = editText2;
    this.editText3 = editText3;
    this.cardView = cardView;
    this.linearLayout1 = linearLayout1;
    this.textView1 = textView1;
    this.fab = fab;
    this.imageView = imageView;
    this.linearLayout2 = linearLayout2;
    this.textView2 = textView2;
    this.frameLayout = frameLayout;
    this.recyclerView = recyclerView;
    this.linearLayout3 = linearLayout3;
    this.linearLayout4 = linearLayout4;
    this.linearLayout5 = linearLayout5;
    this.scrollView = scrollView;
    this.linearLayout6 = linearLayout6;
    this.switch1 = switch1;
    this.switch2 = switch2;
    this.switch3 = switch3;
    this.switch4 = switch4;
    this.switch5 = switch5;
    this.inputLayout1 = inputLayout1;
    this.inputLayout2 = inputLayout2;
    this.inputLayout3 = inputLayout3;
  }

  /**
   * Returns the view given to bind, which after inflate is the inflated layout root even when it
   * was added to a parent.
   */
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  /**
   * Leaves the root detached and without parent-derived layout params; the caller places getRoot()
   * itself.
   */
  @NonNull
  public static FragmentObveNixShopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, since addView is then called on it
   * directly.
   */
  @NonNull
  public static FragmentObveNixShopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so the inflater returns the layout root rather than parent, which is the
    // view bind must search and cast; parent still supplies layout params for the root.
    View root = inflater.inflate(LayoutIds.fragmentObveNixShop, parent, false);
    if (attachToParent) {
      // Attached only after inflation succeeded. If bind then throws, the root stays added to
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentObveNixShopBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first one missing is reported by its resource name.
    int id;
    // A null lookup breaks out of this block to the throw below, with id left on the failing view.
    // Success returns from inside, so the throw is reached only on failure.
    missingId: {
      // Assigned before the lookup so the break that may follow leaves the right id behind for the
      // message.
      id = ResourceIds.obveNixShopEditText1;
      // The cast throws ClassCastException if the view found at this id is not a
      // TextInputEditText; that case bypasses the missing-view message.
      TextInputEditText editText1 = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (editText1 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopEditText2;
      TextInputEditText editText2 = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (editText2 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopEditText3;
      TextInputEditText editText3 = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (editText3 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopCardView;
      MaterialCardView cardView = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopLinearLayout1;
      LinearLayout linearLayout1 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopTextView1;
      TextView textView1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopFab;
      ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopImageView;
      ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopLinearLayout2;
      LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopTextView2;
      TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopFrameLayout;
      FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopRecyclerView;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopLinearLayout3;
      LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout3 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopLinearLayout4;
      LinearLayout linearLayout4 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopLinearLayout5;
      LinearLayout linearLayout5 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout5 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopScrollView;
      NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopLinearLayout6;
      LinearLayout linearLayout6 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout6 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopSwitch1;
      SwitchMaterial switch1 = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (switch1 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopSwitch2;
      SwitchMaterial switch2 = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (switch2 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopSwitch3;
      // If switch3 and inputLayout2 are both missing, the pass stops here at the 20th check, so
      // inputLayout2 is never looked up and only switch3 is reported.
      SwitchMaterial switch3 = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (switch3 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopSwitch4;
      SwitchMaterial switch4 = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (switch4 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopSwitch5;
      SwitchMaterial switch5 = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (switch5 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopInputLayout1;
      TextInputLayout inputLayout1 = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (inputLayout1 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopInputLayout2;
      TextInputLayout inputLayout2 = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (inputLayout2 == null) {
        break missingId;
      }

      id = ResourceIds.obveNixShopInputLayout3;
      TextInputLayout inputLayout3 = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (inputLayout3 == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout only after all 25 children were found, so a root of
      // another class fails here with ClassCastException instead of the missing-view error.
      return new FragmentObveNixShopBinding((FrameLayout) rootView, editText1, editText2, editText3,
          cardView, linearLayout1, textView1, fab, imageView, linearLayout2, textView2, frameLayout,
          recyclerView, linearLayout3, linearLayout4, linearLayout5, scrollView, linearLayout6,
          switch1, switch2, switch3, switch4, switch5, inputLayout1, inputLayout2, inputLayout3);
    }
    // Converts the failing numeric id into its full resource name; getResourceName throws
    // Resources.NotFoundException if the id is unknown to rootView's resources.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is reported as NullPointerException, with its resource name appended to the
    // fixed prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
