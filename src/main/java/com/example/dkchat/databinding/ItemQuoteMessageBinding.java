/*
 * Binds the item_quote_message layout, a LinearLayout root with two ImageViews, a FrameLayout and
 * a TextView, and exposes each as a typed field. The inflate overloads create the tree and hand it
 * to bind. bind looks up the four children in a fixed order and builds the holder only if all are
 * present; otherwise it throws with the name of the first missing id.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class ItemQuoteMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivQuotePlay;

  @NonNull
  public final ImageView ivQuoteThumb;

  @NonNull
  public final FrameLayout quoteThumbContainer;

  @NonNull
  public final TextView tvQuoteMessage;

  private ItemQuoteMessageBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivQuotePlay,
      @NonNull ImageView ivQuoteThumb, @NonNull FrameLayout quoteThumbContainer,
      @NonNull TextView tvQuoteMessage) {
    this.rootView = rootView;
    this.ivQuotePlay = ivQuotePlay;
    this.ivQuoteThumb = ivQuoteThumb;
    this.quoteThumbContainer = quoteThumbContainer;
    this.tvQuoteMessage = tvQuoteMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuoteMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuoteMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the addView below, so a null parent is allowed only when attachToParent
    // is false.
    View root = inflater.inflate(R.layout.item_quote_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuoteMessageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup first stores its id and then breaks out on null, so the single throw after the
    // block always names the view that failed. If both ivQuoteThumb and tvQuoteMessage were
    // absent, only ivQuoteThumb would be reported, because the lookups stop at the first null.
    missingId: {
      id = R.id.ivQuotePlay;
      ImageView ivQuotePlay = ViewBindings.findChildViewById(rootView, id);
      if (ivQuotePlay == null) {
        break missingId;
      }

      id = R.id.ivQuoteThumb;
      ImageView ivQuoteThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivQuoteThumb == null) {
        break missingId;
      }

      id = R.id.quoteThumbContainer;
      FrameLayout quoteThumbContainer = ViewBindings.findChildViewById(rootView, id);
      if (quoteThumbContainer == null) {
        break missingId;
      }

      id = R.id.tvQuoteMessage;
      TextView tvQuoteMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvQuoteMessage == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the root must itself be a LinearLayout or
      // the cast throws ClassCastException.
      return new ItemQuoteMessageBinding((LinearLayout) rootView, ivQuotePlay, ivQuoteThumb,
          quoteThumbContainer, tvQuoteMessage);
    }
    // getResourceName turns the numeric id back into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
