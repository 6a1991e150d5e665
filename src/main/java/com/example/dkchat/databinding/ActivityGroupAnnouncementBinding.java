/*
 * Maps the activity_group_announcement layout onto six typed child references and a LinearLayout
 * root. Control runs from inflate to bind to the private constructor. bind must find every id
 * before anything is built, so a returned binding never has a null field, and a layout missing one
 * throws instead.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityGroupAnnouncementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Bound as a TextView, so the layout's view with this id must be a TextView or subclass for the
   * lookup's cast to pass.
   */
  @NonNull
  public final TextView btnDone;

  @NonNull
  public final MaterialButton btnRemoveAnnouncement;

  @NonNull
  public final EditText etAnnouncement;

  @NonNull
  public final LinearLayout layoutBottomAction;

  @NonNull
  public final TextView tvTitle;

  private ActivityGroupAnnouncementBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull TextView btnDone,
      @NonNull MaterialButton btnRemoveAnnouncement, @NonNull EditText etAnnouncement,
      @NonNull LinearLayout layoutBottomAction, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDone = btnDone;
    this.btnRemoveAnnouncement = btnRemoveAnnouncement;
    this.etAnnouncement = etAnnouncement;
    this.layoutBottomAction = layoutBottomAction;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupAnnouncementBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent, so the result is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupAnnouncementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false here; attaching happens in the next step, so this call
    // still returns the layout root for bind.
    View root = inflater.inflate(R.layout.activity_group_announcement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupAnnouncementBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each lookup sets id before searching, so id always names the view whose search just ran.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDone;
      TextView btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnRemoveAnnouncement;
      MaterialButton btnRemoveAnnouncement = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveAnnouncement == null) {
        break missingId;
      }

      id = R.id.etAnnouncement;
      EditText etAnnouncement = ViewBindings.findChildViewById(rootView, id);
      if (etAnnouncement == null) {
        break missingId;
      }

      id = R.id.layoutBottomAction;
      LinearLayout layoutBottomAction = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottomAction == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Constructor arguments follow the field order. The root cast to LinearLayout throws
      // ClassCastException if the layout's top view is another class.
      return new ActivityGroupAnnouncementBinding((LinearLayout) rootView, btnBack, btnDone,
          btnRemoveAnnouncement, etAnnouncement, layoutBottomAction, tvTitle);
    }
    // Reached only by a break; with btnBack and tvTitle both absent, the message names btnBack,
    // the first id tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
