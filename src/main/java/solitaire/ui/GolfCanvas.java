/*
 * Runs the Golf solitaire board: seven tableau columns, a face-down stock and a single-card waste,
 * drawn on a full-screen canvas and driven by keys and taps. The constructor either restores a
 * saved layout or deals from the settings seed, then attaches images to the tableau cards. paint
 * redraws everything from the shared pile fields plus the cursor state: zone 0 means the columns,
 * and zone 1 means the stock/waste row, where cursor 0 is the stock and cursor 1 the waste. Key
 * and pointer handlers set selected and call drawFromStock or moveToWaste. Those animate the card
 * synchronously through repaint and serviceRepaints, then push it onto the waste, refresh the
 * piles and check for a win.
 */
package solitaire.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import solitaire.Solitaire;
import solitaire.utils.Card;
import solitaire.utils.GameStore;

public final class GolfCanvas extends CardCanvas {

    /**
     * overlayImage is the highlight drawn over the card under the cursor and over a card in
     * flight; emptySlotImage marks an empty waste slot.
     */
    Image    overlayImage = null, emptySlotImage = null;

    /**
     * Set on every unfrozen paint to the Graphics that paint received.
     */
    Graphics graphics;

    /**
     * paint reads these while an animation runs: flying draws flyImage with the highlight for a
     * column-to-waste move, and dealing draws it plain for a stock draw.
     */
    boolean  flying = false, dealing;

    /**
     * Current top-left corner of the card in flight, advanced once per animation frame.
     */
    int      flyX   = 0, flyY = 0;

    /**
     * flyImage is the frame drawn at flyX/flyY; card2Image and card3Image are the intermediate
     * turn-over frames shown while dealing from the stock.
     */
    Image    flyImage, card2Image, card3Image;


    /**
     * Baseline y of the stock and waste row, which are drawn bottom-anchored. paint sets it to 260
     * and the animations aim at it, so it is 0 until the first paint.
     */
    int      tableauY = 0;

    /**
     * Taps are ignored while this is true; both animation methods set it false when they finish.
     */
    boolean  busy   = false;

