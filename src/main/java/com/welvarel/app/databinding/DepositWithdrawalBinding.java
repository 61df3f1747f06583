/*
 * Wraps the deposit_withdrawal layout in an object whose fields point to its icon, amount, message
 * and title views and to its root. inflate creates the root from that layout and delegates to
 * bind, and bind can also be called on a root inflated elsewhere. bind looks up each child by id
 * in a fixed order, throws a NullPointerException naming the first id it cannot find, and builds
 * the binding through the private constructor.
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

/** ViewBinding for R.layout.deposit_withdrawal. */
public final class DepositWithdrawalBinding implements ViewBinding {

    @NonNull private final LinearLayout rootView;

    @NonNull public final ImageView notifIcon;
    @NonNull public final TextView transAmount;
    @NonNull public final TextView transMessage;
    /**
     * The same object as the root returned by getRoot, not a separate child view.
     */
    @NonNull public final LinearLayout transRoot;
    @NonNull public final TextView transTitle;

    private DepositWithdrawalBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageView notifIcon,
            @NonNull TextView transAmount,
            @NonNull TextView transMessage,
            @NonNull LinearLayout transRoot,
            @NonNull TextView transTitle) {
        this.rootView = rootView;
        this.notifIcon = notifIcon;
        this.transAmount = transAmount;
        this.transMessage = transMessage;
        this.transRoot = transRoot;
        this.transTitle = transTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DepositWithdrawalBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut for a detached inflate with no parent and no parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DepositWithdrawalBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // false keeps the inflater from attaching and makes it return the inflated layout itself,
        // which bind needs as its root.
        View root = inflater.inflate(R.layout.deposit_withdrawal, parent, false);
        // Requires a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DepositWithdrawalBinding bind(@NonNull View rootView) {
        // Each lookup reuses id so that a failure reports the exact resource name that was absent.
        int id = R.id.notif_icon;
        ImageView notifIcon = ViewBindings.findChildViewById(rootView, id);
        if (notifIcon == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.trans_amount;
        TextView transAmount = ViewBindings.findChildViewById(rootView, id);
        if (transAmount == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.trans_message;
        TextView transMessage = ViewBindings.findChildViewById(rootView, id);
        if (transMessage == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // trans_root is taken to be the root view itself through a cast, with no lookup and no
        // null check; a root that is not a LinearLayout fails here with ClassCastException before
        // trans_title is checked.
        LinearLayout transRoot = (LinearLayout) rootView;

        id = R.id.trans_title;
        TextView transTitle = ViewBindings.findChildViewById(rootView, id);
        if (transTitle == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // The root goes in twice, once as rootView and once as transRoot.
        return new DepositWithdrawalBinding((LinearLayout) rootView,
                notifIcon,
                transAmount,
                transMessage,
                transRoot,
                transTitle);
    }
}
