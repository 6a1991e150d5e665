/*
 * Collects the required views of the R.layout.fragment_media layout, whose root must be a
 * FrameLayout, into the public fields of one object. inflate builds the tree and hands its root to
 * bind. bind looks up each view by ID in order and either returns a fully filled binding or throws
 * a NullPointerException naming the first ID it could not find.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * 媒体界面 ViewBinding。用于 PhotoView 与 PlayerView 的引用。
 */
public final class FragmentMediaBinding implements ViewBinding {

    /**
     * Holds the view given to bind after it is cast to FrameLayout, so that view must be a
     * FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull public final TextView btnRetry;
    @NonNull public final LinearLayout errorLayout;
    @NonNull public final PhotoView photoView;
    @NonNull public final PlayerView playerView;
    @NonNull public final ProgressBar progressBar;
    @NonNull public final TextView tvError;
    @NonNull public final FrameLayout videoContainer;

    /**
     * Called only from bind, after all seven lookups have succeeded, so every argument is
     * non-null.
     */
    private FragmentMediaBinding(
            @NonNull FrameLayout rootView,
            @NonNull TextView btnRetry,
            @NonNull LinearLayout errorLayout,
            @NonNull PhotoView photoView,
            @NonNull PlayerView playerView,
            @NonNull ProgressBar progressBar,
            @NonNull TextView tvError,
            @NonNull FrameLayout videoContainer) {
        this.rootView = rootView;
        this.btnRetry = btnRetry;
        this.errorLayout = errorLayout;
        this.photoView = photoView;
        this.playerView = playerView;
        this.progressBar = progressBar;
        this.tvError = tvError;
        this.videoContainer = videoContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentMediaBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation never attaches here. A non-null parent is required when attachToParent is true,
     * because addView is then called on it.
     */
    @NonNull
    public static FragmentMediaBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_media, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentMediaBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this labeled block with id still set to the ID just
        // tried. Reaching the code past the block therefore always means a view was missing.
        missingId: {
        id = R.id.btnRetry;
        TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
        if (btnRetry == null) break missingId;
        id = R.id.errorLayout;
        LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
        if (errorLayout == null) break missingId;
        id = R.id.photoView;
        PhotoView photoView = ViewBindings.findChildViewById(rootView, id);
        if (photoView == null) break missingId;
        // If a view exists under this ID but has another class, this assignment throws a
        // ClassCastException instead of the missing-view error below.
        id = R.id.playerView;
        PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
        if (playerView == null) break missingId;
        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) break missingId;
        id = R.id.tvError;
        TextView tvError = ViewBindings.findChildViewById(rootView, id);
        if (tvError == null) break missingId;
        id = R.id.videoContainer;
        FrameLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
        if (videoContainer == null) break missingId;

        // At this point all seven views were found. The root cast throws a ClassCastException if
        // the layout's top view is not a FrameLayout.
        return new FragmentMediaBinding(
                (FrameLayout) rootView,
                btnRetry,
                errorLayout,
                photoView,
                playerView,
                progressBar,
                tvError,
                videoContainer
        );
        }
        // Resolves the integer ID to a readable resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
