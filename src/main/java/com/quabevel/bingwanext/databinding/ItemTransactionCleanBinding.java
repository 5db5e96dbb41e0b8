/*
 * Binds the compact transaction item layout, a MaterialCardView root holding six TextViews and a
 * divider View. inflate creates the layout and passes its root to bind. bind resolves each child
 * by id and throws a NullPointerException naming the first one not found. Several fields hold
 * views whose ids differ from the field names, as the lookups in bind show, so go by the ids when
 * deciding what to write where.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemTransactionCleanBinding {
    @NonNull private final MaterialCardView root;

    @NonNull public final TextView dateText;

    @NonNull public final TextView amountText;

    @NonNull public final TextView phoneText;

    @NonNull public final TextView statusText;

    @NonNull public final TextView codeText;

    @NonNull public final TextView noteText;

    @NonNull public final View divider;

    /**
     * Only bind calls this, in the same argument order as the field declarations, after every view
     * has been found.
     */
    private ItemTransactionCleanBinding(@NonNull MaterialCardView root, @NonNull TextView dateText,
            @NonNull TextView amountText, @NonNull TextView phoneText,
            @NonNull TextView statusText, @NonNull TextView codeText, @NonNull TextView noteText,
            @NonNull View divider) {
        this.root = root;
        this.dateText = dateText;
        this.amountText = amountText;
        this.phoneText = phoneText;
        this.statusText = statusText;
        this.codeText = codeText;
        this.noteText = noteText;
        this.divider = divider;
    }

    @NonNull
    public MaterialCardView getRoot() {
        return root;
    }

    /**
     * Inflates without a parent and without attaching.
     */
    @NonNull
    public static ItemTransactionCleanBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTransactionCleanBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches by itself; addView runs only when attachToParent is true, and
        // then parent must be non-null or a NullPointerException follows.
        View root = inflater.inflate(LayoutIds.itemTransactionClean, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTransactionCleanBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        // id is set before each search, so a break carries the id of the first child not found. If
        // transactionFee is absent, date, amount and code were found and are dropped, and the
        // message names transactionFee.
        missingId: {
            id = ResourceIds.transactionDate;
            TextView dateText = ViewBindings.findChildViewById(rootView, id);
            if (dateText == null) {
                break missingId;
            }

            id = ResourceIds.transactionAmount;
            TextView amountText = ViewBindings.findChildViewById(rootView, id);
            if (amountText == null) {
                break missingId;
            }

            id = ResourceIds.transactionCode;
            // phoneText receives the view with id transactionCode. The next lookups follow the
            // same shift: statusText gets transactionFee, codeText gets transactionTotal and
            // noteText gets transactionDetail.
            TextView phoneText = ViewBindings.findChildViewById(rootView, id);
            if (phoneText == null) {
                break missingId;
            }

            id = ResourceIds.transactionFee;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = ResourceIds.transactionTotal;
            TextView codeText = ViewBindings.findChildViewById(rootView, id);
            if (codeText == null) {
                break missingId;
            }

            id = ResourceIds.transactionDetail;
            TextView noteText = ViewBindings.findChildViewById(rootView, id);
            if (noteText == null) {
                break missingId;
            }

            id = ResourceIds.transactionDivider;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            // The cast requires a MaterialCardView root; any other root type throws a
            // ClassCastException after all the children were found.
            return new ItemTransactionCleanBinding((MaterialCardView) rootView, dateText, amountText,
                    phoneText, statusText, codeText, noteText, divider);
        }
        // Runs only after a break and resolves id to its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
