/*
 * Wraps the server dashboard layout so callers reach its twenty-five child views through typed
 * fields instead of repeated id lookups. A caller either inflates the layout with one of the two
 * inflate methods or passes an already inflated root to bind. Both inflate paths end in bind,
 * which looks up each required child by resource id, checks that it is present, and only then runs
 * the private constructor. Because the constructor is reachable only from bind, every field of a
 * returned instance refers to a view that was found in the tree under getRoot().
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.res.LayoutIds;
import app.res.ResourceIds;

/**
 * All fields are final and assigned once in the constructor, so a binding describes one inflated
 * tree for its whole life, and a new tree needs a new call to bind or inflate.
 */
public final class FragmentServerDashboardBinding {
    /**
     * Kept private and returned by getRoot typed as CoordinatorLayout; bind casts whatever root it
     * receives to that type, so the layout's top element must be a CoordinatorLayout or bind fails
     * with a ClassCastException.
     */
    private final CoordinatorLayout rootLayout;

    /**
     * Bound from ResourceIds.serverHeaderImage rather than an id named after the field, so
     * renaming that id in the layout must be matched in bind.
     */
    public final ImageView headerImage;

    public final MaterialButton actionButton;

    public final MaterialCardView summaryCard;

    /**
     * Bound from ResourceIds.serverAddFab; like every field here it is non-null once an instance
     * exists, because the constructor runs only after bind has checked each lookup.
     */
    public final FloatingActionButton addFab;

    /**
     * Typed as plain View, so bind accepts any view type that carries ResourceIds.divider.
     */
    public final View divider;

    public final ImageView iconImage;

    public final ImageView statusIcon;

    /**
     * Each of the four LinearLayout sections must exist under its own id even if a caller only
     * uses the views inside it, because bind stops at the first missing one.
     */
    public final LinearLayout topSection;

    public final LinearLayout middleSection;

    public final LinearLayout bottomSection;

    public final LinearLayout footerSection;

    /**
     * Found under ResourceIds.serverList; bind attaches no adapter to it, so items appear only
     * after the caller sets one.
     */
    public final RecyclerView serverList;

    /**
     * The thirteen TextView fields from titleText to versionText each come from their own
     * ResourceIds entry; being final, their text can change but the fields cannot be pointed at
     * other views.
     */
    public final TextView titleText;

    public final TextView subtitleText;

    public final TextView hostText;

    public final TextView portText;

    public final TextView uptimeText;

    public final TextView loadText;

    public final TextView memoryText;

    public final TextView diskText;

    public final TextView networkText;

    public final TextView requestsText;

    public final TextView errorsText;

    public final TextView latencyText;

    public final TextView versionText;

    /**
     * Private, so an instance can only come from bind, which guarantees non-null arguments. The
     * parameter order must match the argument order in bind's final call, and because many
     * neighbouring parameters share a type, swapping two of them would still compile but bind the
     * wrong views.
     */
    private FragmentServerDashboardBinding(CoordinatorLayout rootParam, ImageView headerImageParam, MaterialButton
            actionButtonParam, MaterialCardView summaryCardParam, FloatingActionButton addFabParam, View
            dividerParam, ImageView iconImageParam, ImageView statusIconParam, LinearLayout topSectionParam,
            LinearLayout middleSectionParam, LinearLayout bottomSectionParam, LinearLayout footerSectionParam,
            RecyclerView serverListParam, TextView titleTextParam, TextView subtitleTextParam, TextView hostTextParam,
            TextView portTextParam, TextView uptimeTextParam, TextView loadTextParam, TextView memoryTextParam,
            TextView diskTextParam, TextView networkTextParam, TextView requestsTextParam, TextView errorsTextParam,
            TextView latencyTextParam, TextView versionTextParam) {
        this.rootLayout = rootParam;
        this.headerImage = headerImageParam;
        this.actionButton = actionButtonParam;
        this.summaryCard = summaryCardParam;
        this.addFab = addFabParam;
        this.divider = dividerParam;
        this.iconImage = iconImageParam;
        this.statusIcon = statusIconParam;
        this.topSection = topSectionParam;
        this.middleSection = middleSectionParam;
        this.bottomSection = bottomSectionParam;
        this.footerSection = footerSectionParam;
        this.serverList = serverListParam;
        this.titleText = titleTextParam;
        this.subtitleText = subtitleTextParam;
        this.hostText = hostTextParam;
        this.portText = portTextParam;
        this.uptimeText = uptimeTextParam;
        this.loadText = loadTextParam;
        this.memoryText = memoryTextParam;
        this.diskText = diskTextParam;
        this.networkText = networkTextParam;
        this.requestsText = requestsTextParam;
        this.errorsText = errorsTextParam;
        this.latencyText = latencyTextParam;
        this.versionText = versionTextParam;
    }

