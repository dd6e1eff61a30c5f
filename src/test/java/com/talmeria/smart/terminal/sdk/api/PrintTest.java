/*
 * Checks the three print calls of the device controller against SimTerminal.paper, which keeps one
 * text record per printed item. It also checks the result the printed listener reports: 0 when
 * printed, -1 when the paper is out.
 */
package com.talmeria.smart.terminal.sdk.api;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.witsi.arq.SimTerminal;
import android.witsi.arq.onPrintListener;

import org.junit.Test;

import java.util.Arrays;

/** Printing text, an image and mixed content. */
public class PrintTest extends SdkTestBase {

    final onPrintListener printed = result -> events.add("print:" + result);
    final Bitmap logo = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);

    @Test
    public void printStringPrintsLinesInOrderAsSet() {
        dev.printString(3, Arrays.asList(new WtPrintStringSet("SHOP", 32, WtPrintStringSet.ALIGN_CENTER),
                new WtPrintStringSet("TOTAL 12.00", 24, WtPrintStringSet.ALIGN_RIGHT)), printed);
        assertEquals("print:0", event("print:"));
        // Each text record reads first argument|alignment|size|text; CENTER shows as 1 and RIGHT
        // as 2.
        assertEquals(Arrays.asList("3|1|32|SHOP", "3|2|24|TOTAL 12.00"), SimTerminal.paper);
    }

    @Test
    public void printImagePrintsTheBitmapAtItsSize() {
        dev.printImage(2, new WtPrintImageSet(logo, WtPrintStringSet.ALIGN_LEFT), printed);
        assertEquals("print:0", event("print:"));
        // An image records its width x height in place of size and text, and LEFT shows as 0.
        assertEquals(Arrays.asList("2|0|120x40"), SimTerminal.paper);
    }

    @Test
    public void printMixesTextAndImagesInOrder() {
        dev.print(1, Arrays.asList(new WtPrintContent(new WtPrintImageSet(logo, WtPrintStringSet.ALIGN_CENTER)),
                new WtPrintContent(new WtPrintStringSet("THANK YOU", 24, WtPrintStringSet.ALIGN_LEFT))), printed);
        assertEquals("print:0", event("print:"));
        assertEquals(Arrays.asList("1|1|120x40", "1|0|24|THANK YOU"), SimTerminal.paper);
    }

    @Test
    public void outOfPaperIsAnError() {
        SimTerminal.paperOut = true;
        dev.printString(3, Arrays.asList(new WtPrintStringSet("SHOP", 32, WtPrintStringSet.ALIGN_LEFT)), printed);
        assertEquals("print:-1", event("print:"));
        // A failed job leaves no record on paper.
        assertEquals(0, SimTerminal.paper.size());
    }
}
