/*
 * Stand-in for the terminal's device library (the real one ships on the terminal and is not in
 * this repository). SimTerminal is the physical side of the simulated terminal: the tests and the
 * example act as the cardholder through it, and it holds the one state of the whole device.
 */
package android.witsi.arq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimTerminal {

    /** Whether the device answers at all. */
    public static volatile boolean connected = true;
    /** Out of paper: printing fails. */
    public static volatile boolean paperOut;
    /** What was printed, one entry a line of text ("grey|align|size|text") or an image ("grey|align|WxH"). */
    public static final List<String> paper = new ArrayList<>();
    /** LED states, 1 on and 0 off, by LED id. */
    public static final int[] leds = new int[4];
    /** Set once the host has asked the device into command mode. */
    public static volatile boolean cmdMode;

    static String[] swiped;                            // the tracks of a swipe not yet read
    static List<Map<Integer, byte[]>> icc, rf;         // applications of the card in the slot / in the field
    static final StringBuilder typed = new StringBuilder(); // keys typed on the PIN pad, not yet taken
    static final Map<Integer, byte[][]> keyGroups = new HashMap<>(); // main key and work keys 1..3
    static int currentGroup;
    static final Map<String, Map<Integer, byte[]>> aids = new HashMap<>(), capks = new HashMap<>();
    static Map<Integer, byte[]> termConfig;
    static String date;                                // the device clock as last set, yyyyMMddHHmmss

    /** One swipe of a magnetic card; the next read takes it. */
    public static synchronized void swipe(String track1, String track2, String track3) {
        swiped = new String[] { track1, track2, track3 };
        SimTerminal.class.notifyAll();
    }

    /** Inserts a chip card; each application is given as the hex TLV of its tags. */
    public static synchronized void insert(String... apps) {
        icc = parse(apps);
        SimTerminal.class.notifyAll();
    }

    /** Holds a contactless card in the field; each application is given as the hex TLV of its tags. */
    public static synchronized void tap(String... apps) {
        rf = parse(apps);
        SimTerminal.class.notifyAll();
    }

    /** Takes away the card in the slot and the one in the field. */
    public static synchronized void remove() {
        icc = null;
        rf = null;
    }

    /** Types on the PIN pad: digits, then E for enter or C for cancel. */
    public static synchronized void keys(String keys) {
        typed.append(keys);
        SimTerminal.class.notifyAll();
    }

    /** A fresh terminal: no card, keys, parameters, listeners or print-out. */
    public static synchronized void reset() {
        remove();
        swiped = null;
        typed.setLength(0);
        keyGroups.clear();
        currentGroup = 0;
        aids.clear();
        capks.clear();
        termConfig = null;
        paper.clear();
        java.util.Arrays.fill(leds, 0);
        connected = true;
        paperOut = false;
        cmdMode = false;
        Sim.listeners.clear();
        Sim.padSession++; // ends a PIN entry still running
        ArqEmvLib.trans = null;
        ArqEmvLib.account = null;
        SimTerminal.class.notifyAll();
    }

    private static List<Map<Integer, byte[]>> parse(String[] apps) {
        List<Map<Integer, byte[]>> list = new ArrayList<>();
        for (String app : apps) {
            list.add(Sim.tlv(Sim.hex(app)));
        }
        return list;
    }
}
