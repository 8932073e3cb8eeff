package com.wt.poclite.ui;

/**
 * Binding ids of the data-bound layouts' variables. 0 stands for all of them; 1 is the one
 * variable they bind, used as a literal by the binding classes' setVariable and
 * notifyPropertyChanged.
 */
public class BR {
  public static final int _all = 0;

  public static final int interfaceScalePercent = 1;
}
