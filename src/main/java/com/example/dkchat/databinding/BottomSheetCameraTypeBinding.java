/*
 * Binds the three views of the bottom_sheet_camera_type layout under its LinearLayout root.
 * inflate builds the layout and passes its root to bind, which looks up each view by id and throws
 * a NullPointerException naming the first id it cannot find.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

public final class BottomSheetCameraTypeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final LinearLayout layoutTakePhoto;

  @NonNull
  public final LinearLayout layoutTakeVideo;

  /**
   * Private, so every instance comes from bind after all three views have been found.
   */
  private BottomSheetCameraTypeBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull LinearLayout layoutTakePhoto, @NonNull LinearLayout layoutTakeVideo) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.layoutTakePhoto = layoutTakePhoto;
    this.layoutTakeVideo = layoutTakeVideo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetCameraTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetCameraTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // No attaching by the inflater, so it returns the layout root; the parent, when given, only
    // supplies layout params unless attachToParent adds the root to it below.
    View root = inflater.inflate(R.layout.bottom_sheet_camera_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetCameraTypeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // A failed lookup breaks out of the block with id still holding the id that failed; lookups
    // run in a fixed order, so only the first absent view is named.
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.layoutTakePhoto;
      LinearLayout layoutTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (layoutTakePhoto == null) {
        break missingId;
      }

      id = R.id.layoutTakeVideo;
      LinearLayout layoutTakeVideo = ViewBindings.findChildViewById(rootView, id);
      if (layoutTakeVideo == null) {
        break missingId;
      }

      // Reached only when all three views were found; rootView must be a LinearLayout or the cast
      // throws ClassCastException.
      return new BottomSheetCameraTypeBinding((LinearLayout) rootView, btnCancel, layoutTakePhoto,
          layoutTakeVideo);
    }
    // The failing id is turned back into its resource name, in the form package:id/entry, so the
    // message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
