/*
 * Binds the layout referenced by LayoutIds.fragment_overview to typed, non-null fields, so callers
 * reach its widgets without repeated lookups. A caller can use either inflate method, which
 * inflates the layout and passes the new root to bind, or can call bind directly on a view that
 * already holds this layout. bind looks up 58 required child ids in a fixed order and casts each
 * to its expected widget type. It builds an instance only if every id is found; otherwise it
 * throws an exception that names the first id that was missing. An instance holds no state beyond
 * those final references, fixed when it is built.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

/**
 * Instances come only from bind, because the constructor is private. Every public field is final
 * and set once, so a binding always reflects the view tree that bind was given; later changes to
 * that tree are not picked up.
 */
public final class FragmentOverviewBinding {
    /**
     * Private, and exposed only through getRootView. Its declared type is NestedScrollView because
     * bind casts the view it receives to that type, so the layout's root must be a
     * NestedScrollView or a subclass of it.
     */
    @NonNull
    private final NestedScrollView rootView;

    /**
     * The eleven MaterialButton fields from here to btnThird are listed alphabetically, not in
     * lookup order. Each one is non-null after construction because bind stops before the
     * constructor whenever a lookup returns null.
     */
    @NonNull
    public final MaterialButton btnEighth;

    @NonNull
    public final MaterialButton btnEleventh;

    @NonNull
    public final MaterialButton btnFifth;

    @NonNull
    public final MaterialButton btnFirst;

    @NonNull
    public final MaterialButton btnFourth;

    @NonNull
    public final MaterialButton btnNinth;

    @NonNull
    public final MaterialButton btnSecond;

    @NonNull
    public final MaterialButton btnSeventh;

    @NonNull
    public final MaterialButton btnSixth;

    @NonNull
    public final MaterialButton btnTenth;

    @NonNull
    public final MaterialButton btnThird;

    /**
     * The ten MaterialCheckBox fields are found by ids check_first through check_tenth. A view
     * under one of those ids must really be a MaterialCheckBox or a subclass, or the cast in bind
     * fails.
     */
    @NonNull
    public final MaterialCheckBox checkEighth;

    @NonNull
    public final MaterialCheckBox checkFifth;

    @NonNull
    public final MaterialCheckBox checkFirst;

    @NonNull
    public final MaterialCheckBox checkFourth;

    @NonNull
    public final MaterialCheckBox checkNinth;

    @NonNull
    public final MaterialCheckBox checkSecond;

    @NonNull
    public final MaterialCheckBox checkSeventh;

    @NonNull
    public final MaterialCheckBox checkSixth;

    @NonNull
    public final MaterialCheckBox checkTenth;

    @NonNull
    public final MaterialCheckBox checkThird;

    /**
     * The four ImageView fields come from ids image_first through image_fourth, which are looked
     * up after layout_group_four and before layout_group_five.
     */
    @NonNull
    public final ImageView imageFirst;

    @NonNull
    public final ImageView imageFourth;

    @NonNull
    public final ImageView imageSecond;

    @NonNull
    public final ImageView imageThird;

    /**
     * The seven layoutGroup fields are all LinearLayout, as are statusLayout and summaryLayout
     * below. Every lookup in bind starts from the root, so a widget is found whichever of these
     * groups contains it.
     */
    @NonNull
    public final LinearLayout layoutGroupFive;

    @NonNull
    public final LinearLayout layoutGroupFour;

    @NonNull
    public final LinearLayout layoutGroupOne;

    @NonNull
    public final LinearLayout layoutGroupSeven;

    @NonNull
    public final LinearLayout layoutGroupSix;

    @NonNull
    public final LinearLayout layoutGroupThree;

    @NonNull
    public final LinearLayout layoutGroupTwo;

    /**
     * The seven Slider fields are cast to the Material Slider class, so a view under any slider_
     * id must be that widget or a subclass of it.
     */
    @NonNull
    public final Slider sliderFifth;

