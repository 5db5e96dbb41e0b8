/*
 * Binds the reports layout to an object whose final fields reach its twenty-four child views: two
 * MPAndroidChart line charts, one horizontal bar chart, two linear layouts, a progress bar,
 * seventeen text views and a toolbar. The inflate overloads inflate LayoutIds.activity_reports and
 * pass the root to bind. bind resolves every child by id in a fixed sequence and builds the
 * binding only when all are present. Otherwise it throws with the resource name of the first
 * missing id. Nothing is reassigned after construction, so the views a binding refers to stay
 * fixed for its lifetime.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityReportsBinding {
  /**
   * Reached only through getRoot(). bind casts the incoming view to CoordinatorLayout, so the
   * reports layout must use that class as its root element.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * This field and the two chart fields after it are typed as MPAndroidChart classes. The layout
   * must declare views of these exact classes, or the casts in bind fail with ClassCastException.
   */
  @NonNull
  public final HorizontalBarChart barChart;

  @NonNull
  public final LineChart lineChart1;

  @NonNull
  public final LineChart lineChart2;

  @NonNull
  public final LinearLayout firstLayout;

  @NonNull
  public final LinearLayout secondLayout;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * The seventeen summary text fields are filled from seventeen separate id lookups in bind. Which
   * id feeds which field is fixed by the assignments there, not by matching the number suffixes.
   */
  @NonNull
  public final TextView summaryText1;

  @NonNull
  public final TextView summaryText2;

  @NonNull
  public final TextView summaryText3;

  @NonNull
  public final TextView summaryText4;

  @NonNull
  public final TextView summaryText5;

  @NonNull
  public final TextView summaryText6;

  @NonNull
  public final TextView summaryText7;

  @NonNull
  public final TextView summaryText8;

  @NonNull
  public final TextView summaryText9;

  @NonNull
  public final TextView summaryText10;

  @NonNull
  public final TextView summaryText11;

  @NonNull
  public final TextView summaryText12;

  @NonNull
  public final TextView summaryText13;

  @NonNull
  public final TextView summaryText14;

  @NonNull
  public final TextView summaryText15;

  @NonNull
  public final TextView summaryText16;

  @NonNull
  public final TextView summaryText17;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances exist only after bind has checked all twenty-four child views and the
   * root.
   */
  private ActivityReportsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull HorizontalBarChart barChart, @NonNull LineChart lineChart1,
      @NonNull LineChart lineChart2, @NonNull LinearLayout firstLayout,
      @NonNull LinearLayout secondLayout, @NonNull ProgressBar progressBar,
      @NonNull TextView summaryText1, @NonNull TextView summaryText2,
      @NonNull TextView summaryText3, @NonNull TextView summaryText4,
      @NonNull TextView summaryText5, @NonNull TextView summaryText6,
      @NonNull TextView summaryText7, @NonNull TextView summaryText8,
      @NonNull TextView summaryText9, @NonNull TextView summaryText10,
      @NonNull TextView summaryText11, @NonNull TextView summaryText12,
      @NonNull TextView summaryText13, @NonNull TextView summaryText14,
      @NonNull TextView summaryText15, @NonNull TextView summaryText16,
      @NonNull TextView summaryText17, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.barChart = barChart;
    this.lineChart1 = lineChart1;
    this.lineChart2 = lineChart2;
    this.firstLayout = firstLayout;
    this.secondLayout = secondLayout;
    this.progressBar = progressBar;
    this.summaryText1 = summaryText1;
    this.summaryText2 = summaryText2;
    this.summaryText3 = summaryText3;
    this.summaryText4 = summaryText4;
    this.summaryText5 = summaryText5;
    this.summaryText6 = summaryText6;
    this.summaryText7 = summaryText7;
    this.summaryText8 = summaryText8;
    this.summaryText9 = summaryText9;
    this.summaryText10 = summaryText10;
    this.summaryText11 = summaryText11;
    this.summaryText12 = summaryText12;
    this.summaryText13 = summaryText13;
    this.summaryText14 = summaryText14;
    this.summaryText15 = summaryText15;
    this.summaryText16 = summaryText16;
    this.summaryText17 = summaryText17;
    this.toolbar = toolbar;
  }

  /**
   * Returns the exact view object bind was given, so attaching or modifying it acts on the bound
   * tree itself.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent; the root is attached nowhere and receives no parent-derived layout
   * params.
   */
  @NonNull
  public static ActivityReportsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReportsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so the call returns the reports root itself. With true,
    // LayoutInflater returns the parent and bind would look in the wrong place. Passing the parent
    // still lets it supply layout params.
    View root = inflater.inflate(LayoutIds.activity_reports, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a view that already carries the reports layout. It checks every id before building
   * anything, so no half-filled binding is ever returned.
   */
  @NonNull
  public static ActivityReportsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its id can be reported.
    int id;
    // Any failed lookup breaks out of this labeled block, leaving id at the value that could not
    // be found. The return inside is reached only when all twenty-four lookups succeed.
    missingId: {
      // Each lookup overwrites id before searching. After a break, id therefore names the first
      // view in this order that is missing; for example, a layout lacking lineChart2 reports
      // lineChart2 even if later views are also gone.
      id = ResourceIds.barChart;
      HorizontalBarChart barChart = (HorizontalBarChart) ViewBindings.findChildViewById(rootView, id);
      if (barChart == null) {
        break missingId;
      }

      id = ResourceIds.lineChart1;
      LineChart lineChart1 = (LineChart) ViewBindings.findChildViewById(rootView, id);
      if (lineChart1 == null) {
        break missingId;
      }

      id = ResourceIds.lineChart2;
      LineChart lineChart2 = (LineChart) ViewBindings.findChildViewById(rootView, id);
      if (lineChart2 == null) {
        break missingId;
      }

      // The layout ids here use underscore names (first_layout, second_layout) while the fields
      // use camel case. The id names are what must match the layout.
      id = ResourceIds.first_layout;
      LinearLayout firstLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = ResourceIds.second_layout;
      LinearLayout secondLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = ResourceIds.progressBar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // From here on, seventeen TextView lookups run back to back. Any one returning null ends the
      // whole bind at that id.
      id = ResourceIds.summary_text1;
      TextView summaryText1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText1 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text10;
      TextView summaryText2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText2 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text11;
      TextView summaryText3 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText3 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text12;
      TextView summaryText4 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText4 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text13;
      TextView summaryText5 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText5 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text14;
      TextView summaryText6 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText6 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text15;
      TextView summaryText7 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText7 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text16;
      TextView summaryText8 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText8 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text17;
      TextView summaryText9 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText9 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text18;
      TextView summaryText10 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText10 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text19;
      TextView summaryText11 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText11 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text20;
      TextView summaryText12 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText12 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text21;
      TextView summaryText13 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText13 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text22;
      TextView summaryText14 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText14 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text23;
      TextView summaryText15 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText15 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text24;
      TextView summaryText16 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText16 == null) {
        break missingId;
      }

      id = ResourceIds.summary_text25;
      TextView summaryText17 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText17 == null) {
        break missingId;
      }

      // The toolbar is checked last, so it is reported only when every earlier view was found.
      id = ResourceIds.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast happens only after all children are found. A layout with the wrong root type
      // but all ids present fails here with ClassCastException.
      return new ActivityReportsBinding((CoordinatorLayout) rootView, barChart, lineChart1,
          lineChart2, firstLayout, secondLayout, progressBar, summaryText1, summaryText2,
          summaryText3, summaryText4, summaryText5, summaryText6, summaryText7, summaryText8,
          summaryText9, summaryText10, summaryText11, summaryText12, summaryText13, summaryText14,
          summaryText15, summaryText16, summaryText17, toolbar);
    }
    // Converts the failed numeric id to its full resource name for the message.
    // Resources.getResourceName throws Resources.NotFoundException if the id is not a known
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException makes a layout missing any required id fail as soon as bind runs.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
