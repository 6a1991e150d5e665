/*
 * Gives typed access to the views of the activity_conversation_settings layout: a LinearLayout
 * root plus 49 required child views. Instances come only from bind, which both inflate methods
 * call after creating the view tree. bind looks up each id in a fixed order and then either passes
 * every view to the private constructor or throws a NullPointerException naming the first id it
 * could not find. No view is optional, so every view in the list must exist, with a compatible
 * class, in any layout bound through this class.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityConversationSettingsBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which the ViewBinding interface requires; its
   * static type is LinearLayout because bind casts the bound view to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The four action fields are MaterialButtons, so the layout must declare that class or a
   * subclass under these ids; a plain Button with the same id fails the cast inside the lookup.
   */
  @NonNull
  public final MaterialButton actionClearHistory;

  @NonNull
  public final MaterialButton actionDismissGroup;

  @NonNull
  public final MaterialButton actionReportGroup;

  @NonNull
  public final MaterialButton actionUserInfo;

  /**
   * bottomActionsRow is looked up by its own id, independently of the four MaterialButtons, so
   * bind does not check that the buttons sit inside it.
   */
  @NonNull
  public final LinearLayout bottomActionsRow;

  /**
   * btnBack is typed as ImageButton here, a subclass of ImageView, so code written against the
   * media screen's ImageView field of the same name also accepts this one.
   */
  @NonNull
  public final ImageButton btnBack;

  /**
   * btnCollapseMembers and btnViewMoreMembers are TextViews despite their prefix, so only TextView
   * and View methods are available on them without a cast.
   */
  @NonNull
  public final TextView btnCollapseMembers;

  /**
   * The Single-suffixed image views are separate required views with their own ids, not aliases of
   * btnImageSearch or btnManageSearch; both views of each pair must exist in the layout.
   */
  @NonNull
  public final ImageView btnCreateGroupSingle;

  @NonNull
  public final ImageView btnEditGroupName;

  @NonNull
  public final ImageView btnImageSearch;

  @NonNull
  public final ImageView btnImageSearchSingle;

  @NonNull
  public final ImageView btnManageSearch;

  @NonNull
  public final ImageView btnManageSearchSingle;

  @NonNull
  public final TextView btnViewMoreMembers;

  /**
   * Both cards are required by bind, so a layout version that leaves out either cardGroupInfo or
   * cardUserInfo cannot be bound and throws instead of yielding a partial binding.
   */
  @NonNull
  public final CardView cardGroupInfo;

  @NonNull
  public final CardView cardUserInfo;

  /**
   * Every container field is a LinearLayout; changing any of these tags in the layout to another
   * ViewGroup type means changing the field type, the constructor parameter and the local type in
   * bind together.
   */
  @NonNull
  public final LinearLayout containerApplyMemberFriend;

  @NonNull
  public final LinearLayout containerChatBackground;

  @NonNull
  public final LinearLayout containerClearHistory;

  @NonNull
  public final LinearLayout containerDismissGroup;

  @NonNull
  public final LinearLayout containerEditGroupName;

  @NonNull
  public final LinearLayout containerGroupAnnouncement;

  @NonNull
  public final LinearLayout containerGroupMute;

  @NonNull
  public final LinearLayout containerMediaSearch;

  @NonNull
  public final LinearLayout containerMessageSearch;

  @NonNull
  public final LinearLayout containerMute;

  @NonNull
  public final LinearLayout containerPin;

  @NonNull
  public final LinearLayout containerQuitGroup;

  @NonNull
  public final LinearLayout containerReportGroup;

  @NonNull
  public final LinearLayout containerSaveToContacts;

  @NonNull
  public final LinearLayout containerTransferOwner;

  /**
   * groupMembersContainer and rvGroupMembers are bound independently; bind does not check that one
   * holds the other.
   */
  @NonNull
  public final LinearLayout groupMembersContainer;

  /**
   * The two chat-background image views and the two avatar image views are plain ImageViews, so
   * any ImageView subclass in the layout satisfies their lookups.
   */
  @NonNull
  public final ImageView imageChatBackgroundArrow;

  @NonNull
  public final ImageView imageChatBackgroundThumb;

  @NonNull
  public final ImageView imageGroupAvatar;

  @NonNull
  public final ImageView imageUserAvatar;

  /**
   * rvGroupMembers is the only RecyclerView here; the binding only holds it, so whoever uses the
   * binding must set a layout manager and an adapter before it shows any items.
   */
  @NonNull
  public final RecyclerView rvGroupMembers;

  /**
   * The four switches use the platform android.widget.Switch class, so the layout must declare
   * that class or a subclass of it for their lookups to succeed.
   */
  @NonNull
  public final Switch switchApplyMemberFriend;

  @NonNull
  public final Switch switchGroupMute;

  @NonNull
  public final Switch switchMute;

  @NonNull
  public final Switch switchPin;

  /**
   * bind checks only that each text view exists and has the right class, not its text or
   * visibility, so these start with whatever the layout declares.
   */
  @NonNull
  public final TextView tvGroupAnnouncementLabel;

  @NonNull
  public final TextView tvGroupAnnouncementPreview;

  @NonNull
  public final TextView tvGroupAvatarText;

  @NonNull
  public final TextView tvGroupMemberCount;

  @NonNull
  public final TextView tvGroupName;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUserAvatarText;

  @NonNull
  public final TextView tvUserNickname;

  /**
   * Private so that only bind creates instances; the arguments are positional and many share a
   * type, so swapping two of the same type would still compile but fill the wrong fields, which is
   * why this order must match bind's call exactly.
   */
  private ActivityConversationSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton actionClearHistory, @NonNull MaterialButton actionDismissGroup,
      @NonNull MaterialButton actionReportGroup, @NonNull MaterialButton actionUserInfo,
      @NonNull LinearLayout bottomActionsRow, @NonNull ImageButton btnBack,
      @NonNull TextView btnCollapseMembers, @NonNull ImageView btnCreateGroupSingle,
      @NonNull ImageView btnEditGroupName, @NonNull ImageView btnImageSearch,
      @NonNull ImageView btnImageSearchSingle, @NonNull ImageView btnManageSearch,
      @NonNull ImageView btnManageSearchSingle, @NonNull TextView btnViewMoreMembers,
      @NonNull CardView cardGroupInfo, @NonNull CardView cardUserInfo,
      @NonNull LinearLayout containerApplyMemberFriend,
      @NonNull LinearLayout containerChatBackground, @NonNull LinearLayout containerClearHistory,
      @NonNull LinearLayout containerDismissGroup, @NonNull LinearLayout containerEditGroupName,
      @NonNull LinearLayout containerGroupAnnouncement, @NonNull LinearLayout containerGroupMute,
      @NonNull LinearLayout containerMediaSearch, @NonNull LinearLayout containerMessageSearch,
      @NonNull LinearLayout containerMute, @NonNull LinearLayout containerPin,
      @NonNull LinearLayout containerQuitGroup, @NonNull LinearLayout containerReportGroup,
      @NonNull LinearLayout containerSaveToContacts, @NonNull LinearLayout containerTransferOwner,
      @NonNull LinearLayout groupMembersContainer, @NonNull ImageView imageChatBackgroundArrow,
      @NonNull ImageView imageChatBackgroundThumb, @NonNull ImageView imageGroupAvatar,
      @NonNull ImageView imageUserAvatar, @NonNull RecyclerView rvGroupMembers,
      @NonNull Switch switchApplyMemberFriend, @NonNull Switch switchGroupMute,
      @NonNull Switch switchMute, @NonNull Switch switchPin,
      @NonNull TextView tvGroupAnnouncementLabel, @NonNull TextView tvGroupAnnouncementPreview,
      @NonNull TextView tvGroupAvatarText, @NonNull TextView tvGroupMemberCount,
      @NonNull TextView tvGroupName, @NonNull TextView tvTitle, @NonNull TextView tvUserAvatarText,
      @NonNull TextView tvUserNickname) {
    // Assignments only; no view is configured here, so listeners and state are set by the caller
    // after binding.
    this.rootView = rootView;
    this.actionClearHistory = actionClearHistory;
    this.actionDismissGroup = actionDismissGroup;
    this.actionReportGroup = actionReportGroup;
    this.actionUserInfo = actionUserInfo;
    this.bottomActionsRow = bottomActionsRow;
    this.btnBack = btnBack;
    this.btnCollapseMembers = btnCollapseMembers;
    this.btnCreateGroupSingle = btnCreateGroupSingle;
    this.btnEditGroupName = btnEditGroupName;
    this.btnImageSearch = btnImageSearch;
    this.btnImageSearchSingle = btnImageSearchSingle;
    this.btnManageSearch = btnManageSearch;
    this.btnManageSearchSingle = btnManageSearchSingle;
    this.btnViewMoreMembers = btnViewMoreMembers;
    this.cardGroupInfo = cardGroupInfo;
    this.cardUserInfo = cardUserInfo;
    this.containerApplyMemberFriend = containerApplyMemberFriend;
    this.containerChatBackground = containerChatBackground;
    this.containerClearHistory = containerClearHistory;
    this.containerDismissGroup = containerDismissGroup;
    this.containerEditGroupName = containerEditGroupName;
    this.containerGroupAnnouncement = containerGroupAnnouncement;
    this.containerGroupMute = containerGroupMute;
    this.containerMediaSearch = containerMediaSearch;
    this.containerMessageSearch = containerMessageSearch;
    this.containerMute = containerMute;
    this.containerPin = containerPin;
    this.containerQuitGroup = containerQuitGroup;
    this.containerReportGroup = containerReportGroup;
    this.containerSaveToContacts = containerSaveToContacts;
    this.containerTransferOwner = containerTransferOwner;
    this.groupMembersContainer = groupMembersContainer;
    this.imageChatBackgroundArrow = imageChatBackgroundArrow;
    this.imageChatBackgroundThumb = imageChatBackgroundThumb;
    this.imageGroupAvatar = imageGroupAvatar;
    this.imageUserAvatar = imageUserAvatar;
    this.rvGroupMembers = rvGroupMembers;
    this.switchApplyMemberFriend = switchApplyMemberFriend;
    this.switchGroupMute = switchGroupMute;
    this.switchMute = switchMute;
    this.switchPin = switchPin;
    this.tvGroupAnnouncementLabel = tvGroupAnnouncementLabel;
    this.tvGroupAnnouncementPreview = tvGroupAnnouncementPreview;
    this.tvGroupAvatarText = tvGroupAvatarText;
    this.tvGroupMemberCount = tvGroupMemberCount;
    this.tvGroupName = tvGroupName;
    this.tvTitle = tvTitle;
    this.tvUserAvatarText = tvUserAvatarText;
    this.tvUserNickname = tvUserNickname;
  }

  /**
   * Returns the exact view bind received, so on a binding made by inflate this is the newly
   * inflated tree.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflated root gets no layout params from a parent and is not attached
   * anywhere.
   */
  @NonNull
  public static ActivityConversationSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConversationSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can create layout params suited to it, while attaching
    // stays false and is done by hand next; attachToParent true with a null parent throws a
    // NullPointerException from addView.
    View root = inflater.inflate(R.layout.activity_conversation_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a lookup fails the exception is thrown while the root is
    // already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityConversationSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // findChildViewById casts its result to the declared local type, so a view found under this
      // id but of another class throws ClassCastException here rather than the
      // NullPointerException below.
      id = R.id.actionClearHistory;
      MaterialButton actionClearHistory = ViewBindings.findChildViewById(rootView, id);
      if (actionClearHistory == null) {
        break missingId;
      }

      id = R.id.actionDismissGroup;
      MaterialButton actionDismissGroup = ViewBindings.findChildViewById(rootView, id);
      if (actionDismissGroup == null) {
        break missingId;
      }

      id = R.id.actionReportGroup;
      MaterialButton actionReportGroup = ViewBindings.findChildViewById(rootView, id);
      if (actionReportGroup == null) {
        break missingId;
      }

      id = R.id.actionUserInfo;
      MaterialButton actionUserInfo = ViewBindings.findChildViewById(rootView, id);
      if (actionUserInfo == null) {
        break missingId;
      }

      id = R.id.bottomActionsRow;
      LinearLayout bottomActionsRow = ViewBindings.findChildViewById(rootView, id);
      if (bottomActionsRow == null) {
        break missingId;
      }

      // The ImageButton local type matches the field; a layout that declares a plain ImageView
      // under btnBack fails this lookup's cast.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCollapseMembers;
      TextView btnCollapseMembers = ViewBindings.findChildViewById(rootView, id);
      if (btnCollapseMembers == null) {
        break missingId;
      }

      id = R.id.btnCreateGroupSingle;
      ImageView btnCreateGroupSingle = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateGroupSingle == null) {
        break missingId;
      }

      id = R.id.btnEditGroupName;
      ImageView btnEditGroupName = ViewBindings.findChildViewById(rootView, id);
      if (btnEditGroupName == null) {
        break missingId;
      }

      id = R.id.btnImageSearch;
      ImageView btnImageSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnImageSearch == null) {
        break missingId;
      }

      id = R.id.btnImageSearchSingle;
      ImageView btnImageSearchSingle = ViewBindings.findChildViewById(rootView, id);
      if (btnImageSearchSingle == null) {
        break missingId;
      }

      id = R.id.btnManageSearch;
      ImageView btnManageSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnManageSearch == null) {
        break missingId;
      }

      id = R.id.btnManageSearchSingle;
      ImageView btnManageSearchSingle = ViewBindings.findChildViewById(rootView, id);
      if (btnManageSearchSingle == null) {
        break missingId;
      }

      id = R.id.btnViewMoreMembers;
      TextView btnViewMoreMembers = ViewBindings.findChildViewById(rootView, id);
      if (btnViewMoreMembers == null) {
        break missingId;
      }

      // Lookups run in this order and stop at the first null, so when several views are missing
      // only the first in the sequence is reported; for example, if cardGroupInfo and tvTitle are
      // both absent, the message names cardGroupInfo, and tvTitle is reported only after that view
      // is restored.
      id = R.id.cardGroupInfo;
      CardView cardGroupInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardGroupInfo == null) {
        break missingId;
      }

      id = R.id.cardUserInfo;
      CardView cardUserInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardUserInfo == null) {
        break missingId;
      }

      id = R.id.containerApplyMemberFriend;
      LinearLayout containerApplyMemberFriend = ViewBindings.findChildViewById(rootView, id);
      if (containerApplyMemberFriend == null) {
        break missingId;
      }

      id = R.id.containerChatBackground;
      LinearLayout containerChatBackground = ViewBindings.findChildViewById(rootView, id);
      if (containerChatBackground == null) {
        break missingId;
      }

      id = R.id.containerClearHistory;
      LinearLayout containerClearHistory = ViewBindings.findChildViewById(rootView, id);
      if (containerClearHistory == null) {
        break missingId;
      }

      id = R.id.containerDismissGroup;
      LinearLayout containerDismissGroup = ViewBindings.findChildViewById(rootView, id);
      if (containerDismissGroup == null) {
        break missingId;
      }

      id = R.id.containerEditGroupName;
      LinearLayout containerEditGroupName = ViewBindings.findChildViewById(rootView, id);
      if (containerEditGroupName == null) {
        break missingId;
      }

      id = R.id.containerGroupAnnouncement;
      LinearLayout containerGroupAnnouncement = ViewBindings.findChildViewById(rootView, id);
      if (containerGroupAnnouncement == null) {
        break missingId;
      }

      id = R.id.containerGroupMute;
      LinearLayout containerGroupMute = ViewBindings.findChildViewById(rootView, id);
      if (containerGroupMute == null) {
        break missingId;
      }

      id = R.id.containerMediaSearch;
      LinearLayout containerMediaSearch = ViewBindings.findChildViewById(rootView, id);
      if (containerMediaSearch == null) {
        break missingId;
      }

      id = R.id.containerMessageSearch;
      LinearLayout containerMessageSearch = ViewBindings.findChildViewById(rootView, id);
      if (containerMessageSearch == null) {
        break missingId;
      }

      id = R.id.containerMute;
      LinearLayout containerMute = ViewBindings.findChildViewById(rootView, id);
      if (containerMute == null) {
        break missingId;
      }

      id = R.id.containerPin;
      LinearLayout containerPin = ViewBindings.findChildViewById(rootView, id);
      if (containerPin == null) {
        break missingId;
      }

      id = R.id.containerQuitGroup;
      LinearLayout containerQuitGroup = ViewBindings.findChildViewById(rootView, id);
      if (containerQuitGroup == null) {
        break missingId;
      }

      id = R.id.containerReportGroup;
      LinearLayout containerReportGroup = ViewBindings.findChildViewById(rootView, id);
      if (containerReportGroup == null) {
        break missingId;
      }

      id = R.id.containerSaveToContacts;
      LinearLayout containerSaveToContacts = ViewBindings.findChildViewById(rootView, id);
      if (containerSaveToContacts == null) {
        break missingId;
      }

      id = R.id.containerTransferOwner;
      LinearLayout containerTransferOwner = ViewBindings.findChildViewById(rootView, id);
      if (containerTransferOwner == null) {
        break missingId;
      }

      id = R.id.groupMembersContainer;
      LinearLayout groupMembersContainer = ViewBindings.findChildViewById(rootView, id);
      if (groupMembersContainer == null) {
        break missingId;
      }

      id = R.id.imageChatBackgroundArrow;
      ImageView imageChatBackgroundArrow = ViewBindings.findChildViewById(rootView, id);
      if (imageChatBackgroundArrow == null) {
        break missingId;
      }

      id = R.id.imageChatBackgroundThumb;
      ImageView imageChatBackgroundThumb = ViewBindings.findChildViewById(rootView, id);
      if (imageChatBackgroundThumb == null) {
        break missingId;
      }

      id = R.id.imageGroupAvatar;
      ImageView imageGroupAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageGroupAvatar == null) {
        break missingId;
      }

      id = R.id.imageUserAvatar;
      ImageView imageUserAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageUserAvatar == null) {
        break missingId;
      }

      id = R.id.rvGroupMembers;
      RecyclerView rvGroupMembers = ViewBindings.findChildViewById(rootView, id);
      if (rvGroupMembers == null) {
        break missingId;
      }

      // The switches are fetched without reading or setting their checked state, so they start as
      // the layout declares.
      id = R.id.switchApplyMemberFriend;
      Switch switchApplyMemberFriend = ViewBindings.findChildViewById(rootView, id);
      if (switchApplyMemberFriend == null) {
        break missingId;
      }

      id = R.id.switchGroupMute;
      Switch switchGroupMute = ViewBindings.findChildViewById(rootView, id);
      if (switchGroupMute == null) {
        break missingId;
      }

      id = R.id.switchMute;
      Switch switchMute = ViewBindings.findChildViewById(rootView, id);
      if (switchMute == null) {
        break missingId;
      }

      id = R.id.switchPin;
      Switch switchPin = ViewBindings.findChildViewById(rootView, id);
      if (switchPin == null) {
        break missingId;
      }

      id = R.id.tvGroupAnnouncementLabel;
      TextView tvGroupAnnouncementLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupAnnouncementLabel == null) {
        break missingId;
      }

      id = R.id.tvGroupAnnouncementPreview;
      TextView tvGroupAnnouncementPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupAnnouncementPreview == null) {
        break missingId;
      }

      id = R.id.tvGroupAvatarText;
      TextView tvGroupAvatarText = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupAvatarText == null) {
        break missingId;
      }

      id = R.id.tvGroupMemberCount;
      TextView tvGroupMemberCount = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupMemberCount == null) {
        break missingId;
      }

      id = R.id.tvGroupName;
      TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvUserAvatarText;
      TextView tvUserAvatarText = ViewBindings.findChildViewById(rootView, id);
      if (tvUserAvatarText == null) {
        break missingId;
      }

      id = R.id.tvUserNickname;
      TextView tvUserNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvUserNickname == null) {
        break missingId;
      }

      // The argument order must line up one to one with the constructor parameters; the cast to
      // LinearLayout requires the layout root to be a LinearLayout and throws ClassCastException
      // for any other type.
      return new ActivityConversationSettingsBinding((LinearLayout) rootView, actionClearHistory,
          actionDismissGroup, actionReportGroup, actionUserInfo, bottomActionsRow, btnBack,
          btnCollapseMembers, btnCreateGroupSingle, btnEditGroupName, btnImageSearch,
          btnImageSearchSingle, btnManageSearch, btnManageSearchSingle, btnViewMoreMembers,
          cardGroupInfo, cardUserInfo, containerApplyMemberFriend, containerChatBackground,
          containerClearHistory, containerDismissGroup, containerEditGroupName,
          containerGroupAnnouncement, containerGroupMute, containerMediaSearch,
          containerMessageSearch, containerMute, containerPin, containerQuitGroup,
          containerReportGroup, containerSaveToContacts, containerTransferOwner, groupMembersContainer,
          imageChatBackgroundArrow, imageChatBackgroundThumb, imageGroupAvatar, imageUserAvatar,
          rvGroupMembers, switchApplyMemberFriend, switchGroupMute, switchMute, switchPin,
          tvGroupAnnouncementLabel, tvGroupAnnouncementPreview, tvGroupAvatarText, tvGroupMemberCount,
          tvGroupName, tvTitle, tvUserAvatarText, tvUserNickname);
    }
    // getResourceName turns the int id back into its package:type/entry form for the message; for
    // example, a missing tvTitle gives a name ending in id/tvTitle.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown from bind, and so from both inflate methods; no binding object is returned on this
    // path.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
