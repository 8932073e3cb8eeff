// Stands in for com.flipkart.chatheads.config.ChatHeadDefaultConfig of Flipkart's chat heads
// library (not served): the settings a ChatHeadManager applies, with their defaults.
package com.flipkart.chatheads.config;

import android.content.Context;
import android.graphics.Point;

import com.flipkart.chatheads.utils.ChatHeadUtils;

public class ChatHeadDefaultConfig {
    private boolean closeButtonHidden = false;
    private Point initialPosition = new Point(0, 0);
    private int maxChatHeads = 5;
    private final int headSize;

    public ChatHeadDefaultConfig(Context context) {
        headSize = ChatHeadUtils.dpToPx(context, 56);
    }

    public void setCloseButtonHidden(boolean closeButtonHidden) {
        this.closeButtonHidden = closeButtonHidden;
    }

    public boolean isCloseButtonHidden() {
        return closeButtonHidden;
    }

    public void setInitialPosition(Point initialPosition) {
        this.initialPosition = initialPosition;
    }

    public Point getInitialPosition() {
        return initialPosition;
    }

    public void setMaxChatHeads(int maxChatHeads) {
        this.maxChatHeads = maxChatHeads;
    }

    public int getMaxChatHeads() {
        return maxChatHeads;
    }

    public int getHeadSize() {
        return headSize;
    }
}
