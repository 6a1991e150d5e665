/*
 * Holds typed references to the profile layout's views so callers do not repeat id lookups. A
 * caller either inflates R.layout.fragment_profile through one of the two inflate methods or
 * passes an already inflated tree to bind. Both paths end in bind, which finds each of the 26
 * child views by id and throws on the first one that is absent. The private constructor is called
 * only from bind, so every instance holds non-null references for all fields, and the
 * NestedScrollView root is handed back through getRoot.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * Kept private; callers reach the root only through getRoot, which returns it already typed as
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each public final field is assigned once in the constructor and never reassigned, so a caller
   * can keep a field and read it for as long as it holds the binding.
   */
  @NonNull
  public final TextView btnCheckUpdate;

  @NonNull
  public final ImageView btnCopyId;

  @NonNull
  public final ImageButton btnQrCode;

  @NonNull
  public final ImageView btnSettings;

  @NonNull
  public final LinearLayout entryAboutUs;

  @NonNull
  public final LinearLayout entryAppLock;

  @NonNull
  public final LinearLayout entryClearCache;

  @NonNull
  public final LinearLayout entryDownloadTasks;

  @NonNull
  public final LinearLayout entryEditInfo;

  @NonNull
  public final LinearLayout entryFavorites;

  @NonNull
  public final LinearLayout entryMinorMode;

  @NonNull
  public final LinearLayout entryQuickReply;

  @NonNull
  public final LinearLayout entryShareApp;

  @NonNull
  public final LinearLayout featureEntries;

  @NonNull
  public final ImageView ivGenderIcon;

  @NonNull
  public final ImageView ivUserAvatar;

  @NonNull
  public final TextView linkPrivacyPolicy;

  @NonNull
  public final TextView linkUserAgreement;

  /**
   * Typed as ImageView, which has no checked state of its own, so any on or off state shown here
   * has to be kept and drawn by the caller; the same holds for the other two switch fields.
   */
  @NonNull
  public final ImageView switchAppLock;

  @NonNull
  public final ImageView switchMinorMode;

  @NonNull
  public final ImageView switchQuickReply;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvCacheSize;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvUserId;

  @NonNull
  public final LinearLayout userCard;

  private FragmentProfileBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView btnCheckUpdate, @NonNull ImageView btnCopyId, @NonNull ImageButton btnQrCode,
      @NonNull ImageView btnSettings, @NonNull LinearLayout entryAboutUs,
      @NonNull LinearLayout entryAppLock, @NonNull LinearLayout entryClearCache,
      @NonNull LinearLayout entryDownloadTasks, @NonNull LinearLayout entryEditInfo,
      @NonNull LinearLayout entryFavorites, @NonNull LinearLayout entryMinorMode,
      @NonNull LinearLayout entryQuickReply, @NonNull LinearLayout entryShareApp,
      @NonNull LinearLayout featureEntries, @NonNull ImageView ivGenderIcon,
      @NonNull ImageView ivUserAvatar, @NonNull TextView linkPrivacyPolicy,
      @NonNull TextView linkUserAgreement, @NonNull ImageView switchAppLock,
      @NonNull ImageView switchMinorMode, @NonNull ImageView switchQuickReply,
      @NonNull TextView tvAppVersion, @NonNull TextView tvCacheSize, @NonNull TextView tvNickname,
      @NonNull TextView tvUserId, @NonNull LinearLayout userCard) {
    this.rootView = rootView;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnCopyId = btnCopyId;
    this.btnQrCode = btnQrCode;
    this.btnSettings = btnSettings;
    this.entryAboutUs = entryAboutUs;
    this.entryAppLock = entryAppLock;
    this.entryClearCache = entryClearCache;
    this.entryDownloadTasks = entryDownloadTasks;
    this.entryEditInfo = entryEditInfo;
    this.entryFavorites = entryFavorites;
    this.entryMinorMode = entryMinorMode;
    this.entryQuickReply = entryQuickReply;
    this.entryShareApp = entryShareApp;
    this.featureEntries = featureEntries;
    this.ivGenderIcon = ivGenderIcon;
    this.ivUserAvatar = ivUserAvatar;
    this.linkPrivacyPolicy = linkPrivacyPolicy;
    this.linkUserAgreement = linkUserAgreement;
    this.switchAppLock = switchAppLock;
    this.switchMinorMode = switchMinorMode;
    this.switchQuickReply = switchQuickReply;
    this.tvAppVersion = tvAppVersion;
    this.tvCacheSize = tvCacheSize;
    this.tvNickname = tvNickname;
    this.tvUserId = tvUserId;
    this.userCard = userCard;
  }

  /**
   * Narrows the ViewBinding return type to NestedScrollView, so callers can use scrolling methods
   * without a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and no attaching; with no parent,
   * LayoutInflater builds no layout params from the root's own layout_ attributes.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so a given parent only supplies layout params;
    // attaching is done by hand below, which keeps root pointing at the inflated layout rather
    // than at the parent.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // If attachToParent is true and parent is null, addView throws a NullPointerException, so
    // callers must pass a parent whenever they ask to attach.
    if (attachToParent) {
      parent.addView(root);
    }
    // The view is already attached when bind runs, so a missing id still throws after the view has
    // been added to the parent.
    return bind(root);
  }

  /**
   * Used directly when the layout was inflated elsewhere; rootView must be the layout's
   * NestedScrollView root, or the cast at the end throws ClassCastException.
   */
  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup first stores its id and then leaves this labelled block on the first null, so
    // afterwards id names exactly the missing view and later lookups are never tried. Example: if
    // the layout lacks entryFavorites, the nine lookups before it succeed, id is left as
    // R.id.entryFavorites, and the exception names that view.
    missingId: {
      id = R.id.btnCheckUpdate;
      // findChildViewById is generic, so the declared type here sets the target type; a view with
      // this id but of another class fails with ClassCastException rather than with the
      // missing-view message.
      TextView btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnCopyId;
      ImageView btnCopyId = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyId == null) {
        break missingId;
      }

      id = R.id.btnQrCode;
      ImageButton btnQrCode = ViewBindings.findChildViewById(rootView, id);
      if (btnQrCode == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageView btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.entryAboutUs;
      LinearLayout entryAboutUs = ViewBindings.findChildViewById(rootView, id);
      if (entryAboutUs == null) {
        break missingId;
      }

      id = R.id.entryAppLock;
      LinearLayout entryAppLock = ViewBindings.findChildViewById(rootView, id);
      if (entryAppLock == null) {
        break missingId;
      }

      id = R.id.entryClearCache;
      LinearLayout entryClearCache = ViewBindings.findChildViewById(rootView, id);
      if (entryClearCache == null) {
        break missingId;
      }

      id = R.id.entryDownloadTasks;
      LinearLayout entryDownloadTasks = ViewBindings.findChildViewById(rootView, id);
      if (entryDownloadTasks == null) {
        break missingId;
      }

      id = R.id.entryEditInfo;
      LinearLayout entryEditInfo = ViewBindings.findChildViewById(rootView, id);
      if (entryEditInfo == null) {
        break missingId;
      }

      id = R.id.entryFavorites;
      LinearLayout entryFavorites = ViewBindings.findChildViewById(rootView, id);
      if (entryFavorites == null) {
        break missingId;
      }

      id = R.id.entryMinorMode;
      LinearLayout entryMinorMode = ViewBindings.findChildViewById(rootView, id);
      if (entryMinorMode == null) {
        break missingId;
      }

      id = R.id.entryQuickReply;
      LinearLayout entryQuickReply = ViewBindings.findChildViewById(rootView, id);
      if (entryQuickReply == null) {
        break missingId;
      }

      id = R.id.entryShareApp;
      LinearLayout entryShareApp = ViewBindings.findChildViewById(rootView, id);
      if (entryShareApp == null) {
        break missingId;
      }

      id = R.id.featureEntries;
      LinearLayout featureEntries = ViewBindings.findChildViewById(rootView, id);
      if (featureEntries == null) {
        break missingId;
      }

      id = R.id.ivGenderIcon;
      ImageView ivGenderIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivGenderIcon == null) {
        break missingId;
      }

      id = R.id.ivUserAvatar;
      ImageView ivUserAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivUserAvatar == null) {
        break missingId;
      }

      id = R.id.linkPrivacyPolicy;
      TextView linkPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (linkPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.linkUserAgreement;
      TextView linkUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (linkUserAgreement == null) {
        break missingId;
      }

      id = R.id.switchAppLock;
      ImageView switchAppLock = ViewBindings.findChildViewById(rootView, id);
      if (switchAppLock == null) {
        break missingId;
      }

      id = R.id.switchMinorMode;
      ImageView switchMinorMode = ViewBindings.findChildViewById(rootView, id);
      if (switchMinorMode == null) {
        break missingId;
      }

      id = R.id.switchQuickReply;
      ImageView switchQuickReply = ViewBindings.findChildViewById(rootView, id);
      if (switchQuickReply == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvCacheSize;
      TextView tvCacheSize = ViewBindings.findChildViewById(rootView, id);
      if (tvCacheSize == null) {
        break missingId;
      }

      id = R.id.tvNickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tvUserId;
      TextView tvUserId = ViewBindings.findChildViewById(rootView, id);
      if (tvUserId == null) {
        break missingId;
      }

      id = R.id.userCard;
      LinearLayout userCard = ViewBindings.findChildViewById(rootView, id);
      if (userCard == null) {
        break missingId;
      }

      // Reached only when all 26 lookups returned non-null; the cast requires the root itself to
      // be a NestedScrollView.
      return new FragmentProfileBinding((NestedScrollView) rootView, btnCheckUpdate, btnCopyId,
          btnQrCode, btnSettings, entryAboutUs, entryAppLock, entryClearCache, entryDownloadTasks,
          entryEditInfo, entryFavorites, entryMinorMode, entryQuickReply, entryShareApp,
          featureEntries, ivGenderIcon, ivUserAvatar, linkPrivacyPolicy, linkUserAgreement,
          switchAppLock, switchMinorMode, switchQuickReply, tvAppVersion, tvCacheSize, tvNickname,
          tvUserId, userCard);
    }
    // getResourceName turns the numeric id into a package:type/entry name such as
    // com.example.dkchat:id/tvNickname, so the message names the view instead of giving a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
