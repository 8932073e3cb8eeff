/*
 * Binds the ble_activity layout: a CoordinatorLayout root holding a toggle switch, a list and an
 * included device row. The root also serves as the container field. The list is found through the
 * platform's list ID rather than an app ID. The included row is wrapped in its own
 * BleDeviceListRowBinding, so its children are reached through lockedDevice. Each required view
 * must be present, or bind throws before any object is built.
 */
package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.wt.poclite.ui.R;

public final class BleActivityBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final SwitchMaterial bleToggle;

  @NonNull
  public final CoordinatorLayout container;

  @NonNull
  public final ListView list;

  @NonNull
  public final BleDeviceListRowBinding lockedDevice;

  private BleActivityBinding(@NonNull CoordinatorLayout rootView, @NonNull SwitchMaterial bleToggle,
      @NonNull CoordinatorLayout container, @NonNull ListView list,
      @NonNull BleDeviceListRowBinding lockedDevice) {
    this.rootView = rootView;
    this.bleToggle = bleToggle;
    this.container = container;
    this.list = list;
    this.lockedDevice = lockedDevice;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BleActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // This shorthand passes a null parent and no attachment, so the root gets no layout parameters
    // from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BleActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ble_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BleActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bleToggle;
      SwitchMaterial bleToggle = ViewBindings.findChildViewById(rootView, id);
      if (bleToggle == null) {
        break missingId;
      }

      // container is not looked up. It is the root itself, so container and getRoot refer to the
      // same object.
      CoordinatorLayout container = (CoordinatorLayout) rootView;

      // This lookup uses android.R.id.list from the framework, not the app's R class, so the
      // layout must use that platform ID on its ListView.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.lockedDevice;
      View lockedDevice = ViewBindings.findChildViewById(rootView, id);
      if (lockedDevice == null) {
        break missingId;
      }
      // The included row's root is handed to the row binding. If the row lacks one of its own
      // children, that nested bind throws its own exception naming the row's ID, and this method
      // does not reach its return.
      BleDeviceListRowBinding binding_lockedDevice = BleDeviceListRowBinding.bind(lockedDevice);

      return new BleActivityBinding((CoordinatorLayout) rootView, bleToggle, container, list,
          binding_lockedDevice);
    }
    // The message names only lookups made directly in this method; failures inside the nested row
    // bind are reported by that binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
