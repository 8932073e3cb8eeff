// Stands in for com.flipkart.chatheads.arrangement.ChatHeadArrangement of Flipkart's chat heads
// library (not served): how a ChatHeadManager lays out its heads.
package com.flipkart.chatheads.arrangement

abstract class ChatHeadArrangement
