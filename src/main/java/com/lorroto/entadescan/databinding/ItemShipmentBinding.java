/*
 * Binds the views of the item_shipment layout, a LinearLayout row with four text views, to typed
 * final fields. inflate creates the row and hands it to bind, which resolves each text view by ID.
 * It returns a binding only when all four exist, and otherwise throws with the name of the first
 * absent ID.
 */
package com.lorroto.entadescan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorroto.entadescan.R;

public final class ItemShipmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView externalNumberTextView;

  @NonNull
  public final TextView itemsCountTextView;

  @NonNull
  public final TextView orderNameTextView;

  @NonNull
  public final TextView statusTextView;

  private ItemShipmentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView externalNumberTextView, @NonNull TextView itemsCountTextView,
      @NonNull TextView orderNameTextView, @NonNull TextView statusTextView) {
    this.rootView = rootView;
    this.externalNumberTextView = externalNumberTextView;
    this.itemsCountTextView = itemsCountTextView;
    this.orderNameTextView = orderNameTextView;
    this.statusTextView = statusTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemShipmentBinding inflate(@NonNull LayoutInflater inflater) {
    // The row is inflated standalone, with no parent layout params; a caller placing it in a list
    // container usually needs the three-argument form instead.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemShipmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater. When attachToParent is true the row is added
    // manually, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_shipment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemShipmentBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so a break leaves id naming the missing view. Lookups
    // run externalNumber, itemsCount, orderName, then status, and only the first failure is
    // reported.
    missingId: {
      id = R.id.externalNumberTextView;
      TextView externalNumberTextView = ViewBindings.findChildViewById(rootView, id);
      if (externalNumberTextView == null) {
        break missingId;
      }

      id = R.id.itemsCountTextView;
      TextView itemsCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemsCountTextView == null) {
        break missingId;
      }

      id = R.id.orderNameTextView;
      TextView orderNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (orderNameTextView == null) {
        break missingId;
      }

      id = R.id.statusTextView;
      TextView statusTextView = ViewBindings.findChildViewById(rootView, id);
      if (statusTextView == null) {
        break missingId;
      }

      // The root passed in must be a LinearLayout, or the cast throws ClassCastException.
      return new ItemShipmentBinding((LinearLayout) rootView, externalNumberTextView,
          itemsCountTextView, orderNameTextView, statusTextView);
    }
    // Translates the failing numeric ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
