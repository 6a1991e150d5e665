/*
 * Turns the activity_forward_message layout into typed references to its ten required child views
 * plus the root. inflate builds the view tree from that resource and passes its root to bind. bind
 * looks up each child by id in a fixed order and constructs an instance only once every lookup has
 * succeeded. The fields never change afterwards, so code holding the binding reads them directly,
 * and getRoot returns the top FrameLayout.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.example.dkchat.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

public final class ActivityForwardMessageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout selectedAvatarStack;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvLoading;

  @NonNull
  public final TextView tvSelectedCount;

  @NonNull
  public final ViewPager2 viewPager;

  private ActivityForwardMessageBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomBar, @NonNull MaterialButton btnConfirm,
      @NonNull FrameLayout loadingOverlay, @NonNull ProgressBar progressBar,
      @NonNull FrameLayout selectedAvatarStack, @NonNull TabLayout tabLayout,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvLoading,
      @NonNull TextView tvSelectedCount, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnConfirm = btnConfirm;
    this.loadingOverlay = loadingOverlay;
    this.progressBar = progressBar;
    this.selectedAvatarStack = selectedAvatarStack;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
    this.tvLoading = tvLoading;
    this.tvSelectedCount = tvSelectedCount;
    this.viewPager = viewPager;
  }

  /**
   * Returns the same view bind received, already typed as FrameLayout by the cast in bind.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityForwardMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a parent and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityForwardMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so LayoutInflater returns the layout's own root rather
    // than parent, which is what bind needs; parent, if given, still shapes root's layout params.
    View root = inflater.inflate(R.layout.activity_forward_message, parent, false);
    // Attaches by hand instead; with attachToParent true, parent must be non-null or addView
    // throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityForwardMessageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.bottomBar;
      // findChildViewById searches rootView's children and their descendants, not rootView itself,
      // and returns null when nothing matches. Assigning the result to LinearLayout casts it, so
      // an id found on a view of another class throws ClassCastException instead of breaking out.
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.selectedAvatarStack;
      FrameLayout selectedAvatarStack = ViewBindings.findChildViewById(rootView, id);
      if (selectedAvatarStack == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvLoading;
      TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvLoading == null) {
        break missingId;
      }

      id = R.id.tvSelectedCount;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The FrameLayout cast comes after all ten lookups, so a root of another type passes every
      // id check and fails only here, with ClassCastException.
      return new ActivityForwardMessageBinding((FrameLayout) rootView, bottomBar, btnConfirm,
          loadingOverlay, progressBar, selectedAvatarStack, tabLayout, toolbar, tvLoading,
          tvSelectedCount, viewPager);
    }
    // id still holds the lookup that failed, and getResourceName renders it as package:type/name,
    // so a missing viewPager yields a message ending in :id/viewPager.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
