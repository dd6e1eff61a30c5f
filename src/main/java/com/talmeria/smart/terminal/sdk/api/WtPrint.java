package com.talmeria.smart.terminal.sdk.api;

import android.content.Context;
import android.witsi.arq.ArqPrinter;
import android.witsi.arq.onPrintListener;

import java.util.List;

/**
 * Hands text lines and images to the device printer at a grey level. The printer reports the
 * outcome through the listener, on its own thread.
 */
public class WtPrint {
    private Context mContext;

    public WtPrint(Context context) {
        mContext = context;
    }

    public void printString(int grey, List<WtPrintStringSet> list, onPrintListener listener) {
        ArqPrinter printer = new ArqPrinter(mContext);
        for (WtPrintStringSet line : list) {
            printer.addText(line.text, line.size, line.align);
        }
        printer.print(grey, listener);
    }

    public void printImage(int grey, WtPrintImageSet image, onPrintListener listener) {
        ArqPrinter printer = new ArqPrinter(mContext);
        printer.addImage(image.image, image.align);
        printer.print(grey, listener);
    }

    public void print(int grey, List<WtPrintContent> list, onPrintListener listener) {
        ArqPrinter printer = new ArqPrinter(mContext);
        for (WtPrintContent item : list) {
            if (item.text != null) {
                printer.addText(item.text.text, item.text.size, item.text.align);
            } else {
                printer.addImage(item.image.image, item.image.align);
            }
        }
        printer.print(grey, listener);
    }
}
