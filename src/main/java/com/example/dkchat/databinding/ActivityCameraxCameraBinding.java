/*
 * Holds typed references to the views of the camera screen layout. inflate hands the new layout to
 * bind, and bind finds each required view by id. bind checks the views in field order and stops at
 * the first one that is missing. In that case it throws with the view's resource name; otherwise
 * it passes all the views to the private constructor. Because only bind creates instances, every
 * field of a built binding refers to a view that was found.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

/**
 * Views of R.layout.activity_camerax_camera under a ConstraintLayout root.
 */
public final class ActivityCameraxCameraBinding implements ViewBinding {
  /**
   * The layout root, cast to ConstraintLayout in bind and returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomControls;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnCapture;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final TextView btnEdit;

  @NonNull
  public final ImageView btnFlash;

  @NonNull
  public final TextView btnRetake;

  @NonNull
  public final ImageView btnSwitchCamera;

  @NonNull
  public final ImageView ivPhotoPreview;

  @NonNull
  public final LinearLayout layoutPhotoPreview;

  @NonNull
  public final LinearLayout layoutRecordingProgress;

  /**
   * A media3 PlayerView and a CameraX PreviewView share this layout, so playback and the live
   * camera preview sit on the same screen.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final ProgressBar progressRecording;

  @NonNull
  public final LinearLayout topToolbar;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvRecordingTime;

  /**
   * Private, so bind is the only way to build an instance. Each argument has already been checked
   * for null.
   */
  private ActivityCameraxCameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomControls, @NonNull ImageView btnBack,
      @NonNull ImageView btnCapture, @NonNull TextView btnConfirm, @NonNull TextView btnEdit,
      @NonNull ImageView btnFlash, @NonNull TextView btnRetake, @NonNull ImageView btnSwitchCamera,
      @NonNull ImageView ivPhotoPreview, @NonNull LinearLayout layoutPhotoPreview,
      @NonNull LinearLayout layoutRecordingProgress, @NonNull PlayerView playerView,
      @NonNull PreviewView previewView, @NonNull ProgressBar progressRecording,
      @NonNull LinearLayout topToolbar, @NonNull TextView tvHint,
      @NonNull TextView tvRecordingTime) {
    this.rootView = rootView;
    this.bottomControls = bottomControls;
    this.btnBack = btnBack;
    this.btnCapture = btnCapture;
    this.btnConfirm = btnConfirm;
    this.btnEdit = btnEdit;
    this.btnFlash = btnFlash;
    this.btnRetake = btnRetake;
    this.btnSwitchCamera = btnSwitchCamera;
    this.ivPhotoPreview = ivPhotoPreview;
    this.layoutPhotoPreview = layoutPhotoPreview;
    this.layoutRecordingProgress = layoutRecordingProgress;
    this.playerView = playerView;
    this.previewView = previewView;
    this.progressRecording = progressRecording;
    this.topToolbar = topToolbar;
    this.tvHint = tvHint;
    this.tvRecordingTime = tvRecordingTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraxCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater ignores the root's layout_* attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraxCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still uses the parent for layout params. The view is then
    // added explicitly. Passing attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_camerax_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraxCameraBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so after a break the error names the view that was
    // missing.
    int id;
    // Each failed lookup breaks out of this labeled block. Success returns from inside it, so the
    // code after the block runs only when a view is missing.
    missingId: {
      id = R.id.bottomControls;
      // findChildViewById searches the descendants of rootView, not only its direct children.
      LinearLayout bottomControls = ViewBindings.findChildViewById(rootView, id);
      if (bottomControls == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCapture;
      ImageView btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      TextView btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btnFlash;
      ImageView btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btnRetake;
      TextView btnRetake = ViewBindings.findChildViewById(rootView, id);
      if (btnRetake == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      ImageView btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.ivPhotoPreview;
      ImageView ivPhotoPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPhotoPreview == null) {
        break missingId;
      }

      id = R.id.layoutPhotoPreview;
      LinearLayout layoutPhotoPreview = ViewBindings.findChildViewById(rootView, id);
      if (layoutPhotoPreview == null) {
        break missingId;
      }

      id = R.id.layoutRecordingProgress;
      LinearLayout layoutRecordingProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutRecordingProgress == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.progressRecording;
      ProgressBar progressRecording = ViewBindings.findChildViewById(rootView, id);
      if (progressRecording == null) {
        break missingId;
      }

      id = R.id.topToolbar;
      LinearLayout topToolbar = ViewBindings.findChildViewById(rootView, id);
      if (topToolbar == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvRecordingTime;
      TextView tvRecordingTime = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordingTime == null) {
        break missingId;
      }

      // A root of any other type fails this cast with ClassCastException.
      return new ActivityCameraxCameraBinding((ConstraintLayout) rootView, bottomControls, btnBack,
          btnCapture, btnConfirm, btnEdit, btnFlash, btnRetake, btnSwitchCamera, ivPhotoPreview,
          layoutPhotoPreview, layoutRecordingProgress, playerView, previewView, progressRecording,
          topToolbar, tvHint, tvRecordingTime);
    }
    // The message uses the full resource name, such as "com.example.dkchat:id/btnFlash".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
