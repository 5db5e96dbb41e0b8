/*
 * Binds the views of the LayoutIds.activity_cloud_worker_config layout to typed fields of one
 * immutable object. The inflate overloads inflate the layout, optionally add it to a parent, and
 * then hand the root to bind. bind looks up every required child by id in a fixed order and builds
 * the object only once all of them are found. A single absent id ends the process with a
 * NullPointerException naming that id. Every view field is public final and set once in the
 * private constructor, so code using the binding reads the views directly with no further lookups
 * or null checks.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.res.LayoutIds;
import app.res.ResourceIds;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private.
 * Each instance holds one inflated view tree and does no work after construction.
 */
public final class ActivityCloudWorkerConfigBinding {
  /**
   * Kept private and exposed through getRoot; it is the same object bind received, narrowed to
   * CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final MaterialButton btnSaveConfig;

  @NonNull
  public final MaterialButton btnTestConnection;

  /**
   * card1 through card5 are filled from the ids card_1 through card_5, so the field names drop the
   * underscore that the resource names use.
   */
  @NonNull
  public final CardView card1;

  @NonNull
  public final CardView card2;

  @NonNull
  public final CardView card3;

  @NonNull
  public final CardView card4;

  @NonNull
  public final CardView card5;

  @NonNull
  public final ChipGroup chips;

  @NonNull
  public final TextInputEditText etWorkerUrl;

  /**
   * Looked up by its own id, independently of etWorkerUrl; bind does not check that the edit text
   * sits inside this layout.
   */
  @NonNull
  public final TextInputLayout etWorkerUrlLayout;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final LinearLayout glass;

  @NonNull
  public final FrameLayout loader;

  /**
   * loader is looked up before loaderProgress, so when both ids are absent the exception names
   * loader.
   */
  @NonNull
  public final ProgressBar loaderProgress;

  @NonNull
  public final RadioButton rbConduit;

  @NonNull
  public final RadioButton rbDeadEnd;

  @NonNull
  public final RadioButton rbWorker;

  /**
   * Bound separately from rbConduit, rbDeadEnd and rbWorker; this class keeps no link between the
   * group and its buttons.
   */
  @NonNull
  public final RadioGroup rgSecurityStrategy;

  @NonNull
  public final NestedScrollView scroller;

  /**
   * Shares its type with scroller, so only the id used in bind tells the two NestedScrollView
   * fields apart.
   */
  @NonNull
  public final NestedScrollView sheetBody;

  @NonNull
  public final SwitchMaterial switchEnable;

  @NonNull
  public final SwitchMaterial switchEnableFallback;

  @NonNull
  public final SwitchMaterial switchEnableSecurityGateway;

  @NonNull
  public final SwitchMaterial switchForceProxy;

  @NonNull
  public final SwitchMaterial switchLeASINs;

  @NonNull
  public final SwitchMaterial switchPerDestinationIpProfiles;

  @NonNull
  public final SwitchMaterial switchProfile1;

  @NonNull
  public final SwitchMaterial switchProfile2;

  /**
   * Filled from ResourceIds.tabLayout, not from an id named tabs, so the field name and the layout
   * id differ.
   */
  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final TextView tvConfigCardDesc;

  @NonNull
  public final TextView tvConfigCardSubdesc;

  @NonNull
  public final TextView tvFeaturesCardDesc;

  @NonNull
  public final TextView tvFeaturesCardSubdesc;

  @NonNull
  public final TextView tvSecurityCardDesc;

