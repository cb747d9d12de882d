/*
 * Holds what Golf, Pyramid and Yukon share: the running clock, the Menu/New soft keys and footer,
 * the move count, and the saved-game text. The constructor takes the game's name from
 * midlet.ruleIndex, so ruleIndex must be set before a canvas is built. Each move goes through
 * refreshPiles, which counts the move and writes the whole board to the game's record store
 * through saveGame. restoreLayout reads that text back into the same fields. Only one board array
 * among tableau, pyramid and piles is used, chosen by the running game; the other game-specific
 * fields are left unused.
 */
package solitaire.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import solitaire.Fonts;
import solitaire.Solitaire;
import solitaire.utils.Card;
import solitaire.utils.GameStore;

/**
 * Base of the three games: the clock, the soft keys and footer, the move count,
 * and saving and resuming the game. Each game keeps its own state here under its own names.
 */
public abstract class CardCanvas extends Canvas {

    protected final Solitaire midlet;

    protected final Display   display;

    /** The game's name, for its saved game and statistics */
    final String              gameName;

    private Thread            timer;

    private boolean           paused;

    public boolean            frozen = false;

    // --- Status bar and state the base keeps ---
    int                       elapsedTime = 0, moves = -1, score = 0;

    boolean                   won = false;

    /**
     * Each is an array of seven Vectors, one per column, row or pile. saveGame takes the first of
     * the three that is non-null, and restoreLayout sets the one that matches ruleIndex, so only
     * the running game's board should be set.
     */
    Vector[]                  tableau, pyramid, piles;

    Vector                    stock = new Vector(), waste = new Vector(), reserve = new Vector();

    /**
     * A null cell is an empty foundation, and saveGame writes it as card number 0.
     */
    Card[]                    foundationCells = new Card[4];

    /**
     * Face-down cards at the bottom of each of the seven piles. It starts as 0..6, matching
     * Yukon's deal, and is saved and restored with every game.
     */
    int faceDownCounts[] = {0, 1, 2, 3, 4, 5, 6};

    int                       recycleCount = 0;

    /**
     * Card images keyed by card number as a string, "1".."52". It must be filled before
     * restoreLayout, since cardsOf looks each restored card's face up here.
     */
    Hashtable                 cardImages;

    int                       screenWidth, screenHeight;

    int[]                     rowY = new int[2], tableTop = new int[1];

    boolean                   blinkOn, pickedUp, invalidMove;

    // --- Golf ---
    Vector                    saved;

    Image                     backImage, cardBack;

    Player                    musicPlayer;

    String                    infoText;

    int                       zone, cursor, selected = -1, columnGap, columnWidth, cardStep;

    int                       steps = 8, stepDelay = 30, paintCount = 0, startTime;

    boolean                   fresh = true, imagesLoaded, statsSaved, pointerHeld, soundOn = true;

    // --- Pyramid ---
    Vector                    dealt;

    Image                     backgroundImage, stockCardImage, card2Image, card3Image;

    String                    message;

    int                       focusArea, cursorIndex, selectedIndex = -1, selectedWaste = -1, returnIndex = -1;

    int                       cardSpacing, rowHeight, stackStep, animSteps = 8, animDelay = 30;

    boolean                   fromTouch, touchPending, animating, drawingWaste, pressHandled, undoing, scoreSaved;

    boolean                   soundEnabled = true;

    // --- Yukon ---
    Vector                    gameData;

    Image                     background;

    int                       pickFrom = -1, targetCell = -1, cursorPile, selectMode, cardGap, pileY;

    boolean                   tapFlag, hintsOn = true, hideBoard, initialized, statsRecorded;

    public CardCanvas(Solitaire midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        // gameName names the record stores ("game" + name), so a canvas built for one game never
        // reads another game's save.
        gameName = Solitaire.GAMES[midlet.ruleIndex];
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    // --- Clock ---

    protected void pauseTimer() {
        paused = true;
    }

    /** Ticks elapsedTime once a second while the game is shown; ends when another game is started. */
    protected void resumeTimer() {
        paused = false;
        // At most one clock thread is started per canvas. Later calls only clear paused, so
        // pausing and resuming never adds a second ticker.
        if (timer == null) {
            timer = new Thread() {
                public void run() {
                    // The thread ends on its own once midlet.canvas points to another canvas, for
                    // example after New deals a fresh game. It may run up to one more second
                    // before noticing.
                    while (midlet.canvas == CardCanvas.this) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        // Ticks are skipped, not queued, while the game is paused or won, so a won
                        // game's time stays as it was at the win.
                        if (!paused && !won) {
                            elapsedTime++;
                            repaint();
                        }
                    }
                }
            };
            timer.start();
        }
    }

    // --- Soft keys and footer ---

    /** Left soft key: back to the menu, the game staying saved. Right soft key: a new deal. */
    protected void handleKey(int keyCode) {
        // Menu saves the game first, so the menu's next start of this game resumes it. A won game
        // is not written again.
        if (keyCode == -6) {
            if (!won) {
                saveGame();
            }
            display.setCurrent(midlet.menu);
        } else if (keyCode == -7) {
            // The save is deleted before startGame builds the next canvas, so that canvas finds no
            // saved game and deals a new one.
            GameStore.deleteGame(gameName);
            midlet.startGame(midlet.ruleIndex);
        }
    }

