/*
 * Binds the transaction-list layout to typed fields so callers can reach its views without looking
 * them up again: a header icon, three buttons, nineteen filter chips, two chip groups, a search
 * field and its clear icon, a content layout, the list, a horizontal scroll view and two text
 * views. Both inflate methods end in bind, and bind also accepts a root that was inflated
 * elsewhere. bind resolves all thirty-two views by id under the root and builds the object only
 * when every one is found; otherwise it throws, so no instance ever holds a missing view.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import app.res.ResourceIds;
import app.res.LayoutIds;

/**
 * Every field is final and is set once by the private constructor, so bind is the only way to
 * obtain an instance.
 */
public final class ActivityTransactionListEnhancedBinding {
  @NonNull
  public final ImageView headerIcon;

  @NonNull
  public final MaterialButton applyButton;

  @NonNull
  public final MaterialButton clearButton;

  @NonNull
  public final MaterialButton exportButton;

  /**
   * Chips 1 to 7 come before the two chip groups and chips 8 to 19 come after them; the
   * constructor parameters and bind's lookups follow this same order.
   */
  @NonNull
  public final Chip filterChip1;

  @NonNull
  public final Chip filterChip2;

  @NonNull
  public final Chip filterChip3;

  @NonNull
  public final Chip filterChip4;

  @NonNull
  public final Chip filterChip5;

  @NonNull
  public final Chip filterChip6;

  @NonNull
  public final Chip filterChip7;

  @NonNull
  public final ChipGroup typeChipGroup;

  @NonNull
  public final ChipGroup statusChipGroup;

  @NonNull
  public final Chip filterChip8;

  @NonNull
  public final Chip filterChip9;

  @NonNull
  public final Chip filterChip10;

  @NonNull
  public final Chip filterChip11;

  @NonNull
  public final Chip filterChip12;

  @NonNull
  public final Chip filterChip13;

  @NonNull
  public final Chip filterChip14;

  @NonNull
  public final Chip filterChip15;

  @NonNull
  public final Chip filterChip16;

  @NonNull
  public final Chip filterChip17;

  @NonNull
  public final Chip filterChip18;

  @NonNull
  public final Chip filterChip19;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final ImageView clearSearchIcon;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final RecyclerView transactionList;

  @NonNull
  public final HorizontalScrollView chipScrollView;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final TextView footerText;

