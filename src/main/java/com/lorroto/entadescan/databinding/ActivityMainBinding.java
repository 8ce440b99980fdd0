/*
 * Binds the activity_main layout: eight views under a LinearLayout root, among them
 * tourNumberEditText, ssccEditText and shipmentsRecyclerView. Both inflate overloads hand the
 * inflated view to bind. bind checks each id in a fixed order and builds the binding only if every
 * lookup returned a view; otherwise it throws, naming the first missing id.
 */
package com.lorroto.entadescan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorroto.entadescan.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button configButton;

  @NonNull
  public final Button loadTourButton;

  /**
   * The RecyclerView is bound as it is; no adapter or layout manager is set here.
   */
  @NonNull
  public final RecyclerView shipmentsRecyclerView;

  @NonNull
  public final Button showLogsButton;

  @NonNull
  public final EditText ssccEditText;

  @NonNull
  public final Button syncStatusButton;

  @NonNull
  public final TextView tourInfoTextView;

  @NonNull
  public final EditText tourNumberEditText;

  /**
   * Only bind calls this, and only with views already checked for null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button configButton,
      @NonNull Button loadTourButton, @NonNull RecyclerView shipmentsRecyclerView,
      @NonNull Button showLogsButton, @NonNull EditText ssccEditText,
      @NonNull Button syncStatusButton, @NonNull TextView tourInfoTextView,
      @NonNull EditText tourNumberEditText) {
    this.rootView = rootView;
    this.configButton = configButton;
    this.loadTourButton = loadTourButton;
    this.shipmentsRecyclerView = shipmentsRecyclerView;
    this.showLogsButton = showLogsButton;
    this.ssccEditText = ssccEditText;
    this.syncStatusButton = syncStatusButton;
    this.tourInfoTextView = tourInfoTextView;
    this.tourNumberEditText = tourNumberEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from one, and the result is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflate call keeps attachToParent false so the returned view is the layout root that
    // bind needs. Passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, after a break, it names the view that was not found.
    int id;
    missingId: {
      id = R.id.configButton;
      Button configButton = ViewBindings.findChildViewById(rootView, id);
      if (configButton == null) {
        break missingId;
      }

      id = R.id.loadTourButton;
      Button loadTourButton = ViewBindings.findChildViewById(rootView, id);
      if (loadTourButton == null) {
        break missingId;
      }

      id = R.id.shipmentsRecyclerView;
      // findChildViewById skips the root itself and returns null when no descendant has this id.
      RecyclerView shipmentsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (shipmentsRecyclerView == null) {
        break missingId;
      }

      id = R.id.showLogsButton;
      Button showLogsButton = ViewBindings.findChildViewById(rootView, id);
      if (showLogsButton == null) {
        break missingId;
      }

      id = R.id.ssccEditText;
      EditText ssccEditText = ViewBindings.findChildViewById(rootView, id);
      if (ssccEditText == null) {
        break missingId;
      }

      id = R.id.syncStatusButton;
      Button syncStatusButton = ViewBindings.findChildViewById(rootView, id);
      if (syncStatusButton == null) {
        break missingId;
      }

      id = R.id.tourInfoTextView;
      TextView tourInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (tourInfoTextView == null) {
        break missingId;
      }

      id = R.id.tourNumberEditText;
      EditText tourNumberEditText = ViewBindings.findChildViewById(rootView, id);
      if (tourNumberEditText == null) {
        break missingId;
      }

      // The arguments follow the constructor's order. The cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, configButton, loadTourButton,
          shipmentsRecyclerView, showLogsButton, ssccEditText, syncStatusButton, tourInfoTextView,
          tourNumberEditText);
    }
    // For a missing tourNumberEditText this gives com.lorroto.entadescan:id/tourNumberEditText,
    // which becomes the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
