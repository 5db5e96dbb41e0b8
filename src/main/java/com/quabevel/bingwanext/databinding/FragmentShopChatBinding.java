/*
 * Binds the shop chat layout to five public fields: a LinearLayout root with a text field, an
 * input bar, an image view, a RecyclerView and a hint label. inflate delegates to bind, which
 * requires all five ids and throws a NullPointerException naming the first one that is absent.
 */
package com.quabevel.bingwanext.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import app.res.ResourceIds;

public final class FragmentShopChatBinding {
    private final LinearLayout rootLayout;

    /**
     * Filled from the view with ResourceIds.messageInput, so the id to look for in the layout is
     * messageInput, not editTextSearch.
     */
    public final EditText editTextSearch;

    public final LinearLayout inputBar;

    /**
     * Holds the ImageView found under ResourceIds.sendButton, passed in through the
     * sendButtonParam argument.
     */
    public final ImageView buttonClearSearch;

    /**
     * Looked up with the generic ResourceIds.recyclerView, the same id the shop chat detail
     * binding uses for its list.
     */
    public final RecyclerView messageList;

    public final TextView searchHint;

    /**
     * Parameter names follow the ids that bind looks up, not the fields they fill.
     */
    private FragmentShopChatBinding(LinearLayout rootParam, EditText messageInputParam, LinearLayout
            inputBarParam, ImageView sendButtonParam, RecyclerView messageListParam,
            TextView searchHint) {
        this.rootLayout = rootParam;
        this.editTextSearch = messageInputParam;
        this.inputBar = inputBarParam;
        this.buttonClearSearch = sendButtonParam;
        this.messageList = messageListParam;
        this.searchHint = searchHint;
    }

    public LinearLayout getRoot() {
        return this.rootLayout;
    }

    public static FragmentShopChatBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup)null, false);
    }

    public static FragmentShopChatBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean
            attachToParent) {
        View root = inflater.inflate(LayoutIds.fragmentShopChat, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks messageInput, inputBar, sendButton, recyclerView and searchHint in that order. If,
     * say, inputBar is absent, id still holds ResourceIds.inputBar when the nesting exits, and the
     * message reports that id.
     */
    public static FragmentShopChatBinding bind(View rootView0) {
        int id = ResourceIds.messageInput;
        EditText messageInput7;
        messageInput7 = (EditText) ViewBindings.findChildViewById(rootView0, id);
        if (messageInput7 != null) {
            id = ResourceIds.inputBar;
            LinearLayout inputBar1;
            inputBar1 = (LinearLayout) ViewBindings.findChildViewById(rootView0, id);
            if (inputBar1 != null) {
                id = ResourceIds.sendButton;
                ImageView sendButton68;
                sendButton68 = (ImageView) ViewBindings.findChildViewById(rootView0, id);
                if (sendButton68 != null) {
                    id = ResourceIds.recyclerView;
                    RecyclerView messageList14;
                    messageList14 = (RecyclerView) ViewBindings.findChildViewById(rootView0, id);
                    if (messageList14 != null) {
                        id = ResourceIds.searchHint;
                        // No explicit cast is written: the generic return type is inferred from
                        // the TextView variable, and a view of the wrong type still fails with a
                        // ClassCastException at the assignment.
                        TextView searchHint = ViewBindings.findChildViewById(rootView0, id);
                        if (searchHint != null) {
                            return new FragmentShopChatBinding((LinearLayout) rootView0,
                            messageInput7, inputBar1, sendButton68, messageList14, searchHint);
                        }
                    }
                }
            }
        }
        String missingId = rootView0.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
