/*
 * Binds the change_password_fragment layout to fourteen public fields: input fields, icon labels,
 * two buttons, a status line, a login-items view, an included progress block and three
 * LinearLayouts that may be absent. inflate builds the tree and calls bind. bind checks the
 * required children in a fixed order and throws on the first one missing. The three optional
 * layouts are looked up but never checked, so their fields can hold null. The progress block is
 * exposed as its own FullscreenProgressBinding rather than as a raw view.
 */
package com.wt.poclite.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.wt.poclite.ui.R;

public final class ChangePasswordFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnChangePasswordOK;

  @NonNull
  public final Button btnRequestAccount;

  @NonNull
  public final MaterialEditText editDomain;

  @NonNull
  public final MaterialEditText editPassword;

  @NonNull
  public final MaterialEditText editUser;

  /**
   * This field is a nested binding, not a view. Reach the progress block's widgets through it, and
   * its root through its getRoot.
   */
  @NonNull
  public final FullscreenProgressBinding fullscreenProgress;

  @NonNull
  public final ImageView labelDomain;

  @NonNull
  public final ImageView labelPassword;

  @NonNull
  public final ImageView labelUser;

  /**
   * This field and the next two may be null. Callers must check for null before using any of them,
   * since bind stores whatever the lookup returned.
   */
  @Nullable
  public final LinearLayout linearLayout3;

  @Nullable
  public final LinearLayout linearLayout4;

  @Nullable
  public final LinearLayout linearLayout5;

  /**
   * loginItems is typed as plain View. Only its presence is checked, never its widget type, so
   * code using it can rely only on View methods.
   */
  @NonNull
  public final View loginItems;

  @NonNull
  public final TextView statusLine;

  private ChangePasswordFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnChangePasswordOK, @NonNull Button btnRequestAccount,
      @NonNull MaterialEditText editDomain, @NonNull MaterialEditText editPassword,
      @NonNull MaterialEditText editUser, @NonNull FullscreenProgressBinding fullscreenProgress,
      @NonNull ImageView labelDomain, @NonNull ImageView labelPassword,
      @NonNull ImageView labelUser, @Nullable LinearLayout linearLayout3,
      @Nullable LinearLayout linearLayout4, @Nullable LinearLayout linearLayout5,
      @NonNull View loginItems, @NonNull TextView statusLine) {
    this.rootView = rootView;
    this.btnChangePasswordOK = btnChangePasswordOK;
    this.btnRequestAccount = btnRequestAccount;
    this.editDomain = editDomain;
    this.editPassword = editPassword;
    this.editUser = editUser;
    this.fullscreenProgress = fullscreenProgress;
    this.labelDomain = labelDomain;
    this.labelPassword = labelPassword;
    this.labelUser = labelUser;
    this.linearLayout3 = linearLayout3;
    this.linearLayout4 = linearLayout4;
    this.linearLayout5 = linearLayout5;
    this.loginItems = loginItems;
    this.statusLine = statusLine;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChangePasswordFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned root as the layout's own LinearLayout,
    // which bind casts. Attachment, when requested, happens right after.
    View root = inflater.inflate(R.layout.change_password_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChangePasswordFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Required children are checked in declaration order, from btnChangePasswordOK through
    // statusLine. A null result breaks to the error path with id set to that child.
    missingId: {
      id = R.id.btnChangePasswordOK;
      Button btnChangePasswordOK = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePasswordOK == null) {
        break missingId;
      }

      id = R.id.btnRequestAccount;
      Button btnRequestAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestAccount == null) {
        break missingId;
      }

      id = R.id.editDomain;
      MaterialEditText editDomain = ViewBindings.findChildViewById(rootView, id);
      if (editDomain == null) {
        break missingId;
      }

      id = R.id.editPassword;
      MaterialEditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.editUser;
      MaterialEditText editUser = ViewBindings.findChildViewById(rootView, id);
      if (editUser == null) {
        break missingId;
      }

      id = R.id.fullscreenProgress;
      View fullscreenProgress = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenProgress == null) {
        break missingId;
      }
      // The included progress view is first found by its ID and then bound separately. If its own
      // children are missing, FullscreenProgressBinding.bind throws before the remaining lookups
      // here run.
      FullscreenProgressBinding binding_fullscreenProgress = FullscreenProgressBinding.bind(fullscreenProgress);

      id = R.id.labelDomain;
      ImageView labelDomain = ViewBindings.findChildViewById(rootView, id);
      if (labelDomain == null) {
        break missingId;
      }

      id = R.id.labelPassword;
      ImageView labelPassword = ViewBindings.findChildViewById(rootView, id);
      if (labelPassword == null) {
        break missingId;
      }

      id = R.id.labelUser;
      ImageView labelUser = ViewBindings.findChildViewById(rootView, id);
      if (labelUser == null) {
        break missingId;
      }

      // These layouts are optional in some layout variants.
      LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, R.id.linearLayout3);

      // These optional lookups neither assign id nor break out of the block. A null result goes
      // straight into the constructor instead of raising an error.
      LinearLayout linearLayout4 = ViewBindings.findChildViewById(rootView, R.id.linearLayout4);

      LinearLayout linearLayout5 = ViewBindings.findChildViewById(rootView, R.id.linearLayout5);

      id = R.id.loginItems;
      View loginItems = ViewBindings.findChildViewById(rootView, id);
      if (loginItems == null) {
        break missingId;
      }

      id = R.id.statusLine;
      TextView statusLine = ViewBindings.findChildViewById(rootView, id);
      if (statusLine == null) {
        break missingId;
      }

      // Arguments are passed positionally, so their order must match the constructor's parameter
      // list. Swapping two views of the same type, such as the three edit fields, would still
      // compile.
      return new ChangePasswordFragmentBinding((LinearLayout) rootView, btnChangePasswordOK,
          btnRequestAccount, editDomain, editPassword, editUser, binding_fullscreenProgress,
          labelDomain, labelPassword, labelUser, linearLayout3, linearLayout4, linearLayout5,
          loginItems, statusLine);
    }
    // If, for example, editPassword is missing, id equals R.id.editPassword here, and the message
    // carries that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
