/*
 * Binds the item_merge_summary layout, a LinearLayout root with one text view, using the same
 * inflate-then-bind path. A missing text view produces an error naming it.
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

public final class ItemMergeSummaryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvMergeLine;

  private ItemMergeSummaryBinding(@NonNull LinearLayout rootView, @NonNull TextView tvMergeLine) {
    this.rootView = rootView;
    this.tvMergeLine = tvMergeLine;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMergeSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent LayoutParams applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMergeSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // addView runs only when attachToParent is true, and then parent must be non-null; otherwise a
    // non-null parent only supplies LayoutParams.
    View root = inflater.inflate(R.layout.item_merge_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMergeSummaryBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the error.
    int id;
    // With one lookup, a failure always reports tvMergeLine.
    missingId: {
      id = R.id.tvMergeLine;
      TextView tvMergeLine = ViewBindings.findChildViewById(rootView, id);
      if (tvMergeLine == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root and throws ClassCastException otherwise.
      return new ItemMergeSummaryBinding((LinearLayout) rootView, tvMergeLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