    @NonNull
    public final Slider sliderFirst;

    @NonNull
    public final Slider sliderFourth;

    @NonNull
    public final Slider sliderSecond;

    @NonNull
    public final Slider sliderSeventh;

    @NonNull
    public final Slider sliderSixth;

    @NonNull
    public final Slider sliderThird;

    /**
     * statusLayout and summaryLayout are the first two ids bind looks up. If either one is
     * missing, its name is the one reported, even when other ids are also absent.
     */
    @NonNull
    public final LinearLayout statusLayout;

    @NonNull
    public final LinearLayout summaryLayout;

    /**
     * The nine SwitchMaterial fields, switch_first through switch_ninth, are looked up after the
     * sliders and before the text views.
     */
    @NonNull
    public final SwitchMaterial switchEighth;

    @NonNull
    public final SwitchMaterial switchFifth;

    @NonNull
    public final SwitchMaterial switchFirst;

    @NonNull
    public final SwitchMaterial switchFourth;

    @NonNull
    public final SwitchMaterial switchNinth;

    @NonNull
    public final SwitchMaterial switchSecond;

    @NonNull
    public final SwitchMaterial switchSeventh;

    @NonNull
    public final SwitchMaterial switchSixth;

    @NonNull
    public final SwitchMaterial switchThird;

    /**
     * The eight TextView fields come from ids text_first through text_eighth. Their lookups follow
     * the switches, and only layout_group_six and layout_group_seven come after them.
     */
    @NonNull
    public final TextView textEighth;

    @NonNull
    public final TextView textFifth;

    @NonNull
    public final TextView textFirst;

    @NonNull
    public final TextView textFourth;

    @NonNull
    public final TextView textSecond;

    @NonNull
    public final TextView textSeventh;

    @NonNull
    public final TextView textSixth;

    @NonNull
    public final TextView textThird;

