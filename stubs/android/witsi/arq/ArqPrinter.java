/*
 * Stand-in for the terminal's device library (not shipped): the printer. It prints onto
 * SimTerminal.paper.
 */
package android.witsi.arq;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ArqPrinter {
    private final List<String> job = new ArrayList<>();

    public ArqPrinter(Context context) {
    }

    /** align: 0 left, 1 centre, 2 right. */
    public void addText(String text, int size, int align) {
        job.add(align + "|" + size + "|" + text);
    }

    public void addImage(Bitmap image, int align) {
        job.add(align + "|" + image.getWidth() + "x" + image.getHeight());
    }

    /** Prints what was added at the grey level, then tells the listener: 0, or -1 out of paper. */
    public void print(final int grey, final onPrintListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int result = -1;
                synchronized (SimTerminal.class) {
                    if (!SimTerminal.paperOut) {
                        for (String line : job) {
                            SimTerminal.paper.add(grey + "|" + line);
                        }
                        result = 0;
                    }
                }
                listener.onPrintResult(result);
            }
        }).start();
    }
}
