package com.talmeria.smart.terminal.sdk.api;

/**
 * One item of a mixed print list: a line of text or an image.
 */
public class WtPrintContent {
    WtPrintStringSet text;
    WtPrintImageSet image;

    public WtPrintContent(WtPrintStringSet text) {
        this.text = text;
    }

    public WtPrintContent(WtPrintImageSet image) {
        this.image = image;
    }
}
