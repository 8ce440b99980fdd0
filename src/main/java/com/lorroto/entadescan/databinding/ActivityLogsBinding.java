/*
 * Binds the three views of the activity_logs layout, two buttons and a TextView, under a
 * LinearLayout root. Both inflate overloads go through bind. bind returns a binding only if each
 * id is found beneath the root; otherwise it throws with the name of the first missing one.
 */
package com.lorroto.entadescan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorroto.entadescan.R;

public final class ActivityLogsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button clearLogsButton;

  @NonNull
  public final TextView logsTextView;

  @NonNull
  public final Button refreshLogsButton;

  /**
   * Reached only from bind, once every view lookup has succeeded.
   */
  private ActivityLogsBinding(@NonNull LinearLayout rootView, @NonNull Button clearLogsButton,
      @NonNull TextView logsTextView, @NonNull Button refreshLogsButton) {
    this.rootView = rootView;
    this.clearLogsButton = clearLogsButton;
    this.logsTextView = logsTextView;
    this.refreshLogsButton = refreshLogsButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for LayoutParams. Attaching is done by hand so that bind receives
    // the inflated root and not the parent.
    View root = inflater.inflate(R.layout.activity_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogsBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out here with id still set to that view. For example, if
    // clearLogsButton was found but logsTextView was not, id holds R.id.logsTextView.
    missingId: {
      id = R.id.clearLogsButton;
      Button clearLogsButton = ViewBindings.findChildViewById(rootView, id);
      if (clearLogsButton == null) {
        break missingId;
      }

      id = R.id.logsTextView;
      TextView logsTextView = ViewBindings.findChildViewById(rootView, id);
      if (logsTextView == null) {
        break missingId;
      }

      id = R.id.refreshLogsButton;
      Button refreshLogsButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshLogsButton == null) {
        break missingId;
      }

      // Throws ClassCastException if the given root is not a LinearLayout.
      return new ActivityLogsBinding((LinearLayout) rootView, clearLogsButton, logsTextView,
          refreshLogsButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
