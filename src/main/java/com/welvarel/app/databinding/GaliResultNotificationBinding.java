/*
 * Gives typed access to the jodi and market text views and the notif_icon image in the
 * gali_result_notification layout. The inflate overloads inflate that layout and hand its root to
 * bind, which finds the three views beneath it in a fixed order and throws a NullPointerException
 * naming the first id that is missing. The root is cast to LinearLayout last, so a wrong root type
 * shows up as ClassCastException only after all lookups pass.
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

/** ViewBinding for R.layout.gali_result_notification. */
public final class GaliResultNotificationBinding implements ViewBinding {

    @NonNull private final LinearLayout rootView;

    /**
     * All three view fields are final and non-null once a binding exists.
     */
    @NonNull public final TextView jodi;
    @NonNull public final TextView market;
    @NonNull public final ImageView notifIcon;

    private GaliResultNotificationBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView jodi,
            @NonNull TextView market,
            @NonNull ImageView notifIcon) {
        this.rootView = rootView;
        this.jodi = jodi;
        this.market = market;
        this.notifIcon = notifIcon;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static GaliResultNotificationBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to inflate(inflater, null, false).
        return inflate(inflater, null, false);
    }

    @NonNull
    public static GaliResultNotificationBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent only contributes layout params; attaching is handled below, so the inflated
        // layout and not the parent reaches bind.
        View root = inflater.inflate(R.layout.gali_result_notification, parent, false);
        if (attachToParent) {
            // parent must not be null when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static GaliResultNotificationBinding bind(@NonNull View rootView) {
        // id is reassigned for every lookup so the exception text names the view that failed.
        int id = R.id.jodi;
        TextView jodi = ViewBindings.findChildViewById(rootView, id);
        if (jodi == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.market;
        TextView market = ViewBindings.findChildViewById(rootView, id);
        if (market == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.notif_icon;
        ImageView notifIcon = ViewBindings.findChildViewById(rootView, id);
        if (notifIcon == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        return new GaliResultNotificationBinding((LinearLayout) rootView,
                jodi,
                market,
                notifIcon);
    }
}
