/*
 * Holds the views of the overlay_permission_fragment layout: two buttons and two text views under
 * a LinearLayout root. Only the three-argument inflate is offered, so callers always state a
 * parent, which may be null, and whether to attach to it. bind checks the four ids in order and
 * throws a NullPointerException naming the first one absent.
 */
package com.wt.poclite.ui.databinding;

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

import com.wt.poclite.ui.R;

public final class OverlayPermissionFragmentBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the root view to LinearLayout when building the binding.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnGoToPermissions;

  @NonNull
  public final Button btnTurnOffSetting;

  @NonNull
  public final TextView settingsList;

  @NonNull
  public final TextView title;

  private OverlayPermissionFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnGoToPermissions, @NonNull Button btnTurnOffSetting,
      @NonNull TextView settingsList, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnGoToPermissions = btnGoToPermissions;
    this.btnTurnOffSetting = btnTurnOffSetting;
    this.settingsList = settingsList;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayPermissionFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and adds the view by hand, so the value bound is the layout root
    // rather than the parent it may join.
    View root = inflater.inflate(R.layout.overlay_permission_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayPermissionFragmentBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, reported if it is missing
    int id;
    // A null lookup breaks out with id holding that view's id; reaching the return means all four
    // views exist.
    missingId: {
      id = R.id.btnGoToPermissions;
      Button btnGoToPermissions = ViewBindings.findChildViewById(rootView, id);
      if (btnGoToPermissions == null) {
        break missingId;
      }

      id = R.id.btnTurnOffSetting;
      Button btnTurnOffSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnTurnOffSetting == null) {
        break missingId;
      }

      id = R.id.settingsList;
      TextView settingsList = ViewBindings.findChildViewById(rootView, id);
      if (settingsList == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root cast comes after all lookups, so a missing child is reported first; a root of
      // another type then throws ClassCastException.
      return new OverlayPermissionFragmentBinding((LinearLayout) rootView, btnGoToPermissions,
          btnTurnOffSetting, settingsList, title);
    }
    // The resource name of the missing id makes the thrown message point to the view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
