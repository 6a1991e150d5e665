/*
 * Holds typed references to the 11 views that bind finds by id in an inflated
 * item_nearby_application tree whose root is a LinearLayout. The inflate overloads build that
 * tree, add it to a parent only on request, and pass the root to bind. bind either returns an
 * instance with every field set or throws, naming the first missing id.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.google.android.material.button.MaterialButton;

/**
 * Only bind can create an instance because the constructor is private, so a constructed instance
 * never holds a null view.
 */
public final class ItemNearbyApplicationBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the given root to that class, which throws
   * ClassCastException for any other root.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * There are three MaterialButton fields; a view with a matching id that is not of that class
   * makes its lookup in bind throw ClassCastException.
   */
  @NonNull
  public final MaterialButton btnApprove;

  @NonNull
  public final MaterialButton btnCancelApply;

  @NonNull
  public final MaterialButton btnReject;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivGender;

  @NonNull
  public final LinearLayout layoutMineActions;

  @NonNull
  public final LinearLayout layoutPendingActions;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRemark;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTime;

  /**
   * Parameter order follows field order and must match the call in bind, where several views of
   * the same type are passed side by side.
   */
  private ItemNearbyApplicationBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnApprove, @NonNull MaterialButton btnCancelApply,
      @NonNull MaterialButton btnReject, @NonNull ImageView ivAvatar, @NonNull ImageView ivGender,
      @NonNull LinearLayout layoutMineActions, @NonNull LinearLayout layoutPendingActions,
      @NonNull TextView tvName, @NonNull TextView tvRemark, @NonNull TextView tvStatus,
      @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.btnApprove = btnApprove;
    this.btnCancelApply = btnCancelApply;
    this.btnReject = btnReject;
    this.ivAvatar = ivAvatar;
    this.ivGender = ivGender;
    this.layoutMineActions = layoutMineActions;
    this.layoutPendingActions = layoutPendingActions;
    this.tvName = tvName;
    this.tvRemark = tvRemark;
    this.tvStatus = tvStatus;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNearbyApplicationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When given, parent is used only for layout parameters during inflation; it must be non-null if
   * attachToParent is true, since addView is then called on it.
   */
  @NonNull
  public static ItemNearbyApplicationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_nearby_application, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds the 11 views in alphabetical field order and stops at the first one that is absent.
   */
  @NonNull
  public static ItemNearbyApplicationBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be named in the error.
    int id;
    // Breaking out of this block skips the constructor call and lands on the error path, with id
    // still set to the failed lookup.
    missingId: {
      id = R.id.btnApprove;
      MaterialButton btnApprove = ViewBindings.findChildViewById(rootView, id);
      if (btnApprove == null) {
        break missingId;
      }

      id = R.id.btnCancelApply;
      MaterialButton btnCancelApply = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelApply == null) {
        break missingId;
      }

      id = R.id.btnReject;
      MaterialButton btnReject = ViewBindings.findChildViewById(rootView, id);
      if (btnReject == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivGender;
      ImageView ivGender = ViewBindings.findChildViewById(rootView, id);
      if (ivGender == null) {
        break missingId;
      }

      id = R.id.layoutMineActions;
      LinearLayout layoutMineActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutMineActions == null) {
        break missingId;
      }

      id = R.id.layoutPendingActions;
      LinearLayout layoutPendingActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutPendingActions == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvRemark;
      TextView tvRemark = ViewBindings.findChildViewById(rootView, id);
      if (tvRemark == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // If only tvTime is missing, all ten earlier lookups succeed, id ends as R.id.tvTime, and
      // the message names that resource.
      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      return new ItemNearbyApplicationBinding((LinearLayout) rootView, btnApprove, btnCancelApply,
          btnReject, ivAvatar, ivGender, layoutMineActions, layoutPendingActions, tvName, tvRemark,
          tvStatus, tvTime);
    }
    // Resolves the failed id to its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
