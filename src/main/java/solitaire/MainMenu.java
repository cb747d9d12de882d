/*
 * Draws the start screen and turns keys and taps into actions. It works in one of two modes: the
 * list of nine entries, or the theme list that UiWidgets draws. open() sends a chosen entry to the
 * MIDlet, which starts a game, changes the theme index or exits. It can also toggle the stored
 * sound setting or put up an info form. While that form is up the pending flag makes the menu
 * ignore input, and on the form's Back key it returns to this canvas.
 */
package solitaire;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import solitaire.ui.InfoForm;
import solitaire.ui.UiWidgets;
import solitaire.utils.GameStore;

/**
 * Main menu: the games, the theme list, sound, Rules / Help / About and Exit.
 */
public final class MainMenu extends Canvas {

    /**
     * The position of each entry is its meaning for open(): 0..2 are the games in Solitaire.GAMES
     * order, 3 opens the theme list, 4 toggles sound, 5..7 open info forms and 8 exits. Reordering
     * the entries means changing open() and the paint code that singles out entry 4.
     */
    static final String[]   ENTRIES = {"Golf", "Pyramid", "Yukon", "Themes", "Sound", "Rules", "Help", "About", "Exit"};

    private final Solitaire midlet;

    private final Display   display;

    /** The highlighted entry; -1 for none */
    public int              selected = 0;

    /** An info form is up */
    public boolean          pending  = false;

    /** The theme list is shown, with the highlighted theme and its first row */
    boolean                 themes   = false;

    /**
     * theme is the highlighted row of the theme list. listStart is the first of the eight visible
     * rows; keys reset it to 0, and the scroll arrows set it to 0 or to the last eight names.
     */
    int                     theme, listStart;

    public MainMenu(Solitaire midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        // Full-screen mode is set before anything is painted, because the fixed 30-pixel row
        // layout assumes the whole screen is available.
        setFullScreenMode(true);
        UiWidgets.loadImages();
    }

    protected void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (themes) {
            // The theme list is drawn into a 240x268 area. pointerPressed uses the same width and
            // height to find the scroll arrows in its top-right and bottom-right corners.
            g.setClip(0, 0, 240, 268);
            UiWidgets.drawItemList(g, theme, listStart);
            return;
        }
        g.setFont(Fonts.listFont);
        g.setColor(255, 255, 255);
        g.drawString("9in1 Solitaire HD", getWidth() / 2, 8, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < ENTRIES.length; i++) {
            // Entry 4 is labelled from the stored setting at every paint, so toggling it only
            // needs a repaint.
            String entry = i == 4 ? (GameStore.soundSetting() == 1 ? "Sound: on" : "Sound: off") : ENTRIES[i];
            if (i == selected) {
                g.drawImage(UiWidgets.selectBackground, getWidth() / 2, 40 + 30 * i, Graphics.TOP | Graphics.HCENTER);
            }
            // Each entry sits in a 30-pixel row starting at y = 40, with its text vertically
            // centred. For example, entry 2 with a 16-pixel font is drawn at y = 40 + 60 + 7 =
            // 107.
            g.drawString(entry, getWidth() / 2, 40 + 30 * i + (30 - Fonts.listFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void keyPressed(int keyCode) {
        if (pending) {
            return;
        }
        // Tells UiWidgets that input now comes from keys; pointerPressed sets this flag back to
        // true.
        UiWidgets.touching = false;
        if (themes) {
            // Up and down stop at the ends of the theme list instead of wrapping. Fire picks the
            // highlighted theme.
            if (keyCode == -1 && theme > 0) {
                theme--;
            } else if (keyCode == -2 && theme < UiWidgets.itemNames.length - 1) {
                theme++;
            } else if (keyCode == -5) {
                pickTheme(theme);
            }
            listStart = 0;
        } else if (keyCode == -1) {
            // Up wraps from the first entry, or from no highlight (-1), to Exit. Down wraps from
            // Exit back to Golf through the modulo.
            selected = selected <= 0 ? ENTRIES.length - 1 : selected - 1;
        } else if (keyCode == -2) {
            selected = (selected + 1) % ENTRIES.length;
        } else if (keyCode == -5 && selected != -1) {
            open(selected);
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        if (pending) {
            return;
        }
        UiWidgets.touching = true;
        if (themes) {
            // A tap at the top right on the up arrow jumps to the first row. A tap at the bottom
            // right on the down arrow jumps so the last eight names show.
            if (x > 240 - UiWidgets.scrollUpArrow.getWidth() && y < UiWidgets.scrollUpArrow.getHeight()) {
                listStart = 0;
            } else if (x > 240 - UiWidgets.scrollDownArrow.getWidth() && y > 268 - UiWidgets.scrollDownArrow.getHeight()) {
                listStart = UiWidgets.itemNames.length - 8;
            } else if (y < 4 + 30 * 8 && listStart + (y - 4) / 30 < UiWidgets.itemNames.length) {
                pickTheme(listStart + (y - 4) / 30);
            }
        } else if (y >= 40 && y < 40 + 30 * ENTRIES.length) {
            // A tap both highlights and opens its entry. For example, y = 135 gives (135 - 40) /
            // 30 = 3, which is Themes.
            selected = (y - 40) / 30;
            open(selected);
        }
        repaint();
    }

    private void pickTheme(int i) {
        midlet.themeIndex = i;
        themes = false;
    }

    private void open(int entry) {
        // Entries 0..2 map straight to the game numbers that startGame and ruleIndex use.
        if (entry < 3) {
            midlet.startGame(entry);
        } else if (entry == 3) {
            themes = true;
            // The theme list opens on the theme already chosen, scrolled to the top.
            theme = midlet.themeIndex;
            listStart = 0;
        } else if (entry == 4) {
            // Flips between 1 and 0; the value is written to its record store at once, so it
            // survives an exit.
            GameStore.setSound(GameStore.soundSetting() == 1 ? 0 : 1);
        } else if (entry < 8) {
            InfoForm form = new InfoForm(midlet, display, ENTRIES[entry], 0);
            // Only Help gets its text added here. The Rules and About forms are filled by InfoForm
            // from the title and the MIDlet.
            if (entry == 6) {
                form.append(Fonts.help);
            }
            form.returnTo = this;
            // Set before the form is shown, so that no key or tap reaches the menu while the form
            // is up.
            pending = true;
            display.setCurrent(form);
        } else {
            midlet.exit();
        }
    }
}
