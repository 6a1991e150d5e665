/*
 * Wraps the skeleton_conversation_list layout and exposes only its LinearLayout root, with no
 * child fields. The inflate overloads inflate the layout and pass it to bind, which checks and
 * casts the root.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.dkchat.R;

public final class SkeletonConversationListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private SkeletonConversationListBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SkeletonConversationListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SkeletonConversationListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; when attachToParent is true the addView below attaches the
    // view and needs a non-null parent.
    View root = inflater.inflate(R.layout.skeleton_conversation_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SkeletonConversationListBinding bind(@NonNull View rootView) {
    // No child lookup touches rootView, and casting null succeeds, so without this check
    // bind(null) would return a holder whose getRoot() is null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the given root is not a LinearLayout.
    return new SkeletonConversationListBinding((LinearLayout) rootView);
  }
}