    /**
     * Returns the view that was passed to bind, now typed as CoordinatorLayout; it is the top of
     * the tree that all other fields live in.
     */
    public CoordinatorLayout getRoot() {
        return this.rootLayout;
    }

    /**
     * With no parent, the root's layout_ attributes are not turned into layout params, and the
     * caller must add getRoot() to a hierarchy itself.
     */
    public static FragmentServerDashboardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup)null, false);
    }

    /**
     * Inflates with attachToRoot false even when the caller asked to attach, because
     * LayoutInflater.inflate returns the parent instead of the new layout when attaching. Passing
     * false keeps root pointing at the layout's own top view, while a non-null parent still
     * supplies its layout params.
     */
    public static FragmentServerDashboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean
            attachToParent) {
        View root = inflater.inflate(LayoutIds.fragmentServerDashboard, parent, false);
        // parent must be non-null whenever attachToParent is true, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after addView, so if a child id is missing the exception is thrown after the
        // root has already been added to parent.
        return bind(root);
    }

    /**
     * Each lookup sits inside the previous one's null check, and the binding is built only when
     * all twenty-five views are found. id is reassigned before every lookup, so when one returns
     * null, control falls out of the nesting with id holding the one that failed. For example, if
     * the header image, action button, summary card and FAB are found but the divider is missing,
     * id still equals ResourceIds.divider at the throw.
     */
    public static FragmentServerDashboardBinding bind(View rootView0) {
        // The search starts with ResourceIds.serverHeaderImage; the last id stored before a null
        // result is the one reported.
        int id = ResourceIds.serverHeaderImage;
        ImageView headerImage5;
        // findChildViewById returns null rather than throwing when the id is absent, which is why
        // each result is tested before the next lookup.
        headerImage5 = (ImageView) ViewBindings.findChildViewById(rootView0, id);
        if (headerImage5 != null) {
            id = ResourceIds.actionButton;
            MaterialButton actionButton1;
            actionButton1 = (MaterialButton) ViewBindings.findChildViewById(rootView0, id);
            if (actionButton1 != null) {
                id = ResourceIds.summaryCard;
                MaterialCardView summaryCard1;
                summaryCard1 = (MaterialCardView) ViewBindings.findChildViewById(rootView0, id);
                if (summaryCard1 != null) {
                    id = ResourceIds.serverAddFab;
                    FloatingActionButton addFab0;
                    addFab0 = (FloatingActionButton) ViewBindings.findChildViewById(rootView0, id);
                    if (addFab0 != null) {
                        id = ResourceIds.divider;
                        View divider2;
                        // The only lookup without a cast, matching the divider field's plain View
                        // type.
                        divider2 = ViewBindings.findChildViewById(rootView0, id);
                        if (divider2 != null) {
                            id = ResourceIds.iconImage;
                            ImageView iconImage66;
                            iconImage66 = (ImageView) ViewBindings.findChildViewById(rootView0, id);
                            if (iconImage66 != null) {
                                id = ResourceIds.statusIcon;
                                ImageView statusIcon31;
                                statusIcon31 = (ImageView) ViewBindings.findChildViewById(rootView0, id);
                                if (statusIcon31 != null) {
                                    id = ResourceIds.topSection;
                                    LinearLayout topSection12;
                                    topSection12 = (LinearLayout) ViewBindings.findChildViewById(rootView0, id);
                                    if (topSection12 != null) {
                                        id = ResourceIds.middleSection;
                                        LinearLayout middleSection8;
                                        middleSection8 = (LinearLayout) ViewBindings.findChildViewById(rootView0, id);
                                        if (middleSection8 != null) {
                                            id = ResourceIds.bottomSection;
                                            LinearLayout bottomSection9;
                                            bottomSection9 = (LinearLayout) ViewBindings.findChildViewById(rootView0, id);
                                            if (bottomSection9 != null) {
                                                id = ResourceIds.footerSection;
                                                // Declaration and lookup are merged here, but the
                                                // rule is unchanged: a null result leaves id at
                                                // ResourceIds.footerSection for the error message.
                                                LinearLayout footerSection = (LinearLayout) ViewBindings.findChildViewById(rootView0, id);
                                                if (footerSection != null) {
                                                    id = ResourceIds.serverList;
                                                    RecyclerView serverList27;
                                                    // A view with this id that is not a RecyclerView
                                                    // fails at the cast with a ClassCastException
                                                    // instead of reaching the missing-view error.
                                                    serverList27 = (RecyclerView) ViewBindings.findChildViewById(rootView0, id);
                                                    if (serverList27 != null) {
                                                        id = ResourceIds.titleText;
                                                        TextView titleText37;
                                                        titleText37 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                        if (titleText37 != null) {
                                                            id = ResourceIds.subtitleText;
                                                            TextView subtitleText6;
                                                            subtitleText6 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                            if (subtitleText6 != null) {
                                                                id = ResourceIds.hostText;
                                                                TextView hostText10;
                                                                hostText10 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                if (hostText10 != null) {
                                                                    id = ResourceIds.portText;
                                                                    TextView portText;
                                                                    portText = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                    if (portText != null) {
                                                                        id = ResourceIds.uptimeText;
                                                                        TextView uptimeText;
                                                                        uptimeText = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                        if (uptimeText != null) {
                                                                            id = ResourceIds.loadText;
                                                                            TextView loadText1;
                                                                            loadText1 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                            if (loadText1 != null) {
                                                                                id = ResourceIds.memoryText;
                                                                                TextView memoryText16;
                                                                                memoryText16 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                                if (memoryText16 != null) {
                                                                                    id = ResourceIds.diskText;
                                                                                    TextView diskText;
                                                                                    diskText = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                                    if (diskText != null) {
                                                                                        id = ResourceIds.networkText;
                                                                                        TextView networkText12;
                                                                                        networkText12 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                                        if (networkText12 != null) {
                                                                                            id = ResourceIds.requestsText;
                                                                                            TextView requestsText12;
                                                                                            requestsText12 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                                            if (requestsText12 != null) {
                                                                                                id = ResourceIds.errorsText;
                                                                                                TextView errorsText;
                                                                                                errorsText = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                                                if (errorsText != null) {
                                                                                                    id = ResourceIds.latencyText;
                                                                                                    TextView latencyText5;
                                                                                                    latencyText5 = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                                                    if (latencyText5 != null) {
                                                                                                        id = ResourceIds.versionText;
                                                                                                        TextView versionText;
                                                                                                        versionText = (TextView) ViewBindings.findChildViewById(rootView0, id);
                                                                                                        if (versionText != null) {
                                                                                                            // Reached only when every lookup succeeded. The root
                                                                                                            // is cast to CoordinatorLayout here, after all child
                                                                                                            // checks, and the arguments follow the constructor's
                                                                                                            // parameter order.
                                                                                                            return new FragmentServerDashboardBinding((CoordinatorLayout) rootView0, headerImage5, actionButton1,
                                                                                                                    summaryCard1, addFab0, divider2, iconImage66, statusIcon31, topSection12,
                                                                                                                    middleSection8, bottomSection9, footerSection, serverList27, titleText37,
                                                                                                                    subtitleText6, hostText10, portText, uptimeText, loadText1, memoryText16,
                                                                                                                    diskText, networkText12, requestsText12, errorsText, latencyText5, versionText);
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
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into its package:type/entry name, so the message is
        // readable rather than a raw integer.
        String missingId = rootView0.getResources().getResourceName(id);
        // Throwing instead of returning null means callers of bind and of both inflate methods
        // never receive a partly filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