  /**
   * The inflated root itself, kept private and returned by getRoot; every public field is one of
   * its descendants.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only stores the views it receives. The arguments are positional and many share a type, so
   * swapping two Chip arguments would still compile and would wire a field to the wrong chip.
   */
  private ActivityTransactionListEnhancedBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView headerIcon, @NonNull MaterialButton applyButton,
      @NonNull MaterialButton clearButton, @NonNull MaterialButton exportButton,
      @NonNull Chip filterChip1, @NonNull Chip filterChip2, @NonNull Chip filterChip3,
      @NonNull Chip filterChip4, @NonNull Chip filterChip5, @NonNull Chip filterChip6,
      @NonNull Chip filterChip7, @NonNull ChipGroup typeChipGroup,
      @NonNull ChipGroup statusChipGroup, @NonNull Chip filterChip8, @NonNull Chip filterChip9,
      @NonNull Chip filterChip10, @NonNull Chip filterChip11, @NonNull Chip filterChip12,
      @NonNull Chip filterChip13, @NonNull Chip filterChip14, @NonNull Chip filterChip15,
      @NonNull Chip filterChip16, @NonNull Chip filterChip17, @NonNull Chip filterChip18,
      @NonNull Chip filterChip19, @NonNull EditText searchInput,
      @NonNull ImageView clearSearchIcon, @NonNull LinearLayout contentLayout,
      @NonNull RecyclerView transactionList, @NonNull HorizontalScrollView chipScrollView,
      @NonNull TextView summaryText, @NonNull TextView footerText) {
    this.rootView = rootView;
    this.headerIcon = headerIcon;
    this.applyButton = applyButton;
    this.clearButton = clearButton;
    this.exportButton = exportButton;
    this.filterChip1 = filterChip1;
    this.filterChip2 = filterChip2;
    this.filterChip3 = filterChip3;
    this.filterChip4 = filterChip4;
    this.filterChip5 = filterChip5;
    this.filterChip6 = filterChip6;
    this.filterChip7 = filterChip7;
    this.typeChipGroup = typeChipGroup;
    this.statusChipGroup = statusChipGroup;
    this.filterChip8 = filterChip8;
    this.filterChip9 = filterChip9;
    this.filterChip10 = filterChip10;
    this.filterChip11 = filterChip11;
    this.filterChip12 = filterChip12;
    this.filterChip13 = filterChip13;
    this.filterChip14 = filterChip14;
    this.filterChip15 = filterChip15;
    this.filterChip16 = filterChip16;
    this.filterChip17 = filterChip17;
    this.filterChip18 = filterChip18;
    this.filterChip19 = filterChip19;
    this.searchInput = searchInput;
    this.clearSearchIcon = clearSearchIcon;
    this.contentLayout = contentLayout;
    this.transactionList = transactionList;
    this.chipScrollView = chipScrollView;
    this.summaryText = summaryText;
    this.footerText = footerText;
  }

  /**
   * Returns the same root instance that bind received, not a copy or a new view.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached; the caller must add it somewhere itself.
   */
  @NonNull
  public static ActivityTransactionListEnhancedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTransactionListEnhancedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params from the
    // parent while leaving attachment to the check below; with a null parent the root's layout_
    // attributes produce no params.
    View root = inflater.inflate(LayoutIds.activity_transaction_list_enhanced, parent, false);
    // Precondition: when attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attachment, so if a view is missing, the exception is thrown when the
    // root is already inside parent.
    return bind(root);
  }

  /**
   * Performs lookups only and creates no views, so it suits a root that was inflated earlier by
   * other code.
   */
  @NonNull
  public static ActivityTransactionListEnhancedBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = ResourceIds.header_icon;
      // findChildViewById searches only below rootView, never rootView itself. It is generic, so a
      // view that has the right id but a different class throws ClassCastException at this
      // assignment instead of returning null.
      ImageView headerIcon = ViewBindings.findChildViewById(rootView, id);
      if (headerIcon == null) {
        break missingId;
      }

      id = ResourceIds.apply_button;
      MaterialButton applyButton = ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = ResourceIds.clear_button;
      MaterialButton clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = ResourceIds.export_button;
      MaterialButton exportButton = ViewBindings.findChildViewById(rootView, id);
      if (exportButton == null) {
        break missingId;
      }

      // The lookup order decides which id gets reported: if filter_chip_3 and search_input are
      // both absent, the block exits at filter_chip_3 and search_input is never checked.
      id = ResourceIds.filter_chip_1;
      Chip filterChip1 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip1 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_2;
      Chip filterChip2 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip2 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_3;
      Chip filterChip3 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip3 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_4;
      Chip filterChip4 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip4 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_5;
      Chip filterChip5 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip5 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_6;
      Chip filterChip6 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip6 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_7;
      Chip filterChip7 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip7 == null) {
        break missingId;
      }

      id = ResourceIds.type_chip_group;
      ChipGroup typeChipGroup = ViewBindings.findChildViewById(rootView, id);
      if (typeChipGroup == null) {
        break missingId;
      }

      id = ResourceIds.status_chip_group;
      ChipGroup statusChipGroup = ViewBindings.findChildViewById(rootView, id);
      if (statusChipGroup == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_8;
      Chip filterChip8 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip8 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_9;
      Chip filterChip9 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip9 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_10;
      Chip filterChip10 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip10 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_11;
      Chip filterChip11 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip11 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_12;
      Chip filterChip12 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip12 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_13;
      Chip filterChip13 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip13 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_14;
      Chip filterChip14 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip14 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_15;
      Chip filterChip15 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip15 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_16;
      Chip filterChip16 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip16 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_17;
      Chip filterChip17 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip17 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_18;
      Chip filterChip18 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip18 == null) {
        break missingId;
      }

      id = ResourceIds.filter_chip_19;
      Chip filterChip19 = ViewBindings.findChildViewById(rootView, id);
      if (filterChip19 == null) {
        break missingId;
      }

      id = ResourceIds.search_input;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = ResourceIds.clear_search_icon;
      ImageView clearSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (clearSearchIcon == null) {
        break missingId;
      }

      // The contentLayout field is filled from the id transaction_content_layout, not from an id
      // matching the field name, so renaming that id in the layout means changing this line.
      id = ResourceIds.transaction_content_layout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ResourceIds.transaction_list;
      RecyclerView transactionList = ViewBindings.findChildViewById(rootView, id);
      if (transactionList == null) {
        break missingId;
      }

      id = ResourceIds.chip_scroll_view;
      HorizontalScrollView chipScrollView = ViewBindings.findChildViewById(rootView, id);
      if (chipScrollView == null) {
        break missingId;
      }

      id = ResourceIds.summary_text;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = ResourceIds.footer_text;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      // Reached only when all thirty-two lookups have succeeded. The LinearLayout cast happens
      // only here, so a root of another type that still contains every id fails at this point with
      // ClassCastException.
      return new ActivityTransactionListEnhancedBinding((LinearLayout) rootView, headerIcon,
          applyButton, clearButton, exportButton, filterChip1, filterChip2, filterChip3, filterChip4,
          filterChip5, filterChip6, filterChip7, typeChipGroup, statusChipGroup, filterChip8,
          filterChip9, filterChip10, filterChip11, filterChip12, filterChip13, filterChip14,
          filterChip15, filterChip16, filterChip17, filterChip18, filterChip19, searchInput,
          clearSearchIcon, contentLayout, transactionList, chipScrollView, summaryText, footerText);
    }
    // id still holds the value assigned just before the failed lookup. getResourceName turns it
    // into the package:type/entry form, such as <pkg>:id/filter_chip_3, and throws
    // Resources.NotFoundException if the id is unknown to the resources.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view always surfaces here as an exception, never as a null field, which is what
    // lets every public field be declared NonNull.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
