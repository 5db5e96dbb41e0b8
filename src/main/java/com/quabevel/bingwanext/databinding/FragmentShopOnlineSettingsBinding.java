/*
 * Binds the views of the FRAGMENT_SHOP_ONLINE_SETTINGS layout to typed public fields, so callers
 * can reach them without their own ID lookups. Both inflate overloads inflate that layout and pass
 * its root to bind. bind looks up each required child by resource ID in a fixed order and builds
 * the binding only when every lookup succeeds. The first ID not found ends the lookups and is
 * named in a NullPointerException. Several fields are filled from IDs with other names, so a field
 * name alone does not say which layout ID its view comes from.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class FragmentShopOnlineSettingsBinding {
  /**
   * Private root of the layout, reached only through getRoot. bind casts the root it is given to
   * FrameLayout, so a layout with another root class fails there with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * cancelButtonOnline and cancelButton, like btnSaveOnlineSettings and saveButton, come from
   * separate IDs, so bind needs all four present in the layout.
   */
  @NonNull
  public final MaterialButton cancelButtonOnline;

  @NonNull
  public final ExtendedFloatingActionButton fabOnline;

  @NonNull
  public final MaterialButton buttonOnline;

  @NonNull
  public final TextInputEditText etBankNumber;

  @NonNull
  public final TextInputEditText etBankType;

  @NonNull
  public final TextInputEditText etBankUsername;

  @NonNull
  public final TextInputEditText etFrontEndUrl;

  @NonNull
  public final MaterialCardView five;

  /**
   * paybillContainerView and recycler are both RecyclerView fields read from different IDs, and
   * bind fails if either is absent.
   */
  @NonNull
  public final RecyclerView paybillContainerView;

  @NonNull
  public final FrameLayout paybillLayout;

  @NonNull
  public final LinearLayout rootHeaderOnline;

  @NonNull
  public final MaterialCardView six;

  @NonNull
  public final TextView title;

  @NonNull
  public final SwitchMaterial togglePaybill;

  @NonNull
  public final TextView tvWarning;

  @NonNull
  public final TextView tvWarning2;

  /**
   * tvWarning3 to tvWarning6 are typed TextInputLayout, while tvWarning and tvWarning2 are
   * TextView. bind assigns each lookup to its field's type, so a view of another class under one
   * of these IDs throws ClassCastException rather than being skipped.
   */
  @NonNull
  public final TextInputLayout tvWarning3;

  @NonNull
  public final TextInputLayout tvWarning4;

  @NonNull
  public final TextInputLayout tvWarning5;

  @NonNull
  public final TextInputLayout tvWarning6;

  @NonNull
  public final TextInputLayout amountLayout;

  @NonNull
  public final MaterialButton btnSaveOnlineSettings;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final TextInputEditText editPayoutPhone;

  @NonNull
  public final TextInputEditText editShopName;

  @NonNull
  public final TextInputEditText editShopSlug;

  @NonNull
  public final TextInputEditText editSupportContact;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final TextInputLayout noteLayout;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final MaterialCardView secondaryCard;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final SwitchMaterial switchOnlineShopEnabled;

  @NonNull
  public final TextView titleText;

  /**
   * Private, so instances come only from bind, and each argument is stored unchanged. The
   * parameters are positional and many share a type, so swapping two TextInputEditText or
   * MaterialButton arguments in the call from bind would still compile but would attach the wrong
   * views to the fields.
   */
  private FragmentShopOnlineSettingsBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton cancelButtonOnline, @NonNull ExtendedFloatingActionButton fabOnline,
      @NonNull MaterialButton buttonOnline, @NonNull TextInputEditText etBankNumber,
      @NonNull TextInputEditText etBankType, @NonNull TextInputEditText etBankUsername,
      @NonNull TextInputEditText etFrontEndUrl, @NonNull MaterialCardView five,
      @NonNull RecyclerView paybillContainerView, @NonNull FrameLayout paybillLayout,
      @NonNull LinearLayout rootHeaderOnline, @NonNull MaterialCardView six,
      @NonNull TextView title, @NonNull SwitchMaterial togglePaybill, @NonNull TextView tvWarning,
      @NonNull TextView tvWarning2, @NonNull TextInputLayout tvWarning3,
      @NonNull TextInputLayout tvWarning4, @NonNull TextInputLayout tvWarning5,
      @NonNull TextInputLayout tvWarning6, @NonNull TextInputLayout amountLayout,
      @NonNull MaterialButton btnSaveOnlineSettings, @NonNull MaterialButton cancelButton,
      @NonNull MaterialCardView card, @NonNull LinearLayout container,
      @NonNull LinearLayout contentLayout, @NonNull TextInputEditText editPayoutPhone,
      @NonNull TextInputEditText editShopName, @NonNull TextInputEditText editShopSlug,
      @NonNull TextInputEditText editSupportContact, @NonNull TextView hintText,
      @NonNull TextInputLayout nameLayout, @NonNull TextInputLayout noteLayout,
      @NonNull RecyclerView recycler, @NonNull MaterialButton saveButton,
      @NonNull MaterialCardView secondaryCard, @NonNull TextView statusText,
      @NonNull SwitchMaterial switchOnlineShopEnabled, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.cancelButtonOnline = cancelButtonOnline;
    this.fabOnline = fabOnline;
    this.buttonOnline = buttonOnline;
    this.etBankNumber = etBankNumber;
    this.etBankType = etBankType;
    this.etBankUsername = etBankUsername;
    this.etFrontEndUrl = etFrontEndUrl;
    this.five = five;
    this.paybillContainerView = paybillContainerView;
    this.paybillLayout = paybillLayout;
    this.rootHeaderOnline = rootHeaderOnline;
    this.six = six;
    this.title = title;
    this.togglePaybill = togglePaybill;
    this.tvWarning = tvWarning;
    this.tvWarning2 = tvWarning2;
    this.tvWarning3 = tvWarning3;
    this.tvWarning4 = tvWarning4;
    this.tvWarning5 = tvWarning5;
    this.tvWarning6 = tvWarning6;
    this.amountLayout = amountLayout;
    this.btnSaveOnlineSettings = btnSaveOnlineSettings;
    this.cancelButton = cancelButton;
    this.card = card;
    this.container = container;
    this.contentLayout = contentLayout;
    this.editPayoutPhone = editPayoutPhone;
    this.editShopName = editShopName;
    this.editShopSlug = editShopSlug;
    this.editSupportContact = editSupportContact;
    this.hintText = hintText;
    this.nameLayout = nameLayout;
    this.noteLayout = noteLayout;
    this.recycler = recycler;
    this.saveButton = saveButton;
    this.secondaryCard = secondaryCard;
    this.statusText = statusText;
    this.switchOnlineShopEnabled = switchOnlineShopEnabled;
    this.titleText = titleText;
  }

  /**
   * Returns the root given to bind; the field is final, so every call yields that same
   * FrameLayout.
   */
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false, so the inflater has no container from
   * which to create layout parameters for the root.
   */
  @NonNull
  public static FragmentShopOnlineSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false, so the inflater returns the layout's own root and not
   * parent, while a non-null parent still supplies the root's layout parameters. Attaching is then
   * done by hand, which keeps the value handed to bind the same in both cases.
   */
  @NonNull
  public static FragmentShopOnlineSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.FRAGMENT_SHOP_ONLINE_SETTINGS, parent, false);
    // With attachToParent true and a null parent, the next line throws a NullPointerException, so
    // a null parent works only when attachToParent is false.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if a view is missing the exception is thrown with the root
    // already attached to parent.
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds the required IDs, not only one produced by inflate. Children
   * are matched by ID rather than by position, so reordering views in the layout does not change
   * which field gets which view.
   */
  @NonNull
  public static FragmentShopOnlineSettingsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last value survives a break; at a break it holds
    // the ID of the lookup that just returned null.
    int id;
    // A null lookup breaks out of this block and skips the return, so reaching the code after the
    // block always means a required view was absent. When several views are absent, only the first
    // in this order is reported.
    missingId: {
      id = ResourceIds.cancelButtonOnline;
      // findChildViewById is generic, so assigning its result to a MaterialButton casts it; a view
      // of another class under this ID throws ClassCastException here instead of yielding null.
      MaterialButton cancelButtonOnline = ViewBindings.findChildViewById(rootView, id);
      if (cancelButtonOnline == null) {
        break missingId;
      }

      id = ResourceIds.fabOnline;
      ExtendedFloatingActionButton fabOnline = ViewBindings.findChildViewById(rootView, id);
      if (fabOnline == null) {
        break missingId;
      }

      id = ResourceIds.buttonOnline;
      MaterialButton buttonOnline = ViewBindings.findChildViewById(rootView, id);
      if (buttonOnline == null) {
        break missingId;
      }

      id = ResourceIds.etBankNumber;
      TextInputEditText etBankNumber = ViewBindings.findChildViewById(rootView, id);
      if (etBankNumber == null) {
        break missingId;
      }

      // The lookup ID etBankTypeOnline differs from the field name etBankType, so renaming either
      // side means checking this line.
      id = ResourceIds.etBankTypeOnline;
      TextInputEditText etBankType = ViewBindings.findChildViewById(rootView, id);
      if (etBankType == null) {
        break missingId;
      }

      id = ResourceIds.etBankUsername;
      TextInputEditText etBankUsername = ViewBindings.findChildViewById(rootView, id);
      if (etBankUsername == null) {
        break missingId;
      }

      // etFrontEndUrl is filled from the etUserShop ID, which FragmentShopSettingsBinding also
      // reads into its own etUserShop field. Each binding searches only under its own root, so the
      // shared ID does not clash.
      id = ResourceIds.etUserShop;
      TextInputEditText etFrontEndUrl = ViewBindings.findChildViewById(rootView, id);
      if (etFrontEndUrl == null) {
        break missingId;
      }

      // The field five is filled from the deliveryCard ID, while six reads an ID of its own name.
      id = ResourceIds.deliveryCard;
      MaterialCardView five = ViewBindings.findChildViewById(rootView, id);
      if (five == null) {
        break missingId;
      }

      id = ResourceIds.paybillContainerView;
      RecyclerView paybillContainerView = ViewBindings.findChildViewById(rootView, id);
      if (paybillContainerView == null) {
        break missingId;
      }

      id = ResourceIds.paybillLayout;
      FrameLayout paybillLayout = ViewBindings.findChildViewById(rootView, id);
      if (paybillLayout == null) {
        break missingId;
      }

      id = ResourceIds.rootHeaderOnline;
      LinearLayout rootHeaderOnline = ViewBindings.findChildViewById(rootView, id);
      if (rootHeaderOnline == null) {
        break missingId;
      }

      id = ResourceIds.six;
      MaterialCardView six = ViewBindings.findChildViewById(rootView, id);
      if (six == null) {
        break missingId;
      }

      id = ResourceIds.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = ResourceIds.togglePaybill;
      SwitchMaterial togglePaybill = ViewBindings.findChildViewById(rootView, id);
      if (togglePaybill == null) {
        break missingId;
      }

      id = ResourceIds.tvWarning;
      TextView tvWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvWarning == null) {
        break missingId;
      }

      id = ResourceIds.tvWarning2;
      TextView tvWarning2 = ViewBindings.findChildViewById(rootView, id);
      if (tvWarning2 == null) {
        break missingId;
      }

      id = ResourceIds.tvWarning3;
      TextInputLayout tvWarning3 = ViewBindings.findChildViewById(rootView, id);
      if (tvWarning3 == null) {
        break missingId;
      }

      id = ResourceIds.tvWarning4;
      TextInputLayout tvWarning4 = ViewBindings.findChildViewById(rootView, id);
      if (tvWarning4 == null) {
        break missingId;
      }

      id = ResourceIds.tvWarning5;
      TextInputLayout tvWarning5 = ViewBindings.findChildViewById(rootView, id);
      if (tvWarning5 == null) {
        break missingId;
      }

      // tvWarning6 reads the tilUserShop ID, unlike tvWarning3 to tvWarning5, whose IDs match
      // their names.
      id = ResourceIds.tilUserShop;
      TextInputLayout tvWarning6 = ViewBindings.findChildViewById(rootView, id);
      if (tvWarning6 == null) {
        break missingId;
      }

      id = ResourceIds.amountLayout;
      TextInputLayout amountLayout = ViewBindings.findChildViewById(rootView, id);
      if (amountLayout == null) {
        break missingId;
      }

      id = ResourceIds.btnSaveOnlineSettings;
      MaterialButton btnSaveOnlineSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveOnlineSettings == null) {
        break missingId;
      }

      id = ResourceIds.cancelButton;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = ResourceIds.card;
      MaterialCardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = ResourceIds.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = ResourceIds.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ResourceIds.editPayoutPhone;
      TextInputEditText editPayoutPhone = ViewBindings.findChildViewById(rootView, id);
      if (editPayoutPhone == null) {
        break missingId;
      }

      id = ResourceIds.editShopName;
      TextInputEditText editShopName = ViewBindings.findChildViewById(rootView, id);
      if (editShopName == null) {
        break missingId;
      }

      id = ResourceIds.editShopSlug;
      TextInputEditText editShopSlug = ViewBindings.findChildViewById(rootView, id);
      if (editShopSlug == null) {
        break missingId;
      }

      id = ResourceIds.editSupportContact;
      TextInputEditText editSupportContact = ViewBindings.findChildViewById(rootView, id);
      if (editSupportContact == null) {
        break missingId;
      }

      id = ResourceIds.hintText;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = ResourceIds.nameLayout;
      TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = ResourceIds.noteLayout;
      TextInputLayout noteLayout = ViewBindings.findChildViewById(rootView, id);
      if (noteLayout == null) {
        break missingId;
      }

      id = ResourceIds.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = ResourceIds.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = ResourceIds.secondaryCard;
      MaterialCardView secondaryCard = ViewBindings.findChildViewById(rootView, id);
      if (secondaryCard == null) {
        break missingId;
      }

      id = ResourceIds.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = ResourceIds.switchOnlineShopEnabled;
      SwitchMaterial switchOnlineShopEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchOnlineShopEnabled == null) {
        break missingId;
      }

      id = ResourceIds.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only when every lookup found a view. The FrameLayout cast is the last check, and
      // the arguments must follow the constructor's parameter order one for one.
      return new FragmentShopOnlineSettingsBinding((FrameLayout) rootView, cancelButtonOnline,
          fabOnline, buttonOnline, etBankNumber, etBankType, etBankUsername, etFrontEndUrl, five,
          paybillContainerView, paybillLayout, rootHeaderOnline, six, title, togglePaybill,
          tvWarning, tvWarning2, tvWarning3, tvWarning4, tvWarning5, tvWarning6, amountLayout,
          btnSaveOnlineSettings, cancelButton, card, container, contentLayout, editPayoutPhone,
          editShopName, editShopSlug, editSupportContact, hintText, nameLayout, noteLayout, recycler,
          saveButton, secondaryCard, statusText, switchOnlineShopEnabled, titleText);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so the message names
    // the view rather than printing a number.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is an unchecked NullPointerException, so it propagates out of inflate or bind to
    // the caller unless caught there.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
