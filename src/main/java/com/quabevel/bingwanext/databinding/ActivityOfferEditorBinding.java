/*
 * Turns the offer editor layout into one object holding a typed, final reference to each view a
 * caller needs, so lookups happen once instead of at every use. Control runs from either inflate
 * overload through bind to the private constructor. inflate builds the tree from
 * LayoutIds.activity_offer_editor, bind searches beneath that tree's root for each required
 * ResourceIds constant in a fixed order, and the constructor only stores what bind found. No view
 * is optional: the first id bind cannot find ends it with a NullPointerException, so any instance
 * that exists has all of its fields set. Instances hold no other state and do not change after
 * construction.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.res.LayoutIds;
import app.res.ResourceIds;

/**
 * Final with a private constructor, so the only way to obtain an instance is bind, which both
 * inflate overloads call after inflating.
 */
public final class ActivityOfferEditorBinding {
  /**
   * Root of the bound tree, reachable only through getRoot. bind casts the view it is given to
   * CoordinatorLayout, so a layout whose top element is some other class passes every child lookup
   * and then fails with ClassCastException at the return.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Every public field below points to a view found under the root by a ResourceIds constant in
   * bind. They are final and public, so callers read them directly. A fresh inflation of the
   * layout needs a fresh binding, since no field can be pointed at new views.
   */
  @NonNull
  public final TextView advancedSettingsTitle;

  @NonNull
  public final LinearLayout advancedSettingsContent;

  /**
   * The button fields are MaterialButton, so the layout must declare that class or a subclass at
   * each of these ids. A plain Button under the same id passes the null check in bind and then
   * fails on the typed assignment there.
   */
  @NonNull
  public final MaterialButton buttonCancel;

  @NonNull
  public final MaterialButton buttonDelete;

  @NonNull
  public final MaterialButton buttonPreview;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final MaterialButton buttonTestCode;

  /**
   * MaterialCardView lookups follow the same type rule as the buttons: having a view under the id
   * is not enough, it must also be a MaterialCardView.
   */
  @NonNull
  public final MaterialCardView cardAdvancedSettings;

  @NonNull
  public final MaterialCardView cardBasicInfo;

  @NonNull
  public final TextView codePreviewText;

  /**
   * The six container fields are all LinearLayout and sit next to each other in the constructor,
   * so their argument order in bind is the only thing keeping each field tied to its own view.
   */
  @NonNull
  public final LinearLayout basicFieldsContainer;

  @NonNull
  public final LinearLayout bundleFieldsContainer;

  @NonNull
  public final LinearLayout codeFieldsContainer;

  @NonNull
  public final LinearLayout customFieldsContainer;

  @NonNull
  public final LinearLayout detailsContainer;

  @NonNull
  public final LinearLayout extraFieldsContainer;

  /**
   * Plain ImageView references. bind sets no listener, drawable or state on any view; it only
   * finds them.
   */
  @NonNull
  public final ImageView expandAdvancedIcon;

  @NonNull
  public final ImageView expandBasicIcon;

  /**
   * Text input comes in two halves kept as separate fields: the TextInputEditText that holds the
   * text, such as amountInput, and the TextInputLayout around it, such as layoutAmount. bind finds
   * each by its own id and never checks that one sits inside the other.
   */
  @NonNull
  public final TextInputEditText amountInput;

  /**
   * A MaterialAutoCompleteTextView rather than a plain edit text. The binding sets no adapter on
   * it, so any list of choices comes from outside this class.
   */
  @NonNull
  public final MaterialAutoCompleteTextView categoryDropdown;

  @NonNull
  public final TextInputEditText codeInput;

  @NonNull
  public final MaterialAutoCompleteTextView dataUnitDropdown;

  @NonNull
  public final TextInputEditText descriptionInput;

  /**
   * Thirteen TextInputLayout fields follow in a row, all of one type, which is where a misordered
   * constructor argument would be hardest to notice.
   */
  @NonNull
  public final TextInputLayout layoutAmount;

  @NonNull
  public final TextInputLayout layoutCategory;

  @NonNull
  public final TextInputLayout layoutCode;

  @NonNull
  public final TextInputLayout layoutDataUnit;

  @NonNull
  public final TextInputLayout layoutDescription;

  @NonNull
  public final TextInputLayout layoutDuration;

  @NonNull
  public final TextInputLayout layoutMinutes;

  @NonNull
  public final TextInputLayout layoutName;

  @NonNull
  public final TextInputLayout layoutPrice;

  @NonNull
  public final TextInputLayout layoutSmsCount;

  @NonNull
  public final TextInputLayout layoutTitle;

  @NonNull
  public final TextInputLayout layoutUssdCode;

  @NonNull
  public final TextInputLayout layoutValidity;

  /**
   * Eight TextInputEditText fields of one type in a row, with the same ordering risk as the
   * layouts above them.
   */
  @NonNull
  public final TextInputEditText durationInput;

  @NonNull
  public final TextInputEditText minutesInput;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputEditText priceInput;

  @NonNull
  public final TextInputEditText smsCountInput;

  @NonNull
  public final TextInputEditText titleInput;

  @NonNull
  public final TextInputEditText ussdCodeInput;

  @NonNull
  public final TextInputEditText validityInput;

  @NonNull
  public final LinearLayout optionsLayout;

  /**
   * The RadioGroup and the four RadioButton fields after it are separate lookups from the root.
   * bind does not require the buttons to be children of this group, only that each id exists
   * somewhere under the root.
   */
  @NonNull
  public final RadioGroup offerTypeGroup;

  @NonNull
  public final RadioButton radioAirtime;

  @NonNull
  public final RadioButton radioData;

  @NonNull
  public final RadioButton radioMinutes;

  @NonNull
  public final RadioButton radioSms;

  /**
   * Three LinearLayout section fields. Their visibility and content are whatever the layout
   * declares, since bind changes nothing.
   */
  @NonNull
  public final LinearLayout sectionData;

  @NonNull
  public final LinearLayout sectionMinutes;

  @NonNull
  public final LinearLayout sectionSms;

  @NonNull
  public final TextView textCategoryHint;

  @NonNull
  public final TextView textCodeHint;

  @NonNull
  public final TextView textPricePreview;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textSummary;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final TextView textValidityHint;

  /**
   * SwitchMaterial from the Material library, so a platform Switch or a SwitchCompat under this id
   * would fail the typed assignment in bind.
   */
  @NonNull
  public final SwitchMaterial switchActive;

