/*
 * Declares the abstract binding for one row of the groups list: five row views set once by the
 * constructor, plus a bindable interface scale percentage that a subclass applies to the views.
 */
package com.wt.poclite.ui.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

public abstract class GroupsListRowBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imgMemberOnline;

  @NonNull
  public final TextView labelDomain;

  @NonNull
  public final TextView lblMemberAvailable;

  @NonNull
  public final TextView lblMemberDisplayName;

  @NonNull
  public final ImageButton menuButton;

  /**
   * Holds the last value given to the setter and is read back by getInterfaceScalePercent; it
   * stays null until a value is set.
   */
  @Bindable
  protected Integer mInterfaceScalePercent;

  protected GroupsListRowBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imgMemberOnline, TextView labelDomain, TextView lblMemberAvailable,
      TextView lblMemberDisplayName, ImageButton menuButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imgMemberOnline = imgMemberOnline;
    this.labelDomain = labelDomain;
    this.lblMemberAvailable = lblMemberAvailable;
    this.lblMemberDisplayName = lblMemberDisplayName;
    this.menuButton = menuButton;
  }

  /**
   * Implementations store the value, mark it changed and request a rebind so the views pick it up.
   */
  public abstract void setInterfaceScalePercent(@Nullable Integer interfaceScalePercent);

  @Nullable
  public Integer getInterfaceScalePercent() {
    return mInterfaceScalePercent;
  }
}
