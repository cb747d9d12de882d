package solitaire;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import solitaire.ui.CardCanvas;
import solitaire.ui.GolfCanvas;
import solitaire.ui.PyramidCanvas;
import solitaire.ui.YukonCanvas;

/**
 * 9in1 Solitaire HD
 */
public final class Solitaire extends MIDlet {

    /** The games, by ruleIndex */
    public static final String[] GAMES = {"Golf", "Pyramid", "Yukon"};

    /**
     * Created once; a later startApp shows the same menu with its state.
     */
    public MainMenu              menu;

    /**
     * The game shown last. Its clock thread runs only while this field still refers to it.
     */
    public CardCanvas            canvas;

    /** The game last started: 0 Golf, 1 Pyramid, 2 Yukon */
    public int                   ruleIndex  = 0;

    /** The theme chosen in the menu, 0..14 */
    public int                   themeIndex = 0;

    Display                      display;

    protected void startApp() {
        display = Display.getDisplay(this);
        // startApp can run again after a pause, so the menu is built only the first time.
        if (menu == null) {
            menu = new MainMenu(this, display);
        }
        display.setCurrent(menu);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Starts a game: its saved game if there is one, else a new deal. */
    public void startGame(int game) {
        // This must be set before the canvas is built, because CardCanvas takes its gameName from
        // ruleIndex.
        ruleIndex = game;
        // Replacing canvas ends the clock thread of the game shown before.
        canvas = game == 0 ? (CardCanvas) new GolfCanvas(this, display)
            : game == 1 ? (CardCanvas) new PyramidCanvas(this, display) : new YukonCanvas(this, display);
        display.setCurrent(canvas);
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
