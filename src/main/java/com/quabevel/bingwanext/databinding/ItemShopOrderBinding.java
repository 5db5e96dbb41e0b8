/*
 * Holds typed references to the nine required child views of the shop-order item layout, whose
 * root is a MaterialCardView. Callers either inflate the layout through one of the inflate
 * overloads or pass an already inflated root to bind. Both paths end in bind, which looks up each
 * child by id and only then calls the private constructor. A binding is therefore never built with
 * a missing child: the first absent id raises a NullPointerException naming that id.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemShopOrderBinding {
    @NonNull private final MaterialCardView root;

    @NonNull public final TextView titleText;

    @NonNull public final CheckBox checkBox;

    @NonNull public final TextView dateText;

    @NonNull public final TextView amountText;

    @NonNull public final TextView statusText;

    @NonNull public final TextView phoneText;

    @NonNull public final TextView timeText;

    @NonNull public final View divider;

    @NonNull public final TextView codeText;

    /**
     * Only bind calls this constructor, and only after every argument has been found, so no field
     * of a built binding is null.
     */
    private ItemShopOrderBinding(@NonNull MaterialCardView root, @NonNull TextView titleText,
            @NonNull CheckBox checkBox, @NonNull TextView dateText,
            @NonNull TextView amountText, @NonNull TextView statusText,
            @NonNull TextView phoneText, @NonNull TextView timeText, @NonNull View divider,
            @NonNull TextView codeText) {
        this.root = root;
        this.titleText = titleText;
        this.checkBox = checkBox;
        this.dateText = dateText;
        this.amountText = amountText;
        this.statusText = statusText;
        this.phoneText = phoneText;
        this.timeText = timeText;
        this.divider = divider;
        this.codeText = codeText;
    }

    @NonNull
    public MaterialCardView getRoot() {
        return root;
    }

    /**
     * Inflates with no parent and no attachment, so the caller decides where getRoot ends up.
     */
    @NonNull
    public static ItemShopOrderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemShopOrderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The third argument is always false, so the inflater never attaches the root itself. The
        // parent, when given, only lets the inflater build layout params for the root from the
        // XML. When attachToParent is true, parent must not be null, or addView throws a
        // NullPointerException.
        View root = inflater.inflate(LayoutIds.itemShopOrder, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemShopOrderBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        // Each lookup stores its id before searching, so a break leaves id naming the view that
        // was not found. For example, if the orderDate child is absent, titleText and checkBox
        // were found but are dropped, and id equals ResourceIds.orderDate.
        missingId: {
            id = ResourceIds.orderTitle;
            // findChildViewById searches the children of rootView, not rootView itself, and yields
            // null when no child has the id.
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = ResourceIds.orderCheckBox;
            CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
            if (checkBox == null) {
                break missingId;
            }

            id = ResourceIds.orderDate;
            TextView dateText = ViewBindings.findChildViewById(rootView, id);
            if (dateText == null) {
                break missingId;
            }

            id = ResourceIds.orderAmount;
            TextView amountText = ViewBindings.findChildViewById(rootView, id);
            if (amountText == null) {
                break missingId;
            }

            id = ResourceIds.orderStatus;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = ResourceIds.orderPhone;
            TextView phoneText = ViewBindings.findChildViewById(rootView, id);
            if (phoneText == null) {
                break missingId;
            }

            id = ResourceIds.orderTime;
            TextView timeText = ViewBindings.findChildViewById(rootView, id);
            if (timeText == null) {
                break missingId;
            }

            id = ResourceIds.orderDivider;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = ResourceIds.orderCode;
            TextView codeText = ViewBindings.findChildViewById(rootView, id);
            if (codeText == null) {
                break missingId;
            }

            // The cast requires the layout root to be a MaterialCardView; a root of another type
            // fails here with a ClassCastException even when every child exists.
            return new ItemShopOrderBinding((MaterialCardView) rootView, titleText, checkBox,
                    dateText, amountText, statusText, phoneText, timeText, divider, codeText);
        }
        // Reached only through a break, because success returns from inside the block. The id is
        // turned into its full resource name so the message names the view rather than a raw
        // number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