  /**
   * This is the androidx.appcompat Toolbar, not android.widget.Toolbar. The layout element must be
   * the appcompat class or a subclass for bind to succeed.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Fields from here to the end are declared after the toolbar but follow the same rule: each one
   * is required, and a layout without any of them cannot be bound at all.
   */
  @NonNull
  public final TextView badgeRecoveryCount;

  @NonNull
  public final LinearLayout bannerAutoRepair;

  /**
   * The btn-prefixed buttons are the same MaterialButton type as the button-prefixed ones; the
   * prefix makes no difference anywhere in this class.
   */
  @NonNull
  public final MaterialButton btnApplyRepair;

  @NonNull
  public final MaterialButton btnClearWindow;

  @NonNull
  public final MaterialButton btnRelearn;

  @NonNull
  public final MaterialButton btnResetTemplate;

  @NonNull
  public final MaterialButton buttonCreate;

  /**
   * Two MaterialCardView fields. Like all others they are required, so a layout that leaves either
   * card out cannot use this binding.
   */
  @NonNull
  public final MaterialCardView cardUssdIntelligence;

  @NonNull
  public final MaterialCardView cardWorkerWarning;

  /**
   * Chip has its own Material class, so this id must be declared on a Chip, not on a generic
   * button or text view.
   */
  @NonNull
  public final Chip chipConfidence;

  /**
   * Six LinearLayout fields stand back to back here, from containerLearnedSteps through
   * headerRecoveryLog. They are adjacent in the constructor too, another place where swapped
   * arguments would still compile.
   */
  @NonNull
  public final LinearLayout containerLearnedSteps;

  @NonNull
  public final LinearLayout containerRecoveryEvents;

  @NonNull
  public final LinearLayout contentLearnedPath;

  @NonNull
  public final LinearLayout contentRecoveryLog;

  @NonNull
  public final LinearLayout headerLearnedPath;

  @NonNull
  public final LinearLayout headerRecoveryLog;

  @NonNull
  public final ImageView iconLearnedPath;

  @NonNull
  public final ImageView iconRecoveryLog;

  /**
   * Most input fields below are TextInputEditText, while inputCategory and inputDeliveryMethod are
   * MaterialAutoCompleteTextView. Swapping one of those two with an edit text in the constructor
   * call fails to compile, but swapping two edit texts does not.
   */
  @NonNull
  public final TextInputEditText inputAlternativeTemplate;

  @NonNull
  public final MaterialAutoCompleteTextView inputCategory;

  @NonNull
  public final TextInputEditText inputCommission;

  @NonNull
  public final MaterialAutoCompleteTextView inputDeliveryMethod;

  @NonNull
  public final TextInputEditText inputFallbackOffer;

  @NonNull
  public final TextInputEditText inputKeyword;

  @NonNull
  public final TextInputEditText inputName;

  @NonNull
  public final TextInputEditText inputPrice;

  @NonNull
  public final TextInputEditText inputSafPrice;

  @NonNull
  public final TextInputEditText inputTopUpOffers;

  @NonNull
  public final TextInputEditText inputUssdTemplate;

  @NonNull
  public final TextInputEditText inputWindowEnd;

  @NonNull
  public final TextInputEditText inputWindowStart;

  /**
   * Unlike the other layout-prefixed fields, which are TextInputLayout, this one is typed
   * LinearLayout. Code that treats every layout field as a text input wrapper would not compile
   * against it.
   */
  @NonNull
  public final LinearLayout layoutActiveTemplate;

  @NonNull
  public final TextInputLayout layoutAlternativeTemplate;

  @NonNull
  public final TextInputLayout layoutCommission;

  @NonNull
  public final TextInputLayout layoutDeliveryMethod;

  @NonNull
  public final TextInputLayout layoutFallbackOffer;

  @NonNull
  public final TextInputLayout layoutKeyword;

  @NonNull
  public final TextInputLayout layoutSafPrice;

  @NonNull
  public final TextInputLayout layoutTopUpOffers;

  @NonNull
  public final TextInputLayout layoutUssdTemplate;

  @NonNull
  public final TextInputLayout layoutWindowEnd;

  @NonNull
  public final TextInputLayout layoutWindowStart;

  /**
   * The recovery RadioGroup and its four buttons follow the same rule as offerTypeGroup: each is
   * found by its own id, with no check that the buttons belong to the group.
   */
  @NonNull
  public final RadioGroup radioGroupRecovery;

  @NonNull
  public final RadioButton radioRecoveryFallback;

  @NonNull
  public final RadioButton radioRecoveryNone;

  @NonNull
  public final RadioButton radioRecoveryReschedule;

  @NonNull
  public final RadioButton radioRecoveryTopUp;

  @NonNull
  public final LinearLayout sectionAutoFallback;

  @NonNull
  public final LinearLayout sectionAutoTopUp;

  @NonNull
  public final TextView textActiveTemplate;

  @NonNull
  public final TextView textAutoRepair;

  @NonNull
  public final TextView textFallbackInfo;

  @NonNull
  public final TextView textKeywordDiscovered;

  @NonNull
  public final TextView textLastVerified;

  @NonNull
  public final TextView textNoRecoveryEvents;

  @NonNull
  public final TextView textTopUpInfo;

