/*
 * Gives typed access to the activity_splash layout: a NetworkBackgroundView and two TextViews
 * under a ConstraintLayout root. inflate leads to bind, which finds the three views in order and
 * either returns a complete instance or throws with the resource name of the first one missing.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.example.dkchat.ui.view.NetworkBackgroundView;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final NetworkBackgroundView networkBackground;

  @NonNull
  public final TextView tvSlogan1;

  @NonNull
  public final TextView tvSlogan2;

  private ActivitySplashBinding(@NonNull ConstraintLayout rootView,
      @NonNull NetworkBackgroundView networkBackground, @NonNull TextView tvSlogan1,
      @NonNull TextView tvSlogan2) {
    this.rootView = rootView;
    this.networkBackground = networkBackground;
    this.tvSlogan1 = tvSlogan1;
    this.tvSlogan2 = tvSlogan2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params for the root. Attaching happens through
    // addView below, and it needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.networkBackground;
      // The result is cast to NetworkBackgroundView at this assignment, so a view with this id of
      // another class throws ClassCastException rather than taking the null path.
      NetworkBackgroundView networkBackground = ViewBindings.findChildViewById(rootView, id);
      if (networkBackground == null) {
        break missingId;
      }

      id = R.id.tvSlogan1;
      TextView tvSlogan1 = ViewBindings.findChildViewById(rootView, id);
      if (tvSlogan1 == null) {
        break missingId;
      }

      id = R.id.tvSlogan2;
      TextView tvSlogan2 = ViewBindings.findChildViewById(rootView, id);
      if (tvSlogan2 == null) {
        break missingId;
      }

      // All three lookups succeeded, so every argument is non-null. The cast requires the inflated
      // root to be a ConstraintLayout.
      return new ActivitySplashBinding((ConstraintLayout) rootView, networkBackground, tvSlogan1,
          tvSlogan2);
    }
    // Turns the stored numeric id into its resource name for the message. For example, if
    // tvSlogan1 and tvSlogan2 are both absent, only tvSlogan1 is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
