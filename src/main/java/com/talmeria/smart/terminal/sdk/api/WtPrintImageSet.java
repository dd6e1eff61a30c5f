package com.talmeria.smart.terminal.sdk.api;

import android.graphics.Bitmap;

/**
 * An image to print and its alignment (WtPrintStringSet.ALIGN_*).
 */
public class WtPrintImageSet {
    Bitmap image;
    int align;

    public WtPrintImageSet(Bitmap image, int align) {
        this.image = image;
        this.align = align;
    }
}
