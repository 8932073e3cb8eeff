/*
 * Wraps one device row built around a LinearLayout root. The row has four required children: two
 * text views, an image and a menu button. It has no inflate method, so it only binds a view tree
 * that already exists, for example the included row that BleActivityBinding passes in. The root is
 * exposed both by getRoot and as the container field. The first absent child aborts binding with a
 * NullPointerException naming its ID.
 */
package com.wt.poclite.ui.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

public final class BleDeviceListRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView deviceId;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ImageButton menuButton;

  private BleDeviceListRowBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull TextView deviceId, @NonNull TextView deviceName,
      @NonNull ImageView image, @NonNull ImageButton menuButton) {
    this.rootView = rootView;
    this.container = container;
    this.deviceId = deviceId;
    this.deviceName = deviceName;
    this.image = image;
    this.menuButton = menuButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BleDeviceListRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast before any child lookup. A root that is not a LinearLayout therefore
      // throws ClassCastException before any ID is checked.
      LinearLayout container = (LinearLayout) rootView;

      // Lookups run in the order deviceId, deviceName, image, menuButton. Each sets id first, so
      // the error path reports the right one.
      id = R.id.deviceId;
      TextView deviceId = ViewBindings.findChildViewById(rootView, id);
      if (deviceId == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.menuButton;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      return new BleDeviceListRowBinding((LinearLayout) rootView, container, deviceId, deviceName,
          image, menuButton);
    }
    // Only a break reaches this point, and id then holds the first child ID that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
