/*
 * Declares the typed view fields of the basic group screen, plus one bindable variable for the
 * interface scale percent, on top of the data-binding base class. Subclasses pass the views in
 * through the protected constructor and implement the abstract setter.
 * BasicGroupActivityBindingImpl implements it by storing the value and requesting a rebind that
 * applies the percentage to several text and row views.
 */
package com.wt.poclite.ui.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

@SuppressWarnings("unchecked")
public abstract class BasicGroupActivityBinding extends ViewDataBinding {
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final TextView groupDisplayName;

  @NonNull
  public final RelativeLayout groupNameArea;

  @NonNull
  public final LinearLayoutCompat groupSelectionRow;

  @NonNull
  public final TextView groupTimer;

  @NonNull
  public final TextView homeGroupIndicator;

  @NonNull
  public final ImageView imgMemberOnline;

  @NonNull
  public final TextView lblMemberAvailable;

  @NonNull
  public final TextView loginState;

  /**
   * Boxed, so it can be null. getInterfaceScalePercent returns it unchanged, and the
   * implementation turns null into 0 only when applying it to views.
   */
  @Bindable
  protected Integer mInterfaceScalePercent;

  /**
   * A nested binding for an included sub-layout rather than a view; its own fields reach that
   * layout's children.
   */
  @NonNull
  public final ManagedTakeoverSendBinding managedTakeover;

  @NonNull
  public final ImageButton selectGroupNext;

  @NonNull
  public final ImageButton selectGroupPrev;

  @NonNull
  public final ImageButton selectUserNext;

  @NonNull
  public final ImageButton selectUserPrev;

  @NonNull
  public final RelativeLayout userDisplayName;

  @NonNull
  public final TextView userDisplayNameText;

  @NonNull
  public final LinearLayoutCompat userSelectionRow;

  @NonNull
  public final RelativeLayout userTexts;

  @NonNull
  public final TextView userTimer;

  /**
   * _localFieldCount goes to the base class, and the shown implementation passes 0 because it
   * observes no fields. Every view argument is stored as given, without checks.
   */
  protected BasicGroupActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      DrawerLayout drawerLayout, TextView groupDisplayName, RelativeLayout groupNameArea,
      LinearLayoutCompat groupSelectionRow, TextView groupTimer, TextView homeGroupIndicator,
      ImageView imgMemberOnline, TextView lblMemberAvailable, TextView loginState,
      ManagedTakeoverSendBinding managedTakeover, ImageButton selectGroupNext,
      ImageButton selectGroupPrev, ImageButton selectUserNext, ImageButton selectUserPrev,
      RelativeLayout userDisplayName, TextView userDisplayNameText,
      LinearLayoutCompat userSelectionRow, RelativeLayout userTexts, TextView userTimer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.drawerLayout = drawerLayout;
    this.groupDisplayName = groupDisplayName;
    this.groupNameArea = groupNameArea;
    this.groupSelectionRow = groupSelectionRow;
    this.groupTimer = groupTimer;
    this.homeGroupIndicator = homeGroupIndicator;
    this.imgMemberOnline = imgMemberOnline;
    this.lblMemberAvailable = lblMemberAvailable;
    this.loginState = loginState;
    this.managedTakeover = managedTakeover;
    this.selectGroupNext = selectGroupNext;
    this.selectGroupPrev = selectGroupPrev;
    this.selectUserNext = selectUserNext;
    this.selectUserPrev = selectUserPrev;
    this.userDisplayName = userDisplayName;
    this.userDisplayNameText = userDisplayNameText;
    this.userSelectionRow = userSelectionRow;
    this.userTexts = userTexts;
    this.userTimer = userTimer;
  }

  /**
   * Implementations store the value in mInterfaceScalePercent. The shown subclass also sets its
   * dirty flag and requests a rebind.
   */
  public abstract void setInterfaceScalePercent(@Nullable Integer interfaceScalePercent);

  @Nullable
  public Integer getInterfaceScalePercent() {
    return mInterfaceScalePercent;
  }
}
