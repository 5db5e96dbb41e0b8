/*
 * Binds the log viewer layout's CoordinatorLayout root and nine child views (four chips, their
 * group, an empty-state container, the list, its SwipeRefreshLayout and the toolbar) to typed
 * final fields. Both inflate overloads inflate the layout and pass its root to bind, which can
 * also be called on an existing view. bind checks the ids in a fixed order and either builds a
 * complete binding or throws a NullPointerException naming the first id not found.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class ActivityLogViewerBinding {
    /**
     * The view bind was called on, kept private and handed out through getRoot; bind's cast
     * requires it to be a CoordinatorLayout.
     */
    private final CoordinatorLayout rootView;

    /**
     * Like every public field here, set once from a view bind already found non-null, so callers
     * need no null checks.
     */
    public final Chip chipAll;

    /**
     * Filled from the view with id info; chipError and chipWarning likewise come from ids errors
     * and warnings, not ids spelled like the fields.
     */
    public final Chip chipInfo;

    public final ChipGroup chipGroup;

    public final Chip chipError;

    public final Chip chipWarning;

    public final LinearLayout emptyState;

    public final RecyclerView logList;

    public final SwipeRefreshLayout refreshLayout;

    public final Toolbar toolbar;

    private ActivityLogViewerBinding(CoordinatorLayout rootView, Chip chipAll, Chip chipInfo,
            ChipGroup chipGroup, Chip chipError, Chip chipWarning, LinearLayout emptyState,
            RecyclerView logList, SwipeRefreshLayout refreshLayout, Toolbar toolbar) {
        this.rootView = rootView;
        this.chipAll = chipAll;
        this.chipInfo = chipInfo;
        this.chipGroup = chipGroup;
        this.chipError = chipError;
        this.chipWarning = chipWarning;
        this.emptyState = emptyState;
        this.logList = logList;
        this.refreshLayout = refreshLayout;
        this.toolbar = toolbar;
    }

    public static ActivityLogViewerBinding bind(View view) {
        // Updated before each lookup so that, after an early break, it still holds the id that
        // came back null and the message can name it.
        int id;
        // Leaving this block early means the view with the current id is missing
        missingView: {
            id = ResourceIds.chipAll;
            // The result is cast at once, so a view of another class under this id fails with
            // ClassCastException instead of the missing-view error.
            Chip chipAll = (Chip) ViewBindings.findChildViewById(view, id);
            if (chipAll == null) {
                break missingView;
            }
            id = ResourceIds.info;
            Chip chipInfo = (Chip) ViewBindings.findChildViewById(view, id);
            if (chipInfo == null) {
                break missingView;
            }
            id = ResourceIds.chipGroup;
            ChipGroup chipGroup = (ChipGroup) ViewBindings.findChildViewById(view, id);
            if (chipGroup == null) {
                break missingView;
            }
            id = ResourceIds.errors;
            Chip chipError = (Chip) ViewBindings.findChildViewById(view, id);
            if (chipError == null) {
                break missingView;
            }
            id = ResourceIds.warnings;
            Chip chipWarning = (Chip) ViewBindings.findChildViewById(view, id);
            if (chipWarning == null) {
                break missingView;
            }
            id = ResourceIds.logEmptyState;
            LinearLayout emptyState = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (emptyState == null) {
                break missingView;
            }
            id = ResourceIds.logList;
            RecyclerView logList = (RecyclerView) ViewBindings.findChildViewById(view, id);
            if (logList == null) {
                break missingView;
            }
            id = ResourceIds.refreshLayout;
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(view, id);
            if (refreshLayout == null) {
                break missingView;
            }
            id = ResourceIds.toolbar;
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(view, id);
            if (toolbar == null) {
                break missingView;
            }
            // Reached only after all nine lookups succeed; the cast needs the layout root itself
            // to be a CoordinatorLayout.
            return new ActivityLogViewerBinding((CoordinatorLayout) view, chipAll, chipInfo, chipGroup, chipError, chipWarning, emptyState, logList, refreshLayout, toolbar);
        }
        // Turns the numeric id into its package:type/entry resource name for a readable message.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static ActivityLogViewerBinding inflate(LayoutInflater inflater) {
        return ActivityLogViewerBinding.inflate(inflater, null, false);
    }

    public CoordinatorLayout getRoot() {
        return this.rootView;
    }

    public static ActivityLogViewerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always passes false: with true, inflate would return the parent instead of the layout
        // root and bind would search the wrong view; a non-null parent still supplies layout
        // params.
        View root = inflater.inflate(LayoutIds.activityLogViewer, parent, false);
        // parent must not be null when attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return ActivityLogViewerBinding.bind(root);
    }
}
