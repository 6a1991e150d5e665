/*
 * Wraps the activity_media_viewer layout in an object that exposes twenty child views and a
 * ConstraintLayout root. The views cover toolbars, eight image buttons, a brush-size seek bar,
 * palette and seek containers, three text views, a DrawingOverlayView and a CustomViewPager2.
 * inflate builds the view tree and hands its root to bind. bind resolves every id in a fixed order
 * and returns a complete binding, or throws at the first absent view. Every field is final and set
 * exactly once in the private constructor, so a binding never changes which views it points to.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.example.dkchat.ui.media.CustomViewPager2;
import com.example.dkchat.ui.media.DrawingOverlayView;

public final class ActivityMediaViewerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomToolbar;

  @NonNull
  public final ConstraintLayout brushControls;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnBrush;

  @NonNull
  public final ImageView btnCrop;

  @NonNull
  public final ImageView btnMask;

  @NonNull
  public final ImageView btnMute;

  @NonNull
  public final ImageView btnSaveLocal;

  @NonNull
  public final ImageView btnSend;

  @NonNull
  public final ImageView btnUndo;

  @NonNull
  public final LinearLayout buttonsRow;

  @NonNull
  public final DrawingOverlayView drawingOverlay;

  @NonNull
  public final LinearLayout paletteContainer;

  @NonNull
  public final SeekBar seekBrushSize;

  @NonNull
  public final LinearLayout seekContainer;

  @NonNull
  public final LinearLayout topToolbar;

  @NonNull
  public final TextView tvPageIndicator;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final CustomViewPager2 viewPager;

  /**
   * Private, so instances come only from bind, which has already checked each of the twenty
   * arguments for null. The order must match the call in bind. Eight ImageViews sit next to each
   * other here, from btnBack to btnUndo, so two swapped arguments would still compile and silently
   * bind the wrong buttons.
   */
  private ActivityMediaViewerBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomToolbar, @NonNull ConstraintLayout brushControls,
      @NonNull ImageView btnBack, @NonNull ImageView btnBrush, @NonNull ImageView btnCrop,
      @NonNull ImageView btnMask, @NonNull ImageView btnMute, @NonNull ImageView btnSaveLocal,
      @NonNull ImageView btnSend, @NonNull ImageView btnUndo, @NonNull LinearLayout buttonsRow,
      @NonNull DrawingOverlayView drawingOverlay, @NonNull LinearLayout paletteContainer,
      @NonNull SeekBar seekBrushSize, @NonNull LinearLayout seekContainer,
      @NonNull LinearLayout topToolbar, @NonNull TextView tvPageIndicator,
      @NonNull TextView tvSubtitle, @NonNull TextView tvTitle, @NonNull CustomViewPager2 viewPager) {
    this.rootView = rootView;
    this.bottomToolbar = bottomToolbar;
    this.brushControls = brushControls;
    this.btnBack = btnBack;
    this.btnBrush = btnBrush;
    this.btnCrop = btnCrop;
    this.btnMask = btnMask;
    this.btnMute = btnMute;
    this.btnSaveLocal = btnSaveLocal;
    this.btnSend = btnSend;
    this.btnUndo = btnUndo;
    this.buttonsRow = buttonsRow;
    this.drawingOverlay = drawingOverlay;
    this.paletteContainer = paletteContainer;
    this.seekBrushSize = seekBrushSize;
    this.seekContainer = seekContainer;
    this.topToolbar = topToolbar;
    this.tvPageIndicator = tvPageIndicator;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root with its concrete ConstraintLayout type. This narrows the View return type
    // declared by ViewBinding, so callers need no cast.
    return rootView;
  }

  @NonNull
  public static ActivityMediaViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached with no parent. The caller is expected to hand getRoot to a
    // window or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMediaViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout parameters only. The view is added afterwards, so
    // bind sees the layout root even when attaching.
    View root = inflater.inflate(R.layout.activity_media_viewer, parent, false);
    // attachToParent true with a null parent fails in addView with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMediaViewerBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a failed lookup reports its name.
    int id;
    // Each lookup below follows the same pattern. Store the id, search under rootView, and break
    // out of the block on null. Checks stop at the first failure, so with both btnCrop and btnMute
    // absent the message names only btnCrop.
    missingId: {
      id = R.id.bottomToolbar;
      LinearLayout bottomToolbar = ViewBindings.findChildViewById(rootView, id);
      if (bottomToolbar == null) {
        break missingId;
      }

      id = R.id.brushControls;
      ConstraintLayout brushControls = ViewBindings.findChildViewById(rootView, id);
      if (brushControls == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBrush;
      ImageView btnBrush = ViewBindings.findChildViewById(rootView, id);
      if (btnBrush == null) {
        break missingId;
      }

      id = R.id.btnCrop;
      ImageView btnCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop == null) {
        break missingId;
      }

      id = R.id.btnMask;
      ImageView btnMask = ViewBindings.findChildViewById(rootView, id);
      if (btnMask == null) {
        break missingId;
      }

      id = R.id.btnMute;
      ImageView btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btnSaveLocal;
      ImageView btnSaveLocal = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveLocal == null) {
        break missingId;
      }

      id = R.id.btnSend;
      ImageView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnUndo;
      ImageView btnUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnUndo == null) {
        break missingId;
      }

      id = R.id.buttonsRow;
      LinearLayout buttonsRow = ViewBindings.findChildViewById(rootView, id);
      if (buttonsRow == null) {
        break missingId;
      }

      // findChildViewById returns its result as the declared type. A view with this id of a
      // different class would therefore throw ClassCastException at this assignment rather than
      // take the null path. The same holds for viewPager below.
      id = R.id.drawingOverlay;
      DrawingOverlayView drawingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (drawingOverlay == null) {
        break missingId;
      }

      id = R.id.paletteContainer;
      LinearLayout paletteContainer = ViewBindings.findChildViewById(rootView, id);
      if (paletteContainer == null) {
        break missingId;
      }

      id = R.id.seekBrushSize;
      // Typed as SeekBar, so any SeekBar subclass placed under this id is accepted.
      SeekBar seekBrushSize = ViewBindings.findChildViewById(rootView, id);
      if (seekBrushSize == null) {
        break missingId;
      }

      id = R.id.seekContainer;
      LinearLayout seekContainer = ViewBindings.findChildViewById(rootView, id);
      if (seekContainer == null) {
        break missingId;
      }

      id = R.id.topToolbar;
      LinearLayout topToolbar = ViewBindings.findChildViewById(rootView, id);
      if (topToolbar == null) {
        break missingId;
      }

      id = R.id.tvPageIndicator;
      TextView tvPageIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvPageIndicator == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.viewPager;
      CustomViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root itself is never checked for null. A root that is not a ConstraintLayout fails
      // here with ClassCastException, after all twenty children were found.
      return new ActivityMediaViewerBinding((ConstraintLayout) rootView, bottomToolbar,
          brushControls, btnBack, btnBrush, btnCrop, btnMask, btnMute, btnSaveLocal, btnSend,
          btnUndo, buttonsRow, drawingOverlay, paletteContainer, seekBrushSize, seekContainer,
          topToolbar, tvPageIndicator, tvSubtitle, tvTitle, viewPager);
    }
    // Only a break reaches this line. id still holds the failed lookup, so the message ends in,
    // for example, id/viewPager.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
