/*
 * Connects the inflated server-transactions layout to typed fields, so callers reach its buttons,
 * chips, search box, list areas, status texts and toolbar without doing their own id lookups. A
 * caller either calls inflate, which builds the view tree from
 * LayoutIds.activityServerTransactions and passes it to bind, or calls bind directly on a tree
 * that is already inflated. bind looks up every required view in a fixed order and hands them all
 * to the private constructor. An instance therefore exists only when every view was found;
 * otherwise bind throws, naming the first id it could not find.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityServerTransactionsBinding {
  /**
   * The top of the layout. bind does not find it by id: it casts the view it was given to
   * LinearLayout, and only getRoot exposes it.
   */
  private final LinearLayout rootView;

  /**
   * Each public view field is final and set once in the constructor. Because bind breaks out on
   * any null lookup, none of them is null in an instance that bind returns.
   */
  public final MaterialButton firstButton;

  public final MaterialButton secondButton;

  public final LinearLayout containerLayout;

  public final CheckBox checkBox;

  public final Chip chipOne;

  public final Chip chipTwo;

  public final Chip chipThree;

  public final Chip chipFour;

  public final ChipGroup chipGroup;

  public final Chip chipFive;

  public final Chip chipSix;

  public final Chip chipSeven;

  public final Chip chipEight;

  public final EditText searchInput;

  public final LinearLayout headerLayout;

  public final LinearLayout listLayout;

  public final LinearLayout emptyLayout;

  public final LinearLayout footerLayout;

  /**
   * Found under ResourceIds.loader, the same id the splash binding uses for its progress bar.
   */
  public final ProgressBar progressBar;

  public final RecyclerView recyclerView;

  public final TextView titleText;

  public final TextView subtitleText;

  public final TextView amountText;

  public final TextView countText;

  public final TextView dateText;

  public final TextView statusText;

  public final TextView timeText;

  public final TextView noteText;

  public final TextView labelText;

  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind. It stores each argument as given with no checks of
   * its own, which leaves the non-null rule to bind. Many neighbouring parameters share a type, so
   * a swapped argument in the call would still compile.
   */
  private ActivityServerTransactionsBinding(LinearLayout rootView,
      MaterialButton firstButton, MaterialButton secondButton,
      LinearLayout containerLayout, CheckBox checkBox, Chip chipOne,
      Chip chipTwo, Chip chipThree, Chip chipFour,
      ChipGroup chipGroup, Chip chipFive, Chip chipSix,
      Chip chipSeven, Chip chipEight, EditText searchInput,
      LinearLayout headerLayout, LinearLayout listLayout,
      LinearLayout emptyLayout, LinearLayout footerLayout,
      ProgressBar progressBar, RecyclerView recyclerView,
      TextView titleText, TextView subtitleText, TextView amountText,
      TextView countText, TextView dateText, TextView statusText,
      TextView timeText, TextView noteText, TextView labelText,
      MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.containerLayout = containerLayout;
    this.checkBox = checkBox;
    this.chipOne = chipOne;
    this.chipTwo = chipTwo;
    this.chipThree = chipThree;
    this.chipFour = chipFour;
    this.chipGroup = chipGroup;
    this.chipFive = chipFive;
    this.chipSix = chipSix;
    this.chipSeven = chipSeven;
    this.chipEight = chipEight;
    this.searchInput = searchInput;
    this.headerLayout = headerLayout;
    this.listLayout = listLayout;
    this.emptyLayout = emptyLayout;
    this.footerLayout = footerLayout;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.amountText = amountText;
    this.countText = countText;
    this.dateText = dateText;
    this.statusText = statusText;
    this.timeText = timeText;
    this.noteText = noteText;
    this.labelText = labelText;
    this.toolbar = toolbar;
  }

  /**
   * Returns the root that bind received. Every field's view lies beneath it, because the lookups
   * in bind search only below the root.
   */
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attachment, so the inflater has no parent to build layout params from
   * and the root's layout attributes are not applied.
   */
  public static ActivityServerTransactionsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityServerTransactionsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Always passes false, so the inflater returns the layout's own root rather than the parent;
    // attaching is done by hand below. The parent is still passed so the root gets layout params
    // suited to it.
    View root = inflater.inflate(LayoutIds.activityServerTransactions, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    // bind runs whether or not the root was attached. A missing view therefore throws after the
    // root may already have been added to parent.
    return bind(root);
  }

  public static ActivityServerTransactionsBinding bind(View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    // The labeled block acts as a jump target. Each failed lookup breaks straight to the error
    // code after the block, and only a full pass reaches the return inside it.
    missingId: {
      // ViewBindings.findChildViewById searches the children of rootView and their descendants,
      // not rootView itself, and returns null when no view has the id. Setting id before each
      // lookup is what lets the error path report the right view.
      id = ResourceIds.buttonFirst;
      // The cast checks the view's class. A view with this id but another type throws
      // ClassCastException here instead of the missing-view exception.
      MaterialButton firstButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = ResourceIds.buttonSecond;
      MaterialButton secondButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = ResourceIds.container;
      LinearLayout containerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (containerLayout == null) {
        break missingId;
      }

      id = ResourceIds.checkBox;
      CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      // The lookup order decides which id is reported. For example, if chipOne and chipTwo are
      // found but chipThree is absent, the block exits with id equal to ResourceIds.chipThree. The
      // later lookups never run, even if they would fail too.
      id = ResourceIds.chipOne;
      Chip chipOne = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipOne == null) {
        break missingId;
      }

      id = ResourceIds.chipTwo;
      Chip chipTwo = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipTwo == null) {
        break missingId;
      }

      id = ResourceIds.chipThree;
      Chip chipThree = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipThree == null) {
        break missingId;
      }

      id = ResourceIds.chipFour;
      Chip chipFour = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipFour == null) {
        break missingId;
      }

      // The chip group is looked up between chipFour and chipFive only by its position in this
      // sequence; nothing in bind links the chips to the group.
      id = ResourceIds.chipGroup;
      ChipGroup chipGroup = (ChipGroup) ViewBindings.findChildViewById(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }

      id = ResourceIds.chipFive;
      Chip chipFive = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipFive == null) {
        break missingId;
      }

      id = ResourceIds.chipSix;
      Chip chipSix = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipSix == null) {
        break missingId;
      }

      id = ResourceIds.chipSeven;
      Chip chipSeven = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipSeven == null) {
        break missingId;
      }

      id = ResourceIds.chipEight;
      Chip chipEight = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipEight == null) {
        break missingId;
      }

      id = ResourceIds.searchInput;
      EditText searchInput = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = ResourceIds.headerLayout;
      LinearLayout headerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = ResourceIds.listLayout;
      LinearLayout listLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (listLayout == null) {
        break missingId;
      }

      id = ResourceIds.emptyLayout;
      LinearLayout emptyLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }

      id = ResourceIds.footerLayout;
      LinearLayout footerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = ResourceIds.loader;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = ResourceIds.recycler;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ResourceIds.titleText;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.subtitleText;
      TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ResourceIds.amountText;
      TextView amountText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (amountText == null) {
        break missingId;
      }

      id = ResourceIds.countText;
      TextView countText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (countText == null) {
        break missingId;
      }

      id = ResourceIds.dateText;
      TextView dateText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = ResourceIds.statusText;
      TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // From here the local names follow the fields, not the ids: resultText fills timeText,
      // messageText fills noteText, and label fills labelText. Editing those ids in the layout
      // changes which views these fields hold.
      id = ResourceIds.resultText;
      TextView timeText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = ResourceIds.messageText;
      TextView noteText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (noteText == null) {
        break missingId;
      }

      id = ResourceIds.label;
      TextView labelText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      // toolbar is the last lookup, so it is reported as missing only when every earlier view was
      // found.
      id = ResourceIds.toolbar;
      MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast only after every child lookup has succeeded. A layout whose root is not a
      // LinearLayout therefore fails with ClassCastException, not with the missing-view message.
      return new ActivityServerTransactionsBinding((LinearLayout) rootView, firstButton,
          secondButton, containerLayout, checkBox, chipOne, chipTwo, chipThree, chipFour, chipGroup,
          chipFive, chipSix, chipSeven, chipEight, searchInput, headerLayout, listLayout,
          emptyLayout, footerLayout, progressBar, recyclerView, titleText, subtitleText, amountText,
          countText, dateText, statusText, timeText, noteText, labelText, toolbar);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // This is an unchecked NullPointerException, so callers need no throws clause; which view is
    // missing is stated only in the message text.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
