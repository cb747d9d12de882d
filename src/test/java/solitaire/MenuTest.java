/*
 * Drives the real menu in the shared emulator through its key and pointer handlers and checks what
 * the display then shows. The tests cover starting each game, the info forms with their delayed
 * Back, and whether the sound setting survives an exit and restart. They share one emulator and
 * its in-memory record stores, so each test puts changed settings back.
 */
package solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import solitaire.ui.GolfCanvas;
import solitaire.ui.InfoForm;
import solitaire.ui.PyramidCanvas;
import solitaire.ui.YukonCanvas;
import solitaire.utils.GameStore;

public class MenuTest {

    /**
     * The MIDlet is taken again inside choose() and after restarts, because restarting replaces
     * the instance.
     */
    private Solitaire midlet = Emulator.midlet();

    private void choose(int entry) {
        midlet = Emulator.midlet();
        midlet.display.setCurrent(midlet.menu);
        Emulator.pause(100);
        // Taps 10 pixels into an entry's 30-pixel row, which opens that entry directly.
        midlet.menu.pointerPressed(120, 40 + 30 * entry + 10);
    }

    @Test
    public void startsOnTheMenuAndStartsEachGame() {
        midlet = Emulator.restart();
        assertSame(midlet.menu, Emulator.current());
        // From Golf, one Down and then Fire opens Pyramid.
        midlet.menu.selected = 0;
        midlet.menu.keyPressed(-2);
        midlet.menu.keyPressed(-5);
        assertTrue(Emulator.current() instanceof PyramidCanvas);
        assertSame(midlet.canvas, Emulator.current());
        choose(0);
        assertTrue(Emulator.current() instanceof GolfCanvas);
        choose(2);
        assertTrue(Emulator.current() instanceof YukonCanvas);
        assertEquals(2, midlet.ruleIndex);
    }

    @Test
    public void infoFormsCarryTheirTextAndIgnoreAnEarlyBack() throws Exception {
        // The texts expected in the Rules, Help and About forms, opened through entries 5, 6 and
        // 7.
        String[] texts = {Fonts.rules[midlet.ruleIndex], Fonts.help, "v1.0.0"};
        for (int i = 0; i < 3; i++) {
            choose(5 + i);
            InfoForm form = (InfoForm) Emulator.current();
            assertTrue(((StringItem) form.get(0)).getText().indexOf(texts[i]) != -1);
            java.lang.reflect.Field back = InfoForm.class.getDeclaredField("back");
            back.setAccessible(true);
            // A Back sent right after the form appears must leave the form on screen. After 600
            // ms, the same Back returns to the menu.
            form.commandAction((Command) back.get(form), form);
            assertSame(form, Emulator.current());
            Emulator.pause(600);
            form.commandAction((Command) back.get(form), form);
            Emulator.pause(100);
            assertSame(midlet.menu, Emulator.current());
        }
    }

    @Test
    public void soundSettingOutlivesExit() {
        int sound = GameStore.soundSetting();
        choose(4);
        // The menu entry flips the stored value between 0 and 1.
        assertEquals(1 - sound, GameStore.soundSetting());
        choose(8);
        Emulator.pause(200);
        // The Exit entry must end this MIDlet. After the restart, the stored setting must still
        // read the same.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        Emulator.restart();
        assertEquals(1 - sound, GameStore.soundSetting());
        // Puts the original setting back so other tests see it unchanged.
        GameStore.setSound(sound);
    }
}