    public GolfCanvas(Solitaire midlet, Display display) {
        super(midlet, display);
        setFullScreenMode(true);
        columnGap = 2;
        columnWidth = 32;
        cardStep = 24;
        // The next row lies below the seventh card row (row index 6 starts at 28 + 24*6 = 172),
        // with 49 added: 172 + 49 = 221.
        rowY[0] = 28 + cardStep * 6 + 49;
        System.out.println("Golf");
        cardImages = GameStore.loadCardImages(2);
        if (GameStore.hasSavedGame("Golf")) {
            System.out.println("True");
            fresh = false;
            restoreLayout();
        } else {
            System.out.println("false");
            // Element 0 of the deal holds the seven column vectors and element 1 the stock;
            // startTime keeps only the low 32 bits of the millisecond clock.
            saved = GameStore.dealCards(Settings.getSeed(), 5); //game 5 is Golf
            stock = (Vector) saved.elementAt(1);
            tableau = (Vector[]) saved.elementAt(0);
            refreshPiles();
            startTime = (int) System.currentTimeMillis();
        }

        // Fetch card images
        try {
            // The theme index is zero-based, so theme 0 loads files prefixed s1. An IOException
            // from any of these loads skips the rest of the block, including the card image
            // lookups below.
            backImage = Image.createImage("/" + "s" + (midlet.themeIndex + 1) + "_back.jpg");
            cardBack = Image.createImage("/cards/2" + "/s" + (midlet.themeIndex + 1) + "_card.png");
            emptySlotImage = Image.createImage("/cards/2/xCard.png");
            overlayImage = Image.createImage("/cards/2/color_overlay2.png");
            card2Image = Image.createImage("/cards/2" + "/s" + (midlet.themeIndex + 1) + "_card2.png");
            card3Image = Image.createImage("/cards/2" + "/s" + (midlet.themeIndex + 1) + "_card3.png");
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < tableau[i].size(); j++) {
                    try {
                        Card c = (Card) tableau[i].elementAt(j);
                        // Card images are keyed by rank + suit*13 as a string, for example rank 5
                        // of suit 2 gives "31". A failure for one card is logged and the loop
                        // carries on.
                        String name = "" + (c.rank + (c.suit * 13));
                        c.image = (Image) cardImages.get(name);
                    } catch (Exception e) {
                        System.out.println("IOException Loading CARD IMAGES" + e);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("IOException LOADING other images");
        }
    }

    /**
     * Plays the shuffle sound on the first paint while elapsedTime is below 3, and stops it on the
     * third paint. The board is drawn only when not frozen, but the HUD, the win banner and the
     * orientation warning are drawn every time.
     */
    protected final void paint(Graphics g) {
        if (paintCount == 1 && elapsedTime < 3) {
            int music = GameStore.soundSetting();
            System.out.println("Solitaire9in1 Music is " + music);

            if (music == 1) {
                try {
                    InputStream is = getClass().getResourceAsStream("/shuffle.wav");
                    musicPlayer = Manager.createPlayer(is, "audio/X-wav");
                    musicPlayer.start();
                } catch (IOException ex) {} catch (Exception e) {}
            }
        }
        if (paintCount == 3 && musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception e) {}
        }
        paintCount++;
        // Done once, on the first paint, using that paint's Graphics.
        if (!imagesLoaded) {
            UiWidgets.loadImages();
            imagesLoaded = true;
            layoutBoard(g);
        }
        if (!frozen) {
            graphics = g;
            screenWidth = getWidth();
            screenHeight = getHeight();

            // Clear background
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(125, 125, 124);
            g.drawImage(backImage, 0, 16, Graphics.TOP | Graphics.LEFT);

            drawTableau(g);
            // The stock/waste baseline is fixed at 260 whatever the screen height; drawStock
            // copies it into rowY[1] for tap hit-testing.
            tableauY = 260;
            drawStock(g, tableauY);
            drawWaste(g, tableauY);

            // The moved card is drawn with the highlight, and the dealt card without it.
            if (flying) {
                g.drawImage(flyImage, flyX, flyY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(overlayImage, flyX, flyY, Graphics.TOP | Graphics.LEFT);
            } else if (dealing) {
                g.drawImage(flyImage, flyX, flyY, Graphics.TOP | Graphics.LEFT);
            }
            if (infoText != null) {
                UiWidgets.drawInfoBottom(g, this, infoText);
            }
            UiWidgets.drawStatusBar(g, this, elapsedTime, moves, score);
        }
        drawHud(g);
        if (won) {
            UiWidgets.drawInfoBottom(g, this, "Conratulations! You have won!");
        }
        // Drawn last, so the warning covers the board whenever width exceeds height.
        if (getWidth() > getHeight()) {
            UiWidgets.drawInfoFill(g, this, "Landscape view is not supported. Please switch back to Portrait view.");
        }
    }

    protected final void hideNotify() {
        pauseTimer();
    }

    protected final void showNotify() {
        resumeTimer();
    }

    /**
     * Column i is drawn at x = 2 + 2i + 32i and card j at y = 28 + 24j, so column 3, card 4 lands
     * at (104, 124). In zone 0 the highlight goes on the last card of the cursor column.
     */
    private void drawTableau(Graphics g) {
        for (int i = 0; i < 7; i++) {

            for (int j = 0; j < tableau[i].size(); j++) {
                g.drawImage(((Card) tableau[i].elementAt(j)).image, 2 + 2 * i + columnWidth * i,
                    28 + cardStep * j, Graphics.TOP | Graphics.LEFT);
                if (zone == 0 && cursor == i && j == tableau[i].size() - 1) {
                    g.drawImage(overlayImage, 2 + 2 * i + columnWidth * i, 28 + cardStep * j,
                        Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Stacks face-down cards 3 px apart from x = width/2 - 83, bottom-anchored at y, so the last
     * drawn card is the top one. On a 240-px screen with 10 cards, the top card sits at x = 37 +
     * 27 = 64.
     */
    private void drawStock(Graphics g, int y) {
        int startX = (screenWidth / 2) - 51 - 32;
        for (int i = 0; i < stock.size(); i++) {
            if (stock.size() != 0) {
                g.drawImage(cardBack, startX + (i * 3), y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (zone == 1 && cursor == 0 && stock.size() != 0) {
            g.drawImage(overlayImage, startX + ((stock.size() - 1) * 3), y, Graphics.BOTTOM | Graphics.LEFT);
        }
        // pointerPressed compares tap y against this value.
        rowY[1] = y;
    }

    /**
     * Draws the waste at x = width/2 + 32, and a null element shows the empty slot. Later cards
     * would fan 12 px left and 18 px down per index, but the animations drop the oldest element
     * after each push whenever more than one remains. The highlight is drawn when zone is 1 and
     * cursor is 1.
     */
    private void drawWaste(Graphics g, int y) {
        if (waste.size() != 0) {
            for (int i = 0; i < waste.size(); i++) {
                if (waste.elementAt(i) == null) {
                    g.drawImage(emptySlotImage, (screenWidth / 2) + 32, y, Graphics.BOTTOM | Graphics.LEFT);
                    if (zone == 1 && cursor == 1) {
                        g.drawImage(overlayImage, (screenWidth / 2) + 32, y, Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else {
                    g.drawImage(((Card) waste.elementAt(i)).image, ((screenWidth / 2) + 32) - i * 12, y + (i * 18),
                        Graphics.BOTTOM | Graphics.LEFT);
                    if (zone == 1 && cursor == 1 && i == waste.size() - 1) {
                        g.drawImage(overlayImage, ((screenWidth / 2) + 32) - i * 12, y + (i * 18),
                            Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }
        } else {
            g.drawImage(emptySlotImage, (screenWidth / 2) + 32, y, Graphics.BOTTOM | Graphics.LEFT);
            if (zone == 1 && cursor == 1) {
                g.drawImage(overlayImage, (screenWidth / 2) + 32, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Acts on the key code according to the current zone and then passes the code on to handleKey,
     * unless one of the early returns fires first. pointerHeld stays set only when a tap forwarded
     * code -6 or -7.
     */
    public final synchronized void keyPressed(int keyCode) {
        if ((keyCode != -6 && keyCode != -7) || !pointerHeld) {
            pointerHeld = false;
        }
        // After a win every code except -6 is dropped here, before handleKey.
        if (won && keyCode != -6) {
            return;
        }

        // In zone 1 with cursor 0 this draws from the stock; in zone 0 it tries to move the top
        // card of the cursor column to the waste.
        if (keyCode == -5) {
            fresh = false;
            if (zone == 1 && cursor == 0) {
                drawFromStock();
                repaint();
            } else if (zone == 0) {
                System.out.println("k1");
                selected = cursor;
                moveToWaste();
                System.out.println("k2");
                // Move cursor to next non-empty column, else to last non-empty column

                if (tableau[cursor].size() == 0) {
                    repaint();
                    // If the move emptied the column, search right from column 3 for a non-empty
                    // one, and if columns 3 to 6 are all empty, search left from column 3.
                    // Example: with only column 1 non-empty, the first loop runs k up to 7 and the
                    // second stops at k = 1.
                    cursor = 3;
                    System.out.println("k3");
                    int k = cursor;
                    while (k < 7 && tableau[k].size() == 0) {
                        System.out.println("k4 " + k);
                        k++;
                        cursor = k;
                    }
                    if (k == 7 && tableau[6].size() == 0) {
                        k = 3;
                        while (k >= 0 && tableau[k].size() == 0) {
                            System.out.println("k4 " + k);
                            k--;
                            cursor = k;
                        }
                    }
                    System.out.println("k5");

                }

                repaint();

            }
        } else if (keyCode == -4) {
            if (zone == 0) {
                // Moves right, skipping empty columns but never past column 6, and wraps from
                // column 6 to column 0, skipping forward the same way. In the stock row the key
                // returns to the columns instead.
                if (cursor < 6) {
                    cursor++;
                    int k = cursor;
                    while (tableau[k].size() == 0 && k < 6) {
                        k++;
                        cursor = k;
                    }
                } else {
                    cursor = 0;
                    int k = cursor;
                    while (tableau[k].size() == 0 && k < 6) {
                        k++;
                        cursor = k;
                    }
                }
            } else {
                --zone;
                cursor = 3;
                resetSelection();
            }
            repaint();
        } else if (keyCode == -3) {

            // Mirror of the rightward move: skips empty columns leftwards, stops at column 0, and
            // wraps from 0 to 6.
            if (zone == 0) {
                if (cursor > 0) {
                    cursor--;
                    int k = cursor;
                    while (tableau[k].size() == 0 && k > 0) {
                        k--;
                        cursor = k;
                    }
                } else {
                    cursor = 6;
                    int k = cursor;
                    while (tableau[k].size() == 0 && k > 0) {
                        k--;
                        cursor = k;
                    }
                }
            } else {
                --zone;
                cursor = 3;
                resetSelection();
            }
            repaint();
        } else if (keyCode == -1) {
            // The cursor is recentred on column 3 even when already in zone 0, where it is not
            // re-checked for emptiness.
            cursor = 3;
            if (zone > 0) {
                System.out.println("Here@1");
                --zone;
                resetSelection();
                repaint();
            }
        } else if (keyCode == -2) {

            // With an empty stock the lower row cannot be entered, and the key also skips
            // handleKey.
            if (stock.size() == 0) {
                return;
            }

            // Toggles between the columns (cursor 3, adjusted by resetSelection) and the stock
            // (cursor 0).
            if (zone == 1) {
                --zone;
                cursor = 3;
                resetSelection();
            } else if (zone < 1) {
                ++zone;
                cursor = 0;
            } else {
                zone = 0;
                int w = 0;
                while (tableau[w].size() == 0 && w < 7) {
                    w++;
                    cursor = w;
                }

            }
            repaint();
        }
        // Also reached for -6 and -7, which have no branch above.
        handleKey(keyCode);
        repaint();
    }

    /**
     * Precondition: the waste and the selected column are non-empty, as moveToWaste checks first.
     * A null waste top, shown as the empty slot, blocks the move.
     */
    private boolean canMoveWaste() {
        if (waste.elementAt(waste.size() - 1) == null) {
            return false;
        }
        return isSequential( (Card) waste.elementAt(waste.size() - 1),
                            (Card) tableau[selected].elementAt(tableau[selected].size() - 1));
    }

    /**
     * Ranks must differ by exactly one in either direction, so 7 onto 6 or 8 passes while 7 onto 7
     * or 9 fails. The ace and two cases are accepted explicitly, and no other wrap-around is
     * tested.
     */
    private static boolean isSequential(Card newCard, Card oldCard) {
        if (newCard.rank == oldCard.rank + 1 || newCard.rank == oldCard.rank - 1) {
            return true;
        }
        if (newCard.rank == Card.ACE && oldCard.rank == Card.TWO) {
            return true;
        }
        if (newCard.rank == Card.TWO && oldCard.rank == Card.ACE) {
            return true;
        }
        return false;
    }

    /**
     * Key releases have no effect.
     */
    public final void keyReleased(int keyCode) {

    }

    /**
     * Hit-tests a tap. The bottom 40 px act as the two soft keys (left or right 80 px), y below
     * 211 picks a column, and the row up to rowY[1] + 10 either draws from the stock or highlights
     * the waste. Taps lower than that row but above the soft-key strip do nothing.
     */
    protected final void pointerPressed(int x, int y) {
        pointerHeld = true;

        if (busy) return;

        if (y > (screenHeight - 30 - 10)) {
            if (x < 80) {
                keyPressed(-6);
            } else if (x > (screenWidth - 80)) {
                keyPressed(-7);
            }
            return;
        } else if (stock.size() == 0 && tableauEmpty()) {
            won = true;
            repaint();
            return;
        } else if (y < 260 - 49) {
            System.out.println("LESS Than y " + y + " " + 260);
            // Column n covers x below 2 + 34(n+1), giving limits of 36, 70, 104 and so on up to
            // 240. A tap further right reaches moveToWaste with selected left as it was.
            if (x < 2 + columnGap * 1 + columnWidth * 1) {
                cursor = 0;
                zone = 0;
                selected = 0;
            } else if (x < 2 + columnGap * 2 + columnWidth * 2) {
                cursor = 1;
                zone = 0;
                selected = 1;
            } else if (x < 2 + columnGap * 3 + columnWidth * 3) {
                cursor = 2;
                zone = 0;
                selected = 2;
            } else if (x < 2 + columnGap * 4 + columnWidth * 4) {
                cursor = 3;
                zone = 0;
                selected = 3;
            } else if (x < 2 + columnGap * 5 + columnWidth * 5) {
                cursor = 4;
                zone = 0;
                selected = 4;
            } else if (x < 2 + columnGap * 6 + columnWidth * 6) {
                cursor = 5;
                zone = 0;
                selected = 5;
            } else if (x < 2 + columnGap * 7 + columnWidth * 7) {
                cursor = 6;
                zone = 0;
                selected = 6;
            } else {
                moveToWaste();
                repaint();
                return;
            }
            // A column tap selects and moves in one step: the column's top card goes to the waste
            // if its rank is one away from the waste card.
            moveToWaste();
            repaint();
            return;
        } else if (y < rowY[1] + 10) {

            // The expression reduces to screenWidth / 2: the left half draws from the stock and
            // the right half only highlights the waste.
            if (x < (screenWidth / 2) - 32 + 32) {
                zone = 1;
                cursor = 0;
                drawFromStock();
                repaint();
                return;
            } else {
                zone = 1;
                cursor = 1;
            }
        }
    }

    /**
     * Takes the first stock element, loads its face image and flies it from the stock to the
     * waste, adding 1 to score per draw. Once the stock is empty the cursor returns to the
     * columns, and selected always ends at -1.
     */
    private void drawFromStock() {
        fresh = false;
        if (stock.size() != 0) {
            score++;
            // Both branches do the same work; only the order of the image load and the removal
            // differs.
            if (waste.size() == 1) {

                Card card = (Card) stock.elementAt(0);
                try {
                    card.image = Image.createImage("/cards/2/" + (card.rank + (card.suit * 13)) + ".png");
                } catch (IOException ex) {
                    System.out.println("IOException " + ex);
                }
                stock.removeElementAt(0);

                // The start x uses the stock size after removal: with 10 cards left on a 240-px
                // screen it is 120 - 32 - 7*3 = 67. Both ends share the y that puts the card's
                // bottom on tableauY.
                animateDealCard(card, (screenWidth / 2) - 32 - (17 - stock.size()) * 3,
                    tableauY - card.image.getHeight(),
                    (screenWidth / 2) + 32, tableauY - card.image.getHeight());
            } else {
                Card card;
                card = (Card) stock.elementAt(0);
                stock.removeElementAt(0);
                try {
                    card.image = Image.createImage("/cards/2/" + (card.rank + (card.suit * 13)) + ".png");
                } catch (IOException ex) {
                    System.out.println("IOException " + ex);
                }
                animateDealCard(card, (screenWidth / 2) - 32 - (17 - stock.size()) * 3,
                    tableauY - card.image.getHeight(),
                    (screenWidth / 2) + 32, tableauY - card.image.getHeight());
            }
        }
        if (stock.size() == 0) {
            cursor = 3;
            resetSelection();
            repaint();
        }

        selected = -1;
        // Requests a collection after the new image allocation.
        System.gc();
    }

    /**
     * Does nothing unless a column is selected, that column has a card and the waste has an
     * element. Even then the top card moves only when canMoveWaste accepts it, and selected is
     * cleared in every case.
     */
    private void moveToWaste() {

        if (selected == -1 || tableau[selected].size() == 0 ||
            waste.size() == 0) {} else if (canMoveWaste()) {
            Card card;
            card = (Card) tableau[selected].elementAt(tableau[selected].size() - 1);
            tableau[selected].removeElementAt(tableau[selected].size() - 1);
            score++;

            // The start y is computed after removal, so size() equals the card's old row index,
            // which is where it was drawn.
            animateMoveCard(card,
                            2 + 2 * selected + columnWidth * selected,
                            28 + cardStep * tableau[selected].size(),
                            (screenWidth / 2) + 32,
                            tableauY - card.image.getHeight());
        }

        selected = -1;
    }

    //// FLYING CARD STUFF

    private void animateMoveCard(Card card, int x1, int y1, int xEnd, int yEnd) {
        // Plays the flip sound when the stored setting is 1 and soundOn is set, closing any player
        // still open first; sound errors are swallowed.
        int music = GameStore.soundSetting();
        if (music == 1 && soundOn) {
            try {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.close();
                    musicPlayer = null;
                }
                InputStream is = getClass().getResourceAsStream("/cardMultipleFlip.wav");
                musicPlayer = Manager.createPlayer(is, "audio/X-wav");
                musicPlayer.start();
            } catch (IOException ex) {} catch (Exception e) {}
        }
        selected = -1;
        int i = 0;

        // The path is split into steps equal integer moves, and the remainder left by truncated
        // division is applied to the start so the card ends exactly on the target. If steps were 8
        // and xDiff 100, changeX would be 12 with remainder 4; for xDiff -100 they would be -12
        // and -4.
        int yDiff = (yEnd - y1);
        int xDiff = (xEnd - x1);
        int changeY = yDiff / steps;
        int changeX = xDiff / steps;
        int yDiffRemainder = yDiff - (changeY * steps);
        int xDiffRemainder = xDiff - (changeX * steps);

        x1 += xDiffRemainder;
        y1 += yDiffRemainder;

        flyX = x1;
        flyY = y1;

        flyImage = card.image;
        flying = true;

        // Each frame is painted synchronously by serviceRepaints before sleeping stepDelay. The
        // animation therefore blocks the caller, including the synchronized keyPressed, until the
        // card lands.
        while (i < steps) {
            flyX += changeX;
            flyY += changeY;

            repaint();

            serviceRepaints();
            try {
                Thread.sleep(stepDelay);
            } catch (Exception e) {
                System.out.println("Sleep exception");
            }
            i++;
        }

        flying = false;

        // The waste keeps its newest card: after the push the oldest element is dropped whenever
        // more than one remains.
        waste.addElement(card);
        if (waste.size() > 1) {
            waste.removeElementAt(0);
        }

        refreshPiles();

        // The repaint region spans from one card width left of the landing spot to three right,
        // and from one card height above to two below.
        repaint(flyX - flyImage.getWidth(), flyY - flyImage.getHeight(), flyImage.getWidth() * 4, flyImage.getHeight() * 3);

        // checkWin itself sets won and records stats on success.
        if (checkWin()) {
            won = true;
            repaint();
        }

        busy = false;
    }

    private void animateDealCard(Card card, int x1, int y1, int xEnd, int yEnd) {
        int music = GameStore.soundSetting();
        if (music == 1 && soundOn) {
            try {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.close();
                    musicPlayer = null;
                }
                InputStream is = getClass().getResourceAsStream("/cardMultipleFlip.wav");
                musicPlayer = Manager.createPlayer(is, "audio/X-wav");
                musicPlayer.start();
            } catch (IOException ex) {} catch (Exception e) {}
        }
        selected = -1;

        int i = 0;

        int yDiff = (yEnd - y1);
        int xDiff = (xEnd - x1);
        int changeY = yDiff / steps;
        int changeX = xDiff / steps;
        int yDiffRemainder = yDiff - (changeY * steps);
        int xDiffRemainder = xDiff - (changeX * steps);

        x1 += xDiffRemainder;
        y1 += yDiffRemainder;

        flyX = x1;
        flyY = y1;

        // Starts face-down, switches to the two turn-over frames at frames 2 and 4, and shows the
        // face at frame 6. If steps is 6 or less, the face is never shown in flight.
        flyImage = cardBack;

        dealing = true;

        while (i < steps) {
            // Show the card turning over during the first frames
            if (i == 2) {
                flyImage = card2Image;
            }
            if (i == 4) {
                flyImage = card3Image;
            }
            if (i == 6) {
                flyImage = card.image;
            }

            flyX += changeX;
            flyY += changeY;

            repaint();

            serviceRepaints();
            try {
                Thread.sleep(stepDelay);
            } catch (Exception e) {
                System.out.println("Sleep exception");
            }
            i++;
        }

        dealing = false;

        // Same waste rule as the column move, followed by a full repaint instead of a partial one.
        waste.addElement(card);
        if (waste.size() > 1) {
            waste.removeElementAt(0);
        }

        refreshPiles();

        repaint();

        if (checkWin()) {
            won = true;
            repaint();
        }

        busy = false;

    }


    /**
     * True only when all seven columns are empty; the caller checks the stock separately.
     */
    private boolean tableauEmpty() {
        for (int i = 0; i < 7; i++) {
            if (tableau[i].size() != 0) {
                System.out.println("Returning false");
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false while any column holds a card. On a win it records stats once, guarded by
     * statsSaved: score is forced to 52 and the best time is replaced if none is stored (0) or the
     * new one is lower. Wins are then incremented, the streak is set to 0, and the best streak is
     * raised to the total win count when that exceeds it.
     */
    private boolean checkWin() {
        for (int i = 0; i < 7; i++) {
            if (tableau[i].size() != 0) {
                return false;
            }
        }
        won = true;
        score = 52;
        if (!statsSaved) {
            GameStore.saveStat(GameStore.loadStat("Golf"), "Golf");

            int best = GameStore.bestTime("Golf");
            if (best == 0 || best > elapsedTime) {
                GameStore.setBestTime(elapsedTime, "Golf");
            }
            GameStore.setWins(GameStore.getWins("Golf") + 1, "Golf"); //increment games won
            GameStore.setStreak(0, "Golf"); //reset games lost
            int total = GameStore.getWins("Golf");
            if (total > GameStore.bestStreak("Golf")) {
                GameStore.setBestStreak(total, "Golf");
            }
            Calendar cal = Calendar.getInstance();
            // Built as day/month/year, with the zero-based month shifted by one, so day 5 of month
            // index 2 gives "5/3/" followed by the year.
            String date = (cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR));
            GameStore.addScore(score, date, "Golf");
            GameStore.saveStats("Golf");
            statsSaved = true;
        }
        return true;
    }

    /**
     * Returns to the columns and keeps the cursor unless column 3 is empty, in which case it moves
     * to the first non-empty column. If every column is empty, the loop leaves the cursor at 7.
     */
    private void resetSelection() {
        System.out.println("Here@2");
        zone = 0;
        if (tableau[3].size() == 0) {
            System.out.println("Here@3");
            // Put the cursor on the first non-empty column
            cursor = 0;
            int i = 0;
            while (i != 7 && tableau[i].size() == 0) {
                System.out.println("Here@4-" + i);
                i++;
                cursor = i;
            }
        }
    }
}