  /**
   * Arguments are positional, and bind passes its locals in exactly this order. Many neighbours
   * share a type, so two swapped arguments still compile yet point a field at the wrong view.
   * Adding a view takes six matching edits: the field, the parameter, the assignment, the lookup
   * and null check in bind, and the argument in the same slot of the return.
   */
  private ActivityOfferEditorBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView advancedSettingsTitle, @NonNull LinearLayout advancedSettingsContent,
      @NonNull MaterialButton buttonCancel, @NonNull MaterialButton buttonDelete,
      @NonNull MaterialButton buttonPreview, @NonNull MaterialButton buttonSave,
      @NonNull MaterialButton buttonTestCode, @NonNull MaterialCardView cardAdvancedSettings,
      @NonNull MaterialCardView cardBasicInfo, @NonNull TextView codePreviewText,
      @NonNull LinearLayout basicFieldsContainer, @NonNull LinearLayout bundleFieldsContainer,
      @NonNull LinearLayout codeFieldsContainer, @NonNull LinearLayout customFieldsContainer,
      @NonNull LinearLayout detailsContainer, @NonNull LinearLayout extraFieldsContainer,
      @NonNull ImageView expandAdvancedIcon, @NonNull ImageView expandBasicIcon,
      @NonNull TextInputEditText amountInput,
      @NonNull MaterialAutoCompleteTextView categoryDropdown,
      @NonNull TextInputEditText codeInput,
      @NonNull MaterialAutoCompleteTextView dataUnitDropdown,
      @NonNull TextInputEditText descriptionInput, @NonNull TextInputLayout layoutAmount,
      @NonNull TextInputLayout layoutCategory, @NonNull TextInputLayout layoutCode,
      @NonNull TextInputLayout layoutDataUnit, @NonNull TextInputLayout layoutDescription,
      @NonNull TextInputLayout layoutDuration, @NonNull TextInputLayout layoutMinutes,
      @NonNull TextInputLayout layoutName, @NonNull TextInputLayout layoutPrice,
      @NonNull TextInputLayout layoutSmsCount, @NonNull TextInputLayout layoutTitle,
      @NonNull TextInputLayout layoutUssdCode, @NonNull TextInputLayout layoutValidity,
      @NonNull TextInputEditText durationInput, @NonNull TextInputEditText minutesInput,
      @NonNull TextInputEditText nameInput, @NonNull TextInputEditText priceInput,
      @NonNull TextInputEditText smsCountInput, @NonNull TextInputEditText titleInput,
      @NonNull TextInputEditText ussdCodeInput, @NonNull TextInputEditText validityInput,
      @NonNull LinearLayout optionsLayout, @NonNull RadioGroup offerTypeGroup,
      @NonNull RadioButton radioAirtime, @NonNull RadioButton radioData,
      @NonNull RadioButton radioMinutes, @NonNull RadioButton radioSms,
      @NonNull LinearLayout sectionData, @NonNull LinearLayout sectionMinutes,
      @NonNull LinearLayout sectionSms, @NonNull TextView textCategoryHint,
      @NonNull TextView textCodeHint, @NonNull TextView textPricePreview,
      @NonNull TextView textStatus, @NonNull TextView textSummary, @NonNull TextView textTitle,
      @NonNull TextView textValidityHint, @NonNull SwitchMaterial switchActive,
      @NonNull Toolbar toolbar, @NonNull TextView badgeRecoveryCount,
      @NonNull LinearLayout bannerAutoRepair, @NonNull MaterialButton btnApplyRepair,
      @NonNull MaterialButton btnClearWindow, @NonNull MaterialButton btnRelearn,
      @NonNull MaterialButton btnResetTemplate, @NonNull MaterialButton buttonCreate,
      @NonNull MaterialCardView cardUssdIntelligence, @NonNull MaterialCardView cardWorkerWarning,
      @NonNull Chip chipConfidence, @NonNull LinearLayout containerLearnedSteps,
      @NonNull LinearLayout containerRecoveryEvents, @NonNull LinearLayout contentLearnedPath,
      @NonNull LinearLayout contentRecoveryLog, @NonNull LinearLayout headerLearnedPath,
      @NonNull LinearLayout headerRecoveryLog, @NonNull ImageView iconLearnedPath,
      @NonNull ImageView iconRecoveryLog, @NonNull TextInputEditText inputAlternativeTemplate,
      @NonNull MaterialAutoCompleteTextView inputCategory,
      @NonNull TextInputEditText inputCommission,
      @NonNull MaterialAutoCompleteTextView inputDeliveryMethod,
      @NonNull TextInputEditText inputFallbackOffer, @NonNull TextInputEditText inputKeyword,
      @NonNull TextInputEditText inputName, @NonNull TextInputEditText inputPrice,
      @NonNull TextInputEditText inputSafPrice, @NonNull TextInputEditText inputTopUpOffers,
      @NonNull TextInputEditText inputUssdTemplate, @NonNull TextInputEditText inputWindowEnd,
      @NonNull TextInputEditText inputWindowStart, @NonNull LinearLayout layoutActiveTemplate,
      @NonNull TextInputLayout layoutAlternativeTemplate, @NonNull TextInputLayout layoutCommission,
      @NonNull TextInputLayout layoutDeliveryMethod, @NonNull TextInputLayout layoutFallbackOffer,
      @NonNull TextInputLayout layoutKeyword, @NonNull TextInputLayout layoutSafPrice,
      @NonNull TextInputLayout layoutTopUpOffers, @NonNull TextInputLayout layoutUssdTemplate,
      @NonNull TextInputLayout layoutWindowEnd, @NonNull TextInputLayout layoutWindowStart,
      @NonNull RadioGroup radioGroupRecovery, @NonNull RadioButton radioRecoveryFallback,
      @NonNull RadioButton radioRecoveryNone, @NonNull RadioButton radioRecoveryReschedule,
      @NonNull RadioButton radioRecoveryTopUp, @NonNull LinearLayout sectionAutoFallback,
      @NonNull LinearLayout sectionAutoTopUp, @NonNull TextView textActiveTemplate,
      @NonNull TextView textAutoRepair, @NonNull TextView textFallbackInfo,
      @NonNull TextView textKeywordDiscovered, @NonNull TextView textLastVerified,
      @NonNull TextView textNoRecoveryEvents, @NonNull TextView textTopUpInfo) {
    // Plain stores with no checks. The @NonNull annotations are not enforced here; it is bind's
    // null checks that keep every field non-null.
    this.rootView = rootView;
    this.advancedSettingsTitle = advancedSettingsTitle;
    this.advancedSettingsContent = advancedSettingsContent;
    this.buttonCancel = buttonCancel;
    this.buttonDelete = buttonDelete;
    this.buttonPreview = buttonPreview;
    this.buttonSave = buttonSave;
    this.buttonTestCode = buttonTestCode;
    this.cardAdvancedSettings = cardAdvancedSettings;
    this.cardBasicInfo = cardBasicInfo;
    this.codePreviewText = codePreviewText;
    this.basicFieldsContainer = basicFieldsContainer;
    this.bundleFieldsContainer = bundleFieldsContainer;
    this.codeFieldsContainer = codeFieldsContainer;
    this.customFieldsContainer = customFieldsContainer;
    this.detailsContainer = detailsContainer;
    this.extraFieldsContainer = extraFieldsContainer;
    this.expandAdvancedIcon = expandAdvancedIcon;
    this.expandBasicIcon = expandBasicIcon;
    this.amountInput = amountInput;
    this.categoryDropdown = categoryDropdown;
    this.codeInput = codeInput;
    this.dataUnitDropdown = dataUnitDropdown;
    this.descriptionInput = descriptionInput;
    this.layoutAmount = layoutAmount;
    this.layoutCategory = layoutCategory;
    this.layoutCode = layoutCode;
    this.layoutDataUnit = layoutDataUnit;
    this.layoutDescription = layoutDescription;
    this.layoutDuration = layoutDuration;
    this.layoutMinutes = layoutMinutes;
    this.layoutName = layoutName;
    this.layoutPrice = layoutPrice;
    this.layoutSmsCount = layoutSmsCount;
    this.layoutTitle = layoutTitle;
    this.layoutUssdCode = layoutUssdCode;
    this.layoutValidity = layoutValidity;
    this.durationInput = durationInput;
    this.minutesInput = minutesInput;
    this.nameInput = nameInput;
    this.priceInput = priceInput;
    this.smsCountInput = smsCountInput;
    this.titleInput = titleInput;
    this.ussdCodeInput = ussdCodeInput;
    this.validityInput = validityInput;
    this.optionsLayout = optionsLayout;
    this.offerTypeGroup = offerTypeGroup;
    this.radioAirtime = radioAirtime;
    this.radioData = radioData;
    this.radioMinutes = radioMinutes;
    this.radioSms = radioSms;
    this.sectionData = sectionData;
    this.sectionMinutes = sectionMinutes;
    this.sectionSms = sectionSms;
    this.textCategoryHint = textCategoryHint;
    this.textCodeHint = textCodeHint;
    this.textPricePreview = textPricePreview;
    this.textStatus = textStatus;
    this.textSummary = textSummary;
    this.textTitle = textTitle;
    this.textValidityHint = textValidityHint;
    this.switchActive = switchActive;
    this.toolbar = toolbar;
    this.badgeRecoveryCount = badgeRecoveryCount;
    this.bannerAutoRepair = bannerAutoRepair;
    this.btnApplyRepair = btnApplyRepair;
    this.btnClearWindow = btnClearWindow;
    this.btnRelearn = btnRelearn;
    this.btnResetTemplate = btnResetTemplate;
    this.buttonCreate = buttonCreate;
    this.cardUssdIntelligence = cardUssdIntelligence;
    this.cardWorkerWarning = cardWorkerWarning;
    this.chipConfidence = chipConfidence;
    this.containerLearnedSteps = containerLearnedSteps;
    this.containerRecoveryEvents = containerRecoveryEvents;
    this.contentLearnedPath = contentLearnedPath;
    this.contentRecoveryLog = contentRecoveryLog;
    this.headerLearnedPath = headerLearnedPath;
    this.headerRecoveryLog = headerRecoveryLog;
    this.iconLearnedPath = iconLearnedPath;
    this.iconRecoveryLog = iconRecoveryLog;
    this.inputAlternativeTemplate = inputAlternativeTemplate;
    this.inputCategory = inputCategory;
    this.inputCommission = inputCommission;
    this.inputDeliveryMethod = inputDeliveryMethod;
    this.inputFallbackOffer = inputFallbackOffer;
    this.inputKeyword = inputKeyword;
    this.inputName = inputName;
    this.inputPrice = inputPrice;
    this.inputSafPrice = inputSafPrice;
    this.inputTopUpOffers = inputTopUpOffers;
    this.inputUssdTemplate = inputUssdTemplate;
    this.inputWindowEnd = inputWindowEnd;
    this.inputWindowStart = inputWindowStart;
    this.layoutActiveTemplate = layoutActiveTemplate;
    this.layoutAlternativeTemplate = layoutAlternativeTemplate;
    this.layoutCommission = layoutCommission;
    this.layoutDeliveryMethod = layoutDeliveryMethod;
    this.layoutFallbackOffer = layoutFallbackOffer;
    this.layoutKeyword = layoutKeyword;
    this.layoutSafPrice = layoutSafPrice;
    this.layoutTopUpOffers = layoutTopUpOffers;
    this.layoutUssdTemplate = layoutUssdTemplate;
    this.layoutWindowEnd = layoutWindowEnd;
    this.layoutWindowStart = layoutWindowStart;
    this.radioGroupRecovery = radioGroupRecovery;
    this.radioRecoveryFallback = radioRecoveryFallback;
    this.radioRecoveryNone = radioRecoveryNone;
    this.radioRecoveryReschedule = radioRecoveryReschedule;
    this.radioRecoveryTopUp = radioRecoveryTopUp;
    this.sectionAutoFallback = sectionAutoFallback;
    this.sectionAutoTopUp = sectionAutoTopUp;
    this.textActiveTemplate = textActiveTemplate;
    this.textAutoRepair = textAutoRepair;
    this.textFallbackInfo = textFallbackInfo;
    this.textKeywordDiscovered = textKeywordDiscovered;
    this.textLastVerified = textLastVerified;
    this.textNoRecoveryEvents = textNoRecoveryEvents;
    this.textTopUpInfo = textTopUpInfo;
  }

  /**
   * Returns the CoordinatorLayout that bind received, the top of the tree all other fields were
   * found beneath; this is the view to attach to a window or parent.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so no layout params come from a container and nothing is attached.
   * The caller must place getRoot() somewhere itself.
   */
  @NonNull
  public static ActivityOfferEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null, because parent.addView is called on it
   * directly with no check.
   */
  @NonNull
  public static ActivityOfferEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, even when a parent is given. The parent then only supplies
    // layout params, and attaching happens in the addView below. That way inflate hands back the
    // layout's own root rather than the parent, which it would return if it attached the view
    // itself.
    View root = inflater.inflate(LayoutIds.activity_offer_editor, parent, false);
    if (attachToParent) {
      // The root is added before bind runs. If bind then throws for a missing view, the root stays
      // attached to parent while no binding is returned.
      parent.addView(root);
    }
    // bind receives the layout's root, not parent, so lookups search beneath that root only.
    return bind(root);
  }

  /**
   * Accepts any already-inflated tree, not only one from inflate. Lookups run in the order written
   * and stop at the first null, so one call reports one missing id even when several are absent.
   * The next missing id surfaces only after the first one is present.
   */
  @NonNull
  public static ActivityOfferEditorBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id still held in id.
    int id;
    // Labeled block: each null check breaks out to the shared throw after it, and the return at
    // the end of the block is the only way past that throw.
    missingId: {
      // id is set before each lookup so that a break leaves that exact id for the message. A new
      // lookup added without first assigning id would report the previous view's id instead of its
      // own.
      id = ResourceIds.advancedSettingsTitle;
      // findChildViewById searches the root's descendants, not the root itself. If rootView is not
      // a ViewGroup it finds nothing, so bind throws naming advancedSettingsTitle. The result type
      // is inferred from the local, so a view that is present under this id but of another class
      // fails with ClassCastException instead of returning null.
      TextView advancedSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      // A null here means no descendant of rootView has the id. The same check follows every
      // lookup, and each one exits through the same break.
      if (advancedSettingsTitle == null) {
        break missingId;
      }

      // One id variable is reused across all lookups so the error path has a single value to read.
      // It is overwritten each time, so only the latest assignment survives a break.
      id = ResourceIds.advancedSettingsContent;
      LinearLayout advancedSettingsContent = ViewBindings.findChildViewById(rootView, id);
      if (advancedSettingsContent == null) {
        break missingId;
      }

      id = ResourceIds.buttonCancel;
      MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = ResourceIds.buttonDelete;
      MaterialButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = ResourceIds.buttonPreview;
      MaterialButton buttonPreview = ViewBindings.findChildViewById(rootView, id);
      if (buttonPreview == null) {
        break missingId;
      }

      id = ResourceIds.buttonSave;
      MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = ResourceIds.buttonTestCode;
      MaterialButton buttonTestCode = ViewBindings.findChildViewById(rootView, id);
      if (buttonTestCode == null) {
        break missingId;
      }

      id = ResourceIds.cardAdvancedSettings;
      MaterialCardView cardAdvancedSettings = ViewBindings.findChildViewById(rootView, id);
      if (cardAdvancedSettings == null) {
        break missingId;
      }

      id = ResourceIds.cardBasicInfo;
      MaterialCardView cardBasicInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardBasicInfo == null) {
        break missingId;
      }

      id = ResourceIds.codePreviewText;
      TextView codePreviewText = ViewBindings.findChildViewById(rootView, id);
      if (codePreviewText == null) {
        break missingId;
      }

      id = ResourceIds.basicFieldsContainer;
      LinearLayout basicFieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (basicFieldsContainer == null) {
        break missingId;
      }

      id = ResourceIds.bundleFieldsContainer;
      LinearLayout bundleFieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (bundleFieldsContainer == null) {
        break missingId;
      }

      id = ResourceIds.codeFieldsContainer;
      LinearLayout codeFieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (codeFieldsContainer == null) {
        break missingId;
      }

      id = ResourceIds.customFieldsContainer;
      LinearLayout customFieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (customFieldsContainer == null) {
        break missingId;
      }

      id = ResourceIds.detailsContainer;
      LinearLayout detailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailsContainer == null) {
        break missingId;
      }

      id = ResourceIds.extraFieldsContainer;
      LinearLayout extraFieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (extraFieldsContainer == null) {
        break missingId;
      }

      id = ResourceIds.expandAdvancedIcon;
      ImageView expandAdvancedIcon = ViewBindings.findChildViewById(rootView, id);
      if (expandAdvancedIcon == null) {
        break missingId;
      }

      id = ResourceIds.expandBasicIcon;
      ImageView expandBasicIcon = ViewBindings.findChildViewById(rootView, id);
      if (expandBasicIcon == null) {
        break missingId;
      }

      // The text input lookups start here. Each TextInputEditText and its TextInputLayout are
      // fetched by different ids at different points, so a layout that keeps one and drops the
      // other still fails bind, naming the one dropped.
      id = ResourceIds.amountInput;
      TextInputEditText amountInput = ViewBindings.findChildViewById(rootView, id);
      if (amountInput == null) {
        break missingId;
      }

      // The inferred type here is MaterialAutoCompleteTextView, so a plain AutoCompleteTextView
      // under categoryDropdown is found but fails the assignment.
      id = ResourceIds.categoryDropdown;
      MaterialAutoCompleteTextView categoryDropdown = ViewBindings.findChildViewById(rootView, id);
      if (categoryDropdown == null) {
        break missingId;
      }

      id = ResourceIds.codeInput;
      TextInputEditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = ResourceIds.dataUnitDropdown;
      MaterialAutoCompleteTextView dataUnitDropdown = ViewBindings.findChildViewById(rootView, id);
      if (dataUnitDropdown == null) {
        break missingId;
      }

      id = ResourceIds.descriptionInput;
      TextInputEditText descriptionInput = ViewBindings.findChildViewById(rootView, id);
      if (descriptionInput == null) {
        break missingId;
      }

      // layoutAmount is looked up after amountInput. This order is only the order of checks and
      // implies nothing about nesting in the layout.
      id = ResourceIds.layoutAmount;
      TextInputLayout layoutAmount = ViewBindings.findChildViewById(rootView, id);
      if (layoutAmount == null) {
        break missingId;
      }

      id = ResourceIds.layoutCategory;
      TextInputLayout layoutCategory = ViewBindings.findChildViewById(rootView, id);
      if (layoutCategory == null) {
        break missingId;
      }

      id = ResourceIds.layoutCode;
      TextInputLayout layoutCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutCode == null) {
        break missingId;
      }

      id = ResourceIds.layoutDataUnit;
      TextInputLayout layoutDataUnit = ViewBindings.findChildViewById(rootView, id);
      if (layoutDataUnit == null) {
        break missingId;
      }

      id = ResourceIds.layoutDescription;
      TextInputLayout layoutDescription = ViewBindings.findChildViewById(rootView, id);
      if (layoutDescription == null) {
        break missingId;
      }

      id = ResourceIds.layoutDuration;
      TextInputLayout layoutDuration = ViewBindings.findChildViewById(rootView, id);
      if (layoutDuration == null) {
        break missingId;
      }

      id = ResourceIds.layoutMinutes;
      TextInputLayout layoutMinutes = ViewBindings.findChildViewById(rootView, id);
      if (layoutMinutes == null) {
        break missingId;
      }

      id = ResourceIds.layoutName;
      TextInputLayout layoutName = ViewBindings.findChildViewById(rootView, id);
      if (layoutName == null) {
        break missingId;
      }

      id = ResourceIds.layoutPrice;
      TextInputLayout layoutPrice = ViewBindings.findChildViewById(rootView, id);
      if (layoutPrice == null) {
        break missingId;
      }

      id = ResourceIds.layoutSmsCount;
      TextInputLayout layoutSmsCount = ViewBindings.findChildViewById(rootView, id);
      if (layoutSmsCount == null) {
        break missingId;
      }

      id = ResourceIds.layoutTitle;
      TextInputLayout layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }

      id = ResourceIds.layoutUssdCode;
      TextInputLayout layoutUssdCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutUssdCode == null) {
        break missingId;
      }

      id = ResourceIds.layoutValidity;
      TextInputLayout layoutValidity = ViewBindings.findChildViewById(rootView, id);
      if (layoutValidity == null) {
        break missingId;
      }

      // durationInput and the seven edit texts after it are fetched right after the thirteen
      // layouts, so all of those layout ids are checked before any of these inputs.
      id = ResourceIds.durationInput;
      TextInputEditText durationInput = ViewBindings.findChildViewById(rootView, id);
      if (durationInput == null) {
        break missingId;
      }

      id = ResourceIds.minutesInput;
      TextInputEditText minutesInput = ViewBindings.findChildViewById(rootView, id);
      if (minutesInput == null) {
        break missingId;
      }

      id = ResourceIds.nameInput;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = ResourceIds.priceInput;
      TextInputEditText priceInput = ViewBindings.findChildViewById(rootView, id);
      if (priceInput == null) {
        break missingId;
      }

      id = ResourceIds.smsCountInput;
      TextInputEditText smsCountInput = ViewBindings.findChildViewById(rootView, id);
      if (smsCountInput == null) {
        break missingId;
      }

      id = ResourceIds.titleInput;
      TextInputEditText titleInput = ViewBindings.findChildViewById(rootView, id);
      if (titleInput == null) {
        break missingId;
      }

      id = ResourceIds.ussdCodeInput;
      TextInputEditText ussdCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (ussdCodeInput == null) {
        break missingId;
      }

      id = ResourceIds.validityInput;
      TextInputEditText validityInput = ViewBindings.findChildViewById(rootView, id);
      if (validityInput == null) {
        break missingId;
      }

      id = ResourceIds.optionsLayout;
      LinearLayout optionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (optionsLayout == null) {
        break missingId;
      }

      // The group and its buttons are looked up one by one from the root, so a button moved out of
      // the group in the layout still binds here.
      id = ResourceIds.offerTypeGroup;
      RadioGroup offerTypeGroup = ViewBindings.findChildViewById(rootView, id);
      if (offerTypeGroup == null) {
        break missingId;
      }

      // radioAirtime through radioSms are typed RadioButton. A checked state set in the layout is
      // kept as inflated, since bind neither reads nor changes it.
      id = ResourceIds.radioAirtime;
      RadioButton radioAirtime = ViewBindings.findChildViewById(rootView, id);
      if (radioAirtime == null) {
        break missingId;
      }

      id = ResourceIds.radioData;
      RadioButton radioData = ViewBindings.findChildViewById(rootView, id);
      if (radioData == null) {
        break missingId;
      }

      id = ResourceIds.radioMinutes;
      RadioButton radioMinutes = ViewBindings.findChildViewById(rootView, id);
      if (radioMinutes == null) {
        break missingId;
      }

      id = ResourceIds.radioSms;
      RadioButton radioSms = ViewBindings.findChildViewById(rootView, id);
      if (radioSms == null) {
        break missingId;
      }

      id = ResourceIds.sectionData;
      LinearLayout sectionData = ViewBindings.findChildViewById(rootView, id);
      if (sectionData == null) {
        break missingId;
      }

      id = ResourceIds.sectionMinutes;
      LinearLayout sectionMinutes = ViewBindings.findChildViewById(rootView, id);
      if (sectionMinutes == null) {
        break missingId;
      }

      id = ResourceIds.sectionSms;
      LinearLayout sectionSms = ViewBindings.findChildViewById(rootView, id);
      if (sectionSms == null) {
        break missingId;
      }

      id = ResourceIds.textCategoryHint;
      TextView textCategoryHint = ViewBindings.findChildViewById(rootView, id);
      if (textCategoryHint == null) {
        break missingId;
      }

      id = ResourceIds.textCodeHint;
      TextView textCodeHint = ViewBindings.findChildViewById(rootView, id);
      if (textCodeHint == null) {
        break missingId;
      }

      id = ResourceIds.textPricePreview;
      TextView textPricePreview = ViewBindings.findChildViewById(rootView, id);
      if (textPricePreview == null) {
        break missingId;
      }

      id = ResourceIds.textStatus;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      id = ResourceIds.textSummary;
      TextView textSummary = ViewBindings.findChildViewById(rootView, id);
      if (textSummary == null) {
        break missingId;
      }

      id = ResourceIds.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = ResourceIds.textValidityHint;
      TextView textValidityHint = ViewBindings.findChildViewById(rootView, id);
      if (textValidityHint == null) {
        break missingId;
      }

      // Typed as SwitchMaterial, so a SwitchCompat under this id is found but fails the
      // assignment.
      id = ResourceIds.switchActive;
      SwitchMaterial switchActive = ViewBindings.findChildViewById(rootView, id);
      if (switchActive == null) {
        break missingId;
      }

      // Typed as the androidx.appcompat Toolbar. A platform Toolbar here would throw
      // ClassCastException rather than the missing-view error.
      id = ResourceIds.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Lookups for the views declared after toolbar start here. Their order follows the field
      // declarations, so the first of them that is missing is the one reported.
      id = ResourceIds.badgeRecoveryCount;
      TextView badgeRecoveryCount = ViewBindings.findChildViewById(rootView, id);
      if (badgeRecoveryCount == null) {
        break missingId;
      }

      id = ResourceIds.bannerAutoRepair;
      LinearLayout bannerAutoRepair = ViewBindings.findChildViewById(rootView, id);
      if (bannerAutoRepair == null) {
        break missingId;
      }

      id = ResourceIds.btnApplyRepair;
      MaterialButton btnApplyRepair = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyRepair == null) {
        break missingId;
      }

      id = ResourceIds.btnClearWindow;
      MaterialButton btnClearWindow = ViewBindings.findChildViewById(rootView, id);
      if (btnClearWindow == null) {
        break missingId;
      }

      id = ResourceIds.btnRelearn;
      MaterialButton btnRelearn = ViewBindings.findChildViewById(rootView, id);
      if (btnRelearn == null) {
        break missingId;
      }

      id = ResourceIds.btnResetTemplate;
      MaterialButton btnResetTemplate = ViewBindings.findChildViewById(rootView, id);
      if (btnResetTemplate == null) {
        break missingId;
      }

      id = ResourceIds.buttonCreate;
      MaterialButton buttonCreate = ViewBindings.findChildViewById(rootView, id);
      if (buttonCreate == null) {
        break missingId;
      }

      id = ResourceIds.cardUssdIntelligence;
      MaterialCardView cardUssdIntelligence = ViewBindings.findChildViewById(rootView, id);
      if (cardUssdIntelligence == null) {
        break missingId;
      }

      id = ResourceIds.cardWorkerWarning;
      MaterialCardView cardWorkerWarning = ViewBindings.findChildViewById(rootView, id);
      if (cardWorkerWarning == null) {
        break missingId;
      }

      // The found view must be a Chip or a subclass of it.
      id = ResourceIds.chipConfidence;
      Chip chipConfidence = ViewBindings.findChildViewById(rootView, id);
      if (chipConfidence == null) {
        break missingId;
      }

      id = ResourceIds.containerLearnedSteps;
      LinearLayout containerLearnedSteps = ViewBindings.findChildViewById(rootView, id);
      if (containerLearnedSteps == null) {
        break missingId;
      }

      id = ResourceIds.containerRecoveryEvents;
      LinearLayout containerRecoveryEvents = ViewBindings.findChildViewById(rootView, id);
      if (containerRecoveryEvents == null) {
        break missingId;
      }

      id = ResourceIds.contentLearnedPath;
      LinearLayout contentLearnedPath = ViewBindings.findChildViewById(rootView, id);
      if (contentLearnedPath == null) {
        break missingId;
      }

      id = ResourceIds.contentRecoveryLog;
      LinearLayout contentRecoveryLog = ViewBindings.findChildViewById(rootView, id);
      if (contentRecoveryLog == null) {
        break missingId;
      }

      id = ResourceIds.headerLearnedPath;
      LinearLayout headerLearnedPath = ViewBindings.findChildViewById(rootView, id);
      if (headerLearnedPath == null) {
        break missingId;
      }

      id = ResourceIds.headerRecoveryLog;
      LinearLayout headerRecoveryLog = ViewBindings.findChildViewById(rootView, id);
      if (headerRecoveryLog == null) {
        break missingId;
      }

      id = ResourceIds.iconLearnedPath;
      ImageView iconLearnedPath = ViewBindings.findChildViewById(rootView, id);
      if (iconLearnedPath == null) {
        break missingId;
      }

      id = ResourceIds.iconRecoveryLog;
      ImageView iconRecoveryLog = ViewBindings.findChildViewById(rootView, id);
      if (iconRecoveryLog == null) {
        break missingId;
      }

      id = ResourceIds.inputAlternativeTemplate;
      TextInputEditText inputAlternativeTemplate = ViewBindings.findChildViewById(rootView, id);
      if (inputAlternativeTemplate == null) {
        break missingId;
      }

      // inputCategory and inputDeliveryMethod, unlike the inputs around them, must be
      // MaterialAutoCompleteTextView.
      id = ResourceIds.inputCategory;
      MaterialAutoCompleteTextView inputCategory = ViewBindings.findChildViewById(rootView, id);
      if (inputCategory == null) {
        break missingId;
      }

      id = ResourceIds.inputCommission;
      TextInputEditText inputCommission = ViewBindings.findChildViewById(rootView, id);
      if (inputCommission == null) {
        break missingId;
      }

      id = ResourceIds.inputDeliveryMethod;
      MaterialAutoCompleteTextView inputDeliveryMethod = ViewBindings.findChildViewById(rootView, id);
      if (inputDeliveryMethod == null) {
        break missingId;
      }

      id = ResourceIds.inputFallbackOffer;
      TextInputEditText inputFallbackOffer = ViewBindings.findChildViewById(rootView, id);
      if (inputFallbackOffer == null) {
        break missingId;
      }

      id = ResourceIds.inputKeyword;
      TextInputEditText inputKeyword = ViewBindings.findChildViewById(rootView, id);
      if (inputKeyword == null) {
        break missingId;
      }

      id = ResourceIds.inputName;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = ResourceIds.inputPrice;
      TextInputEditText inputPrice = ViewBindings.findChildViewById(rootView, id);
      if (inputPrice == null) {
        break missingId;
      }

      id = ResourceIds.inputSafPrice;
      TextInputEditText inputSafPrice = ViewBindings.findChildViewById(rootView, id);
      if (inputSafPrice == null) {
        break missingId;
      }

      id = ResourceIds.inputTopUpOffers;
      TextInputEditText inputTopUpOffers = ViewBindings.findChildViewById(rootView, id);
      if (inputTopUpOffers == null) {
        break missingId;
      }

      id = ResourceIds.inputUssdTemplate;
      TextInputEditText inputUssdTemplate = ViewBindings.findChildViewById(rootView, id);
      if (inputUssdTemplate == null) {
        break missingId;
      }

      id = ResourceIds.inputWindowEnd;
      TextInputEditText inputWindowEnd = ViewBindings.findChildViewById(rootView, id);
      if (inputWindowEnd == null) {
        break missingId;
      }

      // inputWindowStart is looked up after inputWindowEnd, so if both are missing the message
      // names the end field.
      id = ResourceIds.inputWindowStart;
      TextInputEditText inputWindowStart = ViewBindings.findChildViewById(rootView, id);
      if (inputWindowStart == null) {
        break missingId;
      }

      // Typed as LinearLayout, unlike the TextInputLayout lookups around it. A TextInputLayout
      // under this id would still pass, since TextInputLayout extends LinearLayout.
      id = ResourceIds.layoutActiveTemplate;
      LinearLayout layoutActiveTemplate = ViewBindings.findChildViewById(rootView, id);
      if (layoutActiveTemplate == null) {
        break missingId;
      }

      id = ResourceIds.layoutAlternativeTemplate;
      TextInputLayout layoutAlternativeTemplate = ViewBindings.findChildViewById(rootView, id);
      if (layoutAlternativeTemplate == null) {
        break missingId;
      }

      id = ResourceIds.layoutCommission;
      TextInputLayout layoutCommission = ViewBindings.findChildViewById(rootView, id);
      if (layoutCommission == null) {
        break missingId;
      }

      id = ResourceIds.layoutDeliveryMethod;
      TextInputLayout layoutDeliveryMethod = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeliveryMethod == null) {
        break missingId;
      }

      id = ResourceIds.layoutFallbackOffer;
      TextInputLayout layoutFallbackOffer = ViewBindings.findChildViewById(rootView, id);
      if (layoutFallbackOffer == null) {
        break missingId;
      }

      id = ResourceIds.layoutKeyword;
      TextInputLayout layoutKeyword = ViewBindings.findChildViewById(rootView, id);
      if (layoutKeyword == null) {
        break missingId;
      }

      id = ResourceIds.layoutSafPrice;
      TextInputLayout layoutSafPrice = ViewBindings.findChildViewById(rootView, id);
      if (layoutSafPrice == null) {
        break missingId;
      }

      id = ResourceIds.layoutTopUpOffers;
      TextInputLayout layoutTopUpOffers = ViewBindings.findChildViewById(rootView, id);
      if (layoutTopUpOffers == null) {
        break missingId;
      }

      id = ResourceIds.layoutUssdTemplate;
      TextInputLayout layoutUssdTemplate = ViewBindings.findChildViewById(rootView, id);
      if (layoutUssdTemplate == null) {
        break missingId;
      }

      id = ResourceIds.layoutWindowEnd;
      TextInputLayout layoutWindowEnd = ViewBindings.findChildViewById(rootView, id);
      if (layoutWindowEnd == null) {
        break missingId;
      }

      id = ResourceIds.layoutWindowStart;
      TextInputLayout layoutWindowStart = ViewBindings.findChildViewById(rootView, id);
      if (layoutWindowStart == null) {
        break missingId;
      }

      id = ResourceIds.radioGroupRecovery;
      RadioGroup radioGroupRecovery = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupRecovery == null) {
        break missingId;
      }

      // The four recovery button ids use underscore names, while their locals and fields use
      // camelCase. Binding goes by position in the constructor, not by any name match, so the
      // difference has no effect.
      id = ResourceIds.radio_recovery_fallback;
      RadioButton radioRecoveryFallback = ViewBindings.findChildViewById(rootView, id);
      if (radioRecoveryFallback == null) {
        break missingId;
      }

      id = ResourceIds.radio_recovery_none;
      RadioButton radioRecoveryNone = ViewBindings.findChildViewById(rootView, id);
      if (radioRecoveryNone == null) {
        break missingId;
      }

      id = ResourceIds.radio_recovery_reschedule;
      RadioButton radioRecoveryReschedule = ViewBindings.findChildViewById(rootView, id);
      if (radioRecoveryReschedule == null) {
        break missingId;
      }

      id = ResourceIds.radio_recovery_top_up;
      RadioButton radioRecoveryTopUp = ViewBindings.findChildViewById(rootView, id);
      if (radioRecoveryTopUp == null) {
        break missingId;
      }

      // sectionAutoFallback and sectionAutoTopUp are the last LinearLayout lookups; as with every
      // other view, bind leaves their visibility as the layout declares it.
      id = ResourceIds.sectionAutoFallback;
      LinearLayout sectionAutoFallback = ViewBindings.findChildViewById(rootView, id);
      if (sectionAutoFallback == null) {
        break missingId;
      }

      id = ResourceIds.sectionAutoTopUp;
      LinearLayout sectionAutoTopUp = ViewBindings.findChildViewById(rootView, id);
      if (sectionAutoTopUp == null) {
        break missingId;
      }

      id = ResourceIds.textActiveTemplate;
      TextView textActiveTemplate = ViewBindings.findChildViewById(rootView, id);
      if (textActiveTemplate == null) {
        break missingId;
      }

      id = ResourceIds.textAutoRepair;
      TextView textAutoRepair = ViewBindings.findChildViewById(rootView, id);
      if (textAutoRepair == null) {
        break missingId;
      }

      id = ResourceIds.textFallbackInfo;
      TextView textFallbackInfo = ViewBindings.findChildViewById(rootView, id);
      if (textFallbackInfo == null) {
        break missingId;
      }

      id = ResourceIds.textKeywordDiscovered;
      TextView textKeywordDiscovered = ViewBindings.findChildViewById(rootView, id);
      if (textKeywordDiscovered == null) {
        break missingId;
      }

      id = ResourceIds.textLastVerified;
      TextView textLastVerified = ViewBindings.findChildViewById(rootView, id);
      if (textLastVerified == null) {
        break missingId;
      }

      id = ResourceIds.textNoRecoveryEvents;
      TextView textNoRecoveryEvents = ViewBindings.findChildViewById(rootView, id);
      if (textNoRecoveryEvents == null) {
        break missingId;
      }

      // This is the last lookup; reaching the return below means all ids were found.
      id = ResourceIds.textTopUpInfo;
      TextView textTopUpInfo = ViewBindings.findChildViewById(rootView, id);
      if (textTopUpInfo == null) {
        break missingId;
      }

      // The CoordinatorLayout cast happens only here, after all lookups pass, so a wrongly typed
      // root costs a full search before it fails. The arguments must stay in the constructor's
      // parameter order.
      return new ActivityOfferEditorBinding((CoordinatorLayout) rootView, advancedSettingsTitle,
          advancedSettingsContent, buttonCancel, buttonDelete, buttonPreview, buttonSave,
          buttonTestCode, cardAdvancedSettings, cardBasicInfo, codePreviewText,
          basicFieldsContainer, bundleFieldsContainer, codeFieldsContainer, customFieldsContainer,
          detailsContainer, extraFieldsContainer, expandAdvancedIcon, expandBasicIcon, amountInput,
          categoryDropdown, codeInput, dataUnitDropdown, descriptionInput, layoutAmount,
          layoutCategory, layoutCode, layoutDataUnit, layoutDescription, layoutDuration,
          layoutMinutes, layoutName, layoutPrice, layoutSmsCount, layoutTitle, layoutUssdCode,
          layoutValidity, durationInput, minutesInput, nameInput, priceInput, smsCountInput,
          titleInput, ussdCodeInput, validityInput, optionsLayout, offerTypeGroup, radioAirtime,
          radioData, radioMinutes, radioSms, sectionData, sectionMinutes, sectionSms,
          textCategoryHint, textCodeHint, textPricePreview, textStatus, textSummary, textTitle,
          textValidityHint, switchActive, toolbar, badgeRecoveryCount, bannerAutoRepair,
          btnApplyRepair, btnClearWindow, btnRelearn, btnResetTemplate, buttonCreate,
          cardUssdIntelligence, cardWorkerWarning, chipConfidence, containerLearnedSteps,
          containerRecoveryEvents, contentLearnedPath, contentRecoveryLog, headerLearnedPath,
          headerRecoveryLog, iconLearnedPath, iconRecoveryLog, inputAlternativeTemplate,
          inputCategory, inputCommission, inputDeliveryMethod, inputFallbackOffer, inputKeyword,
          inputName, inputPrice, inputSafPrice, inputTopUpOffers, inputUssdTemplate, inputWindowEnd,
          inputWindowStart, layoutActiveTemplate, layoutAlternativeTemplate, layoutCommission,
          layoutDeliveryMethod, layoutFallbackOffer, layoutKeyword, layoutSafPrice,
          layoutTopUpOffers, layoutUssdTemplate, layoutWindowEnd, layoutWindowStart,
          radioGroupRecovery, radioRecoveryFallback, radioRecoveryNone, radioRecoveryReschedule,
          radioRecoveryTopUp, sectionAutoFallback, sectionAutoTopUp, textActiveTemplate,
          textAutoRepair, textFallbackInfo, textKeywordDiscovered, textLastVerified,
          textNoRecoveryEvents, textTopUpInfo);
    }
    // Reached only through a break, with id holding the first missing view's id. getResourceName
    // returns a name of the form package:type/entry, for example package:id/toolbar. It throws
    // Resources.NotFoundException itself if id is not in the app's resource table.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix plus that name, so for a missing toolbar it ends in
    // id/toolbar. Callers catching this get a NullPointerException, not a resource exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
