/*
 * Binds the worker card item layout, whose root is an AndroidX CardView, to twenty-two child
 * views. These are two plain Views for background and indicator, an ImageView, four LinearLayout
 * rows, fourteen TextViews and a divider. bind resolves them in declaration order and hands them
 * to the private constructor; the inflate overloads only create the view tree and then call bind.
 * If any child is absent, bind throws a NullPointerException naming the first id not found, so
 * callers never hold a binding with a null field. The row containers are required too, so a layout
 * change that drops or renames a row also stops binding.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemWorkerCardBinding {
    /**
     * Typed as CardView, so getRoot exposes the CardView API and bind needs a root that is a
     * CardView or a subclass of it.
     */
    @NonNull private final CardView root;

    @NonNull public final View backgroundView;

    @NonNull public final View indicatorView;

    @NonNull public final ImageView avatarImage;

    /**
     * The four row containers are bound in numbered order, and their ids are checked before any
     * TextView.
     */
    @NonNull public final LinearLayout rowLayout1;

    @NonNull public final LinearLayout rowLayout2;

    @NonNull public final LinearLayout rowLayout3;

    @NonNull public final LinearLayout rowLayout4;

    @NonNull public final TextView titleText;

    @NonNull public final TextView subtitleText;

    @NonNull public final TextView amountText;

    @NonNull public final TextView dateText;

    @NonNull public final TextView timeText;

    @NonNull public final TextView statusText;

    @NonNull public final TextView countText;

    @NonNull public final TextView rateText;

    @NonNull public final TextView priceText;

    @NonNull public final TextView totalText;

    @NonNull public final TextView noteText;

    @NonNull public final TextView tagText;

    @NonNull public final TextView footerText;

    @NonNull public final TextView extraText;

    @NonNull public final View divider;

    /**
     * Takes twenty-three parameters, many of the same type. bind passes them by position, so this
     * list, the field order and the call in bind must stay in step, because the compiler cannot
     * detect two swapped TextViews.
     */
    private ItemWorkerCardBinding(@NonNull CardView root, @NonNull View backgroundView,
            @NonNull View indicatorView, @NonNull ImageView avatarImage,
            @NonNull LinearLayout rowLayout1, @NonNull LinearLayout rowLayout2,
            @NonNull LinearLayout rowLayout3, @NonNull LinearLayout rowLayout4,
            @NonNull TextView titleText, @NonNull TextView subtitleText,
            @NonNull TextView amountText, @NonNull TextView dateText, @NonNull TextView timeText,
            @NonNull TextView statusText, @NonNull TextView countText, @NonNull TextView rateText,
            @NonNull TextView priceText, @NonNull TextView totalText, @NonNull TextView noteText,
            @NonNull TextView tagText, @NonNull TextView footerText, @NonNull TextView extraText,
            @NonNull View divider) {
        this.root = root;
        this.backgroundView = backgroundView;
        this.indicatorView = indicatorView;
        this.avatarImage = avatarImage;
        this.rowLayout1 = rowLayout1;
        this.rowLayout2 = rowLayout2;
        this.rowLayout3 = rowLayout3;
        this.rowLayout4 = rowLayout4;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.amountText = amountText;
        this.dateText = dateText;
        this.timeText = timeText;
        this.statusText = statusText;
        this.countText = countText;
        this.rateText = rateText;
        this.priceText = priceText;
        this.totalText = totalText;
        this.noteText = noteText;
        this.tagText = tagText;
        this.footerText = footerText;
        this.extraText = extraText;
        this.divider = divider;
    }

    @NonNull
    public CardView getRoot() {
        return root;
    }

    /**
     * Inflates a detached card, with no parent and no attachment.
     */
    @NonNull
    public static ItemWorkerCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemWorkerCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is never asked to attach; the parent only provides layout params. addView
        // runs when attachToParent is true, and then a null parent throws a NullPointerException.
        View root = inflater.inflate(LayoutIds.itemWorkerCard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemWorkerCardBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        // Every step records its id before searching, so a break carries the first id that failed.
        // For example, if workerRate is the first absent id, the fourteen lookups before it
        // succeed, their views are dropped, and the message names workerRate.
        missingId: {
            id = ResourceIds.workerBackground;
            // Background and indicator are fetched as plain View, so a view of any type with these
            // ids passes.
            View backgroundView = ViewBindings.findChildViewById(rootView, id);
            if (backgroundView == null) {
                break missingId;
            }

            id = ResourceIds.workerIndicator;
            View indicatorView = ViewBindings.findChildViewById(rootView, id);
            if (indicatorView == null) {
                break missingId;
            }

            id = ResourceIds.workerAvatar;
            // The ImageView local applies an implicit cast to the generic lookup. A view with this
            // id that is not an ImageView throws a ClassCastException here rather than being
            // reported as missing.
            ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
            if (avatarImage == null) {
                break missingId;
            }

            id = ResourceIds.workerRow1;
            // Rows are fetched as LinearLayout, so each one must be a LinearLayout or a subclass,
            // for the same reason.
            LinearLayout rowLayout1 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout1 == null) {
                break missingId;
            }

            id = ResourceIds.workerRow2;
            LinearLayout rowLayout2 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout2 == null) {
                break missingId;
            }

            id = ResourceIds.workerRow3;
            LinearLayout rowLayout3 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout3 == null) {
                break missingId;
            }

            id = ResourceIds.workerRow4;
            LinearLayout rowLayout4 = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout4 == null) {
                break missingId;
            }

            id = ResourceIds.workerTitle;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = ResourceIds.workerSubtitle;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = ResourceIds.workerAmount;
            TextView amountText = ViewBindings.findChildViewById(rootView, id);
            if (amountText == null) {
                break missingId;
            }

            id = ResourceIds.workerDate;
            TextView dateText = ViewBindings.findChildViewById(rootView, id);
            if (dateText == null) {
                break missingId;
            }

            id = ResourceIds.workerTime;
            TextView timeText = ViewBindings.findChildViewById(rootView, id);
            if (timeText == null) {
                break missingId;
            }

            id = ResourceIds.workerStatus;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = ResourceIds.workerCount;
            TextView countText = ViewBindings.findChildViewById(rootView, id);
            if (countText == null) {
                break missingId;
            }

            id = ResourceIds.workerRate;
            TextView rateText = ViewBindings.findChildViewById(rootView, id);
            if (rateText == null) {
                break missingId;
            }

            id = ResourceIds.workerPrice;
            TextView priceText = ViewBindings.findChildViewById(rootView, id);
            if (priceText == null) {
                break missingId;
            }

            id = ResourceIds.workerTotal;
            TextView totalText = ViewBindings.findChildViewById(rootView, id);
            if (totalText == null) {
                break missingId;
            }

            id = ResourceIds.workerNote;
            TextView noteText = ViewBindings.findChildViewById(rootView, id);
            if (noteText == null) {
                break missingId;
            }

            id = ResourceIds.workerTag;
            TextView tagText = ViewBindings.findChildViewById(rootView, id);
            if (tagText == null) {
                break missingId;
            }

            id = ResourceIds.workerFooter;
            TextView footerText = ViewBindings.findChildViewById(rootView, id);
            if (footerText == null) {
                break missingId;
            }

            id = ResourceIds.workerExtra;
            TextView extraText = ViewBindings.findChildViewById(rootView, id);
            if (extraText == null) {
                break missingId;
            }

            id = ResourceIds.workerDivider;
            // The divider is the last lookup, so it is reported only when all twenty-one earlier
            // children exist.
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            // The cast requires a CardView root; a MaterialCardView also passes, since it extends
            // CardView.
            return new ItemWorkerCardBinding((CardView) rootView, backgroundView, indicatorView,
                    avatarImage, rowLayout1, rowLayout2, rowLayout3, rowLayout4, titleText,
                    subtitleText, amountText, dateText, timeText, statusText, countText, rateText,
                    priceText, totalText, noteText, tagText, footerText, extraText, divider);
        }
        // Reached only through a break; the message carries the resource name of the id that was
        // not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
