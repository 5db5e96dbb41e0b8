/*
 * Binds the settings dashboard layout to final public fields: a ScrollView root with a header
 * image, a radio group with three options, six switches and seven labels. The inflate overloads
 * inflate LayoutIds.fragmentSettingsDashboard and delegate to bind. bind looks up all eighteen
 * children in declaration order and calls the private constructor only when none is missing. Since
 * the constructor is called from nowhere else, each field of a returned binding is non-null and
 * belongs to the tree under getRoot().
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import app.res.LayoutIds;
import app.res.ResourceIds;

/**
 * Every field is final and set once in the constructor, so to bind a differently inflated tree a
 * new instance must be obtained through bind or inflate.
 */
public final class FragmentSettingsDashboardBinding {
    /**
     * Set by the constructor and returned by getRoot().
     */
    private final ScrollView rootScrollView;

    /**
     * The returned ScrollView is the very view passed to bind, so it is the one to place in a
     * parent or hand back as content.
     */
    public ScrollView getRoot() {
        return rootScrollView;
    }

    /**
     * Looked up under ResourceIds.settingsHeaderImage, a different id from the server dashboard's
     * header image, so the two header fields are not tied to one shared id.
     */
    public final ImageView headerImage;

    /**
     * The three modeOption buttons are bound separately from modeGroup. bind only checks that each
     * exists, not that it sits inside the group, so the group's single-choice handling relies on
     * the layout nesting them there.
     */
    public final RadioGroup modeGroup;

    public final RadioButton modeOptionA;

    public final RadioButton modeOptionB;

    public final RadioButton modeOptionC;

    /**
     * Six SwitchMaterial fields, each tied to its own ResourceIds entry. Their checked state is
     * neither read nor set here, so initial values come from the layout or the caller.
     */
    public final SwitchMaterial settingSwitchOne;

    public final SwitchMaterial settingSwitchTwo;

    public final SwitchMaterial settingSwitchThree;

    public final SwitchMaterial settingSwitchFour;

    public final SwitchMaterial settingSwitchFive;

    public final SwitchMaterial settingSwitchSix;

    /**
     * Seven labels, labelOne through labelSeven, bound in that order after the switches; the order
     * only decides which missing id is reported first.
     */
    public final TextView labelOne;

    public final TextView labelTwo;

    public final TextView labelThree;

    public final TextView labelFour;

    public final TextView labelFive;

    public final TextView labelSix;

    public final TextView labelSeven;

    /**
     * Private and called only from bind. The nineteen parameters take the root first, then the
     * children in lookup order. Because the six switch parameters share a type, as do the seven
     * label parameters, a reordering in either place would compile but mismatch fields.
     */
    private FragmentSettingsDashboardBinding(ScrollView rootParam, ImageView headerImageParam, RadioGroup
            modeGroupParam, RadioButton modeOptionAParam, RadioButton modeOptionBParam, RadioButton modeOptionCParam,
            SwitchMaterial settingSwitchOneParam, SwitchMaterial settingSwitchTwoParam, SwitchMaterial
            settingSwitchThreeParam, SwitchMaterial settingSwitchFourParam, SwitchMaterial
            settingSwitchFiveParam, SwitchMaterial settingSwitchSixParam, TextView labelOneParam, TextView
            labelTwoParam, TextView labelThreeParam, TextView labelFourParam, TextView labelFiveParam,
            TextView labelSixParam, TextView labelSevenParam) {
        this.rootScrollView = rootParam;
        this.headerImage = headerImageParam;
        this.modeGroup = modeGroupParam;
        this.modeOptionA = modeOptionAParam;
        this.modeOptionB = modeOptionBParam;
        this.modeOptionC = modeOptionCParam;
        this.settingSwitchOne = settingSwitchOneParam;
        this.settingSwitchTwo = settingSwitchTwoParam;
        this.settingSwitchThree = settingSwitchThreeParam;
        this.settingSwitchFour = settingSwitchFourParam;
        this.settingSwitchFive = settingSwitchFiveParam;
        this.settingSwitchSix = settingSwitchSixParam;
        this.labelOne = labelOneParam;
        this.labelTwo = labelTwoParam;
        this.labelThree = labelThreeParam;
        this.labelFour = labelFourParam;
        this.labelFive = labelFiveParam;
        this.labelSix = labelSixParam;
        this.labelSeven = labelSevenParam;
    }

