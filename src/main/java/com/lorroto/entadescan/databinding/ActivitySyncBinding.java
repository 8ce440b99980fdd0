/*
 * Binds the views of the activity_sync layout, a ScrollView holding four buttons and a
 * pending-count text view, to typed final fields. Both inflate overloads inflate the layout and
 * pass its root to bind. bind looks up every required child by ID and builds the binding only when
 * all five are found. Otherwise it throws a NullPointerException naming the first missing ID.
 */
package com.lorroto.entadescan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorroto.entadescan.R;

public final class ActivitySyncBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button clearPendingButton;

  @NonNull
  public final TextView pendingCountTextView;

  @NonNull
  public final Button refreshButton;

  @NonNull
  public final Button sendLogsButton;

  @NonNull
  public final Button syncButton;

  private ActivitySyncBinding(@NonNull ScrollView rootView, @NonNull Button clearPendingButton,
      @NonNull TextView pendingCountTextView, @NonNull Button refreshButton,
      @NonNull Button sendLogsButton, @NonNull Button syncButton) {
    this.rootView = rootView;
    this.clearPendingButton = clearPendingButton;
    this.pendingCountTextView = pendingCountTextView;
    this.refreshButton = refreshButton;
    this.sendLogsButton = sendLogsButton;
    this.syncButton = syncButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySyncBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflated root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySyncBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here still lets a non-null parent supply layout params, while attaching is
    // done by hand below. A caller asking to attach must therefore pass a non-null parent, or
    // addView fails.
    View root = inflater.inflate(R.layout.activity_sync, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySyncBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so after any break it holds the first ID not found. The
    // checks run in the order clearPendingButton, pendingCountTextView, refreshButton,
    // sendLogsButton, syncButton.
    missingId: {
      id = R.id.clearPendingButton;
      Button clearPendingButton = ViewBindings.findChildViewById(rootView, id);
      if (clearPendingButton == null) {
        break missingId;
      }

      id = R.id.pendingCountTextView;
      TextView pendingCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (pendingCountTextView == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      Button refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.sendLogsButton;
      Button sendLogsButton = ViewBindings.findChildViewById(rootView, id);
      if (sendLogsButton == null) {
        break missingId;
      }

      id = R.id.syncButton;
      Button syncButton = ViewBindings.findChildViewById(rootView, id);
      if (syncButton == null) {
        break missingId;
      }

      // The given root must itself be a ScrollView; any other type throws ClassCastException here,
      // after all five children were found.
      return new ActivitySyncBinding((ScrollView) rootView, clearPendingButton, pendingCountTextView,
          refreshButton, sendLogsButton, syncButton);
    }
    // Reached only through a break; the resource name makes the exception message readable instead
    // of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
