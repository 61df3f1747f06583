/*
 * Binds the live_chat_item layout, with message and time text views for both admin and user, a
 * support title and an icon. inflate creates the root from that layout and passes it to bind. bind
 * first takes the root itself as layoutAdmin, then looks up six children in a fixed order and
 * throws a NullPointerException naming the first missing id. Every field is set once by the
 * private constructor and never changes afterwards.
 */
package com.welvarel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvarel.app.R;

/** ViewBinding for R.layout.live_chat_item. */
public final class LiveChatItemBinding implements ViewBinding {

    @NonNull private final LinearLayout rootView;

    /**
     * layoutAdmin is the root view itself, so it and getRoot() return the same LinearLayout.
     */
    @NonNull public final LinearLayout layoutAdmin;
    @NonNull public final ImageView notifIcon;
    /**
     * Admin and user text views are held separately; the binding only exposes them and sets no
     * text or visibility itself.
     */
    @NonNull public final TextView textMsgAdmin;
    @NonNull public final TextView textMsgUser;
    @NonNull public final TextView textSupportTitle;
    @NonNull public final TextView textTimeAdmin;
    @NonNull public final TextView textTimeUser;

    private LiveChatItemBinding(
            @NonNull LinearLayout rootView,
            @NonNull LinearLayout layoutAdmin,
            @NonNull ImageView notifIcon,
            @NonNull TextView textMsgAdmin,
            @NonNull TextView textMsgUser,
            @NonNull TextView textSupportTitle,
            @NonNull TextView textTimeAdmin,
            @NonNull TextView textTimeUser) {
        this.rootView = rootView;
        this.layoutAdmin = layoutAdmin;
        this.notifIcon = notifIcon;
        this.textMsgAdmin = textMsgAdmin;
        this.textMsgUser = textMsgUser;
        this.textSupportTitle = textSupportTitle;
        this.textTimeAdmin = textTimeAdmin;
        this.textTimeUser = textTimeUser;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LiveChatItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached inflate with no parent, so no parent layout params are applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LiveChatItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with false returns the layout's own root, which bind requires; attaching
        // follows only when asked for.
        View root = inflater.inflate(R.layout.live_chat_item, parent, false);
        if (attachToParent) {
            // A true flag with a null parent throws NullPointerException at this call.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LiveChatItemBinding bind(@NonNull View rootView) {
        // The cast comes before any lookup, so a root that is not a LinearLayout fails with
        // ClassCastException before any missing child is reported.
        LinearLayout layoutAdmin = (LinearLayout) rootView;

        // Lookups run in the order notif_icon, text_msg_admin, text_msg_user, text_support_title,
        // text_time_admin, text_time_user; for example, with both time views absent, only
        // text_time_admin is reported.
        int id = R.id.notif_icon;
        ImageView notifIcon = ViewBindings.findChildViewById(rootView, id);
        if (notifIcon == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.text_msg_admin;
        TextView textMsgAdmin = ViewBindings.findChildViewById(rootView, id);
        if (textMsgAdmin == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.text_msg_user;
        TextView textMsgUser = ViewBindings.findChildViewById(rootView, id);
        if (textMsgUser == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.text_support_title;
        TextView textSupportTitle = ViewBindings.findChildViewById(rootView, id);
        if (textSupportTitle == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.text_time_admin;
        TextView textTimeAdmin = ViewBindings.findChildViewById(rootView, id);
        if (textTimeAdmin == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.text_time_user;
        TextView textTimeUser = ViewBindings.findChildViewById(rootView, id);
        if (textTimeUser == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // The root is passed as both rootView and layoutAdmin.
        return new LiveChatItemBinding((LinearLayout) rootView,
                layoutAdmin,
                notifIcon,
                textMsgAdmin,
                textMsgUser,
                textSupportTitle,
                textTimeAdmin,
                textTimeUser);
    }
}
