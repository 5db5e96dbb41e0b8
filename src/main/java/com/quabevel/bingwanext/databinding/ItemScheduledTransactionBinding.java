/*
 * Gives typed access to the buttons, containers, divider and text views of one
 * scheduled-transaction card, nineteen child views in all. inflate builds the card layout and
 * hands it to bind, which also accepts a tree inflated elsewhere. bind walks the ids in a fixed
 * order with one nested check per view, and builds the binding only when every lookup returns a
 * view. The first null ends the walk and raises an exception naming that id. The fields are final,
 * so a binding always refers to the tree it was built from.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import app.res.ResourceIds;
import app.res.LayoutIds;

public final class ItemScheduledTransactionBinding {
    /**
     * Returned by getRoot. bind casts the inflated top element to MaterialCardView, so the layout
     * must use that type or a subclass.
     */
    private final MaterialCardView rootView;

    /**
     * There are five MaterialButton fields. The first three are found through explicit casts and
     * buttonCancel and buttonPause through type inference, and both ways check the type at
     * assignment.
     */
    public final MaterialButton editButton;
    public final MaterialButton buttonDelete;
    public final MaterialButton runButton;

    /**
     * layoutRecurringInfo below carries the same LinearLayout requirement as these two containers.
     */
    public final LinearLayout detailsLayout;
    public final LinearLayout layoutActions;

    public final TextView phoneNumberText;
    public final TextView offerNameText;
    public final TextView amountText;
    public final TextView scheduleTimeText;
    public final TextView statusText;
    public final TextView repeatText;
    public final TextView nextRunText;
    public final TextView noteText;

    /**
     * Held as a plain View, so the divider's element type in the layout can change without
     * touching bind.
     */
    public final View dividerView;

    public final MaterialButton buttonCancel;

    public final MaterialButton buttonPause;

    public final LinearLayout layoutRecurringInfo;

    public final TextView textError;

    public final TextView textExecutionCount;

    /**
     * Private, so instances come only from bind. The argument order must match the call in bind
     * exactly, since neighbouring parameters share types and a swap would still compile.
     */
    private ItemScheduledTransactionBinding(
            MaterialCardView rootView,
            MaterialButton editButton,
            MaterialButton buttonDelete,
            MaterialButton runButton,
            LinearLayout detailsLayout,
            LinearLayout layoutActions,
            TextView phoneNumberText,
            TextView offerNameText,
            TextView amountText,
            TextView scheduleTimeText,
            TextView statusText,
            TextView repeatText,
            TextView nextRunText,
            TextView noteText,
            View dividerView,
            MaterialButton buttonCancel,
            MaterialButton buttonPause,
            LinearLayout layoutRecurringInfo,
            TextView textError,
            TextView textExecutionCount
    ) {
        this.rootView = rootView;
        this.editButton = editButton;
        this.buttonDelete = buttonDelete;
        this.runButton = runButton;
        this.detailsLayout = detailsLayout;
        this.layoutActions = layoutActions;
        this.phoneNumberText = phoneNumberText;
        this.offerNameText = offerNameText;
        this.amountText = amountText;
        this.scheduleTimeText = scheduleTimeText;
        this.statusText = statusText;
        this.repeatText = repeatText;
        this.nextRunText = nextRunText;
        this.noteText = noteText;
        this.dividerView = dividerView;
        this.buttonCancel = buttonCancel;
        this.buttonPause = buttonPause;
        this.layoutRecurringInfo = layoutRecurringInfo;
        this.textError = textError;
        this.textExecutionCount = textExecutionCount;
    }

    public static ItemScheduledTransactionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemScheduledTransactionBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Always inflated unattached, so the card itself is returned. The parent, if any, only
        // supplies layout params until addView runs below.
        View root = inflater.inflate(LayoutIds.itemScheduledTransaction, parent, false);

        // Setting attachToParent to true with a null parent throws a NullPointerException at
        // addView.
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static ItemScheduledTransactionBinding bind(View rootView) {
        // editButton comes from ResourceIds.primaryButton and buttonDelete from
        // ResourceIds.deleteButton. id is reassigned before each lookup, so once the nest ends, it
        // names the view that was missing.
        int id = ResourceIds.primaryButton;
        MaterialButton editButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (editButton != null) {
            id = ResourceIds.deleteButton;
            MaterialButton buttonDelete = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (buttonDelete != null) {
                id = ResourceIds.runButton;
                MaterialButton runButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                if (runButton != null) {
                    id = ResourceIds.detailsLayout;
                    // detailsLayout and layoutActions must be LinearLayouts in the layout. Any
                    // other ViewGroup type fails the cast.
                    LinearLayout detailsLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (detailsLayout != null) {
                        // layoutActions is read from ResourceIds.actionsLayout.
                        id = ResourceIds.actionsLayout;
                        LinearLayout layoutActions = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (layoutActions != null) {
                            id = ResourceIds.schedulePhoneText;
                            TextView phoneNumberText = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (phoneNumberText != null) {
                                id = ResourceIds.scheduleOfferNameText;
                                TextView offerNameText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (offerNameText != null) {
                                    id = ResourceIds.statusText;
                                    // amountText is filled from the view with id
                                    // ResourceIds.statusText and scheduleTimeText from
                                    // ResourceIds.detailText, while the statusText field comes
                                    // from ResourceIds.scheduleStatusText. Editing the layout
                                    // means matching these ids, not the field names.
                                    TextView amountText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (amountText != null) {
                                        id = ResourceIds.detailText;
                                        TextView scheduleTimeText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (scheduleTimeText != null) {
                                            id = ResourceIds.scheduleStatusText;
                                            TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (statusText != null) {
                                                id = ResourceIds.repeatText;
                                                TextView repeatText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                if (repeatText != null) {
                                                    id = ResourceIds.nextRunText;
                                                    TextView nextRunText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                    if (nextRunText != null) {
                                                        id = ResourceIds.noteText;
                                                        TextView noteText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                        if (noteText != null) {
                                                            id = ResourceIds.dividerView;
                                                            // No cast is needed for a plain View, so any view
                                                            // type with this id is accepted.
                                                            View dividerView = ViewBindings.findChildViewById(rootView, id);
                                                            if (dividerView != null) {
                                                                id = ResourceIds.buttonCancel;
                                                                // The remaining lookups drop the explicit cast and
                                                                // let findChildViewById infer the type from the
                                                                // variable. A view of the wrong type still throws
                                                                // ClassCastException at the assignment, just as the
                                                                // casts above do.
                                                                MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
                                                                if (buttonCancel != null) {
                                                                    id = ResourceIds.buttonPause;
                                                                    MaterialButton buttonPause = ViewBindings.findChildViewById(rootView, id);
                                                                    if (buttonPause != null) {
                                                                        id = ResourceIds.layoutRecurringInfo;
                                                                        // layoutRecurringInfo must be a LinearLayout, like
                                                                        // the two containers above.
                                                                        LinearLayout layoutRecurringInfo = ViewBindings.findChildViewById(rootView, id);
                                                                        if (layoutRecurringInfo != null) {
                                                                            id = ResourceIds.textError;
                                                                            TextView textError = ViewBindings.findChildViewById(rootView, id);
                                                                            if (textError != null) {
                                                                                id = ResourceIds.textExecutionCount;
                                                                                TextView textExecutionCount = ViewBindings.findChildViewById(rootView, id);
                                                                                if (textExecutionCount != null) {
                                                                                    // Reached only after all nineteen lookups succeed.
                                                                                    // The arguments follow the constructor's parameter
                                                                                    // order. The root cast here throws
                                                                                    // ClassCastException if the top element is not a
                                                                                    // MaterialCardView, even though every child was
                                                                                    // found.
                                                                                    return new ItemScheduledTransactionBinding(
                                                                                            (MaterialCardView) rootView,
                                                                                            editButton,
                                                                                            buttonDelete,
                                                                                            runButton,
                                                                                            detailsLayout,
                                                                                            layoutActions,
                                                                                            phoneNumberText,
                                                                                            offerNameText,
                                                                                            amountText,
                                                                                            scheduleTimeText,
                                                                                            statusText,
                                                                                            repeatText,
                                                                                            nextRunText,
                                                                                            noteText,
                                                                                            dividerView,
                                                                                            buttonCancel,
                                                                                            buttonPause,
                                                                                            layoutRecurringInfo,
                                                                                            textError,
                                                                                            textExecutionCount);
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
        // Reached on the first null lookup. For example, if the three buttons and both containers
        // are found but ResourceIds.schedulePhoneText is absent, id still holds that value, and
        // getResourceName turns it into the package:type/entry text appended to the message.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Returns the same card instance for the binding's whole life.
     */
    public MaterialCardView getRoot() {
        return rootView;
    }
}
