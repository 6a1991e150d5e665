/*
 * Connects the activity_lucky_number layout to ten typed child references under a ConstraintLayout
 * root, including the app's own ConfettiView and three SlotRollerView instances. inflate creates
 * the tree and bind resolves each id in turn. The instance is built only when all ten are found;
 * otherwise the first absent id is reported through a NullPointerException.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;
import com.example.dkchat.ui.view.ConfettiView;
import com.example.dkchat.ui.view.SlotRollerView;

public final class ActivityLuckyNumberBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnRoll;

  @NonNull
  public final ConfettiView confettiView;

  @NonNull
  public final LinearLayout historyContainer;

  /**
   * A ConstraintLayout of its own below the root, distinct from rootView although both have the
   * same type.
   */
  @NonNull
  public final ConstraintLayout slotMachineBody;

  @NonNull
  public final TextView tvInstruction;

  @NonNull
  public final TextView tvTitle;

  /**
   * Typed as SlotRollerView, so the view under this id must be that class or a subclass; tvWindow2
   * and tvWindow3 follow the same rule.
   */
  @NonNull
  public final SlotRollerView tvWindow1;

  @NonNull
  public final SlotRollerView tvWindow2;

  @NonNull
  public final SlotRollerView tvWindow3;

  /**
   * Reached only from bind's final return, with all ten views already found.
   */
  private ActivityLuckyNumberBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBack, @NonNull Button btnRoll, @NonNull ConfettiView confettiView,
      @NonNull LinearLayout historyContainer, @NonNull ConstraintLayout slotMachineBody,
      @NonNull TextView tvInstruction, @NonNull TextView tvTitle, @NonNull SlotRollerView tvWindow1,
      @NonNull SlotRollerView tvWindow2, @NonNull SlotRollerView tvWindow3) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRoll = btnRoll;
    this.confettiView = confettiView;
    this.historyContainer = historyContainer;
    this.slotMachineBody = slotMachineBody;
    this.tvInstruction = tvInstruction;
    this.tvTitle = tvTitle;
    this.tvWindow1 = tvWindow1;
    this.tvWindow2 = tvWindow2;
    this.tvWindow3 = tvWindow3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLuckyNumberBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is left detached and without parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLuckyNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns this layout's root and bind can search
    // beneath it.
    View root = inflater.inflate(R.layout.activity_lucky_number, parent, false);
    // With attachToParent true, a null parent makes addView throw before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLuckyNumberBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnRoll;
      Button btnRoll = ViewBindings.findChildViewById(rootView, id);
      if (btnRoll == null) {
        break missingId;
      }

      id = R.id.confettiView;
      // ConfettiView is looked up like the framework views; the view under this id must be of that
      // class, or the cast throws ClassCastException.
      ConfettiView confettiView = ViewBindings.findChildViewById(rootView, id);
      if (confettiView == null) {
        break missingId;
      }

      id = R.id.historyContainer;
      LinearLayout historyContainer = ViewBindings.findChildViewById(rootView, id);
      if (historyContainer == null) {
        break missingId;
      }

      id = R.id.slotMachineBody;
      ConstraintLayout slotMachineBody = ViewBindings.findChildViewById(rootView, id);
      if (slotMachineBody == null) {
        break missingId;
      }

      id = R.id.tvInstruction;
      TextView tvInstruction = ViewBindings.findChildViewById(rootView, id);
      if (tvInstruction == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvWindow1;
      SlotRollerView tvWindow1 = ViewBindings.findChildViewById(rootView, id);
      if (tvWindow1 == null) {
        break missingId;
      }

      id = R.id.tvWindow2;
      SlotRollerView tvWindow2 = ViewBindings.findChildViewById(rootView, id);
      if (tvWindow2 == null) {
        break missingId;
      }

      id = R.id.tvWindow3;
      SlotRollerView tvWindow3 = ViewBindings.findChildViewById(rootView, id);
      if (tvWindow3 == null) {
        break missingId;
      }

      // Argument order mirrors the field order. tvWindow1 to tvWindow3 share a type, so swapping
      // them would compile and bind the windows to the wrong fields.
      return new ActivityLuckyNumberBinding((ConstraintLayout) rootView, btnBack, btnRoll,
          confettiView, historyContainer, slotMachineBody, tvInstruction, tvTitle, tvWindow1,
          tvWindow2, tvWindow3);
    }
    // A layout lacking both tvWindow2 and tvWindow3 breaks at tvWindow2, the earlier lookup,
    // giving a message ending in :id/tvWindow2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
