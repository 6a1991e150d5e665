/*
 * Holds typed references to the views of the activity_user_info layout, whose root is a
 * LinearLayout. inflate builds the layout and passes the root to bind. bind finds 16 child views
 * by id in a fixed order and builds the binding only if all of them exist. Otherwise it throws a
 * NullPointerException naming the first id it could not find. Fields are final and set once, so
 * each binding belongs to a single view tree.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.google.android.material.button.MaterialButton;

/**
 * The private constructor leaves bind as the only way to create an instance.
 */
public final class ActivityUserInfoBinding implements ViewBinding {
  /**
   * bind casts its argument to LinearLayout, so the view passed there must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is the descendant found under the R.id entry of the same name and is never
   * null once construction succeeds.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnSendMessage;

  /**
   * Declared as CardView, so the view under this id must be a CardView or the lookup's cast throws
   * ClassCastException; the same holds for entryCard.
   */
  @NonNull
  public final CardView cardContainer;

  @NonNull
  public final LinearLayout entryBlockUser;

  @NonNull
  public final CardView entryCard;

  @NonNull
  public final LinearLayout entryDeleteFriend;

  @NonNull
  public final LinearLayout entryModifyRemark;

  @NonNull
  public final LinearLayout entryReportUser;

  @NonNull
  public final LinearLayout entrySendCard;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvAccountInline;

  @NonNull
  public final TextView tvAvatarText;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPhone;

  /**
   * Arguments are matched by position; bind passes them in the same order as the field list.
   */
  private ActivityUserInfoBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnSendMessage, @NonNull CardView cardContainer,
      @NonNull LinearLayout entryBlockUser, @NonNull CardView entryCard,
      @NonNull LinearLayout entryDeleteFriend, @NonNull LinearLayout entryModifyRemark,
      @NonNull LinearLayout entryReportUser, @NonNull LinearLayout entrySendCard,
      @NonNull ImageView ivAvatar, @NonNull ProgressBar progressBar, @NonNull TextView tvAccount,
      @NonNull TextView tvAccountInline, @NonNull TextView tvAvatarText, @NonNull TextView tvName,
      @NonNull TextView tvPhone) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSendMessage = btnSendMessage;
    this.cardContainer = cardContainer;
    this.entryBlockUser = entryBlockUser;
    this.entryCard = entryCard;
    this.entryDeleteFriend = entryDeleteFriend;
    this.entryModifyRemark = entryModifyRemark;
    this.entryReportUser = entryReportUser;
    this.entrySendCard = entrySendCard;
    this.ivAvatar = ivAvatar;
    this.progressBar = progressBar;
    this.tvAccount = tvAccount;
    this.tvAccountInline = tvAccountInline;
    this.tvAvatarText = tvAvatarText;
    this.tvName = tvName;
    this.tvPhone = tvPhone;
  }

  /**
   * Returns the root bind received, as a LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root has no parent layout params and the caller must attach
   * it.
   */
  @NonNull
  public static ActivityUserInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching and makes it return the layout's own root, which is
    // what bind searches; parent only supplies layout params.
    View root = inflater.inflate(R.layout.activity_user_info, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this labeled block with id set to the failing id, which the
    // code after the block turns into a message.
    missingId: {
      // Checks run in this order, so if both entryCard and tvPhone are absent only entryCard is
      // reported.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSendMessage;
      MaterialButton btnSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnSendMessage == null) {
        break missingId;
      }

      id = R.id.cardContainer;
      CardView cardContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.entryBlockUser;
      LinearLayout entryBlockUser = ViewBindings.findChildViewById(rootView, id);
      if (entryBlockUser == null) {
        break missingId;
      }

      id = R.id.entryCard;
      CardView entryCard = ViewBindings.findChildViewById(rootView, id);
      if (entryCard == null) {
        break missingId;
      }

      id = R.id.entryDeleteFriend;
      LinearLayout entryDeleteFriend = ViewBindings.findChildViewById(rootView, id);
      if (entryDeleteFriend == null) {
        break missingId;
      }

      id = R.id.entryModifyRemark;
      LinearLayout entryModifyRemark = ViewBindings.findChildViewById(rootView, id);
      if (entryModifyRemark == null) {
        break missingId;
      }

      id = R.id.entryReportUser;
      LinearLayout entryReportUser = ViewBindings.findChildViewById(rootView, id);
      if (entryReportUser == null) {
        break missingId;
      }

      id = R.id.entrySendCard;
      LinearLayout entrySendCard = ViewBindings.findChildViewById(rootView, id);
      if (entrySendCard == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvAccount;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tvAccountInline;
      TextView tvAccountInline = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountInline == null) {
        break missingId;
      }

      id = R.id.tvAvatarText;
      TextView tvAvatarText = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarText == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      // Reached only after all 16 lookups succeed; the LinearLayout cast fails here for a root of
      // another class.
      return new ActivityUserInfoBinding((LinearLayout) rootView, btnBack, btnSendMessage,
          cardContainer, entryBlockUser, entryCard, entryDeleteFriend, entryModifyRemark,
          entryReportUser, entrySendCard, ivAvatar, progressBar, tvAccount, tvAccountInline,
          tvAvatarText, tvName, tvPhone);
    }
    // getResourceName gives the id's full name in the form package:id/entry, so the message shows
    // the missing view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
