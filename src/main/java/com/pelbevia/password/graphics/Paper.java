/*
 * Models a sheet of paper by its size, margins, scale, line spacing, vertical offset and current
 * page, and derives scaled measures from them. Width, height and margins are stored unscaled. Each
 * scaled getter and scaleBy multiply by the scale at call time, so setScale changes every later
 * scaled result. Content width removes both side margins before scaling, whereas content height
 * removes only the scaled bottom margin from the scaled height. A4 is a preset size.
 */
package com.pelbevia.password.graphics;

public class Paper {

    private float topMargin;
    private float leftMargin;
    private float bottomMargin;
    private float rightMargin;
    private float offset;
    private float width;
    private float height;
    /**
     * Multiplier read by every scaled getter and by scaleBy; at 1, sizes come back as stored.
     */
    private float scale;
    private float lineSpacing;
    /**
     * The current page of the paper.
     */
    private int pageIndex;
    /**
     * Highest page passed to setPageIndex so far, or -1 before any call.
     */
    private int maxPageIndex;

    /**
     * Starts at scale 1, line spacing 2, page 1, with no maximum page recorded yet (-1).
     */
    public Paper(float width, float height) {
        this.width = width;
        this.height = height;
        this.scale = 1f;
        this.lineSpacing = 2f;

        this.pageIndex = 1;

        this.maxPageIndex = -1;
    }

    public final float getContentHeight() {
        // For A4 with a bottom margin of 10 at scale 2: 297 × 2 − 10 × 2 = 574.
        return getScaledHeight() - getScaledBottomMargin();
    }

    public final float getScaledTopMargin() {
        return topMargin * scale;
    }

    public final float getScaledLeftMargin() {
        return leftMargin * scale;
    }

    public final float getScaledRightMargin() {
        return rightMargin * scale;
    }

    public final float getScaledBottomMargin() {
        return bottomMargin * scale;
    }

    public final float getWidth() {
        return width;
    }

    public final float getScaledWidth() {
        return width * scale;
    }

    public final float getContentWidth() {
        return width - rightMargin - leftMargin;
    }

    public final float getScaledContentWidth() {
        // Subtracts first, then scales: A4 with side margins of 10 at scale 1.5 gives (210 − 10 −
        // 10) × 1.5 = 285.
        return getContentWidth() * scale;
    }

    public final float scaleBy(float px) {
        return px * scale;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final float getScaledHeight() {
        return height * scale;
    }

    public final int getPageIndex() {
        return pageIndex;
    }

    public final void setPageIndex(int pageIndex) {
        if (maxPageIndex > 0) {
            this.pageIndex = Math.min(pageIndex, maxPageIndex);
        }
        this.pageIndex = pageIndex;
        // The recorded maximum only grows, so setting page 3 and then page 2 leaves it at 3.
        this.maxPageIndex = Math.max(maxPageIndex, pageIndex);
    }

    public final float getOffset() {
        return offset;
    }

    public final float getLineSpacing() {
        return lineSpacing;
    }

    // ----------------
    // Setter functions
    // ----------------

    public final void setOffset(float offset) {
        this.offset = offset;
    }

    public final void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public final void setTopMargin(float topMargin) {
        this.topMargin = topMargin;
    }

    public final void setLeftMargin(float leftMargin) {
        this.leftMargin = leftMargin;
    }

    public final void setRightMargin(float rightMargin) {
        this.rightMargin = rightMargin;
    }

    public final void setBottomMargin(float bottomMargin) {
        this.bottomMargin = bottomMargin;
    }


    public static final class A4 extends Paper {
        public A4() {
            // Uses 210 by 297, the A4 sheet size in millimetres.
            super(210f, 297f);
        }
    }

}