    /**
     * Parameters follow bind's lookup order, not the order in which the fields are declared. Many
     * neighbouring parameters share a type, so swapping two arguments in bind's call still
     * compiles but silently stores the wrong widget in a field. Any change must keep this list and
     * that call in step.
     */
    private FragmentOverviewBinding(@NonNull NestedScrollView rootView, @NonNull LinearLayout statusLayout,
            @NonNull LinearLayout summaryLayout, @NonNull MaterialButton btnFirst, @NonNull MaterialButton btnSecond,
            @NonNull MaterialButton btnThird, @NonNull MaterialButton btnFourth, @NonNull MaterialButton btnFifth,
            @NonNull MaterialButton btnSixth, @NonNull MaterialButton btnSeventh, @NonNull MaterialButton btnEighth,
            @NonNull MaterialButton btnNinth, @NonNull MaterialButton btnTenth, @NonNull MaterialButton btnEleventh,
            @NonNull LinearLayout layoutGroupOne, @NonNull LinearLayout layoutGroupTwo,
            @NonNull MaterialCheckBox checkFirst, @NonNull MaterialCheckBox checkSecond,
            @NonNull MaterialCheckBox checkThird, @NonNull MaterialCheckBox checkFourth,
            @NonNull MaterialCheckBox checkFifth, @NonNull MaterialCheckBox checkSixth,
            @NonNull MaterialCheckBox checkSeventh, @NonNull MaterialCheckBox checkEighth,
            @NonNull MaterialCheckBox checkNinth, @NonNull MaterialCheckBox checkTenth,
            @NonNull LinearLayout layoutGroupThree, @NonNull LinearLayout layoutGroupFour,
            @NonNull ImageView imageFirst, @NonNull ImageView imageSecond, @NonNull ImageView imageThird,
            @NonNull ImageView imageFourth, @NonNull LinearLayout layoutGroupFive, @NonNull Slider sliderFirst,
            @NonNull Slider sliderSecond, @NonNull Slider sliderThird, @NonNull Slider sliderFourth,
            @NonNull Slider sliderFifth, @NonNull Slider sliderSixth, @NonNull Slider sliderSeventh,
            @NonNull SwitchMaterial switchFirst, @NonNull SwitchMaterial switchSecond,
            @NonNull SwitchMaterial switchThird, @NonNull SwitchMaterial switchFourth,
            @NonNull SwitchMaterial switchFifth, @NonNull SwitchMaterial switchSixth,
            @NonNull SwitchMaterial switchSeventh, @NonNull SwitchMaterial switchEighth,
            @NonNull SwitchMaterial switchNinth, @NonNull TextView textFirst, @NonNull TextView textSecond,
            @NonNull TextView textThird, @NonNull TextView textFourth, @NonNull TextView textFifth,
            @NonNull TextView textSixth, @NonNull TextView textSeventh, @NonNull TextView textEighth,
            @NonNull LinearLayout layoutGroupSix, @NonNull LinearLayout layoutGroupSeven) {
        // The assignments only copy references: no lookup or check happens here, so the non-null
        // guarantee rests entirely on bind.
        this.rootView = rootView;
        this.statusLayout = statusLayout;
        this.summaryLayout = summaryLayout;
        this.btnFirst = btnFirst;
        this.btnSecond = btnSecond;
        this.btnThird = btnThird;
        this.btnFourth = btnFourth;
        this.btnFifth = btnFifth;
        this.btnSixth = btnSixth;
        this.btnSeventh = btnSeventh;
        this.btnEighth = btnEighth;
        this.btnNinth = btnNinth;
        this.btnTenth = btnTenth;
        this.btnEleventh = btnEleventh;
        this.layoutGroupOne = layoutGroupOne;
        this.layoutGroupTwo = layoutGroupTwo;
        this.checkFirst = checkFirst;
        this.checkSecond = checkSecond;
        this.checkThird = checkThird;
        this.checkFourth = checkFourth;
        this.checkFifth = checkFifth;
        this.checkSixth = checkSixth;
        this.checkSeventh = checkSeventh;
        this.checkEighth = checkEighth;
        this.checkNinth = checkNinth;
        this.checkTenth = checkTenth;
        this.layoutGroupThree = layoutGroupThree;
        this.layoutGroupFour = layoutGroupFour;
        this.imageFirst = imageFirst;
        this.imageSecond = imageSecond;
        this.imageThird = imageThird;
        this.imageFourth = imageFourth;
        this.layoutGroupFive = layoutGroupFive;
        this.sliderFirst = sliderFirst;
        this.sliderSecond = sliderSecond;
        this.sliderThird = sliderThird;
        this.sliderFourth = sliderFourth;
        this.sliderFifth = sliderFifth;
        this.sliderSixth = sliderSixth;
        this.sliderSeventh = sliderSeventh;
        this.switchFirst = switchFirst;
        this.switchSecond = switchSecond;
        this.switchThird = switchThird;
        this.switchFourth = switchFourth;
        this.switchFifth = switchFifth;
        this.switchSixth = switchSixth;
        this.switchSeventh = switchSeventh;
        this.switchEighth = switchEighth;
        this.switchNinth = switchNinth;
        this.textFirst = textFirst;
        this.textSecond = textSecond;
        this.textThird = textThird;
        this.textFourth = textFourth;
        this.textFifth = textFifth;
        this.textSixth = textSixth;
        this.textSeventh = textSeventh;
        this.textEighth = textEighth;
        this.layoutGroupSix = layoutGroupSix;
        this.layoutGroupSeven = layoutGroupSeven;
    }

