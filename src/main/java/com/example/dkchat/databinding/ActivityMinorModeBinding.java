/*
 * Wraps the activity_minor_mode layout in an object holding its LinearLayout root plus a back
 * image, a toggle button, a container and two text views. inflate builds the tree and passes the
 * root to bind. bind returns a binding only when all five children are present and otherwise
 * throws a NullPointerException naming the first missing id.
 */
package com.example.dkchat.databinding;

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

import com.example.dkchat.R;

public final class ActivityMinorModeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final Button btnToggleMode;

  @NonNull
  public final LinearLayout restrictionsContainer;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only path in and every argument is already known to be non-null.
   * tvStatus and tvTitle are adjacent TextViews, so swapping them would compile.
   */
  private ActivityMinorModeBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull Button btnToggleMode, @NonNull LinearLayout restrictionsContainer,
      @NonNull TextView tvStatus, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnToggleMode = btnToggleMode;
    this.restrictionsContainer = restrictionsContainer;
    this.tvStatus = tvStatus;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Typed as LinearLayout rather than View, so callers can use LinearLayout methods on the root
    // without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityMinorModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMinorModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned root is the layout's own LinearLayout and not
    // the parent. That is what the cast in bind relies on.
    View root = inflater.inflate(R.layout.activity_minor_mode, parent, false);
    // Requires a non-null parent when true, otherwise addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMinorModeBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a failed lookup reports its name.
    int id;
    // The five lookups run in order and stop at the first null. If btnToggleMode and tvStatus are
    // both absent, only btnToggleMode is reported.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnToggleMode;
      Button btnToggleMode = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleMode == null) {
        break missingId;
      }

      id = R.id.restrictionsContainer;
      LinearLayout restrictionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (restrictionsContainer == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout fails here with ClassCastException instead of
      // the missing-view message.
      return new ActivityMinorModeBinding((LinearLayout) rootView, btnBack, btnToggleMode,
          restrictionsContainer, tvStatus, tvTitle);
    }
    // Reached only through a break, with id set to the failed lookup. getResourceName turns it
    // into package:id/name text for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