    /**
     * With no parent, the root's layout_ attributes are not turned into layout params, and the
     * caller must add getRoot() to a hierarchy itself.
     */
    public static FragmentSettingsDashboardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup)null, false);
    }

    public static FragmentSettingsDashboardBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToRoot false keeps root as the layout's ScrollView rather than the
        // parent, which bind requires for its cast.
        View root = inflater.inflate(LayoutIds.fragmentSettingsDashboard, parent, false);
        // parent must be non-null whenever attachToParent is true, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup is nested in the previous one's null check, and id is overwritten just before
     * it, so the first absent child ends the chain with its id still in the variable. For example,
     * if everything through settingSwitchFive is found but settingSwitchSix is missing, the
     * exception names ResourceIds.settingSwitchSix, and labelOne to labelSeven are never searched
     * for.
     */
    public static FragmentSettingsDashboardBinding bind(View rootView0) {
        int id = ResourceIds.settingsHeaderImage;
        ImageView headerImage22;
        // findChildViewById returns null for an absent id. The explicit cast turns a view of the
        // wrong type into a ClassCastException rather than the missing-view message.
        headerImage22 = (ImageView) ViewBindings.findChildViewById(rootView0, id);
        if (headerImage22 != null) {
            id = ResourceIds.modeGroup;
            RadioGroup modeGroup6;
            modeGroup6 = (RadioGroup) ViewBindings.findChildViewById(rootView0, id);
            if (modeGroup6 != null) {
                id = ResourceIds.modeOptionA;
                RadioButton modeOptionA8;
                modeOptionA8 = (RadioButton) ViewBindings.findChildViewById(rootView0, id);
                if (modeOptionA8 != null) {
                    id = ResourceIds.modeOptionB;
                    RadioButton modeOptionB5;
                    modeOptionB5 = (RadioButton) ViewBindings.findChildViewById(rootView0, id);
                    if (modeOptionB5 != null) {
                        id = ResourceIds.modeOptionC;
                        RadioButton modeOptionC6;
                        modeOptionC6 = (RadioButton) ViewBindings.findChildViewById(rootView0, id);
                        if (modeOptionC6 != null) {
                            id = ResourceIds.settingSwitchOne;
                            SwitchMaterial settingSwitchOne8;
                            settingSwitchOne8 = (SwitchMaterial) ViewBindings.findChildViewById(rootView0, id);
                            if (settingSwitchOne8 != null) {
                                id = ResourceIds.settingSwitchTwo;
                                SwitchMaterial settingSwitchTwo6;
                                settingSwitchTwo6 = (SwitchMaterial) ViewBindings.findChildViewById(rootView0, id);
                                if (settingSwitchTwo6 != null) {
                                    id = ResourceIds.settingSwitchThree;
                                    SwitchMaterial settingSwitchThree6;
                                    settingSwitchThree6 = (SwitchMaterial) ViewBindings.findChildViewById(rootView0, id);
                                    if (settingSwitchThree6 != null) {
                                        id = ResourceIds.settingSwitchFour;
                                        SwitchMaterial settingSwitchFour5;
                                        settingSwitchFour5 = (SwitchMaterial) ViewBindings.findChildViewById(rootView0, id);
                                        if (settingSwitchFour5 != null) {
                                            id = ResourceIds.settingSwitchFive;
                                            SwitchMaterial settingSwitchFive5;
                                            settingSwitchFive5 = (SwitchMaterial) ViewBindings.findChildViewById(rootView0, id);
                                            if (settingSwitchFive5 != null) {
                                                id = ResourceIds.settingSwitchSix;
                                                // Declaration and lookup are combined here, but the
                                                // null test after it still decides whether the
                                                // labels are searched.
                                                SwitchMaterial settingSwitchSix6 = (SwitchMaterial) ViewBindings.findChildViewById(rootView0, id);
                                                if (settingSwitchSix6 != null) {
                                                    id = ResourceIds.labelOne;
                                                    TextView labelOne8;
                                                    labelOne8 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                    if (labelOne8 != null) {
                                                        id = ResourceIds.labelTwo;
                                                        TextView labelTwo8;
                                                        labelTwo8 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                        if (labelTwo8 != null) {
                                                            id = ResourceIds.labelThree;
                                                            TextView labelThree6;
                                                            labelThree6 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                            if (labelThree6 != null) {
                                                                id = ResourceIds.labelFour;
                                                                TextView labelFour5;
                                                                labelFour5 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                if (labelFour5 != null) {
                                                                    id = ResourceIds.labelFive;
                                                                    TextView labelFive5;
                                                                    labelFive5 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                    if (labelFive5 != null) {
                                                                        id = ResourceIds.labelSix;
                                                                        TextView labelSix6;
                                                                        labelSix6 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                        if (labelSix6 != null) {
                                                                            id = ResourceIds.labelSeven;
                                                                            TextView labelSeven6;
                                                                            labelSeven6 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                            if (labelSeven6 != null) {
                                                                                // Reached only when all eighteen lookups succeed;
                                                                                // the ScrollView cast on the root happens here,
                                                                                // last.
                                                                                return new FragmentSettingsDashboardBinding((ScrollView) rootView0, headerImage22, modeGroup6,
                                                                                        modeOptionA8, modeOptionB5, modeOptionC6, settingSwitchOne8, settingSwitchTwo6,
                                                                                        settingSwitchThree6, settingSwitchFour5, settingSwitchFive5,
                                                                                        settingSwitchSix6, labelOne8, labelTwo8, labelThree6, labelFour5,
                                                                                        labelFive5, labelSix6, labelSeven6);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName converts the stored id into its package:type/entry name for the message.
        String missingId = rootView0.getResources().getResourceName(id);
        // Throwing instead of returning null means inflate callers also see this exception and
        // never get a binding with null fields.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
