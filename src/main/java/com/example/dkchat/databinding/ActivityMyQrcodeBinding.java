/*
 * Wraps the activity_my_qrcode layout in an object holding its RelativeLayout root and twenty
 * child views. These include buttons, a CardView, image views, two Switch toggles, layout
 * containers and text views. inflate builds the tree and passes its root to bind. bind resolves
 * every id in a fixed order and either constructs the binding or throws, naming the first id that
 * was not found. Fields are final, so one binding stays tied to the views of one inflation.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

/**
 * Twenty public fields plus the private root, all filled once by the constructor that bind calls.
 */
public final class ActivityMyQrcodeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Declared as ImageButton. bind accepts this id only for an ImageButton or one of its
   * subclasses.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnEnableQrCode;

  @NonNull
  public final Button btnSaveToPhone;

  /**
   * Declared as a TextView, so bind accepts any TextView here. A Button under this id would pass,
   * since Button extends TextView, and code using the field can rely only on TextView methods.
   */
  @NonNull
  public final TextView btnScan;

  @NonNull
  public final CardView cardQrCode;

  @NonNull
  public final LinearLayout disabledQrLayout;

  @NonNull
  public final ImageView ivCopyId;

  @NonNull
  public final ImageView ivQrCode;

  @NonNull
  public final ImageView ivUserAvatar;

  @NonNull
  public final LinearLayout layoutAccountSearchQuick;

  @NonNull
  public final LinearLayout layoutIdContainer;

  @NonNull
  public final LinearLayout layoutPhoneSearchQuick;

  @NonNull
  public final FrameLayout qrCodeContainer;

  /**
   * android.widget.Switch. switchAccountSearch and switchPhoneSearch have the same type, so
   * swapping their constructor arguments would compile unnoticed.
   */
  @NonNull
  public final Switch switchAccountSearch;

  @NonNull
  public final Switch switchPhoneSearch;

  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TextView tvQrTip;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUserId;

  @NonNull
  public final TextView tvUsername;

  /**
   * Private, so instances come only from bind, which has already null-checked every argument.
   * Argument order must match the call in bind. Several neighbours share a type: ivCopyId,
   * ivQrCode and ivUserAvatar, then the three LinearLayouts after them.
   */
  private ActivityMyQrcodeBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnEnableQrCode, @NonNull Button btnSaveToPhone, @NonNull TextView btnScan,
      @NonNull CardView cardQrCode, @NonNull LinearLayout disabledQrLayout,
      @NonNull ImageView ivCopyId, @NonNull ImageView ivQrCode, @NonNull ImageView ivUserAvatar,
      @NonNull LinearLayout layoutAccountSearchQuick, @NonNull LinearLayout layoutIdContainer,
      @NonNull LinearLayout layoutPhoneSearchQuick, @NonNull FrameLayout qrCodeContainer,
      @NonNull Switch switchAccountSearch, @NonNull Switch switchPhoneSearch,
      @NonNull RelativeLayout topBar, @NonNull TextView tvQrTip, @NonNull TextView tvTitle,
      @NonNull TextView tvUserId, @NonNull TextView tvUsername) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnEnableQrCode = btnEnableQrCode;
    this.btnSaveToPhone = btnSaveToPhone;
    this.btnScan = btnScan;
    this.cardQrCode = cardQrCode;
    this.disabledQrLayout = disabledQrLayout;
    this.ivCopyId = ivCopyId;
    this.ivQrCode = ivQrCode;
    this.ivUserAvatar = ivUserAvatar;
    this.layoutAccountSearchQuick = layoutAccountSearchQuick;
    this.layoutIdContainer = layoutIdContainer;
    this.layoutPhoneSearchQuick = layoutPhoneSearchQuick;
    this.qrCodeContainer = qrCodeContainer;
    this.switchAccountSearch = switchAccountSearch;
    this.switchPhoneSearch = switchPhoneSearch;
    this.topBar = topBar;
    this.tvQrTip = tvQrTip;
    this.tvTitle = tvTitle;
    this.tvUserId = tvUserId;
    this.tvUsername = tvUsername;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the root with its concrete RelativeLayout type, narrowing the View type declared by
    // ViewBinding.
    return rootView;
  }

  @NonNull
  public static ActivityMyQrcodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false go together. Passing true with a null parent would fail in addView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyQrcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout's own root, which
    // the RelativeLayout cast in bind depends on. The parent only contributes layout parameters.
    View root = inflater.inflate(R.layout.activity_my_qrcode, parent, false);
    // Attaches by hand after inflation, and only when the caller asked for it. parent must then be
    // non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyQrcodeBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a failed lookup reports its name.
    int id;
    // Twenty lookups in a fixed order. Each stores its id first and breaks out on null, so the
    // remaining lookups are skipped. If ivQrCode and tvUsername are both absent, the message names
    // only ivQrCode.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnEnableQrCode;
      Button btnEnableQrCode = ViewBindings.findChildViewById(rootView, id);
      if (btnEnableQrCode == null) {
        break missingId;
      }

      id = R.id.btnSaveToPhone;
      Button btnSaveToPhone = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveToPhone == null) {
        break missingId;
      }

      id = R.id.btnScan;
      TextView btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.cardQrCode;
      // A view found under this id that is not a CardView throws ClassCastException at this
      // assignment, not the missing-view exception.
      CardView cardQrCode = ViewBindings.findChildViewById(rootView, id);
      if (cardQrCode == null) {
        break missingId;
      }

      id = R.id.disabledQrLayout;
      LinearLayout disabledQrLayout = ViewBindings.findChildViewById(rootView, id);
      if (disabledQrLayout == null) {
        break missingId;
      }

      id = R.id.ivCopyId;
      ImageView ivCopyId = ViewBindings.findChildViewById(rootView, id);
      if (ivCopyId == null) {
        break missingId;
      }

      id = R.id.ivQrCode;
      ImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrCode == null) {
        break missingId;
      }

      id = R.id.ivUserAvatar;
      ImageView ivUserAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivUserAvatar == null) {
        break missingId;
      }

      id = R.id.layoutAccountSearchQuick;
      LinearLayout layoutAccountSearchQuick = ViewBindings.findChildViewById(rootView, id);
      if (layoutAccountSearchQuick == null) {
        break missingId;
      }

      id = R.id.layoutIdContainer;
      LinearLayout layoutIdContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutIdContainer == null) {
        break missingId;
      }

      id = R.id.layoutPhoneSearchQuick;
      LinearLayout layoutPhoneSearchQuick = ViewBindings.findChildViewById(rootView, id);
      if (layoutPhoneSearchQuick == null) {
        break missingId;
      }

      id = R.id.qrCodeContainer;
      FrameLayout qrCodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeContainer == null) {
        break missingId;
      }

      id = R.id.switchAccountSearch;
      Switch switchAccountSearch = ViewBindings.findChildViewById(rootView, id);
      if (switchAccountSearch == null) {
        break missingId;
      }

      id = R.id.switchPhoneSearch;
      Switch switchPhoneSearch = ViewBindings.findChildViewById(rootView, id);
      if (switchPhoneSearch == null) {
        break missingId;
      }

      id = R.id.topBar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvQrTip;
      TextView tvQrTip = ViewBindings.findChildViewById(rootView, id);
      if (tvQrTip == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvUserId;
      TextView tvUserId = ViewBindings.findChildViewById(rootView, id);
      if (tvUserId == null) {
        break missingId;
      }

      id = R.id.tvUsername;
      TextView tvUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvUsername == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails here with ClassCastException, after all twenty
      // children were found.
      return new ActivityMyQrcodeBinding((RelativeLayout) rootView, btnBack, btnEnableQrCode,
          btnSaveToPhone, btnScan, cardQrCode, disabledQrLayout, ivCopyId, ivQrCode, ivUserAvatar,
          layoutAccountSearchQuick, layoutIdContainer, layoutPhoneSearchQuick, qrCodeContainer,
          switchAccountSearch, switchPhoneSearch, topBar, tvQrTip, tvTitle, tvUserId, tvUsername);
    }
    // Only a break reaches this point. id still names the failed lookup, so for example a missing
    // top bar produces a message ending in id/topBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
