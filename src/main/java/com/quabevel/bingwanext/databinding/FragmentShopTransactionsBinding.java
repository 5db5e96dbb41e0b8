/*
 * Binds the FRAGMENT_SHOP_TRANSACTIONS layout, whose root is a LinearLayout, to typed fields:
 * buttons, chips, a search field, row layouts, a list, and an image and a text view. Both inflate
 * overloads inflate the layout and pass the root to bind. bind looks up each child by resource ID
 * in field order and constructs the binding only when every view is found. The first missing ID
 * ends the lookups and is named in a NullPointerException.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class FragmentShopTransactionsBinding {
  /**
   * Private root, reached through getRoot; bind casts the given root to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton exportBtn;

  @NonNull
  public final MaterialButton filterBtn;

  @NonNull
  public final MaterialButton searchBtn;

  /**
   * The five ivDefault fields are typed Chip despite their prefix, so each view under those IDs
   * must be a Chip or a subclass, or bind throws ClassCastException at that lookup.
   */
  @NonNull
  public final Chip ivDefaultFailed;

  @NonNull
  public final Chip ivDefaultOfferName;

  @NonNull
  public final Chip ivDefaultPending;

  @NonNull
  public final Chip ivDefaultPhoneNumber;

  @NonNull
  public final Chip ivDefaultRefunded;

  /**
   * searchEditText is a plain EditText, so any EditText subclass under this ID, including a
   * Material text field, passes the cast.
   */
  @NonNull
  public final EditText searchEditText;

  @NonNull
  public final LinearLayout vgFiltersRow;

  /**
   * ivEmpty and tvEmpty are looked up like every other field, so the layout must contain them even
   * when they are hidden; bind only requires them to exist.
   */
  @NonNull
  public final ImageView ivEmpty;

  @NonNull
  public final LinearLayout vgHeader;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Private, filled only from bind. The three MaterialButton and five Chip parameters are
   * positional, so swapping two arguments of one type still compiles but attaches the wrong views.
   */
  private FragmentShopTransactionsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton exportBtn, @NonNull MaterialButton filterBtn,
      @NonNull MaterialButton searchBtn, @NonNull Chip ivDefaultFailed,
      @NonNull Chip ivDefaultOfferName, @NonNull Chip ivDefaultPending,
      @NonNull Chip ivDefaultPhoneNumber, @NonNull Chip ivDefaultRefunded,
      @NonNull EditText searchEditText, @NonNull LinearLayout vgFiltersRow,
      @NonNull ImageView ivEmpty, @NonNull LinearLayout vgHeader,
      @NonNull RecyclerView recyclerView, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.exportBtn = exportBtn;
    this.filterBtn = filterBtn;
    this.searchBtn = searchBtn;
    this.ivDefaultFailed = ivDefaultFailed;
    this.ivDefaultOfferName = ivDefaultOfferName;
    this.ivDefaultPending = ivDefaultPending;
    this.ivDefaultPhoneNumber = ivDefaultPhoneNumber;
    this.ivDefaultRefunded = ivDefaultRefunded;
    this.searchEditText = searchEditText;
    this.vgFiltersRow = vgFiltersRow;
    this.ivEmpty = ivEmpty;
    this.vgHeader = vgHeader;
    this.recyclerView = recyclerView;
    this.tvEmpty = tvEmpty;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShopTransactionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the layout root comes back, with a non-null parent only
   * supplying layout parameters; attachment is then done by hand before bind.
   */
  @NonNull
  public static FragmentShopTransactionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.FRAGMENT_SHOP_TRANSACTIONS, parent, false);
    // A true attachToParent with a null parent throws a NullPointerException at addView, and bind
    // runs only after the root is attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShopTransactionsBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this block and skips the return. id still holds that lookup's
    // ID, so only the first missing view in this order is reported.
    missingId: {
      id = ResourceIds.exportBtn;
      MaterialButton exportBtn = ViewBindings.findChildViewById(rootView, id);
      if (exportBtn == null) {
        break missingId;
      }

      id = ResourceIds.filterBtn;
      MaterialButton filterBtn = ViewBindings.findChildViewById(rootView, id);
      if (filterBtn == null) {
        break missingId;
      }

      id = ResourceIds.searchBtn;
      MaterialButton searchBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchBtn == null) {
        break missingId;
      }

      id = ResourceIds.ivDefaultFailed;
      Chip ivDefaultFailed = ViewBindings.findChildViewById(rootView, id);
      if (ivDefaultFailed == null) {
        break missingId;
      }

      id = ResourceIds.ivDefaultOfferName;
      Chip ivDefaultOfferName = ViewBindings.findChildViewById(rootView, id);
      if (ivDefaultOfferName == null) {
        break missingId;
      }

      id = ResourceIds.ivDefaultPending;
      Chip ivDefaultPending = ViewBindings.findChildViewById(rootView, id);
      if (ivDefaultPending == null) {
        break missingId;
      }

      id = ResourceIds.ivDefaultPhoneNumber;
      Chip ivDefaultPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (ivDefaultPhoneNumber == null) {
        break missingId;
      }

      id = ResourceIds.ivDefaultRefunded;
      Chip ivDefaultRefunded = ViewBindings.findChildViewById(rootView, id);
      if (ivDefaultRefunded == null) {
        break missingId;
      }

      id = ResourceIds.searchEditText;
      EditText searchEditText = ViewBindings.findChildViewById(rootView, id);
      if (searchEditText == null) {
        break missingId;
      }

      id = ResourceIds.vgFiltersRow;
      LinearLayout vgFiltersRow = ViewBindings.findChildViewById(rootView, id);
      if (vgFiltersRow == null) {
        break missingId;
      }

      id = ResourceIds.ivEmpty;
      ImageView ivEmpty = ViewBindings.findChildViewById(rootView, id);
      if (ivEmpty == null) {
        break missingId;
      }

      id = ResourceIds.vgHeader;
      LinearLayout vgHeader = ViewBindings.findChildViewById(rootView, id);
      if (vgHeader == null) {
        break missingId;
      }

      // The field recyclerView reads the recyclerViewTransactions ID, not one named after the
      // field.
      id = ResourceIds.recyclerViewTransactions;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ResourceIds.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the LinearLayout cast is the final check.
      return new FragmentShopTransactionsBinding((LinearLayout) rootView, exportBtn, filterBtn,
          searchBtn, ivDefaultFailed, ivDefaultOfferName, ivDefaultPending, ivDefaultPhoneNumber,
          ivDefaultRefunded, searchEditText, vgFiltersRow, ivEmpty, vgHeader, recyclerView,
          tvEmpty);
    }
    // getResourceName turns the ID into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
