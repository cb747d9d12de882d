/*
 * Plays each game in the emulator through its real key and pointer handlers, then checks the board
 * fields that CardCanvas keeps. state() flattens everything a save holds except the clock, so
 * comparing it before and after leaveAndResume proves that saving and restoring lose nothing.
 * Other tests cover deal sizes, Pyramid's pairs and taps, Yukon's moves and drops, New, the clock,
 * win statistics, info text spacing and themes. Several tests edit the dealt cards directly to set
 * up a move that a random deal might not offer.
 */
package solitaire.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import solitaire.Emulator;
import solitaire.Solitaire;
import solitaire.utils.Card;
import solitaire.utils.GameStore;

public class GamesTest {

    private final Solitaire midlet = Emulator.midlet();

    /** Starts a game as the menu does, new or resumed, and paints it once. */
    private CardCanvas start(int game, boolean fresh) {
        // Deleting the save makes startGame deal a new game instead of resuming one.
        if (fresh) {
            GameStore.deleteGame(Solitaire.GAMES[game]);
        }
        midlet.startGame(game);
        CardCanvas canvas = midlet.canvas;
        // Paints once into an off-screen 240x320 image, the size of the emulated screen.
        paint(canvas);
        return canvas;
    }

    private static void paint(CardCanvas canvas) {
        Image screen = Image.createImage(240, 320);
        if (canvas instanceof GolfCanvas) {
            ((GolfCanvas) canvas).paint(screen.getGraphics());
        } else if (canvas instanceof PyramidCanvas) {
            ((PyramidCanvas) canvas).paint(screen.getGraphics());
        } else {
            ((YukonCanvas) canvas).paint(screen.getGraphics());
        }
    }

    private static void key(CardCanvas canvas, int keyCode) {
        if (canvas instanceof GolfCanvas) {
            ((GolfCanvas) canvas).keyPressed(keyCode);
        } else if (canvas instanceof PyramidCanvas) {
            ((PyramidCanvas) canvas).keyPressed(keyCode);
        } else {
            ((YukonCanvas) canvas).keyPressed(keyCode);
        }
    }

    private static Vector[] board(CardCanvas c) {
        return c.tableau != null ? c.tableau : c.pyramid != null ? c.pyramid : c.piles;
    }

