/*
 * Binds the item_merger_bubble layout, whose LinearLayout root is also exposed as the bubble view.
 * Under it are a divider, a container for merged items, and title and footer texts. inflate builds
 * the tree and calls bind, which looks up the four children by ID and throws naming the first that
 * is missing. On success the private constructor stores the root twice, once as rootView and once
 * as mergeBubbleView.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class ItemMergerBubbleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same object as rootView; bind takes it straight from the root instead of looking
   * it up, so it can never be the view reported as missing.
   */
  @NonNull
  public final LinearLayout mergeBubbleView;

  /**
   * Typed as plain View, so any view class with this ID satisfies the lookup.
   */
  @NonNull
  public final View mergeDivider;

  @NonNull
  public final LinearLayout mergeItemsContainer;

  @NonNull
  public final TextView tvMergeFooter;

  @NonNull
  public final TextView tvMergeTitle;

  private ItemMergerBubbleBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mergeBubbleView, @NonNull View mergeDivider,
      @NonNull LinearLayout mergeItemsContainer, @NonNull TextView tvMergeFooter,
      @NonNull TextView tvMergeTitle) {
    this.rootView = rootView;
    this.mergeBubbleView = mergeBubbleView;
    this.mergeDivider = mergeDivider;
    this.mergeItemsContainer = mergeItemsContainer;
    this.tvMergeFooter = tvMergeFooter;
    this.tvMergeTitle = tvMergeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMergerBubbleBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, returning a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMergerBubbleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent gives LayoutParams during inflation, and addView attaches separately.
    // attachToParent set to true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_merger_bubble, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMergerBubbleBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the error.
    int id;
    missingId: {
      // The root layout itself is the bubble view.
      LinearLayout mergeBubbleView = (LinearLayout) rootView;

      // The cast above runs before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException before id is assigned. From here on, the first null lookup breaks out
      // with id naming that view. For example, if mergeItemsContainer is missing, the error names
      // it even when tvMergeTitle is missing too.
      id = R.id.mergeDivider;
      View mergeDivider = ViewBindings.findChildViewById(rootView, id);
      if (mergeDivider == null) {
        break missingId;
      }

      id = R.id.mergeItemsContainer;
      LinearLayout mergeItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (mergeItemsContainer == null) {
        break missingId;
      }

      id = R.id.tvMergeFooter;
      TextView tvMergeFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvMergeFooter == null) {
        break missingId;
      }

      id = R.id.tvMergeTitle;
      TextView tvMergeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMergeTitle == null) {
        break missingId;
      }

      // rootView and mergeBubbleView receive the same object here, so changes made through either
      // field affect the same view.
      return new ItemMergerBubbleBinding((LinearLayout) rootView, mergeBubbleView, mergeDivider,
          mergeItemsContainer, tvMergeFooter, tvMergeTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
