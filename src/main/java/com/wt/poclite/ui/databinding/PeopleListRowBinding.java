/*
 * Abstract data binding base for a people list row. It fixes the six view fields and the
 * interfaceScalePercent variable, while a subclass implements the setter and the rebinding that
 * applies that value to the views. Callers read views through the public fields and change scaling
 * only through the setter.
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

public abstract class PeopleListRowBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton callAlertButton;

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
   * Last value passed to setInterfaceScalePercent, null until then; being Bindable, its changes
   * can be reported through notifyPropertyChanged.
   */
  @Bindable
  protected Integer mInterfaceScalePercent;

  /**
   * _localFieldCount is the number of observed fields the data binding base tracks for this
   * layout.
   */
  protected PeopleListRowBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton callAlertButton, ImageView imgMemberOnline, TextView labelDomain,
      TextView lblMemberAvailable, TextView lblMemberDisplayName, ImageButton menuButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.callAlertButton = callAlertButton;
    this.imgMemberOnline = imgMemberOnline;
    this.labelDomain = labelDomain;
    this.lblMemberAvailable = lblMemberAvailable;
    this.lblMemberDisplayName = lblMemberDisplayName;
    this.menuButton = menuButton;
  }

  /**
   * Implementations store the value and request a rebind; the views change only when bindings are
   * next executed.
   */
  public abstract void setInterfaceScalePercent(@Nullable Integer interfaceScalePercent);

  @Nullable
  public Integer getInterfaceScalePercent() {
    return mInterfaceScalePercent;
  }
}
