/*
 * Holds integer resource identifiers for the chat head drawables as mutable static fields of an
 * abstract class.
 */
package com.flipkart.chatheads;

public abstract class R$drawable {
  public static int chatheads_chat_top_arrow = 2131230886;
  
  public static int chatheads_dismiss_big = 2131230887;
  
  public static int chatheads_dismiss_shadow = 2131230888;
  
  public static int chatheads_overlay_transition = 2131230889;
}
