package com.talmeria.smart.terminal.sdk.api;

/**
 * One line of text to print and how it is set.
 */
public class WtPrintStringSet {
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    String text;
    int size;
    int align;

    /**
     * @param text  the line
     * @param size  the font size in pixels
     * @param align ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT
     */
    public WtPrintStringSet(String text, int size, int align) {
        this.text = text;
        this.size = size;
        this.align = align;
    }
}