  @NonNull
  public final TextView tvSecurityCardSubdesc;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Copies each argument into its field without checks; the non-null guarantee comes from bind,
   * the only caller, which rejects any missing view first. Arguments are positional and many share
   * a type (eight SwitchMaterial, six TextView, five CardView), so reordering parameters here
   * without matching the call in bind still compiles but wires views to the wrong fields.
   */
  private ActivityCloudWorkerConfigBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull MaterialButton btnSaveConfig,
      @NonNull MaterialButton btnTestConnection, @NonNull CardView card1, @NonNull CardView card2,
      @NonNull CardView card3, @NonNull CardView card4, @NonNull CardView card5,
      @NonNull ChipGroup chips, @NonNull TextInputEditText etWorkerUrl,
      @NonNull TextInputLayout etWorkerUrlLayout, @NonNull LinearLayout footer,
      @NonNull LinearLayout glass, @NonNull FrameLayout loader, @NonNull ProgressBar loaderProgress,
      @NonNull RadioButton rbConduit, @NonNull RadioButton rbDeadEnd, @NonNull RadioButton rbWorker,
      @NonNull RadioGroup rgSecurityStrategy, @NonNull NestedScrollView scroller,
      @NonNull NestedScrollView sheetBody, @NonNull SwitchMaterial switchEnable,
      @NonNull SwitchMaterial switchEnableFallback,
      @NonNull SwitchMaterial switchEnableSecurityGateway,
      @NonNull SwitchMaterial switchForceProxy, @NonNull SwitchMaterial switchLeASINs,
      @NonNull SwitchMaterial switchPerDestinationIpProfiles,
      @NonNull SwitchMaterial switchProfile1, @NonNull SwitchMaterial switchProfile2,
      @NonNull TabLayout tabs, @NonNull TextView tvConfigCardDesc,
      @NonNull TextView tvConfigCardSubdesc, @NonNull TextView tvFeaturesCardDesc,
      @NonNull TextView tvFeaturesCardSubdesc, @NonNull TextView tvSecurityCardDesc,
      @NonNull TextView tvSecurityCardSubdesc, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.btnSaveConfig = btnSaveConfig;
    this.btnTestConnection = btnTestConnection;
    this.card1 = card1;
    this.card2 = card2;
    this.card3 = card3;
    this.card4 = card4;
    this.card5 = card5;
    this.chips = chips;
    this.etWorkerUrl = etWorkerUrl;
    this.etWorkerUrlLayout = etWorkerUrlLayout;
    this.footer = footer;
    this.glass = glass;
    this.loader = loader;
    this.loaderProgress = loaderProgress;
    this.rbConduit = rbConduit;
    this.rbDeadEnd = rbDeadEnd;
    this.rbWorker = rbWorker;
    this.rgSecurityStrategy = rgSecurityStrategy;
    this.scroller = scroller;
    this.sheetBody = sheetBody;
    this.switchEnable = switchEnable;
    this.switchEnableFallback = switchEnableFallback;
    this.switchEnableSecurityGateway = switchEnableSecurityGateway;
    this.switchForceProxy = switchForceProxy;
    this.switchLeASINs = switchLeASINs;
    this.switchPerDestinationIpProfiles = switchPerDestinationIpProfiles;
    this.switchProfile1 = switchProfile1;
    this.switchProfile2 = switchProfile2;
    this.tabs = tabs;
    this.tvConfigCardDesc = tvConfigCardDesc;
    this.tvConfigCardSubdesc = tvConfigCardSubdesc;
    this.tvFeaturesCardDesc = tvFeaturesCardDesc;
    this.tvFeaturesCardSubdesc = tvFeaturesCardSubdesc;
    this.tvSecurityCardDesc = tvSecurityCardDesc;
    this.tvSecurityCardSubdesc = tvSecurityCardSubdesc;
    this.toolbar = toolbar;
  }

  /**
   * Returns the root of the inflated tree, already typed as CoordinatorLayout so callers need no
   * cast.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflate(inflater, null, false): with no parent, the inflater has no container
   * from which to derive the root's layout parameters, and nothing is attached.
   */
  @NonNull
  public static ActivityCloudWorkerConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, since parent.addView would
   * otherwise throw a NullPointerException before bind runs.
   */
  @NonNull
  public static ActivityCloudWorkerConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent but always false to the inflater, so the parent is used only to generate the
    // root's LayoutParams; attaching is done by hand below.
    View root = inflater.inflate(LayoutIds.activity_cloud_worker_config, parent, false);
    if (attachToParent) {
      // The root is added before bind checks its children, so if bind then throws, the parent
      // still holds the added view.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds the binding from an existing root, which must be a CoordinatorLayout containing every
   * id checked below. Example: if the layout lacks btnTestConnection, the appBar and btnSaveConfig
   * lookups succeed and id is set to ResourceIds.btnTestConnection. That lookup yields null, the
   * break skips the return, and the thrown message is "Missing required view with ID: " followed
   * by that id's full resource name.
   */
  @NonNull
  public static ActivityCloudWorkerConfigBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The label missingId and the String local declared after the block live in different Java
    // namespaces, so they do not clash. Each step assigns id before its lookup, so a break leaves
    // id pointing at the view that failed.
    missingId: {
      id = ResourceIds.appBar;
      // findChildViewById returns null when no view under rootView has the id. The generic return
      // type makes the assignment an implicit cast, so a view of another type under this id
      // surfaces as a ClassCastException rather than as null.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = ResourceIds.btnSaveConfig;
      MaterialButton btnSaveConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveConfig == null) {
        break missingId;
      }

      id = ResourceIds.btnTestConnection;
      MaterialButton btnTestConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnTestConnection == null) {
        break missingId;
      }

      id = ResourceIds.card_1;
      CardView card1 = ViewBindings.findChildViewById(rootView, id);
      if (card1 == null) {
        break missingId;
      }

      id = ResourceIds.card_2;
      CardView card2 = ViewBindings.findChildViewById(rootView, id);
      if (card2 == null) {
        break missingId;
      }

      id = ResourceIds.card_3;
      CardView card3 = ViewBindings.findChildViewById(rootView, id);
      if (card3 == null) {
        break missingId;
      }

      id = ResourceIds.card_4;
      CardView card4 = ViewBindings.findChildViewById(rootView, id);
      if (card4 == null) {
        break missingId;
      }

      id = ResourceIds.card_5;
      CardView card5 = ViewBindings.findChildViewById(rootView, id);
      if (card5 == null) {
        break missingId;
      }

      id = ResourceIds.chips;
      ChipGroup chips = ViewBindings.findChildViewById(rootView, id);
      if (chips == null) {
        break missingId;
      }

      id = ResourceIds.etWorkerUrl;
      TextInputEditText etWorkerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etWorkerUrl == null) {
        break missingId;
      }

      id = ResourceIds.etWorkerUrlLayout;
      TextInputLayout etWorkerUrlLayout = ViewBindings.findChildViewById(rootView, id);
      if (etWorkerUrlLayout == null) {
        break missingId;
      }

      id = ResourceIds.footer;
      LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = ResourceIds.glass;
      LinearLayout glass = ViewBindings.findChildViewById(rootView, id);
      if (glass == null) {
        break missingId;
      }

      id = ResourceIds.loader;
      FrameLayout loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = ResourceIds.loaderProgress;
      ProgressBar loaderProgress = ViewBindings.findChildViewById(rootView, id);
      if (loaderProgress == null) {
        break missingId;
      }

      id = ResourceIds.rbConduit;
      RadioButton rbConduit = ViewBindings.findChildViewById(rootView, id);
      if (rbConduit == null) {
        break missingId;
      }

      id = ResourceIds.rbDeadEnd;
      RadioButton rbDeadEnd = ViewBindings.findChildViewById(rootView, id);
      if (rbDeadEnd == null) {
        break missingId;
      }

      id = ResourceIds.rbWorker;
      RadioButton rbWorker = ViewBindings.findChildViewById(rootView, id);
      if (rbWorker == null) {
        break missingId;
      }

      id = ResourceIds.rgSecurityStrategy;
      RadioGroup rgSecurityStrategy = ViewBindings.findChildViewById(rootView, id);
      if (rgSecurityStrategy == null) {
        break missingId;
      }

      id = ResourceIds.scroller;
      NestedScrollView scroller = ViewBindings.findChildViewById(rootView, id);
      if (scroller == null) {
        break missingId;
      }

      id = ResourceIds.sheetBody;
      NestedScrollView sheetBody = ViewBindings.findChildViewById(rootView, id);
      if (sheetBody == null) {
        break missingId;
      }

      id = ResourceIds.switchEnable;
      SwitchMaterial switchEnable = ViewBindings.findChildViewById(rootView, id);
      if (switchEnable == null) {
        break missingId;
      }

      id = ResourceIds.switchEnableFallback;
      SwitchMaterial switchEnableFallback = ViewBindings.findChildViewById(rootView, id);
      if (switchEnableFallback == null) {
        break missingId;
      }

      id = ResourceIds.switchEnableSecurityGateway;
      SwitchMaterial switchEnableSecurityGateway = ViewBindings.findChildViewById(rootView, id);
      if (switchEnableSecurityGateway == null) {
        break missingId;
      }

      id = ResourceIds.switchForceProxy;
      SwitchMaterial switchForceProxy = ViewBindings.findChildViewById(rootView, id);
      if (switchForceProxy == null) {
        break missingId;
      }

      id = ResourceIds.switchLeASINs;
      SwitchMaterial switchLeASINs = ViewBindings.findChildViewById(rootView, id);
      if (switchLeASINs == null) {
        break missingId;
      }

      id = ResourceIds.switchPerDestinationIpProfiles;
      SwitchMaterial switchPerDestinationIpProfiles = ViewBindings.findChildViewById(rootView, id);
      if (switchPerDestinationIpProfiles == null) {
        break missingId;
      }

      id = ResourceIds.switchProfile1;
      SwitchMaterial switchProfile1 = ViewBindings.findChildViewById(rootView, id);
      if (switchProfile1 == null) {
        break missingId;
      }

      id = ResourceIds.switchProfile2;
      SwitchMaterial switchProfile2 = ViewBindings.findChildViewById(rootView, id);
      if (switchProfile2 == null) {
        break missingId;
      }

      // The id here is tabLayout while the field is tabs; renaming either side must keep this
      // pairing.
      id = ResourceIds.tabLayout;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = ResourceIds.tvConfigCardDesc;
      TextView tvConfigCardDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvConfigCardDesc == null) {
        break missingId;
      }

      id = ResourceIds.tvConfigCardSubdesc;
      TextView tvConfigCardSubdesc = ViewBindings.findChildViewById(rootView, id);
      if (tvConfigCardSubdesc == null) {
        break missingId;
      }

      id = ResourceIds.tvFeaturesCardDesc;
      TextView tvFeaturesCardDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvFeaturesCardDesc == null) {
        break missingId;
      }

      id = ResourceIds.tvFeaturesCardSubdesc;
      TextView tvFeaturesCardSubdesc = ViewBindings.findChildViewById(rootView, id);
      if (tvFeaturesCardSubdesc == null) {
        break missingId;
      }

      id = ResourceIds.tvSecurityCardDesc;
      TextView tvSecurityCardDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvSecurityCardDesc == null) {
        break missingId;
      }

      id = ResourceIds.tvSecurityCardSubdesc;
      TextView tvSecurityCardSubdesc = ViewBindings.findChildViewById(rootView, id);
      if (tvSecurityCardSubdesc == null) {
        break missingId;
      }

      // The toolbar is checked last, so it is named in the error only when every earlier view was
      // found.
      id = ResourceIds.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast happens only after every lookup has passed, so a missing child is reported before
      // a wrong root type; a root that is not a CoordinatorLayout throws ClassCastException here.
      return new ActivityCloudWorkerConfigBinding((CoordinatorLayout) rootView, appBar,
          btnSaveConfig, btnTestConnection, card1, card2, card3, card4, card5, chips, etWorkerUrl,
          etWorkerUrlLayout, footer, glass, loader, loaderProgress, rbConduit, rbDeadEnd, rbWorker,
          rgSecurityStrategy, scroller, sheetBody, switchEnable, switchEnableFallback,
          switchEnableSecurityGateway, switchForceProxy, switchLeASINs,
          switchPerDestinationIpProfiles, switchProfile1, switchProfile2, tabs, tvConfigCardDesc,
          tvConfigCardSubdesc, tvFeaturesCardDesc, tvFeaturesCardSubdesc, tvSecurityCardDesc,
          tvSecurityCardSubdesc, toolbar);
    }
    // getResourceName turns the numeric id into a readable name of the form package:type/entry for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so a caller that wants to handle a missing view has to catch
    // that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
