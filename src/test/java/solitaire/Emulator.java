package solitaire;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the real MIDlet headless in MicroEmulator, once for all tests; RMS is in memory. */
public final class Emulator {

    /**
     * One MIDlet is shared by every test, so state carries from one test to the next.
     */
    private static Solitaire midlet;

    public static synchronized Solitaire midlet() {
        if (midlet == null) {
            // A 240 by 320 screen, the size the menu's pixel positions and the test images assume.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", "Solitaire.jad", "solitaire.Solitaire"});
            midlet = started();
        }
        return midlet;
    }

    /** Starts the MIDlet again in the same emulator, with the same record stores. */
    public static synchronized Solitaire restart() {
        // Exit only if the MIDlet is still running; a test may already have left through the
        // menu's Exit entry.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.exit();
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = started();
        return midlet;
    }

    private static Solitaire started() {
        // Polls for up to 10 s. Each round also waits the 200 ms inside current().
        long end = System.currentTimeMillis() + 10000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Solitaire) || current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            pause(50);
        }
        return (Solitaire) MIDletBridge.getCurrentMIDlet();
    }

    /** What the display shows: MicroEmulator switches a moment after setCurrent. */
    public static Displayable current() {
        // The pause gives the emulator time to switch the display after setCurrent.
        pause(200);
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
