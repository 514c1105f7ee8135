/*
 * Computes and checks the horizontal layout for a HUD information card placed with a frame. The
 * card is at least the frame width minus an inset on each side, and it widens if the widest
 * content plus padding on both sides needs more room. Frame and card are each centered in the
 * larger of the two widths.
 */
package com.sytaza.cartographer.client.hud;

/**
 * Shared geometry for HUD information cards, sized from the widest content width so that content fits
 * within both the frame and the card.
 */
public record HudInfoCardLayout(
        int totalWidth,
        int frameOffsetX,
        int cardOffsetX,
        int cardWidth,
        int contentPadding) {

    /**
     * Rejects any value measure could never produce, such as a negative offset or a zero width.
     */
    public HudInfoCardLayout {
        if (totalWidth <= 0
                || frameOffsetX < 0
                || cardOffsetX < 0
                || cardWidth <= 0
                || contentPadding < 0) {
            throw new IllegalArgumentException(
                    "invalid HUD information-card layout");
        }
    }

    public static HudInfoCardLayout measure(
            int frameWidth,
            int cardInset,
            int widestContentWidth,
            int contentPadding) {
        if (frameWidth <= 0
                || cardInset < 0
                || cardInset * 2 >= frameWidth
                || widestContentWidth < 0
                || contentPadding < 0) {
            throw new IllegalArgumentException(
                    "invalid HUD information-card measurements");
        }

        // Example: frame 100, inset 6, content 120, padding 4 gives a minimum of 88 and a
        // requirement of 128, so the card and total are 128, the frame offset is 14 and the card
        // offset is 0. Odd differences round the offset down.
        int minimumCardWidth = frameWidth - cardInset * 2;
        // Throws ArithmeticException instead of wrapping around when inputs are huge.
        int requiredCardWidth = Math.addExact(
                widestContentWidth,
                Math.multiplyExact(contentPadding, 2));
        int cardWidth = Math.max(minimumCardWidth, requiredCardWidth);
        int totalWidth = Math.max(frameWidth, cardWidth);
        return new HudInfoCardLayout(
                totalWidth,
                (totalWidth - frameWidth) / 2,
                (totalWidth - cardWidth) / 2,
                cardWidth,
                contentPadding);
    }

    public boolean containsContentWidth(int contentWidth) {
        // True when the width fits between the paddings; for the card above, that is 0..120.
        return contentWidth >= 0
                && contentWidth <= cardWidth - contentPadding * 2;
    }
}
