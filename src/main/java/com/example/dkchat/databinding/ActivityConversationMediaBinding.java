/*
 * Gives typed access to the views of the activity_conversation_media layout, whose root is a
 * LinearLayout. Both inflate methods create the view tree and pass it to bind. bind looks up
 * btnBack, recyclerView, topBar and tvTitle in that order and builds a binding only when all four
 * exist; otherwise it throws a NullPointerException naming the first id it could not find.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class ActivityConversationMediaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private so that only bind creates instances, which means every public view field is non-null
   * on any binding that exists.
   */
  private ActivityConversationMediaBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnBack, @NonNull RecyclerView recyclerView,
      @NonNull RelativeLayout topBar, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.recyclerView = recyclerView;
    this.topBar = topBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConversationMediaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConversationMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params suited to it, but attaching
    // stays false and is done by hand below; with attachToParent true and a null parent, the
    // addView call throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_conversation_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConversationMediaBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.topBar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; binding a view of any other type
      // here throws ClassCastException.
      return new ActivityConversationMediaBinding((LinearLayout) rootView, btnBack, recyclerView,
          topBar, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
