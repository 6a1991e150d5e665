/*
 * Inflates the item_friend_application layout and holds its buttons, avatar image and text views
 * as typed final fields on a CardView root. Both inflate overloads end in bind, which finds each
 * child under the root and calls the private constructor only once every lookup has succeeded. A
 * missing view ends the lookups and throws a NullPointerException naming its id, so callers never
 * get an object with null fields. The fields are final, so each instance stays tied to the one
 * view tree it was built from.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class ItemFriendApplicationBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * btnAccept, btnBlacklist and btnRefuse are all plain Button fields. Only their ids tell them
   * apart, so handlers must be set on the correct field.
   */
  @NonNull
  public final Button btnAccept;

  @NonNull
  public final Button btnBlacklist;

  @NonNull
  public final Button btnRefuse;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvReqMsg;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUserId;

  /**
   * Private; bind passes the views in this parameter order. Three Buttons and five TextViews share
   * types, so a swapped argument would compile yet bind the wrong view.
   */
  private ItemFriendApplicationBinding(@NonNull CardView rootView, @NonNull Button btnAccept,
      @NonNull Button btnBlacklist, @NonNull Button btnRefuse, @NonNull ImageView ivAvatar,
      @NonNull TextView tvNickname, @NonNull TextView tvReqMsg, @NonNull TextView tvStatus,
      @NonNull TextView tvTime, @NonNull TextView tvUserId) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnBlacklist = btnBlacklist;
    this.btnRefuse = btnRefuse;
    this.ivAvatar = ivAvatar;
    this.tvNickname = tvNickname;
    this.tvReqMsg = tvReqMsg;
    this.tvStatus = tvStatus;
    this.tvTime = tvTime;
    this.tvUserId = tvUserId;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendApplicationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendApplicationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the returned view is the CardView root rather than
    // parent. Any attaching happens below and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_friend_application, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendApplicationBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      // id is assigned before each search so that a break leaves it naming the failing view. With
      // the fixed order, if btnRefuse and tvTime were both missing, the message would name
      // btnRefuse.
      id = R.id.btnAccept;
      Button btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnBlacklist;
      Button btnBlacklist = ViewBindings.findChildViewById(rootView, id);
      if (btnBlacklist == null) {
        break missingId;
      }

      id = R.id.btnRefuse;
      Button btnRefuse = ViewBindings.findChildViewById(rootView, id);
      if (btnRefuse == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.tvNickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tvReqMsg;
      TextView tvReqMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvReqMsg == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvUserId;
      TextView tvUserId = ViewBindings.findChildViewById(rootView, id);
      if (tvUserId == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. The cast throws ClassCastException if bind
      // is given a view whose root is not a CardView.
      return new ItemFriendApplicationBinding((CardView) rootView, btnAccept, btnBlacklist,
          btnRefuse, ivAvatar, tvNickname, tvReqMsg, tvStatus, tvTime, tvUserId);
    }
    // Reached only through a break. The resource name in the message shows which required view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