    protected void drawHud(Graphics g) {
        // The footer takes the bottom 30 pixels. The labels are centred in it, so with a 16-pixel
        // font they are drawn 7 pixels below its top.
        int y = getHeight() - 30;
        g.drawImage(UiWidgets.footerImage, 0, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(Fonts.defaultFont);
        g.setColor(255, 255, 255);
        y += (30 - Fonts.defaultFont.getHeight()) / 2;
        g.drawString("Menu", 6, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("New", getWidth() - 6, y, Graphics.TOP | Graphics.RIGHT);
    }

    protected void layoutBoard(Graphics g) {
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    // --- Selection ---

    /** Blinks the selected card while there is one. */
    protected void showSelection() {
        new Thread() {
            public void run() {
                // The condition is read on every pass, so setting selectedIndex to -1 stops the
                // blinking within half a second. blinkOn flips every 500 ms.
                while (selectedIndex != -1) {
                    blinkOn = !blinkOn;
                    repaint();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }.start();
    }

    protected void markSelection() {
        pickedUp = true;
    }

    /** A move that broke the rules: says so for about a second. */
    protected void undoMove() {
        // The flag is raised at once and cleared about a second later by its own thread, which
        // repaints so the message disappears.
        invalidMove = true;
        pickedUp = false;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                invalidMove = false;
                repaint();
            }
        }.start();
    }

    // --- Moves, saving and resuming ---

    /** After a move: counts it and saves the game. */
    protected void refreshPiles() {
        // moves starts at -1, and each call adds one before the state is saved, so the saved text
        // always holds the count that includes this move.
        moves++;
        if (!won) {
            saveGame();
        }
    }

    /**
     * The saved game: clock, moves, score, recycles; face-down counts; then the foundation
     * cells, stock, waste, reserve and the seven piles as card numbers (0 for an empty slot).
     */
    private void saveGame() {
        // The fields are separated by ';' and card lists by ','. Every number is followed by a
        // comma, and a fresh deal begins "0;0;0;0;0,1,2,3,4,5,6,;".
        StringBuffer text = new StringBuffer(elapsedTime + ";" + moves + ";" + score + ";" + recycleCount + ";");
        for (int i = 0; i < 7; i++) {
            text.append(faceDownCounts[i] + ",");
        }
        text.append(";");
        Vector cells = new Vector();
        for (int i = 0; i < 4; i++) {
            cells.addElement(foundationCells[i]);
        }
        // Which board is written depends only on which array is non-null. The seven board groups
        // always come last, matching indices 9..15 in restoreLayout.
        Vector[] board = tableau != null ? tableau : pyramid != null ? pyramid : piles;
        Vector[] groups = {cells, stock, waste, reserve, board[0], board[1], board[2], board[3], board[4], board[5], board[6]};
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < groups[i].size(); j++) {
                Card card = (Card) groups[i].elementAt(j);
                // A card is written as rank + suit * 13, so a King (12) of suit 2 gives 38. An
                // empty slot, such as a cleared Pyramid card or a free foundation, is written as
                // 0.
                text.append((card == null ? 0 : card.rank + card.suit * 13) + ",");
            }
            text.append(";");
        }
        GameStore.saveGame(text.toString(), gameName);
    }

    protected void restoreLayout() {
        // A saved game must exist. Field 0 is the clock, 1 the moves, 2 the score, 3 the recycles
        // and 4 the face-down counts. Fields 5..8 are the cells, stock, waste and reserve, and
        // 9..15 are the seven board groups.
        Vector fields = GameStore.split(GameStore.loadGame(gameName), ";");
        elapsedTime = Integer.parseInt((String) fields.elementAt(0));
        moves = Integer.parseInt((String) fields.elementAt(1));
        score = Integer.parseInt((String) fields.elementAt(2));
        recycleCount = Integer.parseInt((String) fields.elementAt(3));
        Vector counts = GameStore.split((String) fields.elementAt(4), ",");
        for (int i = 0; i < 7; i++) {
            faceDownCounts[i] = Integer.parseInt((String) counts.elementAt(i));
        }
        Vector cells = cardsOf((String) fields.elementAt(5));
        for (int i = 0; i < 4; i++) {
            foundationCells[i] = (Card) cells.elementAt(i);
        }
        stock = cardsOf((String) fields.elementAt(6));
        waste = cardsOf((String) fields.elementAt(7));
        reserve = cardsOf((String) fields.elementAt(8));
        Vector[] board = new Vector[7];
        for (int i = 0; i < 7; i++) {
            board[i] = cardsOf((String) fields.elementAt(9 + i));
        }
        // The restored board goes into the array for the running game, so the other two stay null
        // and the next saveGame picks this one.
        if (midlet.ruleIndex == 0) {
            tableau = board;
        } else if (midlet.ruleIndex == 1) {
            pyramid = board;
        } else {
            piles = board;
        }
    }

    /**
     * Turns one comma-terminated list back into Cards, keeping 0 as a null slot so positions are
     * kept, as with Pyramid's removed cards.
     */
    private Vector cardsOf(String text) {
        Vector cards = new Vector();
        Vector numbers = GameStore.split(text, ",");
        // The last piece of the split is the empty text after the final comma, so it is skipped.
        // An empty group "" splits into one empty piece and gives an empty Vector.
        for (int i = 0; i < numbers.size() - 1; i++) {
            int n = Integer.parseInt((String) numbers.elementAt(i));
            Card card = null;
            if (n != 0) {
                // This reverses the save numbering. For 38: (37 % 13) + 1 = 12 and 37 / 13 = 2,
                // which gives back the King of suit 2.
                card = new Card((n - 1) % 13 + 1, (n - 1) / 13);
                card.image = (Image) cardImages.get("" + n);
            }
            cards.addElement(card);
        }
        return cards;
    }
}
