/*
 * Binds an already inflated LinearLayout holding a permissions button, a second button and a
 * permission-missing panel. Only bind is offered, so the layout must be inflated elsewhere and
 * passed in. bind looks up the two buttons and the panel by id and throws a NullPointerException
 * naming the first one it does not find.
 */
package com.wt.poclite.ui.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wt.poclite.ui.R;

public final class ManagedTakeoverSendBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final Button btnGoToPermissions;

  @NonNull
  public final Button button;

  /**
   * The same LinearLayout as rootView_, exposed publicly so callers can reach the root directly as
   * a field.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout showPermissionMissing;

  private ManagedTakeoverSendBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnGoToPermissions, @NonNull Button button,
      @NonNull LinearLayout rootView2, @NonNull LinearLayout showPermissionMissing) {
    this.rootView_ = rootView;
    this.btnGoToPermissions = btnGoToPermissions;
    this.button = button;
    this.rootView = rootView2;
    this.showPermissionMissing = showPermissionMissing;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ManagedTakeoverSendBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, reported if it is missing
    int id;
    // A failed lookup breaks out with id naming the missing view; falling through to the return
    // means all three were found.
    missingId: {
      id = R.id.btnGoToPermissions;
      Button btnGoToPermissions = ViewBindings.findChildViewById(rootView, id);
      if (btnGoToPermissions == null) {
        break missingId;
      }

      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // The cast root is passed twice to the constructor, filling both rootView_ and rootView; a
      // root that is not a LinearLayout throws ClassCastException here.
      LinearLayout rootView_ = (LinearLayout) rootView;

      id = R.id.showPermissionMissing;
      LinearLayout showPermissionMissing = ViewBindings.findChildViewById(rootView, id);
      if (showPermissionMissing == null) {
        break missingId;
      }

      return new ManagedTakeoverSendBinding(rootView_, btnGoToPermissions, button, rootView_,
          showPermissionMissing);
    }
    // The numeric id becomes a resource name, so the exception says which required view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