    /**
     * Needs a view whose inflated tree contains every required id. It returns a new binding on
     * each call, and it throws instead of returning null when the layout does not match.
     */
    @NonNull
    public static FragmentOverviewBinding bind(@NonNull View rootView) {
        // Looks up each required child in turn; the first missing one is reported below.
        int id;
        // A break to this label jumps past the return and lands on the throw after the block. At
        // that point id still holds the one lookup that failed, which is how a single exception
        // path can name any of the 58 ids.
        missingId:
        {
            // id is assigned before each lookup, not after, so that it already names the view
            // being searched for when the null check breaks out.
            id = ResourceIds.status_layout;
            // findChildViewById searches the descendants of rootView, not rootView itself. The
            // cast throws ClassCastException, not the missing-view exception, if a view with this
            // id exists but is not a LinearLayout.
            LinearLayout statusLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            // Order decides the report. For example, if summary_layout and btn_first are both
            // absent, status_layout succeeds, summary_layout fails next, and summary_layout is the
            // name in the message.
            if (statusLayout == null) {
                break missingId;
            }

            id = ResourceIds.summary_layout;
            LinearLayout summaryLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (summaryLayout == null) {
                break missingId;
            }

            id = ResourceIds.btn_first;
            MaterialButton btnFirst = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnFirst == null) {
                break missingId;
            }

            id = ResourceIds.btn_second;
            MaterialButton btnSecond = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnSecond == null) {
                break missingId;
            }

