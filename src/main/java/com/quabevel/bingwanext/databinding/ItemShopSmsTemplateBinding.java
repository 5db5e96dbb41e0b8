/*
 * Binds the SMS-template item layout, a MaterialCardView root with two MaterialButtons, a
 * SwitchMaterial and seven TextViews, to final public fields. Both inflate overloads funnel into
 * bind, which is also the entry point for a root inflated elsewhere. bind checks the ten children
 * in a fixed order and builds the binding only when all of them are present. Otherwise it throws a
 * NullPointerException carrying the resource name of the first child not found. Callers reach the
 * card itself through getRoot.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemShopSmsTemplateBinding {
    /**
     * Private and exposed only through getRoot, typed as the card rather than a plain View.
     */
    @NonNull private final MaterialCardView root;

    @NonNull public final MaterialButton editButton;

    @NonNull public final MaterialButton deleteButton;

    @NonNull public final TextView titleText;

    @NonNull public final TextView bodyText;

    @NonNull public final SwitchMaterial enabledSwitch;

    @NonNull public final TextView nameText;

    @NonNull public final TextView contentText;

    @NonNull public final TextView countText;

    @NonNull public final TextView labelText;

    @NonNull public final TextView actionText;

    /**
     * Private: bind is the only caller, and it passes the views in the same order as the fields
     * are declared.
     */
    private ItemShopSmsTemplateBinding(@NonNull MaterialCardView root,
            @NonNull MaterialButton editButton, @NonNull MaterialButton deleteButton,
            @NonNull TextView titleText, @NonNull TextView bodyText,
            @NonNull SwitchMaterial enabledSwitch, @NonNull TextView nameText,
            @NonNull TextView contentText, @NonNull TextView countText, @NonNull TextView labelText,
            @NonNull TextView actionText) {
        this.root = root;
        this.editButton = editButton;
        this.deleteButton = deleteButton;
        this.titleText = titleText;
        this.bodyText = bodyText;
        this.enabledSwitch = enabledSwitch;
        this.nameText = nameText;
        this.contentText = contentText;
        this.countText = countText;
        this.labelText = labelText;
        this.actionText = actionText;
    }

    @NonNull
    public MaterialCardView getRoot() {
        return root;
    }

    /**
     * Convenience form that inflates a detached item with no parent.
     */
    @NonNull
    public static ItemShopSmsTemplateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemShopSmsTemplateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is never left to the inflater; it happens through addView only when asked,
        // which needs a non-null parent. Passing parent still gives the root layout params that
        // match that container.
        View root = inflater.inflate(LayoutIds.itemShopSmsTemplate, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemShopSmsTemplateBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing view.
        int id;
        // The labeled block lets every failed lookup jump to the shared error path with id already
        // set. Success leaves through the return inside the block, so the code after the block
        // runs only on failure.
        missingId: {
            id = ResourceIds.templateEditButton;
            MaterialButton editButton = ViewBindings.findChildViewById(rootView, id);
            if (editButton == null) {
                break missingId;
            }

            id = ResourceIds.templateDeleteButton;
            MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
            if (deleteButton == null) {
                break missingId;
            }

            id = ResourceIds.templateTitle;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = ResourceIds.templateBody;
            TextView bodyText = ViewBindings.findChildViewById(rootView, id);
            if (bodyText == null) {
                break missingId;
            }

            id = ResourceIds.templateSwitch;
            // The declared type of the local fixes the expected class of the generic lookup. A
            // view with this id that is not a SwitchMaterial throws a ClassCastException here
            // instead of being reported as missing.
            SwitchMaterial enabledSwitch = ViewBindings.findChildViewById(rootView, id);
            if (enabledSwitch == null) {
                break missingId;
            }

            id = ResourceIds.templateName;
            TextView nameText = ViewBindings.findChildViewById(rootView, id);
            if (nameText == null) {
                break missingId;
            }

            id = ResourceIds.templateContent;
            TextView contentText = ViewBindings.findChildViewById(rootView, id);
            if (contentText == null) {
                break missingId;
            }

            id = ResourceIds.templateCount;
            TextView countText = ViewBindings.findChildViewById(rootView, id);
            if (countText == null) {
                break missingId;
            }

            id = ResourceIds.templateLabel;
            TextView labelText = ViewBindings.findChildViewById(rootView, id);
            if (labelText == null) {
                break missingId;
            }

            id = ResourceIds.templateAction;
            TextView actionText = ViewBindings.findChildViewById(rootView, id);
            if (actionText == null) {
                break missingId;
            }

            // All ten lookups succeeded. The cast requires the root to be a MaterialCardView, or
            // it throws a ClassCastException.
            return new ItemShopSmsTemplateBinding((MaterialCardView) rootView, editButton,
                    deleteButton, titleText, bodyText, enabledSwitch, nameText, contentText,
                    countText, labelText, actionText);
        }
        // The message ends with the full resource name of id. For example, when only the switch is
        // absent, the four views before it were found, id is ResourceIds.templateSwitch, and the
        // message names that entry.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
