/*
 * Binds the views of the activity_main layout to typed, non-null fields so callers need no
 * repeated lookups. A caller either uses one of the inflate overloads, which both end in bind, or
 * passes an already inflated root straight to bind. bind looks up the navigation bar background,
 * status bar background, swipe container and web view beneath the root, throws on the first one
 * that is missing, and casts the root to ConstraintLayout before handing everything to the private
 * constructor.
 */
package com.welvarel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvarel.app.R;

/** ViewBinding for R.layout.activity_main. */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Kept private and exposed through getRoot, which returns the same ConstraintLayout that bind
     * received.
     */
    @NonNull private final ConstraintLayout rootView;

    /**
     * Each public view field is set once in the constructor and is never null, because bind throws
     * before construction if any lookup returns null.
     */
    @NonNull public final View navigationBarBackground;
    @NonNull public final View statusBarBackground;
    @NonNull public final SwipeRefreshLayout swipeContainer;
    @NonNull public final WebView webView;

    private ActivityMainBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull View navigationBarBackground,
            @NonNull View statusBarBackground,
            @NonNull SwipeRefreshLayout swipeContainer,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.navigationBarBackground = navigationBarBackground;
        this.statusBarBackground = statusBarBackground;
        this.swipeContainer = swipeContainer;
        this.webView = webView;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the root is inflated with no parent layout params and
        // is left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent, if given, only supplies layout params here; passing false makes the inflater
        // return the layout's own root rather than the parent, and any attaching is done below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id is reused for each lookup so the exception message names the resource that was
        // missing; the checks run in this order and the first failure ends the bind.
        int id = R.id.navigationBarBackground;
        View navigationBarBackground = ViewBindings.findChildViewById(rootView, id);
        if (navigationBarBackground == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.statusBarBackground;
        View statusBarBackground = ViewBindings.findChildViewById(rootView, id);
        if (statusBarBackground == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.swipeContainer;
        SwipeRefreshLayout swipeContainer = ViewBindings.findChildViewById(rootView, id);
        if (swipeContainer == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.webView;
        WebView webView = ViewBindings.findChildViewById(rootView, id);
        if (webView == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // Throws ClassCastException if the root is not a ConstraintLayout, which can only happen
        // after all four lookups have succeeded.
        return new ActivityMainBinding((ConstraintLayout) rootView,
                navigationBarBackground,
                statusBarBackground,
                swipeContainer,
                webView);
    }
}
