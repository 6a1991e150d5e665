/*
 * Exposes the twenty required child views of the activity_login layout as public typed fields,
 * with a ScrollView as the root returned by getRoot. inflate produces the tree and hands it to
 * bind. bind resolves ids in a fixed sequence, and any one that is absent aborts the whole binding
 * with a NullPointerException naming that resource, so the constructor only ever sees a complete
 * set. Because every field is final, the references stay tied to that one inflated tree for the
 * binding's lifetime.
 */
package com.example.dkchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dkchat.R;

/**
 * Holds references only; nothing here sets listeners, text or visibility on any view.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Private and typed ScrollView; getRoot is the only access to it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout accountSection;

  /**
   * Typed as TextView, so any TextView or subclass under this id satisfies the lookup.
   */
  @NonNull
  public final TextView btnContactUs;

  @NonNull
  public final Button btnInlineLogin;

  @NonNull
  public final Button btnPhoneLogin;

  @NonNull
  public final TextView btnSendCode;

  /**
   * Bound as a CheckBox; a view under this id that is not a CheckBox makes bind throw
   * ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final CheckBox cbAgree;

  @NonNull
  public final EditText etAccount;

  @NonNull
  public final EditText etCode;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final TextView linkPrivacyPolicy;

  @NonNull
  public final TextView linkRegister;

  @NonNull
  public final TextView linkUserAgreement;

  @NonNull
  public final TextView loginToggle;

  @NonNull
  public final LinearLayout phoneSection;

  @NonNull
  public final LinearLayout privacyContainer;

  @NonNull
  public final TextView sloganMain;

  @NonNull
  public final TextView sloganTranslated;

  @NonNull
  public final TextView tvRegion;

  /**
   * Bound from R.id.version_text, the only id here whose spelling differs from its field name, so
   * a missing view is reported as :id/version_text, not versionText.
   */
  @NonNull
  public final TextView versionText;

  /**
   * Takes twenty-one arguments in the same order as the fields. Many share a type, so swapping two
   * TextViews or EditTexts would still compile; the order in bind's final call must match this
   * list.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout accountSection, @NonNull TextView btnContactUs,
      @NonNull Button btnInlineLogin, @NonNull Button btnPhoneLogin, @NonNull TextView btnSendCode,
      @NonNull CheckBox cbAgree, @NonNull EditText etAccount, @NonNull EditText etCode,
      @NonNull EditText etPassword, @NonNull EditText etPhone,
      @NonNull TextView linkPrivacyPolicy, @NonNull TextView linkRegister,
      @NonNull TextView linkUserAgreement, @NonNull TextView loginToggle,
      @NonNull LinearLayout phoneSection, @NonNull LinearLayout privacyContainer,
      @NonNull TextView sloganMain, @NonNull TextView sloganTranslated, @NonNull TextView tvRegion,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.accountSection = accountSection;
    this.btnContactUs = btnContactUs;
    this.btnInlineLogin = btnInlineLogin;
    this.btnPhoneLogin = btnPhoneLogin;
    this.btnSendCode = btnSendCode;
    this.cbAgree = cbAgree;
    this.etAccount = etAccount;
    this.etCode = etCode;
    this.etPassword = etPassword;
    this.etPhone = etPhone;
    this.linkPrivacyPolicy = linkPrivacyPolicy;
    this.linkRegister = linkRegister;
    this.linkUserAgreement = linkUserAgreement;
    this.loginToggle = loginToggle;
    this.phoneSection = phoneSection;
    this.privacyContainer = privacyContainer;
    this.sloganMain = sloganMain;
    this.sloganTranslated = sloganTranslated;
    this.tvRegion = tvRegion;
    this.versionText = versionText;
  }

  /**
   * Typed as ScrollView, matching the cast bind applied.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never lets the inflater attach, so the returned root is the ScrollView that bind expects
    // rather than parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Ids are tried in the order written here, alphabetical by field name, so this sequence
      // decides which missing view is reported.
      id = R.id.accountSection;
      // findChildViewById looks only below rootView, so an id placed on the ScrollView itself
      // counts as missing.
      LinearLayout accountSection = ViewBindings.findChildViewById(rootView, id);
      if (accountSection == null) {
        break missingId;
      }

      id = R.id.btnContactUs;
      TextView btnContactUs = ViewBindings.findChildViewById(rootView, id);
      if (btnContactUs == null) {
        break missingId;
      }

      id = R.id.btnInlineLogin;
      Button btnInlineLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnInlineLogin == null) {
        break missingId;
      }

      id = R.id.btnPhoneLogin;
      Button btnPhoneLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoneLogin == null) {
        break missingId;
      }

      id = R.id.btnSendCode;
      TextView btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.cbAgree;
      CheckBox cbAgree = ViewBindings.findChildViewById(rootView, id);
      if (cbAgree == null) {
        break missingId;
      }

      id = R.id.etAccount;
      EditText etAccount = ViewBindings.findChildViewById(rootView, id);
      if (etAccount == null) {
        break missingId;
      }

      id = R.id.etCode;
      EditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etPhone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.linkPrivacyPolicy;
      TextView linkPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (linkPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.linkRegister;
      TextView linkRegister = ViewBindings.findChildViewById(rootView, id);
      if (linkRegister == null) {
        break missingId;
      }

      id = R.id.linkUserAgreement;
      TextView linkUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (linkUserAgreement == null) {
        break missingId;
      }

      id = R.id.loginToggle;
      TextView loginToggle = ViewBindings.findChildViewById(rootView, id);
      if (loginToggle == null) {
        break missingId;
      }

      id = R.id.phoneSection;
      LinearLayout phoneSection = ViewBindings.findChildViewById(rootView, id);
      if (phoneSection == null) {
        break missingId;
      }

      id = R.id.privacyContainer;
      LinearLayout privacyContainer = ViewBindings.findChildViewById(rootView, id);
      if (privacyContainer == null) {
        break missingId;
      }

      id = R.id.sloganMain;
      TextView sloganMain = ViewBindings.findChildViewById(rootView, id);
      if (sloganMain == null) {
        break missingId;
      }

      id = R.id.sloganTranslated;
      TextView sloganTranslated = ViewBindings.findChildViewById(rootView, id);
      if (sloganTranslated == null) {
        break missingId;
      }

      id = R.id.tvRegion;
      TextView tvRegion = ViewBindings.findChildViewById(rootView, id);
      if (tvRegion == null) {
        break missingId;
      }

      // When every other id is present but version_text is not, nineteen lookups succeed before
      // this one breaks out with id left at R.id.version_text.
      id = R.id.version_text;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The ScrollView cast runs last, so a layout whose root is another type clears all twenty
      // lookups and then throws ClassCastException here.
      return new ActivityLoginBinding((ScrollView) rootView, accountSection, btnContactUs,
          btnInlineLogin, btnPhoneLogin, btnSendCode, cbAgree, etAccount, etCode, etPassword,
          etPhone, linkPrivacyPolicy, linkRegister, linkUserAgreement, loginToggle, phoneSection,
          privacyContainer, sloganMain, sloganTranslated, tvRegion, versionText);
    }
    // getResourceName gives package:type/name for id, so the message carries the resource name
    // rather than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
