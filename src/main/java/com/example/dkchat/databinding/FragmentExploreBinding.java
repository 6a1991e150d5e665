/*
 * Gives typed access to the explore screen layout: a ScrollView root holding three LinearLayout
 * entries and one ImageView. inflate builds the tree from R.layout.fragment_explore and delegates
 * to bind. bind looks up the four views by id in order and throws a NullPointerException naming
 * the first one missing. All fields are final and assigned once in the private constructor.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class FragmentExploreBinding implements ViewBinding {
  /**
   * Private root; getRoot returns it typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout entryDk;

  @NonNull
  public final LinearLayout entryNear;

  @NonNull
  public final LinearLayout entryWeiXiaMi;

  @NonNull
  public final ImageView ivDkAvatar;

  private FragmentExploreBinding(@NonNull ScrollView rootView, @NonNull LinearLayout entryDk,
      @NonNull LinearLayout entryNear, @NonNull LinearLayout entryWeiXiaMi,
      @NonNull ImageView ivDkAvatar) {
    this.rootView = rootView;
    this.entryDk = entryDk;
    this.entryNear = entryNear;
    this.entryWeiXiaMi = entryWeiXiaMi;
    this.ivDkAvatar = ivDkAvatar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentExploreBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout_ attributes on the XML root are not resolved against a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentExploreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and attaching by hand keeps root as the layout's own top view, so bind
    // searches the right tree.
    View root = inflater.inflate(R.layout.fragment_explore, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentExploreBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block on a missing view, with id holding the missing view's id.
    int id;
    // For example, if entryDk and entryNear are found but entryWeiXiaMi is absent, the block is
    // left with id set to R.id.entryWeiXiaMi, and ivDkAvatar is never looked up.
    missingId: {
      id = R.id.entryDk;
      LinearLayout entryDk = ViewBindings.findChildViewById(rootView, id);
      if (entryDk == null) {
        break missingId;
      }

      id = R.id.entryNear;
      LinearLayout entryNear = ViewBindings.findChildViewById(rootView, id);
      if (entryNear == null) {
        break missingId;
      }

      id = R.id.entryWeiXiaMi;
      LinearLayout entryWeiXiaMi = ViewBindings.findChildViewById(rootView, id);
      if (entryWeiXiaMi == null) {
        break missingId;
      }

      id = R.id.ivDkAvatar;
      ImageView ivDkAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivDkAvatar == null) {
        break missingId;
      }

      // The cast comes after all lookups, so a root that is not a ScrollView fails with
      // ClassCastException only when every child view exists.
      return new FragmentExploreBinding((ScrollView) rootView, entryDk, entryNear, entryWeiXiaMi,
          ivDkAvatar);
    }
    // Converts the int id into its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
