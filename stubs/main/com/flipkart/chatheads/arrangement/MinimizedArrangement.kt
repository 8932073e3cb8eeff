// Stands in for com.flipkart.chatheads.arrangement.MinimizedArrangement of Flipkart's chat heads
// library (not served): the heads shown alone, with their views closed (DefaultChatHeadManager).
package com.flipkart.chatheads.arrangement

class MinimizedArrangement : ChatHeadArrangement()
