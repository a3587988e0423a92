/*
 * Gathers the views of the main activity's layout into one object with typed fields, so callers
 * can reach them without repeated lookups. The inflate methods build the layout with a
 * LayoutInflater and pass the new view to bind. bind looks up each required child by ID and builds
 * the binding only when every lookup succeeds. getRoot returns the top ConstraintLayout, which is
 * also exposed through the root field. If any child is absent, bind throws rather than returning a
 * partial binding.
 */
package com.ixtetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtetia.app.R;

/** View binding for activity_main.xml. */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * The view that was passed to bind, cast to ConstraintLayout; getRoot returns it.
     */
    @NonNull
    private final ConstraintLayout rootView;
    @NonNull public final View bottomInsetBar;
    @NonNull public final LinearLayout customSplash;
    @NonNull public final ImageView customSplashLogo;
    @NonNull public final LinearLayout errorContainer;
    @NonNull public final ProgressBar progressBar;
    @NonNull public final AppCompatButton retryButton;
    /**
     * Holds the same object as rootView, because bind passes the one cast view for both
     * constructor arguments.
     */
    @NonNull public final ConstraintLayout root;
    @NonNull public final SwipeRefreshLayout swipeRefresh;
    @NonNull public final View topInsetBar;
    @NonNull public final WebView webView;

    /**
     * Private, so instances come only from bind, after every view lookup has succeeded.
     */
    private ActivityMainBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull View bottomInsetBar,
            @NonNull LinearLayout customSplash,
            @NonNull ImageView customSplashLogo,
            @NonNull LinearLayout errorContainer,
            @NonNull ProgressBar progressBar,
            @NonNull AppCompatButton retryButton,
            @NonNull ConstraintLayout root,
            @NonNull SwipeRefreshLayout swipeRefresh,
            @NonNull View topInsetBar,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.bottomInsetBar = bottomInsetBar;
        this.customSplash = customSplash;
        this.customSplashLogo = customSplashLogo;
        this.errorContainer = errorContainer;
        this.progressBar = progressBar;
        this.retryButton = retryButton;
        this.root = root;
        this.swipeRefresh = swipeRefresh;
        this.topInsetBar = topInsetBar;
        this.webView = webView;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the caller must place the returned
        // root view itself, for example by passing getRoot to setContentView.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attachToParent set to false, so the call returns the layout's own
        // top view rather than parent. Attaching happens separately below, which lets bind receive
        // the layout root either way.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must not be null, or addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id is set before each lookup so that, on failure, it still holds the ID of the first
        // view that was not found.
        int id = R.id.bottomInsetBar;
        View bottomInsetBar = ViewBindings.findChildViewById(rootView, id);
        if (bottomInsetBar != null) {
            id = R.id.customSplash;
            LinearLayout customSplash = ViewBindings.findChildViewById(rootView, id);
            if (customSplash != null) {
                id = R.id.customSplashLogo;
                ImageView customSplashLogo = ViewBindings.findChildViewById(rootView, id);
                if (customSplashLogo != null) {
                    id = R.id.errorContainer;
                    LinearLayout errorContainer = ViewBindings.findChildViewById(rootView, id);
                    if (errorContainer != null) {
                        id = R.id.progressBar;
                        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                        if (progressBar != null) {
                            id = R.id.retryButton;
                            AppCompatButton retryButton = ViewBindings.findChildViewById(rootView, id);
                            if (retryButton != null) {
                                // The root is cast rather than searched for: bind assumes the view
                                // it receives is the layout's top ConstraintLayout, and any other
                                // type raises ClassCastException.
                                ConstraintLayout root = (ConstraintLayout) rootView;
                                id = R.id.swipeRefresh;
                                SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
                                if (swipeRefresh != null) {
                                    id = R.id.topInsetBar;
                                    View topInsetBar = ViewBindings.findChildViewById(rootView, id);
                                    if (topInsetBar != null) {
                                        id = R.id.webView;
                                        WebView webView = ViewBindings.findChildViewById(rootView, id);
                                        if (webView != null) {
                                            return new ActivityMainBinding(
                                                    root,
                                                    bottomInsetBar,
                                                    customSplash,
                                                    customSplashLogo,
                                                    errorContainer,
                                                    progressBar,
                                                    retryButton,
                                                    root,
                                                    swipeRefresh,
                                                    topInsetBar,
                                                    webView);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when a lookup returned null. id still holds that view's ID, and
        // getResourceName turns it into a readable resource name for the message. For example, if
        // swipeRefresh is missing, id equals R.id.swipeRefresh and the message names that entry.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