    private static String cards(Vector v) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            Card card = (Card) v.elementAt(i);
            s.append(card == null ? "-" : card.rank + "/" + card.suit).append(' ');
        }
        return s.append('|').toString();
    }

    /** Everything a saved game must bring back, but the clock */
    private static String state(CardCanvas c) {
        // elapsedTime is left out because the clock keeps ticking between saving and resuming.
        StringBuffer s = new StringBuffer(c.moves + " " + c.score + " " + c.recycleCount + " |");
        for (int i = 0; i < 7; i++) {
            s.append(cards(board(c)[i])).append(c.faceDownCounts[i]);
        }
        for (int i = 0; i < 4; i++) {
            s.append(c.foundationCells[i] == null ? "-" : c.foundationCells[i].rank + "/" + c.foundationCells[i].suit);
        }
        return s + cards(c.stock) + cards(c.waste) + cards(c.reserve);
    }

    /** Leaves the game with the Menu key, then starts it again from the menu. */
    private CardCanvas leaveAndResume(CardCanvas canvas) {
        key(canvas, -6);
        assertSame(midlet.menu, Emulator.current());
        return start(midlet.ruleIndex, false);
    }

    @Test
    public void eachNewDealHasItsPilesAndAllCards() {
        // Expected sizes of the seven piles and then the stock for Golf, Pyramid and Yukon,
        // matching dealCards.
        int[][] sizes = {{5, 5, 5, 5, 5, 5, 5, 17}, {1, 2, 3, 4, 5, 6, 7, 24}, {1, 6, 7, 8, 9, 10, 11, 0}};
        for (int game = 0; game < 3; game++) {
            CardCanvas c = start(game, true);
            Hashtable seen = new Hashtable();
            for (int i = 0; i < 8; i++) {
                Vector pile = i < 7 ? board(c)[i] : c.stock;
                assertEquals(sizes[game][i], pile.size());
                for (int j = 0; j < pile.size(); j++) {
                    Card card = (Card) pile.elementAt(j);
                    seen.put(card.rank + "/" + card.suit, card);
                }
            }
            // 52 distinct rank/suit keys show that each deal holds the whole deck once.
            assertEquals(52, seen.size());
            assertEquals(0, c.moves);
        }
        for (int i = 0; i < 7; i++) {
            // This checks the last canvas started, which is Yukon's, whose deal starts with 0..6
            // face-down cards.
            assertEquals(i, midlet.canvas.faceDownCounts[i]);
        }
    }

    @Test
    public void golfMovesCountAndResume() {
        CardCanvas c = start(0, true);
        // Down puts the cursor on the stock.
        key(c, -2);
        int col = -1;
        for (int draws = 1; col == -1; draws++) {
            // Each fire turns one stock card, and in Golf that counts as a move and a point.
            key(c, -5);
            assertEquals(17 - draws, c.stock.size());
            assertEquals(draws, c.moves);
            assertEquals(draws, c.score);
            Card top = (Card) c.waste.lastElement();
            for (int i = 0; i < 7 && col == -1; i++) {
                int rank = ((Card) c.tableau[i].lastElement()).rank;
                // A difference of 1 is an adjacent rank, and 12 is the Ace (13) and Two (1) wrap,
                // so this column's last card can be played.
                if (Math.abs(rank - top.rank) == 1 || Math.abs(rank - top.rank) == 12) {
                    col = i;
                }
            }
        }
        int moves = c.moves;
        Object card = c.tableau[col].lastElement();
        ((GolfCanvas) c).pointerPressed(2 + 34 * col + 10, 100);
        assertSame(card, c.waste.lastElement());
        assertEquals(4, c.tableau[col].size());
        assertEquals(moves + 1, c.moves);
        assertEquals(moves + 1, c.score);
        assertEquals(state(c), state(leaveAndResume(c)));
    }

    @Test
    public void pyramidResumesRemovedCardsExactly() {
        CardCanvas c = start(1, true);
        // A King can be removed on its own. It is put at the bottom-left card, where the cursor
        // starts.
        c.pyramid[6].setElementAt(new Card(Card.KING, 3), 0);
        key(c, -5);
        assertEquals(null, c.pyramid[6].elementAt(0));
        assertEquals(1, c.score);
        assertEquals(1, c.moves);
        key(c, -2);
        key(c, -5);
        // After Down, Fire turns one card of the 24-card stock.
        assertEquals(23, c.stock.size());
        assertEquals(state(c), state(leaveAndResume(c)));
    }

    @Test
    public void pyramidRemovesTwoCardsThatMakeThirteen() {
        CardCanvas c = start(1, true);
        for (int n = 0; n < 2; n++) {
            // In Card's numbering rank 1 is a Two and rank 10 a Jack, which add up to 13 in
            // Pyramid.
            Card card = new Card(n == 0 ? 1 : 10, n);
            card.image = (Image) c.cardImages.get("" + (card.rank + card.suit * 13));
            c.pyramid[6].setElementAt(card, n);
        }
        key(c, -5);
        key(c, -4);
        key(c, -5);
        key(c, -4);
        // Gives the removal time to finish before the cards are checked.
        Emulator.pause(600);
        assertEquals(null, c.pyramid[6].elementAt(0));
        assertEquals(null, c.pyramid[6].elementAt(1));
        assertTrue(c.pyramid[6].elementAt(2) != null);
        assertEquals(2, c.score);
        // Removing the pair scores a point per card but counts as a single move.
        assertEquals(1, c.moves);
    }

    @Test
    public void aPyramidTapHitsTheCardDrawnThere() {
        PyramidCanvas c = (PyramidCanvas) start(1, true);
        // Clearing rows 2..6 uncovers row 1, so its cards can be picked.
        for (int row = 2; row < 7; row++) {
            for (int i = 0; i <= row; i++) {
                c.pyramid[row].setElementAt(null, i);
            }
        }
        Card card = new Card(5, 0);
        card.image = (Image) c.cardImages.get("5");
        c.pyramid[1].setElementAt(card, 1);
        // The tap must select the row 1 card drawn under (150, 60).
        c.pointerPressed(150, 60);
        assertEquals(1, c.selectedRow);
        assertEquals(1, c.selectedIndex);
    }

    @Test
    public void pyramidKeysWorkAfterATapOnNoPlayableCard() {
        PyramidCanvas c = (PyramidCanvas) start(1, true);
        // A tap on no playable card must not leave the keys stuck: Up then puts the cursor on row
        // 6, first card.
        c.pointerPressed(5, 100);
        key(c, -1);
        assertEquals(6, c.selectedPile);
        assertEquals(0, c.cursorIndex);
        c.pointerPressed(120, 25);
        key(c, -5);
        assertEquals(-1, c.selectedIndex);
        // The top card is still covered, so picking it is refused and it stays in place.
        assertTrue(c.pyramid[0].elementAt(0) != null);
    }

    @Test
    public void yukonTurnsUpAFaceDownCardAndResumes() {
        CardCanvas c = start(2, true);
        Card target = (Card) c.piles[2].lastElement();
        // The card one rank below the target is made the opposite colour. Below a Two (rank 1)
        // comes the Ace (13).
        int rank = target.rank == 1 ? Card.ACE : target.rank - 1;
        // Index 1 is pile 1's lowest face-up card. Moving it carries all five face-up cards,
        // taking pile 2 from 7 to 12 and leaving one face-down card that is then turned up.
        c.piles[1].setElementAt(new Card(rank, 1 - target.color), 1);
        key(c, -4);
        for (int i = 0; i < 4; i++) {
            // Each Up lifts one more card of the pile, so four presses lift five cards.
            key(c, -1);
        }
        key(c, -5);
        key(c, -4);
        key(c, -5);
        assertEquals(1, c.piles[1].size());
        assertEquals(0, c.faceDownCounts[1]);
        assertEquals(12, c.piles[2].size());
        assertEquals(1, c.moves);
        // A move between piles counts as a move but scores nothing; only foundation cards score.
        assertEquals(0, c.score);
        assertEquals(state(c), state(leaveAndResume(c)));
    }

    @Test
    public void anIllegalYukonMoveChangesNothing() {
        CardCanvas c = start(2, true);
        Card card = (Card) c.piles[0].elementAt(0);
        // Pile 3's top becomes a copy of pile 0's card. Same rank means pile 0's card cannot go
        // there.
        c.piles[3].setElementAt(new Card(card.rank, card.suit), c.piles[3].size() - 1);
        String before = state(c);
        key(c, -5);
        key(c, -4);
        key(c, -4);
        key(c, -4);
        key(c, -5);
        assertEquals(before, state(c));
        assertTrue(c.invalidMove);
        // invalidMove is cleared about a second after the refused move, so 1.3 seconds is enough.
        Emulator.pause(1300);
        assertFalse(c.invalidMove);
    }

    @Test
    public void aYukonCardDroppedRightOfTheFoundationsGoesBack() {
        YukonCanvas c = (YukonCanvas) start(2, true);
        Object card = c.piles[6].lastElement();
        // Drags pile 6's top card and drops it right of the foundations, where nothing takes it.
        // The pile must keep all 11 cards.
        c.pointerPressed(214, 200);
        c.pointerDragged(150, 150);
        c.pointerReleased(220, 100);
        assertEquals(11, c.piles[6].size());
        assertSame(card, c.piles[6].lastElement());
    }

    @Test
    public void newDealsAnotherGameAndDropsTheSave() {
        CardCanvas c = start(0, true);
        key(c, -2);
        key(c, -5);
        key(c, -7);
        CardCanvas next = midlet.canvas;
        assertNotSame(c, next);
        assertTrue(next instanceof GolfCanvas);
        assertEquals(0, next.moves);
        // New deals from a fresh seed, so the first two columns are expected to differ.
        assertFalse(cards(c.tableau[0]).equals(cards(next.tableau[0])) && cards(c.tableau[1]).equals(cards(next.tableau[1])));
    }

    @Test
    public void theClockRunsOnlyWhileTheGameIsShownAndNotWon() {
        CardCanvas c = start(1, false);
        int time = c.elapsedTime;
        Emulator.pause(2200);
        // Over 2.2 seconds at least one tick must have landed.
        assertTrue(c.elapsedTime >= time + 1);
        key(c, -6);
        time = c.elapsedTime;
        Emulator.pause(1500);
        // After Menu, the left game's clock must not move.
        assertEquals(time, c.elapsedTime);
    }

    @Test
    public void aWonGameKeepsItsStatisticsAndLeavesNoSave() {
        CardCanvas c = start(0, true);
        key(c, -2);
        key(c, -5);
        Card top = (Card) c.waste.lastElement();
        // The single remaining card is one rank above the waste top, with an Ace (13) followed by
        // a King (12), so one tap clears the board and wins.
        Card last = new Card(top.rank == 13 ? 12 : top.rank + 1, 0);
        last.image = top.image;
        for (int i = 0; i < 7; i++) {
            c.tableau[i].removeAllElements();
        }
        c.tableau[0].addElement(last);
        int wins = GameStore.getWins("Golf");
        c.elapsedTime = 42;
        ((GolfCanvas) c).pointerPressed(10, 100);
        assertTrue(c.won);
        assertEquals(52, c.score);
        // The statistics are checked after this paint.
        paint(c);
        assertEquals(wins + 1, GameStore.getWins("Golf"));
        assertEquals(42, GameStore.bestTime("Golf"));
        Calendar now = Calendar.getInstance();
        // Scores are stored with the date as day/month/year.
        String date = now.get(Calendar.DATE) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        assertTrue(GameStore.loadStat("Golf").endsWith("52 " + date + ","));
        assertFalse(GameStore.hasSavedGame("Golf"));
        Emulator.pause(1500);
        // A won game's clock stays at its winning time.
        assertEquals(42, c.elapsedTime);
    }

    @Test
    public void aFullScreenInfoSpacesItsLinesEvenly() {
        Image screen = Image.createImage(240, 320);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 20; i++) {
            text.append("Solitaire ");
        }
        UiWidgets.drawInfoFill(screen.getGraphics(), start(0, false), text.toString().trim());
        int[] row = new int[220];
        Vector tops = new Vector();
        boolean inText = false;
        // Scans rows 6..313 at x 10..229 and notes the first row of each band holding non-black
        // pixels. Each band is one line of text.
        for (int y = 6; y < 314; y++) {
            screen.getRGB(row, 0, 220, 10, y, 220, 1);
            boolean lit = false;
            for (int x = 0; x < 220; x++) {
                lit |= (row[x] & 0xffffff) != 0;
            }
            if (lit && !inText) {
                tops.addElement(new Integer(y));
            }
            inText = lit;
        }
        assertTrue(tops.size() >= 4);
        // Every gap between line tops must equal the first gap.
        int step = ((Integer) tops.elementAt(1)).intValue() - ((Integer) tops.elementAt(0)).intValue();
        for (int i = 2; i < tops.size(); i++) {
            assertEquals(step, ((Integer) tops.elementAt(i)).intValue() - ((Integer) tops.elementAt(i - 1)).intValue());
        }
    }

    @Test
    public void aThemePickedInTheMenuReachesTheGame() throws Exception {
        // Opens the theme list at the current theme, index 0 here. Two Downs and Fire then pick
        // theme 2.
        midlet.menu.selected = 3;
        midlet.menu.keyPressed(-5);
        midlet.menu.keyPressed(-2);
        midlet.menu.keyPressed(-2);
        midlet.menu.keyPressed(-5);
        assertEquals(2, midlet.themeIndex);
        int[] theme = new int[1], shown = new int[1];
        Image.createImage("/s3_back.jpg").getRGB(theme, 0, 1, 0, 0, 1, 1);
        start(0, false).backImage.getRGB(shown, 0, 1, 0, 0, 1, 1);
        // The game's background is compared by its top-left pixel with the image for theme 2.
        assertEquals(theme[0], shown[0]);
        // Puts the default theme back for the other tests.
        midlet.themeIndex = 0;
    }
}
