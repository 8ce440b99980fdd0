/*
 * Gives typed, non-null access to the views of the activity_config layout, whose root is a
 * ScrollView. Both inflate overloads end in bind. bind looks up each required id under the root in
 * turn and builds the instance only when all twenty are found. The first id not found stops the
 * lookups and becomes the message of a NullPointerException. The fields then stay fixed for the
 * life of the binding, and getRoot returns the ScrollView itself.
 */
package com.lorroto.entadescan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorroto.entadescan.R;

public final class ActivityConfigBinding implements ViewBinding {
  /**
   * The inflated layout root. bind casts the view it is given to ScrollView, so a layout whose
   * root is another type throws ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText apiKeyEditText;

  @NonNull
  public final EditText baseUrlEditText;

  @NonNull
  public final Button clearAllDataButton;

  @NonNull
  public final Button clearLogsButton;

  @NonNull
  public final Button clearPendingUpdatesButton;

  @NonNull
  public final EditText errorReportEmailEditText;

  @NonNull
  public final TextView logsInfoTextView;

  @NonNull
  public final EditText organizationEditText;

  @NonNull
  public final EditText passwordEditText;

  @NonNull
  public final TextView pendingUpdatesInfoTextView;

  @NonNull
  public final EditText printerIpEditText;

  @NonNull
  public final EditText printerPortEditText;

  @NonNull
  public final Button saveButton;

  /**
   * The status inputs have their own ids, separate from apiKeyEditText, baseUrlEditText,
   * usernameEditText and passwordEditText.
   */
  @NonNull
  public final EditText statusApiKeyEditText;

  @NonNull
  public final EditText statusBaseUrlEditText;

  @NonNull
  public final EditText statusPasswordEditText;

  @NonNull
  public final EditText statusUsernameEditText;

  @NonNull
  public final Button testPrinterButton;

  @NonNull
  public final EditText updateCheckUrlEditText;

  @NonNull
  public final EditText usernameEditText;

  /**
   * Private, so instances come only from bind, after every view was found.
   */
  private ActivityConfigBinding(@NonNull ScrollView rootView, @NonNull EditText apiKeyEditText,
      @NonNull EditText baseUrlEditText, @NonNull Button clearAllDataButton,
      @NonNull Button clearLogsButton, @NonNull Button clearPendingUpdatesButton,
      @NonNull EditText errorReportEmailEditText, @NonNull TextView logsInfoTextView,
      @NonNull EditText organizationEditText, @NonNull EditText passwordEditText,
      @NonNull TextView pendingUpdatesInfoTextView, @NonNull EditText printerIpEditText,
      @NonNull EditText printerPortEditText, @NonNull Button saveButton,
      @NonNull EditText statusApiKeyEditText, @NonNull EditText statusBaseUrlEditText,
      @NonNull EditText statusPasswordEditText, @NonNull EditText statusUsernameEditText,
      @NonNull Button testPrinterButton, @NonNull EditText updateCheckUrlEditText,
      @NonNull EditText usernameEditText) {
    this.rootView = rootView;
    this.apiKeyEditText = apiKeyEditText;
    this.baseUrlEditText = baseUrlEditText;
    this.clearAllDataButton = clearAllDataButton;
    this.clearLogsButton = clearLogsButton;
    this.clearPendingUpdatesButton = clearPendingUpdatesButton;
    this.errorReportEmailEditText = errorReportEmailEditText;
    this.logsInfoTextView = logsInfoTextView;
    this.organizationEditText = organizationEditText;
    this.passwordEditText = passwordEditText;
    this.pendingUpdatesInfoTextView = pendingUpdatesInfoTextView;
    this.printerIpEditText = printerIpEditText;
    this.printerPortEditText = printerPortEditText;
    this.saveButton = saveButton;
    this.statusApiKeyEditText = statusApiKeyEditText;
    this.statusBaseUrlEditText = statusBaseUrlEditText;
    this.statusPasswordEditText = statusPasswordEditText;
    this.statusUsernameEditText = statusUsernameEditText;
    this.testPrinterButton = testPrinterButton;
    this.updateCheckUrlEditText = updateCheckUrlEditText;
    this.usernameEditText = usernameEditText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView for the binding's whole lifetime.
    return rootView;
  }

