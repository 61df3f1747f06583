/*
 * Maps the wining_notification layout onto typed fields: a close button, an icon, and text views
 * for amount, market and message. Both inflate overloads inflate that layout and call bind, and
 * bind can also take a root produced elsewhere. bind searches beneath the root in a fixed order
 * starting with btn_close and throws a NullPointerException naming the first missing id. It then
 * casts the root to LinearLayout and stores everything through the private constructor.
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

/** ViewBinding for R.layout.wining_notification. */
public final class WiningNotificationBinding implements ViewBinding {

    /**
     * Exposed only through getRoot.
     */
    @NonNull private final LinearLayout rootView;

    /**
     * No listener is attached by the binding, so click handling is left to whoever holds this
     * field.
     */
    @NonNull public final Button btnClose;
    @NonNull public final ImageView notifIcon;
    @NonNull public final TextView winNotifAmount;
    @NonNull public final TextView winNotifMarket;
    @NonNull public final TextView winNotifMessage;

    private WiningNotificationBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button btnClose,
            @NonNull ImageView notifIcon,
            @NonNull TextView winNotifAmount,
            @NonNull TextView winNotifMarket,
            @NonNull TextView winNotifMessage) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.notifIcon = notifIcon;
        this.winNotifAmount = winNotifAmount;
        this.winNotifMarket = winNotifMarket;
        this.winNotifMessage = winNotifMessage;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WiningNotificationBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflate(inflater, null, false): a detached root with no parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WiningNotificationBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // With false the inflater returns the layout's own root, and the parent, if present, lends
        // only its layout params.
        View root = inflater.inflate(R.layout.wining_notification, parent, false);
        // The parent is dereferenced without a check, so true requires a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WiningNotificationBinding bind(@NonNull View rootView) {
        // The fixed order means, for example, that a layout missing both win_notif_amount and
        // win_notif_message reports only win_notif_amount.
        int id = R.id.btn_close;
        Button btnClose = ViewBindings.findChildViewById(rootView, id);
        if (btnClose == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.notif_icon;
        ImageView notifIcon = ViewBindings.findChildViewById(rootView, id);
        if (notifIcon == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.win_notif_amount;
        TextView winNotifAmount = ViewBindings.findChildViewById(rootView, id);
        if (winNotifAmount == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.win_notif_market;
        TextView winNotifMarket = ViewBindings.findChildViewById(rootView, id);
        if (winNotifMarket == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.win_notif_message;
        TextView winNotifMessage = ViewBindings.findChildViewById(rootView, id);
        if (winNotifMessage == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // The cast runs only after all five lookups succeed; a root that is not a LinearLayout
        // throws ClassCastException here.
        return new WiningNotificationBinding((LinearLayout) rootView,
                btnClose,
                notifIcon,
                winNotifAmount,
                winNotifMarket,
                winNotifMessage);
    }
}
