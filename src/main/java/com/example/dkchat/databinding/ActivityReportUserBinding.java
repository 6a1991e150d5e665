/*
 * Gives typed access to the views of the activity_report_user layout so callers do not look them
 * up one by one. Both inflate methods inflate the layout and then hand the root to bind, and
 * callers that already hold an inflated root can call bind directly. bind finds all ten child
 * views in a fixed order and builds an instance only when every one is present; otherwise it
 * throws and names the first absent id. Every field is final and is set once by the private
 * constructor.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityReportUserBinding implements ViewBinding {
  /**
   * The top view of the layout, exposed through getRoot. bind casts the root to ConstraintLayout,
   * so a root of any other type fails with ClassCastException before any instance exists.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnAddImage;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnSubmit;

  @NonNull
  public final EditText etDescription;

  @NonNull
  public final LinearLayout evidenceContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvImageCount;

  @NonNull
  public final TextView tvTargetInfo;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ActivityReportUserBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnAddImage, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnSubmit, @NonNull EditText etDescription,
      @NonNull LinearLayout evidenceContainer, @NonNull ProgressBar progressBar,
      @NonNull ScrollView scrollView, @NonNull TextView tvImageCount,
      @NonNull TextView tvTargetInfo, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAddImage = btnAddImage;
    this.btnBack = btnBack;
    this.btnSubmit = btnSubmit;
    this.etDescription = etDescription;
    this.evidenceContainer = evidenceContainer;
    this.progressBar = progressBar;
    this.scrollView = scrollView;
    this.tvImageCount = tvImageCount;
    this.tvTargetInfo = tvTargetInfo;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReportUserBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater builds no layout params for the root, and the view is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReportUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so LayoutInflater can build matching layout params for the root.
    // Passing false here leaves the attaching to the explicit addView below.
    View root = inflater.inflate(R.layout.activity_report_user, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReportUserBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Any failed lookup breaks out of this block to the throw below, with id still holding the id
    // that failed. The block ends in a return, so the throw is reached only through a break.
    missingId: {
      id = R.id.btnAddImage;
      // The generic lookup casts to the declared type, so a view with this id but of another class
      // throws ClassCastException instead of returning null.
      MaterialButton btnAddImage = ViewBindings.findChildViewById(rootView, id);
      if (btnAddImage == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.etDescription;
      EditText etDescription = ViewBindings.findChildViewById(rootView, id);
      if (etDescription == null) {
        break missingId;
      }

      id = R.id.evidenceContainer;
      LinearLayout evidenceContainer = ViewBindings.findChildViewById(rootView, id);
      if (evidenceContainer == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tvImageCount;
      TextView tvImageCount = ViewBindings.findChildViewById(rootView, id);
      if (tvImageCount == null) {
        break missingId;
      }

      id = R.id.tvTargetInfo;
      TextView tvTargetInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetInfo == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ActivityReportUserBinding((ConstraintLayout) rootView, btnAddImage, btnBack,
          btnSubmit, etDescription, evidenceContainer, progressBar, scrollView, tvImageCount,
          tvTargetInfo, tvTitle);
    }
    // getResourceName turns the number back into its resource name, so the message names the view
    // rather than showing a raw integer. If several views are missing, only the first in lookup
    // order is reported, starting with btnAddImage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
