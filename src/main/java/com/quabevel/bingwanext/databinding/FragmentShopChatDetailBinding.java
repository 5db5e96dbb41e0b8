/*
 * Binds the shop chat detail layout to four public fields: a LinearLayout root with a search
 * field, a list, a floating action button and a toolbar. Both inflate overloads inflate
 * LayoutIds.fragmentShopChatDetail and defer to bind. bind returns a binding only after all four
 * lookups succeed.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class FragmentShopChatDetailBinding {
    private final LinearLayout rootLayout;

    public final TextInputEditText searchInput;

    /**
     * Found under ResourceIds.recyclerView, the id the shop chat binding also uses for its list.
     */
    public final RecyclerView itemList;

    /**
     * Bound from ResourceIds.detailFab rather than an id named addFab, so this field and the
     * server dashboard's addFab come from differently named ids.
     */
    public final FloatingActionButton addFab;

    public final MaterialToolbar toolbar;

    private FragmentShopChatDetailBinding(LinearLayout rootParam, TextInputEditText searchInputParam,
            RecyclerView itemListParam, FloatingActionButton addFabParam, MaterialToolbar toolbarParam) {
        this.rootLayout = rootParam;
        this.searchInput = searchInputParam;
        this.itemList = itemListParam;
        this.addFab = addFabParam;
        this.toolbar = toolbarParam;
    }

    public LinearLayout getRoot() {
        return this.rootLayout;
    }

    public static FragmentShopChatDetailBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup)null, false);
    }

    public static FragmentShopChatDetailBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.fragmentShopChatDetail, parent, false);
        // parent must be non-null when attaching, because addView is called on it after inflation.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up searchInput, recyclerView, detailFab and toolbar in turn. For instance, if the
     * first three are found and the toolbar is missing, id equals ResourceIds.toolbar at the
     * throw, so the message names the toolbar id.
     */
    public static FragmentShopChatDetailBinding bind(View rootView0) {
        int id = ResourceIds.searchInput;
        TextInputEditText searchInput62;
        searchInput62 = (TextInputEditText) ViewBindings.findChildViewById(rootView0, id);
        if (searchInput62 != null) {
            id = ResourceIds.recyclerView;
            RecyclerView itemList35;
            itemList35 = (RecyclerView) ViewBindings.findChildViewById(rootView0, id);
            if (itemList35 != null) {
                id = ResourceIds.detailFab;
                FloatingActionButton addFab1;
                addFab1 = (FloatingActionButton) ViewBindings.findChildViewById(rootView0, id);
                if (addFab1 != null) {
                    id = ResourceIds.toolbar;
                    MaterialToolbar toolbar0;
                    toolbar0 = (MaterialToolbar) ViewBindings.findChildViewById(rootView0, id);
                    if (toolbar0 != null) {
                        return new FragmentShopChatDetailBinding((LinearLayout) rootView0, searchInput62, itemList35, addFab1, toolbar0);
                    }
                }
            }
        }
        String missingId = rootView0.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
