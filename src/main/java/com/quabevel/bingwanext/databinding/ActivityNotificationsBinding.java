/*
 * Binds the notifications layout's LinearLayout root and four child views (two image buttons, an
 * empty-state container and a RecyclerView) to typed fields. The inflate overloads inflate the
 * layout and hand its root to bind, which can also be called on an existing view. Lookups run in a
 * fixed order, and the first id not found is named in a NullPointerException, so no partly filled
 * binding is returned.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityNotificationsBinding {
    private final LinearLayout rootView;

    public final ImageButton backButton;

    public final ImageButton clearButton;

    public final LinearLayout emptyState;

    public final RecyclerView notificationList;

    private ActivityNotificationsBinding(LinearLayout rootView, ImageButton backButton,
            ImageButton clearButton, LinearLayout emptyState, RecyclerView notificationList) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.clearButton = clearButton;
        this.emptyState = emptyState;
        this.notificationList = notificationList;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityNotificationsBinding bind(View view) {
        int id;
        // Leaving this block early means the view with the current id is missing
        missingView: {
            // Field names differ from the ids: backButton comes from buttonBack, clearButton from
            // buttonClearAll and notificationList from recyclerNotifications.
            id = ResourceIds.buttonBack;
            ImageButton backButton = (ImageButton) ViewBindings.findChildViewById(view, id);
            if (backButton == null) {
                break missingView;
            }
            id = ResourceIds.buttonClearAll;
            ImageButton clearButton = (ImageButton) ViewBindings.findChildViewById(view, id);
            if (clearButton == null) {
                break missingView;
            }
            id = ResourceIds.emptyState;
            LinearLayout emptyState = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (emptyState == null) {
                break missingView;
            }
            id = ResourceIds.recyclerNotifications;
            RecyclerView notificationList = (RecyclerView) ViewBindings.findChildViewById(view, id);
            if (notificationList == null) {
                break missingView;
            }
            // Reached only when all four lookups succeed; the cast requires the layout root to be
            // a LinearLayout.
            return new ActivityNotificationsBinding((LinearLayout) view, backButton, clearButton, emptyState, notificationList);
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static ActivityNotificationsBinding inflate(LayoutInflater inflater) {
        return ActivityNotificationsBinding.inflate(inflater, null, false);
    }

    public static ActivityNotificationsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // false makes inflate return the layout root, not the parent; attaching is done separately
        // and needs a non-null parent.
        View root = inflater.inflate(LayoutIds.activityNotifications, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return ActivityNotificationsBinding.bind(root);
    }
}
