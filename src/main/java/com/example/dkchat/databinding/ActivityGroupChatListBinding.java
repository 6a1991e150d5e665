/*
 * Gives typed, non-null access to the seven required child views of the activity_group_chat_list
 * layout and to its LinearLayout root. Both inflate overloads end in bind. bind walks the ids one
 * at a time, stops at the first that has no matching view and turns it into a
 * NullPointerException. A fully matched tree becomes one instance whose fields are all final.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityGroupChatListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView emptyText;

  /**
   * Looked up from rootView like every other field, not through inputGroupSearchLayout, so it is
   * found wherever it sits below the root.
   */
  @NonNull
  public final TextInputEditText etSearchGroup;

  @NonNull
  public final RecyclerView groupListRecyclerView;

  @NonNull
  public final TextInputLayout inputGroupSearchLayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final RelativeLayout topBar;

  /**
   * Private, so the only way to get an instance is bind, which passes only non-null views.
   */
  private ActivityGroupChatListBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView backButton, @NonNull TextView emptyText,
      @NonNull TextInputEditText etSearchGroup, @NonNull RecyclerView groupListRecyclerView,
      @NonNull TextInputLayout inputGroupSearchLayout, @NonNull TextView titleText,
      @NonNull RelativeLayout topBar) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.emptyText = emptyText;
    this.etSearchGroup = etSearchGroup;
    this.groupListRecyclerView = groupListRecyclerView;
    this.inputGroupSearchLayout = inputGroupSearchLayout;
    this.titleText = titleText;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupChatListBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, leaving the root without parent-supplied
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupChatListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while never letting the inflater attach gives root the parent's layout
    // params, yet keeps root, not parent, as the returned view.
    View root = inflater.inflate(R.layout.activity_group_chat_list, parent, false);
    // Manual addView needs a non-null parent; true with a null parent throws NullPointerException
    // before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupChatListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.etSearchGroup;
      TextInputEditText etSearchGroup = ViewBindings.findChildViewById(rootView, id);
      if (etSearchGroup == null) {
        break missingId;
      }

      id = R.id.groupListRecyclerView;
      RecyclerView groupListRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (groupListRecyclerView == null) {
        break missingId;
      }

      id = R.id.inputGroupSearchLayout;
      TextInputLayout inputGroupSearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputGroupSearchLayout == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.topBar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // All seven lookups have succeeded at this point; only the root cast to LinearLayout can
      // still fail.
      return new ActivityGroupChatListBinding((LinearLayout) rootView, backButton, emptyText,
          etSearchGroup, groupListRecyclerView, inputGroupSearchLayout, titleText, topBar);
    }
    // For a layout missing only topBar, the six earlier lookups succeed, id is left at
    // R.id.topBar, and the message ends with :id/topBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
