/*
 * Holds typed references to the five views of the admin_notification layout: an image, a link
 * button, message and title text, and an icon. Both inflate overloads build the root from that
 * layout and then call bind, which finds each view beneath the root in a fixed order, throws on
 * the first missing one, and casts the root to LinearLayout. The resulting object never changes,
 * since every field is assigned once in the private constructor.
 */
package com.welvarel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvarel.app.R;

/** ViewBinding for R.layout.admin_notification. */
public final class AdminNotificationBinding implements ViewBinding {

    /**
     * Returned by getRoot already typed as LinearLayout, so callers need no cast.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final ImageView adminImage;
    @NonNull public final Button adminLinkBtn;
    @NonNull public final TextView adminMessage;
    @NonNull public final TextView adminTitle;
    /**
     * Uses the notif_icon id, which the deposit, result, chat and winning bindings also look up in
     * their own layouts.
     */
    @NonNull public final ImageView notifIcon;

    private AdminNotificationBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageView adminImage,
            @NonNull Button adminLinkBtn,
            @NonNull TextView adminMessage,
            @NonNull TextView adminTitle,
            @NonNull ImageView notifIcon) {
        this.rootView = rootView;
        this.adminImage = adminImage;
        this.adminLinkBtn = adminLinkBtn;
        this.adminMessage = adminMessage;
        this.adminTitle = adminTitle;
        this.notifIcon = notifIcon;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AdminNotificationBinding inflate(@NonNull LayoutInflater inflater) {
        // Example: inflate(inflater) behaves exactly like inflate(inflater, null, false), giving a
        // detached root without parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AdminNotificationBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with false returns the admin_notification root itself rather than the parent,
        // which is the view bind needs; the parent only lends its layout params.
        View root = inflater.inflate(R.layout.admin_notification, parent, false);
        if (attachToParent) {
            // Passing true together with a null parent fails at this call with a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AdminNotificationBinding bind(@NonNull View rootView) {
        // Example: if admin_link_btn were absent, admin_image would pass, then the
        // NullPointerException message would carry the full resource name of admin_link_btn and
        // the later ids would not be checked.
        int id = R.id.admin_image;
        ImageView adminImage = ViewBindings.findChildViewById(rootView, id);
        if (adminImage == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.admin_link_btn;
        Button adminLinkBtn = ViewBindings.findChildViewById(rootView, id);
        if (adminLinkBtn == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.admin_message;
        TextView adminMessage = ViewBindings.findChildViewById(rootView, id);
        if (adminMessage == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.admin_title;
        TextView adminTitle = ViewBindings.findChildViewById(rootView, id);
        if (adminTitle == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.notif_icon;
        ImageView notifIcon = ViewBindings.findChildViewById(rootView, id);
        if (notifIcon == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // A root that is not a LinearLayout makes this cast throw ClassCastException even when
        // every child view was found.
        return new AdminNotificationBinding((LinearLayout) rootView,
                adminImage,
                adminLinkBtn,
                adminMessage,
                adminTitle,
                notifIcon);
    }
}