            id = ResourceIds.btn_third;
            MaterialButton btnThird = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnThird == null) {
                break missingId;
            }

            id = ResourceIds.btn_fourth;
            MaterialButton btnFourth = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnFourth == null) {
                break missingId;
            }

            id = ResourceIds.btn_fifth;
            MaterialButton btnFifth = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnFifth == null) {
                break missingId;
            }

            id = ResourceIds.btn_sixth;
            MaterialButton btnSixth = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnSixth == null) {
                break missingId;
            }

            id = ResourceIds.btn_seventh;
            MaterialButton btnSeventh = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnSeventh == null) {
                break missingId;
            }

            id = ResourceIds.btn_eighth;
            MaterialButton btnEighth = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnEighth == null) {
                break missingId;
            }

            id = ResourceIds.btn_ninth;
            MaterialButton btnNinth = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnNinth == null) {
                break missingId;
            }

            id = ResourceIds.btn_tenth;
            MaterialButton btnTenth = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnTenth == null) {
                break missingId;
            }

            id = ResourceIds.btn_eleventh;
            MaterialButton btnEleventh = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnEleventh == null) {
                break missingId;
            }

            // The group lookups are interleaved with the widget lookups rather than done first.
            // This only changes which id is named when several are missing; it does not change
            // which views are found.
            id = ResourceIds.layout_group_one;
            LinearLayout layoutGroupOne = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutGroupOne == null) {
                break missingId;
            }

            id = ResourceIds.layout_group_two;
            LinearLayout layoutGroupTwo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutGroupTwo == null) {
                break missingId;
            }

            id = ResourceIds.check_first;
            MaterialCheckBox checkFirst = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
            if (checkFirst == null) {
                break missingId;
            }

            id = ResourceIds.check_second;
            MaterialCheckBox checkSecond = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
            if (checkSecond == null) {
                break missingId;
            }

            id = ResourceIds.check_third;
            MaterialCheckBox checkThird = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
            if (checkThird == null) {
                break missingId;
            }

            id = ResourceIds.check_fourth;
            MaterialCheckBox checkFourth = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
            if (checkFourth == null) {
                break missingId;
            }

            id = ResourceIds.check_fifth;
            MaterialCheckBox checkFifth = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
            if (checkFifth == null) {
                break missingId;
            }

            id = ResourceIds.check_sixth;
            MaterialCheckBox checkSixth = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
            if (checkSixth == null) {
                break missingId;
            }

            id = ResourceIds.check_seventh;
            MaterialCheckBox checkSeventh = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
            if (checkSeventh == null) {
                break missingId;
            }

            id = ResourceIds.check_eighth;
            MaterialCheckBox checkEighth = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
            if (checkEighth == null) {
                break missingId;
            }

            id = ResourceIds.check_ninth;
            MaterialCheckBox checkNinth = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
            if (checkNinth == null) {
                break missingId;
            }

            id = ResourceIds.check_tenth;
            MaterialCheckBox checkTenth = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
            if (checkTenth == null) {
                break missingId;
            }

            id = ResourceIds.layout_group_three;
            LinearLayout layoutGroupThree = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutGroupThree == null) {
                break missingId;
            }

            id = ResourceIds.layout_group_four;
            LinearLayout layoutGroupFour = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutGroupFour == null) {
                break missingId;
            }

            id = ResourceIds.image_first;
            ImageView imageFirst = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imageFirst == null) {
                break missingId;
            }

            id = ResourceIds.image_second;
            ImageView imageSecond = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imageSecond == null) {
                break missingId;
            }

            id = ResourceIds.image_third;
            ImageView imageThird = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imageThird == null) {
                break missingId;
            }

            id = ResourceIds.image_fourth;
            ImageView imageFourth = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imageFourth == null) {
                break missingId;
            }

            id = ResourceIds.layout_group_five;
            LinearLayout layoutGroupFive = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutGroupFive == null) {
                break missingId;
            }

            // A missing slider is reported only after all 33 earlier lookups (two layouts, eleven
            // buttons, ten checkboxes, four groups and four images) have succeeded.
            id = ResourceIds.slider_first;
            Slider sliderFirst = (Slider) ViewBindings.findChildViewById(rootView, id);
            if (sliderFirst == null) {
                break missingId;
            }

            id = ResourceIds.slider_second;
            Slider sliderSecond = (Slider) ViewBindings.findChildViewById(rootView, id);
            if (sliderSecond == null) {
                break missingId;
            }

            id = ResourceIds.slider_third;
            Slider sliderThird = (Slider) ViewBindings.findChildViewById(rootView, id);
            if (sliderThird == null) {
                break missingId;
            }

            id = ResourceIds.slider_fourth;
            Slider sliderFourth = (Slider) ViewBindings.findChildViewById(rootView, id);
            if (sliderFourth == null) {
                break missingId;
            }

            id = ResourceIds.slider_fifth;
            Slider sliderFifth = (Slider) ViewBindings.findChildViewById(rootView, id);
            if (sliderFifth == null) {
                break missingId;
            }

            id = ResourceIds.slider_sixth;
            Slider sliderSixth = (Slider) ViewBindings.findChildViewById(rootView, id);
            if (sliderSixth == null) {
                break missingId;
            }

            id = ResourceIds.slider_seventh;
            Slider sliderSeventh = (Slider) ViewBindings.findChildViewById(rootView, id);
            if (sliderSeventh == null) {
                break missingId;
            }

            id = ResourceIds.switch_first;
            SwitchMaterial switchFirst = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
            if (switchFirst == null) {
                break missingId;
            }

            id = ResourceIds.switch_second;
            SwitchMaterial switchSecond = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
            if (switchSecond == null) {
                break missingId;
            }

            id = ResourceIds.switch_third;
            SwitchMaterial switchThird = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
            if (switchThird == null) {
                break missingId;
            }

            id = ResourceIds.switch_fourth;
            SwitchMaterial switchFourth = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
            if (switchFourth == null) {
                break missingId;
            }

            id = ResourceIds.switch_fifth;
            SwitchMaterial switchFifth = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
            if (switchFifth == null) {
                break missingId;
            }

            id = ResourceIds.switch_sixth;
            SwitchMaterial switchSixth = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
            if (switchSixth == null) {
                break missingId;
            }

            id = ResourceIds.switch_seventh;
            SwitchMaterial switchSeventh = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
            if (switchSeventh == null) {
                break missingId;
            }

            id = ResourceIds.switch_eighth;
            SwitchMaterial switchEighth = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
            if (switchEighth == null) {
                break missingId;
            }

            id = ResourceIds.switch_ninth;
            SwitchMaterial switchNinth = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
            if (switchNinth == null) {
                break missingId;
            }

            id = ResourceIds.text_first;
            TextView textFirst = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textFirst == null) {
                break missingId;
            }

            id = ResourceIds.text_second;
            TextView textSecond = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textSecond == null) {
                break missingId;
            }

            id = ResourceIds.text_third;
            TextView textThird = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textThird == null) {
                break missingId;
            }

            id = ResourceIds.text_fourth;
            TextView textFourth = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textFourth == null) {
                break missingId;
            }

            id = ResourceIds.text_fifth;
            TextView textFifth = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textFifth == null) {
                break missingId;
            }

            id = ResourceIds.text_sixth;
            TextView textSixth = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textSixth == null) {
                break missingId;
            }

            id = ResourceIds.text_seventh;
            TextView textSeventh = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textSeventh == null) {
                break missingId;
            }

            id = ResourceIds.text_eighth;
            TextView textEighth = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textEighth == null) {
                break missingId;
            }

            id = ResourceIds.layout_group_six;
            LinearLayout layoutGroupSix = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutGroupSix == null) {
                break missingId;
            }

            // This is the last of the 58 lookups. When it succeeds, control falls through to the
            // return, so reaching the constructor call means every local is non-null.
            id = ResourceIds.layout_group_seven;
            LinearLayout layoutGroupSeven = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutGroupSeven == null) {
                break missingId;
            }

            // The root is cast only here, after all children are found. A root of the wrong type
            // with a complete set of children therefore fails with ClassCastException, not with
            // the missing-view message.
            return new FragmentOverviewBinding((NestedScrollView) rootView, statusLayout, summaryLayout, btnFirst,
                    btnSecond, btnThird, btnFourth, btnFifth, btnSixth, btnSeventh, btnEighth, btnNinth, btnTenth,
                    btnEleventh, layoutGroupOne, layoutGroupTwo, checkFirst, checkSecond, checkThird, checkFourth,
                    checkFifth, checkSixth, checkSeventh, checkEighth, checkNinth, checkTenth, layoutGroupThree,
                    layoutGroupFour, imageFirst, imageSecond, imageThird, imageFourth, layoutGroupFive, sliderFirst,
                    sliderSecond, sliderThird, sliderFourth, sliderFifth, sliderSixth, sliderSeventh, switchFirst,
                    switchSecond, switchThird, switchFourth, switchFifth, switchSixth, switchSeventh, switchEighth,
                    switchNinth, textFirst, textSecond, textThird, textFourth, textFifth, textSixth, textSeventh,
                    textEighth, layoutGroupSix, layoutGroupSeven);
        }
        // Reached only through a break, with id set to the failed lookup. getResourceName gives
        // the full package:type/entry name, and it throws Resources.NotFoundException if id is not
        // a known resource.
        String resourceName = rootView.getResources().getResourceName(id);
        // Callers that want to handle a layout mismatch must catch NullPointerException, and the
        // message ends with the resource name produced above.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Returns the same NestedScrollView that bind received. Callers such as a fragment that must
     * return the inflated root can use it directly.
     */
    @NonNull
    public NestedScrollView getRootView() {
        return rootView;
    }

    /**
     * Passes no parent, so the inflater has no parent to build LayoutParams from, and the layout_
     * attributes on the layout's root are not applied until the view is added somewhere.
     */
    @NonNull
    public static FragmentOverviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent is nullable only when attachToParent is false. With attachToParent true and a null
     * parent, the addView call below throws NullPointerException.
     */
    @NonNull
    public static FragmentOverviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always passes false for the inflater's own attach flag, while still passing parent so
        // that the root's LayoutParams are built from it. With true, the inflater would return
        // parent instead of the layout's root, and bind would be handed the wrong view.
        View root = inflater.inflate(LayoutIds.fragment_overview, parent, false);
        // Attaching here, after inflation, keeps root as the layout's own top view while still
        // adding it to parent when the caller asked for that.
        if (attachToParent) {
            parent.addView(root);
        }
        // If the inflated layout lacks any required id, bind throws. A parent that was attached
        // above keeps the new view even though no binding is returned.
        return bind(root);
    }
}
