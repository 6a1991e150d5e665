/*
 * Gives typed, non-null references to the views of the activity_complaints layout, whose root is a
 * ConstraintLayout. Both inflate overloads build the tree and then call bind, which checks ten ids
 * in a fixed order and calls the private constructor only if all of them are found. A missing id
 * ends binding with a NullPointerException that names it. There are no nested bindings and no
 * field that aliases the root.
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

/**
 * Implements ViewBinding so code that only knows the interface can reach the root. Instances come
 * only from inflate or bind.
 */
public final class ActivityComplaintsBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind's cast requires the layout's top element to be a ConstraintLayout.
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
  public final TextView tvMyReports;

  @NonNull
  public final TextView tvTitle;

  /**
   * Stores views that bind has already checked for null, with no further validation.
   */
  private ActivityComplaintsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnAddImage, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnSubmit, @NonNull EditText etDescription,
      @NonNull LinearLayout evidenceContainer, @NonNull ProgressBar progressBar,
      @NonNull ScrollView scrollView, @NonNull TextView tvImageCount, @NonNull TextView tvMyReports,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAddImage = btnAddImage;
    this.btnBack = btnBack;
    this.btnSubmit = btnSubmit;
    this.etDescription = etDescription;
    this.evidenceContainer = evidenceContainer;
    this.progressBar = progressBar;
    this.scrollView = scrollView;
    this.tvImageCount = tvImageCount;
    this.tvMyReports = tvMyReports;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityComplaintsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attaching. The caller must add the returned root to a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityComplaintsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so inflate returns the layout's own root, while a non-null parent still
    // supplies its layout params.
    View root = inflater.inflate(R.layout.activity_complaints, parent, false);
    if (attachToParent) {
      // Dereferences parent even though it is @Nullable. Passing true with a null parent throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityComplaintsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing ends the block and its id is reported.
    int id;
    // The labelled block jumps past the constructor on the first failed lookup. id keeps the
    // failing id for the error message.
    missingId: {
      id = R.id.btnAddImage;
      // A view of the wrong class under this id throws ClassCastException at this typed
      // assignment, not the missing-view exception.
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

      id = R.id.tvMyReports;
      TextView tvMyReports = ViewBindings.findChildViewById(rootView, id);
      if (tvMyReports == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded. The root is cast to ConstraintLayout here,
      // which throws for any other root type.
      return new ActivityComplaintsBinding((ConstraintLayout) rootView, btnAddImage, btnBack,
          btnSubmit, etDescription, evidenceContainer, progressBar, scrollView, tvImageCount,
          tvMyReports, tvTitle);
    }
    // Converts the numeric id into its package:type/entry name, so the exception names the id as
    // written in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
