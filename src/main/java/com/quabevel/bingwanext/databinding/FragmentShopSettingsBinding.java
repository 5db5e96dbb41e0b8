/*
 * Binds the views of the FRAGMENT_SHOP_SETTINGS layout, whose root is a NestedScrollView, to typed
 * public fields. The two inflate overloads inflate that layout and hand the root to bind. bind
 * looks up every required child by resource ID in the order the fields are declared, and calls the
 * private constructor only when all lookups succeed. A missing view stops the lookups at once and
 * is reported by name in a NullPointerException. Each field is read from the ID of the same name,
 * and many fields share a view class, so the argument order in bind is what ties views to fields.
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class FragmentShopSettingsBinding {
  /**
   * Private root, typed NestedScrollView so that getRoot returns it without a cast. bind casts the
   * given root to that class, so a layout with another root class fails with a ClassCastException.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * etBankType, etFrontEndUrl and etUserShop are separate edit texts, each from its own ID.
   * FragmentShopOnlineSettingsBinding reads the etUserShop ID into a field it names etFrontEndUrl,
   * so the same field name refers to different IDs across the two bindings.
   */
  @NonNull
  public final TextInputEditText etBankType;

  @NonNull
  public final TextInputEditText etFrontEndUrl;

  @NonNull
  public final TextInputEditText etUserShop;

  @NonNull
  public final MaterialCardView contactsCard;

  @NonNull
  public final LinearLayout contactsHeader;

  @NonNull
  public final TextView contactsSubtitle;

  @NonNull
  public final TextView contactsTitle;

  @NonNull
  public final TextView contactsValue;

  /**
   * deliveryCard shares its ID with the field five of FragmentShopOnlineSettingsBinding. Each
   * binding looks only under its own root, so a view in one layout never fills a field of the
   * other.
   */
  @NonNull
  public final MaterialCardView deliveryCard;

  /**
   * ivPrinterSettings, llPrinterSettings and tvPrinterSettings are an ImageView, a LinearLayout
   * and a TextView, each looked up on its own; bind does not check that one contains another.
   */
  @NonNull
  public final ImageView ivPrinterSettings;

  @NonNull
  public final LinearLayout llPrinterSettings;

  @NonNull
  public final TextView tvPrinterSettings;

  /**
   * recyclerView and recycler are distinct RecyclerView fields from distinct IDs, and bind fails
   * unless both exist.
   */
  @NonNull
  public final RecyclerView recyclerView;

  /**
   * rootDeliverySettings, rootShopSmsSettings, rootStocks, rootTransactions and rootUserShop are
   * LinearLayout children found by ID. Despite their names, none of them is the binding's root,
   * which getRoot returns.
   */
  @NonNull
  public final LinearLayout rootDeliverySettings;

  @NonNull
  public final LinearLayout rootShopSmsSettings;

  @NonNull
  public final LinearLayout rootStocks;

  @NonNull
  public final LinearLayout rootTransactions;

  @NonNull
  public final LinearLayout rootUserShop;

  /**
   * Every switch field in this class is typed SwitchMaterial, so each view under those IDs must be
   * that class or a subclass, or bind throws ClassCastException at that lookup.
   */
  @NonNull
  public final SwitchMaterial switchAutoApproveTransactions;

  @NonNull
  public final SwitchMaterial switchBlockUnregistered;

  @NonNull
  public final SwitchMaterial switchDeliveryActive;

  @NonNull
  public final SwitchMaterial switchEnableManualTransactions;

  @NonNull
  public final SwitchMaterial switchMultipleStocks;

  @NonNull
  public final SwitchMaterial switchRequirePayment;

  @NonNull
  public final SwitchMaterial switchSecurity;

  /**
   * tilBankType, tilFrontEndUrl and tilUserShop are typed TextInputLayout and looked up separately
   * from the edit text fields; bind does not link any layout to an edit text.
   */
  @NonNull
  public final TextInputLayout tilBankType;

  @NonNull
  public final TextInputLayout tilFrontEndUrl;

  @NonNull
  public final TextInputLayout tilUserShop;

  @NonNull
  public final SwitchMaterial debugSwitch;

  /**
   * editBuyGoodsNumber, editMpesaPhoneNumber and editSupportContact are TextInputEditText like the
   * et fields, so the same cast rule applies, and each is looked up by its own ID.
   */
  @NonNull
  public final TextInputEditText editBuyGoodsNumber;

  @NonNull
  public final TextInputEditText editMpesaPhoneNumber;

  @NonNull
  public final TextInputEditText editSupportContact;

  @NonNull
  public final MaterialCardView expiryCard;

  /**
   * firstInputLayout and secondInputLayout, like the card fields expiryCard and secondCard, come
   * from IDs of the same names, and bind requires all of them.
   */
  @NonNull
  public final TextInputLayout firstInputLayout;

  @NonNull
  public final LinearLayout firstLayout;

  /**
   * firstLayout, footerLayout, groupLayout, itemLayout, optionLayout, rowLayout and sectionLayout
   * are plain LinearLayout fields required by bind; their lookups run in this declared order.
   */
  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final LinearLayout groupLayout;

  @NonNull
  public final LinearLayout itemLayout;

  @NonNull
  public final ImageView keywordEditIcon;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final LinearLayout optionLayout;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final LinearLayout rowLayout;

  @NonNull
  public final MaterialCardView secondCard;

  @NonNull
  public final TextInputLayout secondInputLayout;

  @NonNull
  public final LinearLayout sectionLayout;

  @NonNull
  public final SwitchMaterial switchBuyGoods;

  @NonNull
  public final SwitchMaterial switchDirectOrder;

  @NonNull
  public final SwitchMaterial switchEnabled;

  @NonNull
  public final SwitchMaterial switchMenuKeyword;

  @NonNull
  public final SwitchMaterial switchMpesaPhone;

  @NonNull
  public final SwitchMaterial testSwitch;

  /**
   * titleText is also an ID read by FragmentShopOnlineSettingsBinding, as are editSupportContact,
   * recycler and tilUserShop; each of the two bindings resolves them only within its own root.
   */
  @NonNull
  public final TextView titleText;

  /**
   * Private, so instances come only from bind, and each argument is stored unchanged. Fourteen
   * parameters are SwitchMaterial and fourteen are LinearLayout, so swapping two arguments of one
   * type in the call from bind still compiles but attaches the wrong views.
   */
  private FragmentShopSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull TextInputEditText etBankType, @NonNull TextInputEditText etFrontEndUrl,
      @NonNull TextInputEditText etUserShop, @NonNull MaterialCardView contactsCard,
      @NonNull LinearLayout contactsHeader, @NonNull TextView contactsSubtitle,
      @NonNull TextView contactsTitle, @NonNull TextView contactsValue,
      @NonNull MaterialCardView deliveryCard, @NonNull ImageView ivPrinterSettings,
      @NonNull LinearLayout llPrinterSettings, @NonNull TextView tvPrinterSettings,
      @NonNull RecyclerView recyclerView, @NonNull LinearLayout rootDeliverySettings,
      @NonNull LinearLayout rootShopSmsSettings, @NonNull LinearLayout rootStocks,
      @NonNull LinearLayout rootTransactions, @NonNull LinearLayout rootUserShop,
      @NonNull SwitchMaterial switchAutoApproveTransactions,
      @NonNull SwitchMaterial switchBlockUnregistered, @NonNull SwitchMaterial switchDeliveryActive,
      @NonNull SwitchMaterial switchEnableManualTransactions,
      @NonNull SwitchMaterial switchMultipleStocks, @NonNull SwitchMaterial switchRequirePayment,
      @NonNull SwitchMaterial switchSecurity, @NonNull TextInputLayout tilBankType,
      @NonNull TextInputLayout tilFrontEndUrl, @NonNull TextInputLayout tilUserShop,
      @NonNull SwitchMaterial debugSwitch, @NonNull TextInputEditText editBuyGoodsNumber,
      @NonNull TextInputEditText editMpesaPhoneNumber, @NonNull TextInputEditText editSupportContact,
      @NonNull MaterialCardView expiryCard, @NonNull TextInputLayout firstInputLayout,
      @NonNull LinearLayout firstLayout, @NonNull LinearLayout footerLayout,
      @NonNull LinearLayout groupLayout, @NonNull LinearLayout itemLayout,
      @NonNull ImageView keywordEditIcon, @NonNull TextView labelText,
      @NonNull LinearLayout optionLayout, @NonNull RecyclerView recycler,
      @NonNull LinearLayout rowLayout, @NonNull MaterialCardView secondCard,
      @NonNull TextInputLayout secondInputLayout, @NonNull LinearLayout sectionLayout,
      @NonNull SwitchMaterial switchBuyGoods, @NonNull SwitchMaterial switchDirectOrder,
      @NonNull SwitchMaterial switchEnabled, @NonNull SwitchMaterial switchMenuKeyword,
      @NonNull SwitchMaterial switchMpesaPhone, @NonNull SwitchMaterial testSwitch,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.etBankType = etBankType;
    this.etFrontEndUrl = etFrontEndUrl;
    this.etUserShop = etUserShop;
    this.contactsCard = contactsCard;
    this.contactsHeader = contactsHeader;
    this.contactsSubtitle = contactsSubtitle;
    this.contactsTitle = contactsTitle;
    this.contactsValue = contactsValue;
    this.deliveryCard = deliveryCard;
    this.ivPrinterSettings = ivPrinterSettings;
    this.llPrinterSettings = llPrinterSettings;
    this.tvPrinterSettings = tvPrinterSettings;
    this.recyclerView = recyclerView;
    this.rootDeliverySettings = rootDeliverySettings;
    this.rootShopSmsSettings = rootShopSmsSettings;
    this.rootStocks = rootStocks;
    this.rootTransactions = rootTransactions;
    this.rootUserShop = rootUserShop;
    this.switchAutoApproveTransactions = switchAutoApproveTransactions;
    this.switchBlockUnregistered = switchBlockUnregistered;
    this.switchDeliveryActive = switchDeliveryActive;
    this.switchEnableManualTransactions = switchEnableManualTransactions;
    this.switchMultipleStocks = switchMultipleStocks;
    this.switchRequirePayment = switchRequirePayment;
    this.switchSecurity = switchSecurity;
    this.tilBankType = tilBankType;
    this.tilFrontEndUrl = tilFrontEndUrl;
    this.tilUserShop = tilUserShop;
    this.debugSwitch = debugSwitch;
    this.editBuyGoodsNumber = editBuyGoodsNumber;
    this.editMpesaPhoneNumber = editMpesaPhoneNumber;
    this.editSupportContact = editSupportContact;
    this.expiryCard = expiryCard;
    this.firstInputLayout = firstInputLayout;
    this.firstLayout = firstLayout;
    this.footerLayout = footerLayout;
    this.groupLayout = groupLayout;
    this.itemLayout = itemLayout;
    this.keywordEditIcon = keywordEditIcon;
    this.labelText = labelText;
    this.optionLayout = optionLayout;
    this.recycler = recycler;
    this.rowLayout = rowLayout;
    this.secondCard = secondCard;
    this.secondInputLayout = secondInputLayout;
    this.sectionLayout = sectionLayout;
    this.switchBuyGoods = switchBuyGoods;
    this.switchDirectOrder = switchDirectOrder;
    this.switchEnabled = switchEnabled;
    this.switchMenuKeyword = switchMenuKeyword;
    this.switchMpesaPhone = switchMpesaPhone;
    this.testSwitch = testSwitch;
    this.titleText = titleText;
  }

  /**
   * Returns the NestedScrollView given to bind; the field is final, so every call yields that same
   * instance.
   */
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false, so the root gets no layout parameters
   * from a container when it is inflated.
   */
  @NonNull
  public static FragmentShopSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot always false, so the inflater returns the layout root itself rather
   * than parent, while a non-null parent still supplies the root's layout parameters. Attachment
   * is then done by hand.
   */
  @NonNull
  public static FragmentShopSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutIds.FRAGMENT_SHOP_SETTINGS, parent, false);
    // A true attachToParent with a null parent throws a NullPointerException at addView, so null
    // is usable only with attachToParent false.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing view throws while the root is already a child of
    // parent.
    return bind(root);
  }

  /**
   * Accepts any view whose tree has the required IDs, not only one from inflate. Children are
   * matched by ID, so moving views within the layout keeps the fields correct.
   */
  @NonNull
  public static FragmentShopSettingsBinding bind(@NonNull View rootView) {
    // Declared before the labeled block so that the value set just before a failed lookup is still
    // readable after the break.
    int id;
    // Any null lookup breaks out of this block and skips the return, so control reaching the code
    // below means a view was missing. If several are missing, only the first one in this order is
    // named.
    missingId: {
      // id is always assigned before its lookup, so at any break it matches the view that was not
      // found.
      id = ResourceIds.etBankType;
      // The generic findChildViewById result is cast on assignment, so a view of another class
      // under this ID throws ClassCastException here instead of returning null.
      TextInputEditText etBankType = ViewBindings.findChildViewById(rootView, id);
      if (etBankType == null) {
        break missingId;
      }

      id = ResourceIds.etFrontEndUrl;
      TextInputEditText etFrontEndUrl = ViewBindings.findChildViewById(rootView, id);
      if (etFrontEndUrl == null) {
        break missingId;
      }

      id = ResourceIds.etUserShop;
      TextInputEditText etUserShop = ViewBindings.findChildViewById(rootView, id);
      if (etUserShop == null) {
        break missingId;
      }

      id = ResourceIds.contactsCard;
      MaterialCardView contactsCard = ViewBindings.findChildViewById(rootView, id);
      if (contactsCard == null) {
        break missingId;
      }

      id = ResourceIds.contactsHeader;
      LinearLayout contactsHeader = ViewBindings.findChildViewById(rootView, id);
      if (contactsHeader == null) {
        break missingId;
      }

      id = ResourceIds.contactsSubtitle;
      TextView contactsSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (contactsSubtitle == null) {
        break missingId;
      }

      id = ResourceIds.contactsTitle;
      TextView contactsTitle = ViewBindings.findChildViewById(rootView, id);
      if (contactsTitle == null) {
        break missingId;
      }

      id = ResourceIds.contactsValue;
      TextView contactsValue = ViewBindings.findChildViewById(rootView, id);
      if (contactsValue == null) {
        break missingId;
      }

      id = ResourceIds.deliveryCard;
      MaterialCardView deliveryCard = ViewBindings.findChildViewById(rootView, id);
      if (deliveryCard == null) {
        break missingId;
      }

      id = ResourceIds.ivPrinterSettings;
      ImageView ivPrinterSettings = ViewBindings.findChildViewById(rootView, id);
      if (ivPrinterSettings == null) {
        break missingId;
      }

      id = ResourceIds.llPrinterSettings;
      LinearLayout llPrinterSettings = ViewBindings.findChildViewById(rootView, id);
      if (llPrinterSettings == null) {
        break missingId;
      }

      id = ResourceIds.tvPrinterSettings;
      TextView tvPrinterSettings = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterSettings == null) {
        break missingId;
      }

      id = ResourceIds.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ResourceIds.rootDeliverySettings;
      LinearLayout rootDeliverySettings = ViewBindings.findChildViewById(rootView, id);
      if (rootDeliverySettings == null) {
        break missingId;
      }

      id = ResourceIds.rootShopSmsSettings;
      LinearLayout rootShopSmsSettings = ViewBindings.findChildViewById(rootView, id);
      if (rootShopSmsSettings == null) {
        break missingId;
      }

      id = ResourceIds.rootStocks;
      LinearLayout rootStocks = ViewBindings.findChildViewById(rootView, id);
      if (rootStocks == null) {
        break missingId;
      }

      id = ResourceIds.rootTransactions;
      LinearLayout rootTransactions = ViewBindings.findChildViewById(rootView, id);
      if (rootTransactions == null) {
        break missingId;
      }

      id = ResourceIds.rootUserShop;
      LinearLayout rootUserShop = ViewBindings.findChildViewById(rootView, id);
      if (rootUserShop == null) {
        break missingId;
      }

      // The seven switch lookups from here to switchSecurity run before debugSwitch and the later
      // switches. For a layout missing switches from both groups, the message names one from this
      // group.
      id = ResourceIds.switchAutoApproveTransactions;
      SwitchMaterial switchAutoApproveTransactions = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoApproveTransactions == null) {
        break missingId;
      }

      id = ResourceIds.switchBlockUnregistered;
      SwitchMaterial switchBlockUnregistered = ViewBindings.findChildViewById(rootView, id);
      if (switchBlockUnregistered == null) {
        break missingId;
      }

      id = ResourceIds.switchDeliveryActive;
      SwitchMaterial switchDeliveryActive = ViewBindings.findChildViewById(rootView, id);
      if (switchDeliveryActive == null) {
        break missingId;
      }

      id = ResourceIds.switchEnableManualTransactions;
      SwitchMaterial switchEnableManualTransactions = ViewBindings.findChildViewById(rootView, id);
      if (switchEnableManualTransactions == null) {
        break missingId;
      }

      id = ResourceIds.switchMultipleStocks;
      SwitchMaterial switchMultipleStocks = ViewBindings.findChildViewById(rootView, id);
      if (switchMultipleStocks == null) {
        break missingId;
      }

      id = ResourceIds.switchRequirePayment;
      SwitchMaterial switchRequirePayment = ViewBindings.findChildViewById(rootView, id);
      if (switchRequirePayment == null) {
        break missingId;
      }

      id = ResourceIds.switchSecurity;
      SwitchMaterial switchSecurity = ViewBindings.findChildViewById(rootView, id);
      if (switchSecurity == null) {
        break missingId;
      }

      id = ResourceIds.tilBankType;
      TextInputLayout tilBankType = ViewBindings.findChildViewById(rootView, id);
      if (tilBankType == null) {
        break missingId;
      }

      id = ResourceIds.tilFrontEndUrl;
      TextInputLayout tilFrontEndUrl = ViewBindings.findChildViewById(rootView, id);
      if (tilFrontEndUrl == null) {
        break missingId;
      }

      id = ResourceIds.tilUserShop;
      TextInputLayout tilUserShop = ViewBindings.findChildViewById(rootView, id);
      if (tilUserShop == null) {
        break missingId;
      }

      id = ResourceIds.debugSwitch;
      SwitchMaterial debugSwitch = ViewBindings.findChildViewById(rootView, id);
      if (debugSwitch == null) {
        break missingId;
      }

      id = ResourceIds.editBuyGoodsNumber;
      TextInputEditText editBuyGoodsNumber = ViewBindings.findChildViewById(rootView, id);
      if (editBuyGoodsNumber == null) {
        break missingId;
      }

      id = ResourceIds.editMpesaPhoneNumber;
      TextInputEditText editMpesaPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (editMpesaPhoneNumber == null) {
        break missingId;
      }

      id = ResourceIds.editSupportContact;
      TextInputEditText editSupportContact = ViewBindings.findChildViewById(rootView, id);
      if (editSupportContact == null) {
        break missingId;
      }

      id = ResourceIds.expiryCard;
      MaterialCardView expiryCard = ViewBindings.findChildViewById(rootView, id);
      if (expiryCard == null) {
        break missingId;
      }

      id = ResourceIds.firstInputLayout;
      TextInputLayout firstInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstInputLayout == null) {
        break missingId;
      }

      id = ResourceIds.firstLayout;
      LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = ResourceIds.footerLayout;
      LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = ResourceIds.groupLayout;
      LinearLayout groupLayout = ViewBindings.findChildViewById(rootView, id);
      if (groupLayout == null) {
        break missingId;
      }

      id = ResourceIds.itemLayout;
      LinearLayout itemLayout = ViewBindings.findChildViewById(rootView, id);
      if (itemLayout == null) {
        break missingId;
      }

      id = ResourceIds.keywordEditIcon;
      ImageView keywordEditIcon = ViewBindings.findChildViewById(rootView, id);
      if (keywordEditIcon == null) {
        break missingId;
      }

      id = ResourceIds.labelText;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = ResourceIds.optionLayout;
      LinearLayout optionLayout = ViewBindings.findChildViewById(rootView, id);
      if (optionLayout == null) {
        break missingId;
      }

      // This recycler lookup is separate from the recyclerView lookup above. The two IDs must name
      // different views for the fields to differ, but bind does not check that.
      id = ResourceIds.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = ResourceIds.rowLayout;
      LinearLayout rowLayout = ViewBindings.findChildViewById(rootView, id);
      if (rowLayout == null) {
        break missingId;
      }

      id = ResourceIds.secondCard;
      MaterialCardView secondCard = ViewBindings.findChildViewById(rootView, id);
      if (secondCard == null) {
        break missingId;
      }

      id = ResourceIds.secondInputLayout;
      TextInputLayout secondInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondInputLayout == null) {
        break missingId;
      }

      id = ResourceIds.sectionLayout;
      LinearLayout sectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (sectionLayout == null) {
        break missingId;
      }

      id = ResourceIds.switchBuyGoods;
      SwitchMaterial switchBuyGoods = ViewBindings.findChildViewById(rootView, id);
      if (switchBuyGoods == null) {
        break missingId;
      }

      id = ResourceIds.switchDirectOrder;
      SwitchMaterial switchDirectOrder = ViewBindings.findChildViewById(rootView, id);
      if (switchDirectOrder == null) {
        break missingId;
      }

      id = ResourceIds.switchEnabled;
      SwitchMaterial switchEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchEnabled == null) {
        break missingId;
      }

      id = ResourceIds.switchMenuKeyword;
      SwitchMaterial switchMenuKeyword = ViewBindings.findChildViewById(rootView, id);
      if (switchMenuKeyword == null) {
        break missingId;
      }

      id = ResourceIds.switchMpesaPhone;
      SwitchMaterial switchMpesaPhone = ViewBindings.findChildViewById(rootView, id);
      if (switchMpesaPhone == null) {
        break missingId;
      }

      id = ResourceIds.testSwitch;
      SwitchMaterial testSwitch = ViewBindings.findChildViewById(rootView, id);
      if (testSwitch == null) {
        break missingId;
      }

      // titleText is the last lookup, so a layout missing only this view runs every other lookup
      // before failing.
      id = ResourceIds.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only when every lookup found a view. The NestedScrollView cast is the last check,
      // and each argument must sit at the same position as its constructor parameter.
      return new FragmentShopSettingsBinding((NestedScrollView) rootView, etBankType, etFrontEndUrl,
          etUserShop, contactsCard, contactsHeader, contactsSubtitle, contactsTitle, contactsValue,
          deliveryCard, ivPrinterSettings, llPrinterSettings, tvPrinterSettings, recyclerView,
          rootDeliverySettings, rootShopSmsSettings, rootStocks, rootTransactions, rootUserShop,
          switchAutoApproveTransactions, switchBlockUnregistered, switchDeliveryActive,
          switchEnableManualTransactions, switchMultipleStocks, switchRequirePayment,
          switchSecurity, tilBankType, tilFrontEndUrl, tilUserShop, debugSwitch, editBuyGoodsNumber,
          editMpesaPhoneNumber, editSupportContact, expiryCard, firstInputLayout, firstLayout,
          footerLayout, groupLayout, itemLayout, keywordEditIcon, labelText, optionLayout, recycler,
          rowLayout, secondCard, secondInputLayout, sectionLayout, switchBuyGoods, switchDirectOrder,
          switchEnabled, switchMenuKeyword, switchMpesaPhone, testSwitch, titleText);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so the message
    // identifies the missing view by name.
    String missingId = rootView.getResources().getResourceName(id);
    // The unchecked NullPointerException leaves inflate or bind, so a layout missing any required
    // ID fails at binding time instead of when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