  @NonNull
  public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes that need a parent's LayoutParams are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent stays false here because inflate returns the parent when attaching, and bind
    // needs the layout root. The parent only supplies LayoutParams, and attaching is done by hand;
    // a true flag with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConfigBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the first view that was
    // missing.
    int id;
    // Labeled block: any break skips the constructor call and falls through to the error below.
    missingId: {
      id = R.id.apiKeyEditText;
      // findChildViewById searches the root's descendants, so a matching id on the root itself
      // doesn't count.
      EditText apiKeyEditText = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyEditText == null) {
        break missingId;
      }

      id = R.id.baseUrlEditText;
      EditText baseUrlEditText = ViewBindings.findChildViewById(rootView, id);
      if (baseUrlEditText == null) {
        break missingId;
      }

      id = R.id.clearAllDataButton;
      Button clearAllDataButton = ViewBindings.findChildViewById(rootView, id);
      if (clearAllDataButton == null) {
        break missingId;
      }

      id = R.id.clearLogsButton;
      Button clearLogsButton = ViewBindings.findChildViewById(rootView, id);
      if (clearLogsButton == null) {
        break missingId;
      }

      id = R.id.clearPendingUpdatesButton;
      Button clearPendingUpdatesButton = ViewBindings.findChildViewById(rootView, id);
      if (clearPendingUpdatesButton == null) {
        break missingId;
      }

      id = R.id.errorReportEmailEditText;
      EditText errorReportEmailEditText = ViewBindings.findChildViewById(rootView, id);
      if (errorReportEmailEditText == null) {
        break missingId;
      }

      id = R.id.logsInfoTextView;
      TextView logsInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (logsInfoTextView == null) {
        break missingId;
      }

      id = R.id.organizationEditText;
      EditText organizationEditText = ViewBindings.findChildViewById(rootView, id);
      if (organizationEditText == null) {
        break missingId;
      }

      id = R.id.passwordEditText;
      EditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = R.id.pendingUpdatesInfoTextView;
      TextView pendingUpdatesInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (pendingUpdatesInfoTextView == null) {
        break missingId;
      }

      id = R.id.printerIpEditText;
      EditText printerIpEditText = ViewBindings.findChildViewById(rootView, id);
      if (printerIpEditText == null) {
        break missingId;
      }

      id = R.id.printerPortEditText;
      EditText printerPortEditText = ViewBindings.findChildViewById(rootView, id);
      if (printerPortEditText == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.statusApiKeyEditText;
      EditText statusApiKeyEditText = ViewBindings.findChildViewById(rootView, id);
      if (statusApiKeyEditText == null) {
        break missingId;
      }

      id = R.id.statusBaseUrlEditText;
      EditText statusBaseUrlEditText = ViewBindings.findChildViewById(rootView, id);
      if (statusBaseUrlEditText == null) {
        break missingId;
      }

      id = R.id.statusPasswordEditText;
      EditText statusPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (statusPasswordEditText == null) {
        break missingId;
      }

      id = R.id.statusUsernameEditText;
      EditText statusUsernameEditText = ViewBindings.findChildViewById(rootView, id);
      if (statusUsernameEditText == null) {
        break missingId;
      }

      id = R.id.testPrinterButton;
      Button testPrinterButton = ViewBindings.findChildViewById(rootView, id);
      if (testPrinterButton == null) {
        break missingId;
      }

      id = R.id.updateCheckUrlEditText;
      EditText updateCheckUrlEditText = ViewBindings.findChildViewById(rootView, id);
      if (updateCheckUrlEditText == null) {
        break missingId;
      }

      id = R.id.usernameEditText;
      EditText usernameEditText = ViewBindings.findChildViewById(rootView, id);
      if (usernameEditText == null) {
        break missingId;
      }

      // The cast assumes the root is a ScrollView. Views are passed in the constructor's parameter
      // order, which matches the alphabetical lookup order above.
      return new ActivityConfigBinding((ScrollView) rootView, apiKeyEditText, baseUrlEditText,
          clearAllDataButton, clearLogsButton, clearPendingUpdatesButton, errorReportEmailEditText,
          logsInfoTextView, organizationEditText, passwordEditText, pendingUpdatesInfoTextView,
          printerIpEditText, printerPortEditText, saveButton, statusApiKeyEditText,
          statusBaseUrlEditText, statusPasswordEditText, statusUsernameEditText, testPrinterButton,
          updateCheckUrlEditText, usernameEditText);
    }
    // getResourceName gives the full package:type/entry name, such as
    // com.lorroto.entadescan:id/saveButton when saveButton was the first view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
