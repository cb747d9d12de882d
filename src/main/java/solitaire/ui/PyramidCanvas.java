/*
 * Runs one game of pyramid solitaire on a MIDP canvas: it deals or restores a seven-row pyramid, a
 * face-down stock, a two-slot waste and a hidden reserve, then draws them and turns key and touch
 * input into card removals. A king is removed on its own, and two cards are removed together when
 * their ranks add up to 11, with an ace's rank counted as zero. Input handlers keep a cursor
 * (focusArea, selectedPile, cursorIndex) and a first pick (selectedRow/selectedIndex for a pyramid
 * card, or selectedWaste for a waste card), and activateSelection or tryMatchDrop resolves the
 * second pick against the first. Card flights run on their own threads, which move flyX/flyY or
 * stackX/stackY and repaint, and the final board change happens when the flight ends. paint must
 * run drawPyramid before drawStock and drawWaste, because drawPyramid sets rowY[0] and the other
 * two and the touch handlers use it as the line between the pyramid and the bottom row.
 */
package solitaire.ui;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import solitaire.Solitaire;
import solitaire.utils.Card;
import solitaire.utils.GameStore;

/**
 * Board state such as pyramid, stock, waste, reserve, score, animSteps and rowY comes from
 * CardCanvas. The waste Vector is normally two slots: index 1 holds the newest drawn card and is
 * drawn on the left, and index 0 holds the older card and is drawn on the right.
 */
public final class PyramidCanvas extends CardCanvas {

    /**
     * Row of the pyramid card taken as the first pick, or -1 when no pyramid card is picked. It
     * pairs with selectedIndex, which holds that card's column.
     */
    int selectedRow = 6;
    int pileSpacing = 32;
    /**
     * Extra vertical gap added to stackStep between cards while a dragged stack is drawn flying
     * back to where it came from.
     */
    int stackGap = 3;
    /**
     * The one sound Player in use. Each new sound stops and closes the previous Player before it
     * creates a new one, so at most one clip is held at a time.
     */
    Player music;

    /**
     * The overlay drawn over focused and selected cards. Matches swap it to greenOverlay for a
     * moment and then set it back from baseOverlay. Its width and height also serve as the card
     * size in every layout and hit-test calculation.
     */
    Image highlightImage;
    Image movingImage;
    Image greenOverlay;
    Image baseOverlay;
    Image emptySinkImage;

    /**
     * Pyramid row under the cursor. It is -1 when a touch landed on a covered card or on no card,
     * and every pyramid access guards against that value.
     */
    int selectedPile = 6;

    /**
     * Top-left corner of each pyramid card, stored flat by row: row r starts at index r*(r+1)/2.
     * So row 4, column 2 is index 10 + 2 = 12. selectCardAt maps indices 0 to 27 back to a row and
     * a column.
     */
    int[][] cardPositions = new int[45][2];

    /**
     * True until drawPyramid has filled cardPositions once and saved them. A restored game loads
     * the saved table instead and clears this flag, so the table is not rebuilt.
     */
    boolean firstLayout = true;
    boolean animatingFlight = false;
    /**
     * Tells the flight thread in animateMove which cell to clear when it lands: the pyramid cell
     * at the cursor when true, or waste slot pendingCol when false.
     */
    boolean fromPyramid;
    /**
     * While true, paint draws movingCards with the green overlay. tryMatchDrop holds it for its
     * 500 ms pause before a removal.
     */
    boolean flashing = false;

    /**
     * Flat index into cardPositions, built with the same row offsets as selectCardAt. It is used
     * as the start or end point of a card flight and as the drop target of a release.
     */
    int targetPos = -1;

    /**
     * Cards picked up by touch, with their home positions in movingX/movingStartY and their drawn
     * positions in dragX/dragY. animateReturn flies them back to the home position.
     */
    Card[] movingCards;
    int[] movingX;
    int[] movingStartY;
    int[] dragX;
    int[] dragY;
    boolean dragging = false;
    boolean draggingStack = false;
    /**
     * Tells animateDrawToWaste whether waste already has an empty slot 1 to fill. When false, a
     * new null slot is appended first so that index 1 exists.
     */
    boolean drawnFromStock = false;
    int stackX = 0;
    int stackY = 0;
    int flyX = 0;
    int flyY = 0;
    /**
     * Waste index that the flight thread clears when fromPyramid is false. The thread copies it
     * when the thread is created, so a later change does not affect a flight already running.
     */
    int pendingCol;

    public PyramidCanvas(Solitaire midlet, Display display) {
        super(midlet, display);
        focusArea = 0;
        cardSpacing = 2;
        cardImages = GameStore.loadCardImages(2);

        // A saved game brings back its card positions and skips the first-layout pass. Otherwise a
        // new deal from the settings seed gives the pyramid rows at element 0 and the stock at
        // element 1.
        if (GameStore.hasSavedGame("Pyramid")) {
            cardPositions = GameStore.loadLayout("Pyramid");
            firstLayout = false;
            restoreLayout();
        } else {
            dealt = GameStore.dealCards(Settings.getSeed(), 3);
            pyramid = (Vector[]) dealt.elementAt(0);
            stock = (Vector) dealt.elementAt(1);
            // Two null entries create the two empty waste slots. The drawing and key code index
            // waste slots 0 and 1 directly, so both must exist.
            waste.addElement(null);
            waste.addElement(null);
            refreshPiles();
            startTime = (int) System.currentTimeMillis();
        }

        // The image file names include themeIndex + 1, so each theme has its own stock back, flip
        // frames and table background.
        try {
            stockCardImage = Image.createImage("/cards/2/s" + (midlet.themeIndex + 1) + "_card.png");
            emptySinkImage = Image.createImage("/cards/2/sink_empty.png");
            highlightImage = Image.createImage("/cards/2/color_overlay2.png");
            greenOverlay = Image.createImage("/cards/2/green_overlay.png");
            baseOverlay = highlightImage;
            backgroundImage = Image.createImage("/s" + (midlet.themeIndex + 1) + "_back.jpg");
            card2Image = Image.createImage("/cards/2/s" + (midlet.themeIndex + 1) + "_card2.png");
            card3Image = Image.createImage("/cards/2/s" + (midlet.themeIndex + 1) + "_card3.png");
            // 34 is the horizontal step between cards in a row (2 + 32), the same value
            // drawPyramid sets on every paint.
            cardSpacing = 34;

            // Gives each dealt card its face image. The key is the decimal string of rank + suit *
            // 13, so rank 5 of suit 2 uses key "31". This runs inside the try block, so if an
            // earlier image fails to load, the cards keep no image.
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < pyramid[i].size(); j++) {
                    if (pyramid[i].elementAt(j) != null) {
                        Card card = (Card) pyramid[i].elementAt(j);
                        card.image = (Image) cardImages.get("" + (card.rank + card.suit * 13));
                    }
                }
            }

            for (int i = 0; i < stock.size(); i++) {
                Card card = (Card) stock.elementAt(i);
                card.image = (Image) cardImages.get("" + (card.rank + card.suit * 13));
            }
        } catch (IOException e) {
            System.out.println("IOException" + e);
        }

        // Column 0 of the current row. With focusArea 0 and selectedPile 6, the cursor starts on
        // the left card of the bottom row.
        cursorIndex = 0;
    }

    protected final void paint(Graphics g) {
        System.out.println(paintCount);

        // paintCount makes the shuffle sound start on the second paint, and only while the clock
        // is under 3. The third paint stops and releases the Player, which limits the sound to the
        // first frames.
        if (paintCount == 1 && elapsedTime < 3) {
            int sound = GameStore.soundSetting();
            System.out.println("Solitaire9in1 Music is " + sound);
            if (sound == 1) {
                try {
                    music = Manager.createPlayer(getClass().getResourceAsStream("/shuffle.wav"), "audio/X-wav");
                    music.start();
                } catch (IOException e) {
                } catch (Exception e) {
                }
            }
        }
        if (paintCount == 3 && music != null) {
            try {
                music.stop();
                music.close();
                music = null;
            } catch (Exception e) {
            }
        }
        paintCount++;

        // While undoing, the table and cards are not redrawn and only the overlays below are
        // painted.
        if (!undoing) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(125, 125, 124);
            // The order of these calls matters: drawPyramid sets rowY[0], and drawStock and
            // drawWaste place their row from that value.
            g.drawImage(backgroundImage, 0, 16, Graphics.TOP | Graphics.LEFT);
            drawPyramid(g, 18);
            drawStock(g, 226);
            drawWaste(g);
        } else {
            System.out.println("is undo");
        }

        drawHud(g);
        UiWidgets.drawStatusBar(g, this, elapsedTime, moves, score);

        // A stack flying back is drawn at stackX/stackY, and each card below the first is shifted
        // down by stackStep + stackGap.
        if (draggingStack) {
            for (int i = 0; i < movingCards.length; i++) {
                g.drawImage(movingCards[i].image, stackX, stackY + (stackStep + stackGap) * i, Graphics.TOP | Graphics.LEFT);
                g.drawImage(highlightImage, stackX, stackY + (stackStep + stackGap) * i, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (dragging) {
            for (int i = 0; i < movingCards.length; i++) {
                g.drawImage(movingCards[i].image, dragX[i], dragY[i], Graphics.HCENTER | Graphics.BOTTOM);
                g.drawImage(highlightImage, dragX[i], dragY[i], Graphics.HCENTER | Graphics.BOTTOM);
            }
        }

        // For the flash the shared highlightImage is set to green and then set back to
        // baseOverlay, so the later overlays in this paint use the normal colour.
        if (flashing) {
            highlightImage = greenOverlay;
            for (int i = 0; i < movingCards.length; i++) {
                g.drawImage(movingCards[i].image, dragX[i], dragY[i], Graphics.HCENTER | Graphics.BOTTOM);
                g.drawImage(greenOverlay, dragX[i], dragY[i], Graphics.HCENTER | Graphics.BOTTOM);
            }
            highlightImage = baseOverlay;
        }

        // A flight started by animateMove draws its card with the overlay. A stock-to-waste flip
        // (drawingWaste) draws only the changing frame image.
        if (animatingFlight && movingImage != null) {
            g.drawImage(movingImage, flyX, flyY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(highlightImage, flyX, flyY, Graphics.TOP | Graphics.LEFT);
        } else if (drawingWaste) {
            g.drawImage(movingImage, flyX, flyY, Graphics.TOP | Graphics.LEFT);
        }

        if (won) {
            System.out.println("At gameOver ");
            UiWidgets.drawInfoBottom(g, this, "Congratulations! You have won!");
        }

        if (message != null) {
            UiWidgets.drawInfoBottom(g, this, message);
        }

        if (!imagesLoaded) {
            UiWidgets.loadImages();
            imagesLoaded = true;
        }

        // The landscape warning is drawn last, so it covers the whole board whenever the canvas is
        // wider than it is tall.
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

    private void drawPyramid(Graphics g, int startY) {
        int n = 0;
        // Sets the horizontal step to 2 + 32 = 34 on every paint, which matches the 34 used when
        // cardPositions was first built.
        cardSpacing = 2;
        cardSpacing += 32;

        if (pyramid == null) {
            return;
        }

        // Each row is 21 px below the one above. Each row is shifted right by 18 px for every row
        // it sits above row 6, which centres the triangle.
        for (int row = 0; row < 7; row++) {
            rowHeight = 21;

            for (int col = 0; col < pyramid[row].size(); col++) {
                if (pyramid[row].elementAt(col) != null) {
                    if (firstLayout) {
                        // x = 18*(6-row) + 34*col + 2. For example, row 0 column 0 is at 110, and
                        // row 6 runs from 2 to 206. y = startY + 21*row, so row 6 lands at 18 +
                        // 126 = 144. n counts only non-null cells, so these indices are row-major
                        // only while no card has been removed, which holds on the first layout.
                        cardPositions[n][0] = 16 * (6 - row) + cardSpacing * col + 2 + (6 - row) * 2;
                        cardPositions[n][1] = startY + row * rowHeight;
                    }

                    // The drawn x uses half the card width where the stored position uses 16. The
                    // two agree when the card image is 32 px wide.
                    g.drawImage(((Card) pyramid[row].elementAt(col)).image,
                            ((Card) pyramid[row].elementAt(col)).image.getWidth() / 2 * (6 - row) + 2 + cardSpacing * col + (6 - row) * 2,
                            startY + row * rowHeight, Graphics.TOP | Graphics.LEFT);

                    // Cursor highlight: focus is on the pyramid and the cursor is on this card. A
                    // card that is also the key-picked selection is skipped here, unless the pick
                    // came from touch and no drag is in progress. Nothing is drawn while a stack
                    // flies back.
                    if (focusArea == 0 & selectedPile == row && cursorIndex == col
                            && (selectedIndex != cursorIndex || fromTouch && !dragging) && !draggingStack) {
                        g.drawImage(highlightImage, 16 * (6 - row) + 2 + cardSpacing * col + (6 - row) * 2,
                                startY + row * rowHeight, Graphics.TOP | Graphics.LEFT);
                    }

                    // The first pick flashes: this overlay is drawn only on the phases where
                    // blinkOn is true.
                    if (selectedRow == row && selectedIndex == col && blinkOn) {
                        g.drawImage(highlightImage, 16 * (6 - row) + 2 + cardSpacing * col + (6 - row) * 2,
                                startY + row * rowHeight, Graphics.TOP | Graphics.LEFT);
                    }

                    n++;
                }
            }
        }

        // The table is saved once, so a restored game gets the same touch areas without a fresh
        // layout pass.
        if (firstLayout) {
            GameStore.saveLayout(cardPositions, "Pyramid");
            firstLayout = false;
        }

        // rowY[0] is the line between the pyramid and the bottom row. pointerPressed treats
        // touches above it as pyramid touches, and both bottom-row draws place themselves relative
        // to it.
        rowY[0] = startY + 147 + highlightImage.getHeight();
    }

    private void drawStock(Graphics g, int startY) {
        // y is a bottom edge, because the stock and waste are drawn with BOTTOM anchors: rowY[0] +
        // 4 + card height - 12.
        int y = rowY[0];
        y += 4;
        y += highlightImage.getHeight();
        y = y - 12;

        if (stock.size() != 0) {
            // Stock backs are fanned 3 px apart, so the cursor overlay goes on the last one at x =
            // 10 + 3*(size - 1).
            for (int i = 0; i < stock.size(); i++) {
                g.drawImage(stockCardImage, 10 + 3 * i, y, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (focusArea == 1 && cursorIndex == 0) {
                g.drawImage(highlightImage, 10 + 3 * stock.size() - 3, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else if (recycleCount < 2) {
            g.drawImage(emptySinkImage, 10, y, Graphics.BOTTOM | Graphics.LEFT);
            if (focusArea == 1 && cursorIndex == 0) {
                g.drawImage(highlightImage, 10, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        rowY[1] = startY;
    }

    private void drawWaste(Graphics g) {
        int y = rowY[0];
        y += 4;
        y += highlightImage.getHeight();
        y = y - 12;

        if (waste.size() != 0) {
            // Slot positions are screenWidth/2 + 5 for the left slot and screenWidth/2 + 1.5*width
            // + 5 for the right slot. With a 240 px screen and 32 px cards, that is 125 and 173.
            for (int i = 0; i < waste.size(); i++) {
                // A one-entry waste draws its only card at the left position, and a null entry is
                // skipped.
                if (waste.size() == 1) {
                    if (waste.elementAt(0) == null) {
                        continue;
                    }
                    g.drawImage(((Card) waste.elementAt(i)).image, screenWidth / 2 + highlightImage.getWidth() * i / 2 + 5, y, Graphics.BOTTOM | Graphics.LEFT);
                    if (focusArea == 1 && cursorIndex == i + 1 & selectedWaste + 1 != cursorIndex) {
                        g.drawImage(highlightImage, screenWidth / 2 + highlightImage.getWidth() * i + 5, y, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if (selectedWaste + 1 == i + 1 & blinkOn) {
                        g.drawImage(highlightImage, screenWidth / 2 + highlightImage.getWidth() * i + 5, y, Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else {
                    // With two entries, position i shows element 1 - i. The newest card (index 1)
                    // sits on the left and matches cursorIndex 1, and index 0 sits on the right
                    // and matches cursorIndex 2.
                    if (waste.elementAt(1 - i) == null) {
                        continue;
                    }
                    g.drawImage(((Card) waste.elementAt(1 - i)).image, screenWidth / 2 + highlightImage.getWidth() * i + highlightImage.getWidth() / 2 * i + 5, y, Graphics.BOTTOM | Graphics.LEFT);
                    // The cursor overlay is skipped on the slot that is the current waste pick,
                    // unless that pick came from touch. The pick itself flashes with blinkOn
                    // below.
                    if (focusArea == 1 && cursorIndex == i + 1 & (selectedWaste + 1 != cursorIndex | fromTouch)) {
                        g.drawImage(highlightImage, screenWidth / 2 + highlightImage.getWidth() * i + highlightImage.getWidth() / 2 * i + 5, y, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if (selectedWaste + 1 == i + 1 & blinkOn) {
                        g.drawImage(highlightImage, screenWidth / 2 + highlightImage.getWidth() * i + highlightImage.getWidth() / 2 * i + 5, y, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }
        } else {
            // A refill of the stock empties waste completely. The two null slots are put back
            // during the next paint, so the key and touch code can index 0 and 1 again.
            waste.addElement(null);
            waste.addElement(null);
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        // A key that pointerPressed sends for the soft-key area arrives with touchPending set, so
        // it counts as touch. A real key press clears both flags.
        fromTouch = touchPending;
        touchPending = false;
        // Once the game is won, only -6 gets past this point, on to handleKey.
        if (won && keyCode != -6) {
            return;
        }

        // Fire (-5). On the pyramid with no pick, a king is removed at once for 1 point and any
        // other card becomes the first pick. With a pick already made, activateSelection decides
        // the pair.
        if (keyCode == -5) {
            if (focusArea == 0) {
                if (selectedWaste != -1 || selectedPile == -1) {
                    activateSelection();
                } else if (selectedIndex == -1) {
                    if (pyramid[selectedPile].elementAt(cursorIndex) != null && ((Card) pyramid[selectedPile].elementAt(cursorIndex)).rank == Card.KING) {
                        System.out.println("12_3");
                        pyramid[selectedPile].setElementAt(null, cursorIndex);
                        score++;
                        // Slot 0 is refilled from the top of reserve, the last element added,
                        // whenever it is empty and reserve has cards.
                        if (waste.elementAt(0) == null) {
                            if (reserve.size() != 0) {
                                waste.setElementAt(reserve.elementAt(reserve.size() - 1), 0);
                                reserve.removeElementAt(reserve.size() - 1);
                            }
                        }
                        refreshPiles();
                        selectedIndex = -1;
                    } else {
                        selectedRow = selectedPile;
                        selectedIndex = cursorIndex;
                        showSelection();
                    }
                } else {
                    activateSelection();
                }
            } else if (focusArea == 1 & cursorIndex == 0) {
                // In the bottom row, cursor 0 draws from the stock, and cursors 1 and 2 pass the
                // waste slot to activateSelection.
                drawFromStock();
            } else if (focusArea == 1 & cursorIndex == 1) {
                focusArea = 1;
                cursorIndex = 1;
                activateSelection();
            } else if (focusArea == 1 & cursorIndex == 2) {
                focusArea = 1;
                cursorIndex = 2;
                activateSelection();
            }
        } else if (keyCode == -4) {
            if (focusArea == 0) {
                if (cursorIndex < selectedPile) {
                    findNextPlayable(cursorIndex + 1);
                } else {
                    selectedPile = 6;
                    findNextPlayable(0);
                }
            } else if (cursorIndex < waste.size()) {
                if (waste.elementAt(0) == null && waste.elementAt(1) == null) {
                    return;
                }
                if (waste.elementAt(0) == null && waste.elementAt(1) != null) {
                    cursorIndex = (cursorIndex == 0 ? 1 : 0);
                    repaint();
                    return;
                }
                if (waste.elementAt(1) == null && waste.elementAt(0) != null) {
                    cursorIndex = (cursorIndex == 0 ? 2 : 0);
                    repaint();
                    return;
                }
                cursorIndex++;
            } else {
                // Past the last slot the cursor wraps back to the stock at 0.
                cursorIndex = 0;
            }
        } else if (keyCode == -3) {
            System.out.println("LEFT col row " + cursorIndex + " " + focusArea);
            // -3 moves backward. In the pyramid it searches for an uncovered card from the
            // previous column, and at column 0 it wraps to column 6.
            if (focusArea == 0) {
                if (cursorIndex > 0) {
                    cursorIndex--;
                    findPrevPlayable(cursorIndex);
                } else {
                    selectedPile = 6;
                    findPrevPlayable(6);
                }
            } else if (focusArea == 1 && waste.elementAt(0) == null && waste.elementAt(1) == null) {
                cursorIndex = 0;
            } else if (cursorIndex > 0) {
                if (waste.elementAt(0) == null && waste.elementAt(1) == null) {
                    return;
                }
                if (waste.elementAt(0) == null && waste.elementAt(1) != null) {
                    cursorIndex = (cursorIndex == 0 ? 1 : 0);
                    repaint();
                    return;
                }
                if (waste.elementAt(1) == null && waste.elementAt(0) != null) {
                    cursorIndex = (cursorIndex == 0 ? 2 : 0);
                    repaint();
                    return;
                }
                cursorIndex--;
            } else {
                if (waste.elementAt(0) == null && waste.elementAt(1) == null) {
                    return;
                }
                if (waste.elementAt(0) == null && waste.elementAt(1) != null) {
                    cursorIndex = (cursorIndex == 0 ? 1 : 0);
                    repaint();
                    return;
                }
                if (waste.elementAt(1) == null && waste.elementAt(0) != null) {
                    cursorIndex = (cursorIndex == 0 ? 2 : 0);
                    repaint();
                    return;
                }
                // From the stock, moving backward wraps to the last slot. With two slots that is
                // cursor 2.
                cursorIndex = waste.size();
            }
        } else if (keyCode == -1) {
            // -1 goes back up to the pyramid. A cleared row is reset to 6 first, so
            // moveCursorRight starts its search from a valid row.
            if (focusArea > 0) {
                focusArea--;
                if (selectedPile == -1) {
                    selectedPile = 6;
                }
                moveCursorRight(0);
            }
        } else if (keyCode == -2) {
            // -2 goes down to the bottom row. With a pyramid card picked, the cursor lands on a
            // filled waste slot (slot 1 first, then slot 0) ready to pair. Otherwise it lands on
            // the stock.
            if (selectedIndex != -1) {
                if (waste.elementAt(1) != null) {
                    cursorIndex = 1;
                } else if (waste.elementAt(0) != null) {
                    cursorIndex = 2;
                } else {
                    cursorIndex = 0;
                }
            } else {
                cursorIndex = 0;
            }
            focusArea = 1;
        }

        // Every key, including the ones handled above, is also passed to handleKey, and the board
        // is then repainted.
        handleKey(keyCode);
        repaint();
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Resolves the press at the cursor against any earlier pick. Depending on the case it removes
     * a king, records a first pick, or tests a pair. A matching pair scores 2 and starts a flight,
     * and the flight thread clears the second card when it lands.
     */
    private void activateSelection() {
        System.out.println("a1");
        if (focusArea == 0) {
            // An empty or covered target clears the pyramid pick and the cursor row, and returns.
            if (selectedPile == -1 || cursorIndex == -1 || pyramid[selectedPile].elementAt(cursorIndex) == null) {
                selectedIndex = -1;
                selectedPile = -1;
                return;
            }

            if (selectedWaste != -1) {
                // selectedWaste is cursorIndex - 1. So 1 - selectedWaste turns the picked cursor
                // back into the waste index: cursor 1 gives index 1 and cursor 2 gives index 0.
                int a = ((Card) waste.elementAt(waste.size() == 1 ? 0 : 1 - selectedWaste)).rank;
                int b = ((Card) pyramid[selectedPile].elementAt(cursorIndex)).rank;
                Card thiscard = (Card) waste.elementAt(waste.size() == 1 ? 0 : 1 - selectedWaste);

                // Aces count as zero, so a pair matches when the ranks add up to 11, for example 4
                // and 7. A king cannot match anything here, because any other rank would have to
                // be zero or less.
                if ((a == Card.ACE ? 0 : a) + (b == Card.ACE ? 0 : b) == 11) {
                    highlightImage = greenOverlay;
                    repaint();
                    // The waste card is cleared now. The pyramid card is cleared by the flight
                    // thread, using the selectedPile/cursorIndex it copies, because fromPyramid is
                    // true.
                    waste.setElementAt(null, waste.size() == 1 ? 0 : 1 - selectedWaste);
                    highlightImage = greenOverlay;
                    score += 2;
                    fromPyramid = true;
                    pendingCol = cursorIndex;
                    // Row offsets 21, 15, 10, 6, 3, 1, 0 are r*(r+1)/2. For example, row 5, column
                    // 3 gives 18.
                    targetPos = (selectedPile == 6 ? 21 + cursorIndex : selectedPile == 5 ? 15 + cursorIndex : selectedPile == 4 ? 10 + cursorIndex : selectedPile == 3 ? 6 + cursorIndex : selectedPile == 2 ? 3 + cursorIndex : selectedPile == 1 ? 1 + cursorIndex : cursorIndex);
                    System.out.println("ANIM2 " + selectedWaste);
                    // The flight starts at the picked waste slot. selectedWaste*48 (32*3/2) is the
                    // offset between the left and right slots when the card is 32 px wide.
                    animateMove(thiscard, screenWidth / 2 + 5 + selectedWaste * 32 * 3 / 2, rowY[0] + 4 - 12, cardPositions[targetPos][0], cardPositions[targetPos][1]);
                }

                // Both picks are cleared whether or not the pair matched, so a failed pair starts
                // over from nothing.
                selectedIndex = -1;
                selectedWaste = -1;
            } else if (selectedIndex == -1) {
                // A king needs no partner: a sound plays, the cell is cleared for 1 point, and the
                // overlay goes back to normal.
                if (((Card) pyramid[selectedPile].elementAt(cursorIndex)).rank == Card.KING) {
                    System.out.println("12_4");
                    int sound = GameStore.soundSetting();
                    System.out.println("animatedMultipleMove");
                    if (sound == 1 && soundEnabled) {
                        try {
                            if (music != null) {
                                music.stop();
                                music.close();
                                music = null;
                            }
                            music = Manager.createPlayer(getClass().getResourceAsStream("/cardMultipleFlip.wav"), "audio/X-wav");
                            music.start();
                        } catch (IOException e) {
                        } catch (Exception e) {
                        }
                    }
                    highlightImage = greenOverlay;
                    repaint();
                    pyramid[selectedPile].setElementAt(null, cursorIndex);
                    score++;
                    refreshPiles();
                    highlightImage = baseOverlay;
                    repaint();
                    selectedIndex = -1;
                    selectedRow = -1;
                } else {
                    // The first pick is recorded. Touch picks skip showSelection, and
                    // drawPyramid's fromTouch case draws the cursor highlight on them instead.
                    selectedIndex = cursorIndex;
                    selectedRow = selectedPile;
                    if (!fromTouch) {
                        showSelection();
                    }
                }
            } else if (selectedRow != -1) {
                System.out.println("a2");
                // Both cards must still exist, because a flight in progress or an earlier removal
                // may have cleared either cell.
                if (pyramid[selectedRow].elementAt(selectedIndex) == null) {
                    selectedIndex = -1;
                    return;
                }
                if (pyramid[selectedPile].elementAt(cursorIndex) == null) {
                    selectedIndex = -1;
                    return;
                }
                int rank1 = ((Card) pyramid[selectedRow].elementAt(selectedIndex)).rank;
                int rank2 = ((Card) pyramid[selectedPile].elementAt(cursorIndex)).rank;
                Card card = (Card) pyramid[selectedRow].elementAt(selectedIndex);

                if ((rank1 == Card.ACE ? 0 : rank1) + (rank2 == Card.ACE ? 0 : rank2) == 11) {
                    highlightImage = greenOverlay;
                    repaint();
                    // The first pick is cleared now and the card at the cursor when the flight
                    // lands. The flight goes from the picked card's stored position to the cursor
                    // card's position.
                    pyramid[selectedRow].setElementAt(null, selectedIndex);
                    score += 2;
                    fromPyramid = true;
                    pendingCol = cursorIndex;
                    targetPos = (selectedPile == 6 ? 21 + cursorIndex : selectedPile == 5 ? 15 + cursorIndex : selectedPile == 4 ? 10 + cursorIndex : selectedPile == 3 ? 6 + cursorIndex : selectedPile == 2 ? 3 + cursorIndex : selectedPile == 1 ? 1 + cursorIndex : cursorIndex);
                    int src = selectedRow == 6 ? 21 + selectedIndex : selectedRow == 5 ? 15 + selectedIndex : selectedRow == 4 ? 10 + selectedIndex : selectedRow == 3 ? 6 + selectedIndex : selectedRow == 2 ? 3 + selectedIndex : selectedRow == 1 ? 1 + selectedIndex : selectedIndex;
                    System.out.println("ANIM3");
                    animateMove(card, cardPositions[src][0], cardPositions[src][1], cardPositions[targetPos][0], cardPositions[targetPos][1]);
                }

                selectedIndex = -1;
                selectedRow = -1;
            }
        } else if (cursorIndex == 1 & focusArea == 1) {
            System.out.println("a3 " + waste.size());
            // An empty left slot cannot be paired or picked, and any existing pick is kept.
            if (waste.elementAt(1) == null) {
                System.out.println("returning because Null");
                return;
            }

            // Waste-to-waste pair on the left slot. It needs slot 0 to be filled as well. One
            // entry (index cursorIndex - 1) is cleared right away, and index pendingCol is cleared
            // when the flight lands.
            if (selectedWaste != -1) {
                if (waste.elementAt(0) != null) {
                    System.out.println("WASTE PICKED pickAt " + selectedWaste + " " + selectedIndex);
                    System.out.println("col row " + cursorIndex + " " + focusArea);
                    int c = ((Card) waste.elementAt(0)).rank;
                    System.out.println("c " + c);
                    int a = ((Card) waste.elementAt(waste.size() == 1 ? 0 : selectedWaste)).rank;
                    System.out.println("a " + a);
                    int b = ((Card) waste.elementAt(cursorIndex - 1)).rank;
                    System.out.println("a b " + a + " " + b);

                    if ((a == Card.ACE ? 0 : a) + (b == Card.ACE ? 0 : b) == 11) {
                        highlightImage = greenOverlay;
                        repaint();
                        score += 2;
                        fromPyramid = false;
                        pendingCol = cursorIndex;
                        Card card = (Card) waste.elementAt(cursorIndex - 1);

                        System.out.println("ANIM4");
                        animateMove(card, screenWidth / 2 + selectedWaste * 32 * 3 / 2 + 5, rowY[0] + 4 - 12, screenWidth / 2 + 5, rowY[0] + 4 - 12);
                        waste.setElementAt(null, cursorIndex - 1);
                    }
                }

                selectedWaste = -1;
                selectedIndex = -1;
                selectedRow = -1;
            } else if (selectedIndex == -1) {
                // With no pick, a king in this slot is removed for 1 point and slot 0 is refilled
                // from reserve. Any other card becomes the waste pick, and for keys it starts
                // flashing.
                if (((Card) waste.elementAt(cursorIndex)).rank == Card.KING) {
                    System.out.println("12_5");
                    highlightImage = greenOverlay;
                    repaint();
                    waste.setElementAt(null, cursorIndex);
                    score++;

                    if (waste.elementAt(0) == null) {
                        if (reserve.size() != 0) {
                            waste.setElementAt(reserve.elementAt(reserve.size() - 1), 0);
                            reserve.removeElementAt(reserve.size() - 1);
                        }
                    }

                    int sound = GameStore.soundSetting();
                    System.out.println("animatedMultipleMove");
                    if (sound == 1 && soundEnabled) {
                        try {
                            if (music != null) {
                                music.stop();
                                music.close();
                                music = null;
                            }
                            music = Manager.createPlayer(getClass().getResourceAsStream("/cardMultipleFlip.wav"), "audio/X-wav");
                            music.start();
                        } catch (IOException e) {
                        } catch (Exception e) {
                        }
                    }

                    refreshPiles();
                    highlightImage = baseOverlay;
                    repaint();
                    selectedIndex = -1;
                    selectedRow = -1;
                } else {
                    selectedWaste = cursorIndex - 1;
                    if (!fromTouch) {
                        startBlink();
                    }
                }
            } else {
                if (selectedRow == -1 || selectedIndex == -1 || pyramid[selectedRow].elementAt(selectedIndex) == null) {
                    return;
                }
                // A pyramid pick pairs with the left slot only when waste has two entries and
                // index 1 holds a card.
                if (waste.size() == 1 || waste.elementAt(waste.size() == 1 ? 0 : 1) == null) {
                    return;
                }
                if (selectedRow == -1) {
                    return;
                }

                int a = ((Card) pyramid[selectedRow].elementAt(selectedIndex)).rank;
                int b = ((Card) waste.elementAt(1)).rank;

                if ((a == Card.ACE ? 0 : a) + (b == Card.ACE ? 0 : b) == 11) {
                    highlightImage = greenOverlay;
                    repaint();
                    Card card = (Card) pyramid[selectedRow].elementAt(selectedIndex);
                    pyramid[selectedRow].setElementAt(null, selectedIndex);
                    score += 2;
                    fromPyramid = false;
                    // The pyramid card is cleared now, and waste index 1 is cleared when its
                    // flight from the card's stored position to the left slot ends.
                    pendingCol = 1;
                    targetPos = (selectedRow == 6 ? 21 + selectedIndex : selectedRow == 5 ? 15 + selectedIndex : selectedRow == 4 ? 10 + selectedIndex : selectedRow == 3 ? 6 + selectedIndex : selectedRow == 2 ? 3 + selectedIndex : selectedRow == 1 ? 1 + selectedIndex : selectedIndex);
                    System.out.println("ANIM5");
                    animateMove(card, cardPositions[targetPos][0], cardPositions[targetPos][1], screenWidth / 2 + 5, rowY[0] + 4 - 12);
                    selectedIndex = -1;
                    selectedRow = -1;
                }
            }
        } else if (cursorIndex == 2 & focusArea == 1) {
            System.out.println("a4");
            if (waste.elementAt(0) == null) {
                return;
            }

            // Waste-to-waste pair on the right slot. Both entries are cleared at once, with no
            // flight, and slot 0 is then refilled from reserve if it can be.
            if (selectedWaste != -1) {
                int a = ((Card) waste.elementAt(waste.size() == 1 ? 0 : selectedWaste)).rank;
                int b = ((Card) waste.elementAt(cursorIndex - 1)).rank;

                if ((a == Card.ACE ? 0 : a) + (b == Card.ACE ? 0 : b) == 11) {
                    highlightImage = greenOverlay;
                    repaint();
                    waste.setElementAt(null, waste.size() == 1 ? 0 : selectedWaste);
                    waste.setElementAt(null, cursorIndex - 1);
                    score += 2;

                    if (waste.elementAt(0) == null) {
                        if (reserve.size() != 0) {
                            waste.setElementAt(reserve.elementAt(reserve.size() - 1), 0);
                            reserve.removeElementAt(reserve.size() - 1);
                        }
                    }

                    int sound = GameStore.soundSetting();
                    System.out.println("animatedMultipleMove");
                    if (sound == 1 && soundEnabled) {
                        try {
                            if (music != null) {
                                music.stop();
                                music.close();
                                music = null;
                            }
                            music = Manager.createPlayer(getClass().getResourceAsStream("/cardMultipleFlip.wav"), "audio/X-wav");
                            music.start();
                        } catch (IOException e) {
                        } catch (Exception e) {
                        }
                    }

                    refreshPiles();
                    highlightImage = baseOverlay;
                    repaint();
                }

                selectedWaste = -1;
            } else if (selectedIndex != -1) {
                if (selectedRow == -1 || selectedIndex == -1 || pyramid[selectedRow].elementAt(selectedIndex) == null) {
                    return;
                }
                if (waste.elementAt(0) == null) {
                    return;
                }
                if (selectedRow == -1) {
                    return;
                }

                int a = ((Card) pyramid[selectedRow].elementAt(selectedIndex)).rank;
                int b = ((Card) waste.elementAt(0)).rank;

                if ((a == Card.ACE ? 0 : a) + (b == Card.ACE ? 0 : b) == 11) {
                    highlightImage = greenOverlay;
                    repaint();
                    Card card = (Card) pyramid[selectedRow].elementAt(selectedIndex);
                    pyramid[selectedRow].setElementAt(null, selectedIndex);
                    score += 2;
                    fromPyramid = false;
                    pendingCol = 0;
                    targetPos = (selectedRow == 6 ? 21 + selectedIndex : selectedRow == 5 ? 15 + selectedIndex : selectedRow == 4 ? 10 + selectedIndex : selectedRow == 3 ? 6 + selectedIndex : selectedRow == 2 ? 3 + selectedIndex : selectedRow == 1 ? 1 + selectedIndex : selectedIndex);
                    System.out.println("ANIM6");
                    animateMove(card, cardPositions[targetPos][0], cardPositions[targetPos][1], screenWidth / 2 + highlightImage.getWidth() + highlightImage.getWidth() / 2 + 5, rowY[0] + 4 - 12);
                }

                selectedIndex = -1;
                selectedRow = -1;
            } else {
                // With no pick, a king in slot 0 is removed on its own. Any other card becomes the
                // waste pick with selectedWaste 1.
                Card cd = (Card) waste.elementAt(0);
                if (cd == null || cd.rank != Card.KING) {
                    selectedWaste = cursorIndex - 1;
                    if (!fromTouch) {
                        startBlink();
                    }
                } else {
                    highlightImage = greenOverlay;
                    repaint();
                    waste.setElementAt(null, 0);
                    score++;

                    if (waste.elementAt(0) == null) {
                        if (reserve.size() != 0) {
                            waste.setElementAt(reserve.elementAt(reserve.size() - 1), 0);
                            reserve.removeElementAt(reserve.size() - 1);
                        }
                    }

                    selectedIndex = -1;
                    refreshPiles();
                    highlightImage = baseOverlay;
                    repaint();
                }
            }
        }

        System.out.println("a5");
        // Every path ends with the win test, including the ones that change nothing.
        if (checkGameOver()) {
            System.out.println("a6");
            won = true;
            repaint();
        }
    }

    /**
     * The drop version of activateSelection: it pairs movingCards[0] with the card under the
     * cursor. On a match it shows the green flash, blocks the calling thread for 500 ms, removes
     * the card, refills slot 0 from reserve and adds 1 to the score. It returns true only when
     * something was removed, and a false return makes pointerReleased fly the cards back.
     */
    private boolean tryMatchDrop() {
        System.out.println("dropAcros");
        boolean matched = false;

        if (focusArea == 0) {
            if (selectedPile == -1 || cursorIndex == -1 || pyramid[selectedPile].elementAt(cursorIndex) == null) {
                return false;
            }

            if (selectedWaste != -1) {
                int a = movingCards[0].rank;
                int b = ((Card) pyramid[selectedPile].elementAt(cursorIndex)).rank;

                if ((a == Card.ACE ? 0 : a) + (b == Card.ACE ? 0 : b) == 11) {
                    flashing = true;
                    highlightImage = greenOverlay;
                    repaint();
                    System.out.println("repaint");

                    try {
                        // The sleep runs on the input thread, so the flash repaint can show before
                        // the card disappears.
                        Thread.sleep(500L);
                    } catch (Exception e) {
                        System.out.println("Error" + e);
                    }

                    // Only the target pyramid card is cleared here.
                    pyramid[selectedPile].setElementAt(null, cursorIndex);
                    score++;
                    matched = true;
                    selectedIndex = -1;
                    selectedWaste = -1;

                    if (waste.elementAt(0) == null) {
                        if (reserve.size() != 0) {
                            waste.setElementAt(reserve.elementAt(reserve.size() - 1), 0);
                            reserve.removeElementAt(reserve.size() - 1);
                        }
                    }

                    refreshPiles();
                    highlightImage = baseOverlay;
                    repaint();
                    flashing = false;
                }
            } else if (selectedIndex == -1) {
                // Dropping with no pick still removes a king that sits at the cursor.
                if (((Card) pyramid[selectedPile].elementAt(cursorIndex)).rank == Card.KING) {
                    System.out.println("12_1");
                    highlightImage = greenOverlay;
                    flashing = true;
                    repaint();
                    System.out.println("repaint");

                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                        System.out.println("Error" + e);
                    }

                    pyramid[selectedPile].setElementAt(null, cursorIndex);
                    score++;

                    if (waste.elementAt(0) == null) {
                        if (reserve.size() != 0) {
                            waste.setElementAt(reserve.elementAt(reserve.size() - 1), 0);
                            reserve.removeElementAt(reserve.size() - 1);
                        }
                    }

                    refreshPiles();
                    selectedIndex = -1;
                    selectedRow = -1;
                    matched = true;
                    highlightImage = baseOverlay;
                    repaint();
                    flashing = false;
                }
            } else if (selectedRow != -1) {
                // movingCards[0] can be null when the card was taken from an empty waste slot.
                if (movingCards[0] == null) {
                    return false;
                }
                if (pyramid[selectedPile].elementAt(cursorIndex) == null) {
                    return false;
                }
                int a = movingCards[0].rank;
                int b = ((Card) pyramid[selectedPile].elementAt(cursorIndex)).rank;

                if ((a == Card.ACE ? 0 : a) + (b == Card.ACE ? 0 : b) == 11) {
                    highlightImage = greenOverlay;
                    flashing = true;
                    repaint();
                    System.out.println("repaint");

                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                        System.out.println("Error" + e);
                    }

                    pyramid[selectedPile].setElementAt(null, cursorIndex);
                    score++;

                    if (waste.elementAt(0) == null) {
                        if (reserve.size() != 0) {
                            waste.setElementAt(reserve.elementAt(reserve.size() - 1), 0);
                            reserve.removeElementAt(reserve.size() - 1);
                        }
                    }

                    refreshPiles();
                    matched = true;
                    selectedIndex = -1;
                    selectedRow = -1;
                    highlightImage = baseOverlay;
                    flashing = false;
                    repaint();
                }
            }
        } else if (cursorIndex == 1 & focusArea == 1) {
            if (waste.elementAt(1) == null) {
                return false;
            }

            if (selectedWaste != -1) {
                int a = movingCards[0].rank;
                int b = ((Card) waste.elementAt(1)).rank;

                if ((a == Card.ACE ? 0 : a) + (b == Card.ACE ? 0 : b) == 11) {
                    highlightImage = greenOverlay;
                    flashing = true;
                    repaint();
                    System.out.println("repaint");

                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                        System.out.println("Error" + e);
                    }

                    waste.setElementAt(null, 1);
                    score++;

                    if (waste.elementAt(0) == null) {
                        if (reserve.size() != 0) {
                            waste.setElementAt(reserve.elementAt(reserve.size() - 1), 0);
                            reserve.removeElementAt(reserve.size() - 1);
                        }
                    }

                    refreshPiles();
                    selectedWaste = -1;
                    selectedIndex = -1;
                    selectedRow = -1;
                    matched = true;
                    highlightImage = baseOverlay;
                    flashing = false;
                    repaint();
                }
            } else if (selectedIndex == -1) {
                // With no pick, a king in the slot at the cursor is removed for 1 point.
                if (((Card) waste.elementAt(cursorIndex)).rank == Card.KING) {
                    System.out.println("12_2");
                    highlightImage = greenOverlay;
                    flashing = true;
                    repaint();
                    System.out.println("repaint");

                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                        System.out.println("Error" + e);
                    }

                    waste.setElementAt(null, cursorIndex);
                    score++;

                    if (waste.elementAt(0) == null) {
                        if (reserve.size() != 0) {
                            waste.setElementAt(reserve.elementAt(reserve.size() - 1), 0);
                            reserve.removeElementAt(reserve.size() - 1);
                        }
                    }

                    refreshPiles();
                    selectedIndex = -1;
                    selectedRow = -1;
                    matched = true;
                    highlightImage = baseOverlay;
                    flashing = false;
                    repaint();
                }
            } else {
                if (selectedRow == -1 || selectedIndex == -1 || movingCards[0] == null) {
                    return false;
                }
                if (waste.size() == 1 || waste.elementAt(waste.size() == 1 ? 0 : 1) == null) {
                    return false;
                }
                if (selectedRow == -1) {
                    return false;
                }

                int a = movingCards[0].rank;
                int b = ((Card) waste.elementAt(1)).rank;

                if ((a == Card.ACE ? 0 : a) + (b == Card.ACE ? 0 : b) == 11) {
                    highlightImage = greenOverlay;
                    flashing = true;
                    repaint();
                    System.out.println("repaint");

                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                        System.out.println("Error" + e);
                    }

                    // Both the picked pyramid card and waste index 1 are cleared together.
                    pyramid[selectedRow].setElementAt(null, selectedIndex);
                    waste.setElementAt(null, 1);
                    score++;

                    if (waste.elementAt(0) == null) {
                        if (reserve.size() != 0) {
                            waste.setElementAt(reserve.elementAt(reserve.size() - 1), 0);
                            reserve.removeElementAt(reserve.size() - 1);
                        }
                    }

                    refreshPiles();
                    selectedIndex = -1;
                    selectedRow = -1;
                    matched = true;
                    highlightImage = baseOverlay;
                    flashing = false;
                    repaint();
                }
            }
        } else if (cursorIndex == 2 & focusArea == 1) {
            if (waste.elementAt(0) == null) {
                return false;
            }

            if (selectedWaste != -1) {
                int a = movingCards[0].rank;
                int b = ((Card) waste.elementAt(0)).rank;

                if ((a == Card.ACE ? 0 : a) + (b == Card.ACE ? 0 : b) == 11) {
                    highlightImage = greenOverlay;
                    flashing = true;
                    repaint();
                    System.out.println("repaint");

                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                        System.out.println("Error" + e);
                    }

                    // The right slot (index 0) is cleared and then refilled from reserve at once,
                    // if reserve has a card.
                    waste.setElementAt(null, 0);
                    score++;

                    if (waste.elementAt(0) == null) {
                        if (reserve.size() != 0) {
                            waste.setElementAt(reserve.elementAt(reserve.size() - 1), 0);
                            reserve.removeElementAt(reserve.size() - 1);
                        }
                    }

                    selectedWaste = -1;
                    matched = true;
                    refreshPiles();
                    highlightImage = baseOverlay;
                    flashing = false;
                    repaint();
                }
            } else if (selectedIndex != -1) {
                if (selectedRow == -1 || selectedIndex == -1 || movingCards[0] == null) {
                    return false;
                }
                if (waste.elementAt(0) == null) {
                    return false;
                }
                if (selectedRow == -1) {
                    return false;
                }

                int a = movingCards[0].rank;
                int b = ((Card) waste.elementAt(0)).rank;

                if ((a == Card.ACE ? 0 : a) + (b == Card.ACE ? 0 : b) == 11) {
                    highlightImage = greenOverlay;
                    flashing = true;
                    repaint();
                    System.out.println("repaint");

                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                        System.out.println("Error" + e);
                    }

                    waste.setElementAt(null, 0);
                    score++;

                    if (waste.elementAt(0) == null) {
                        if (reserve.size() != 0) {
                            waste.setElementAt(reserve.elementAt(reserve.size() - 1), 0);
                            reserve.removeElementAt(reserve.size() - 1);
                        }
                    }

                    refreshPiles();
                    matched = true;
                    selectedIndex = -1;
                    selectedRow = -1;
                    highlightImage = baseOverlay;
                    flashing = false;
                    repaint();
                }
            }
        }

        if (checkGameOver()) {
            won = true;
            repaint();
        }

        // The win test above runs whether or not this drop matched.
        return matched;
    }

    protected final void pointerPressed(int x, int y) {
        fromTouch = true;
        touchPending = true;
        // Touches are ignored while a flight runs, so the shared selection fields are not changed
        // under the animation thread.
        if (animating) {
            return;
        }

        // The bottom 35 px act as soft keys. The left 80 px send -6 and the right 80 px send -7
        // through keyPressed, and taps between them are ignored.
        if (y > screenHeight - 30 - 5) {
            int key1;
            if (x < 80) {
                key1 = -6;
            } else if (x > screenWidth - 80) {
                key1 = -7;
            } else {
                return;
            }
            keyPressed(key1);
            return;
        }

        System.out.println("TOUCH loc[0] " + x + " " + y + " " + rowY[0]);

        if (y < rowY[0]) {
            int col = -1;
            focusArea = 0;
            System.out.println("pp6");
            System.out.println("length " + cardPositions.length);

            // The scan runs from the highest index down, so lower rows win. Lower rows are drawn
            // later and sit on top of the cards above them. Each hit box is the card size plus 21
            // px in height.
            for (int i = cardPositions.length - 1; i >= 0; i--) {
                System.out.println("i " + i);
                System.out.println("cardPos[i][0] " + cardPositions[i][0]);
                System.out.println("cardPos[i][1] " + cardPositions[i][1]);

                if (x >= cardPositions[i][0] && x <= cardPositions[i][0] + highlightImage.getWidth()
                        && y >= cardPositions[i][1] && y <= cardPositions[i][1] + 21 + highlightImage.getHeight()) {
                    col = i;
                    System.out.println("before");
                    selectCardAt(col);
                    System.out.println("t1 col " + cursorIndex);
                    // Stop at the first hit that selectCardAt finds uncovered. A covered hit keeps
                    // the scan going, so the uncovered card it overlaps can still be found.
                    if (selectedPile != -1 && cursorIndex != -1 && pyramid[selectedPile].elementAt(cursorIndex) != null) {
                        break;
                    }
                    System.out.println("t2 ");
                }
            }

            System.out.println("pp7");
            // col stays -1 when nothing was hit. selectCardAt then moves focus to the bottom row
            // with cursor -1, which matches no branch in activateSelection.
            selectCardAt(col);
            System.out.println("pp2");
            activateSelection();
            System.out.println("pp3");
        } else {
            // h is the bottom of the touch band for the bottom row: the same edge drawStock uses,
            // plus 10 px of slack.
            int h = rowY[0];
            h += 4;
            h += highlightImage.getHeight();
            h = h - 12;
            h += 10;

            System.out.println("pp4");

            // The stock area reaches past the fanned backs: x from 10 to 30 + width + 3*size.
            if (x > 10 && x < 30 + highlightImage.getWidth() + stock.size() * 3
                    && y > rowY[0] + 12 && y < h) {
                focusArea = 1;
                cursorIndex = 0;
                drawFromStock();
            } else if (waste.size() > 0 && x > screenWidth / 2
                    && x < screenWidth / 2 + highlightImage.getHeight()
                    && y > rowY[0] + 12 && y < h) {
                focusArea = 1;
                cursorIndex = 1;
                movingCards = new Card[1];
                movingX = new int[1];
                movingStartY = new int[1];
                dragX = new int[1];
                dragY = new int[1];
                for (int i = 0; i < 1; i++) {
                    movingCards[i] = (Card) waste.elementAt(1);
                }
                for (int i = 0; i < movingCards.length; i++) {
                    movingX[i] = screenWidth / 2;
                    movingStartY[i] = rowY[0] + 4;
                }
                activateSelection();
            } else if (waste.size() > 0 && x > screenWidth / 2 + 40
                    && x < screenWidth / 2 + 40 + highlightImage.getHeight()
                    && y > rowY[0] + 12 && y < h) {
                focusArea = 1;
                cursorIndex = 2;
                movingCards = new Card[1];
                movingX = new int[1];
                movingStartY = new int[1];
                dragX = new int[1];
                dragY = new int[1];
                for (int i = 0; i < 1; i++) {
                    movingCards[i] = (Card) waste.elementAt(0);
                }
                for (int i = 0; i < movingCards.length; i++) {
                    movingX[i] = screenWidth / 2 + 40;
                    movingStartY[i] = rowY[0] + 4;
                }
                activateSelection();
            }
            System.out.println("pp5");
        }

        repaint();
    }

    protected final void pointerDragged(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
        if (animating) {
            return;
        }

        repaint();

        // Releases in the bottom 40 px, where the soft keys are, are ignored.
        if (y > screenHeight - 30 - 10) {
            return;
        }

        if (dragging) {
            dragging = false;

            // The drop target uses the same top-down hit test as pointerPressed. targetPos keeps
            // its earlier value when nothing is hit.
            for (int row = cardPositions.length - 1; row > 0; row--) {
                if (x >= cardPositions[row][0] && x <= cardPositions[row][0] + highlightImage.getWidth()
                        && y >= cardPositions[row][1] && y <= cardPositions[row][1] + 21 + highlightImage.getHeight()) {
                    targetPos = row;
                    selectCardAt(targetPos);
                    if (selectedPile != -1 && cursorIndex != -1 && pyramid[selectedPile].elementAt(cursorIndex) != null) {
                        break;
                    }
                }
            }

            selectCardAt(targetPos);
            // A release in the top three quarters of the screen counts as a pyramid drop. Lower
            // releases are matched against the stock and the two waste areas by x.
            if (y < screenHeight * 3 / 4) {
                focusArea = 0;
            } else if (x > 10 && x < 30 + highlightImage.getWidth() + stock.size() * 3
                    && y > rowY[0] + 12 && y < rowY[0] + 12 + highlightImage.getHeight()) {
                focusArea = 1;
                cursorIndex = 0;
            } else if (waste.size() > 0 && x > screenWidth / 2
                    && x < screenWidth / 2 + highlightImage.getWidth()
                    && y > rowY[0] + 12 && y < rowY[0] + 12 + highlightImage.getHeight()) {
                focusArea = 1;
                cursorIndex = 1;
            } else if (waste.size() > 0 && x > screenWidth / 2 + highlightImage.getWidth()
                    && x < screenWidth / 2 + highlightImage.getWidth() * 3
                    && y > rowY[0] + 12 && y < rowY[0] + 12 + highlightImage.getHeight()) {
                focusArea = 1;
                cursorIndex = 2;
            }

            if (!tryMatchDrop()) {
                // A failed drop flies the cards from the release point, shifted by half a card to
                // the card's top-left, back to their home position.
                animateReturn(x - highlightImage.getWidth() / 2, y - highlightImage.getHeight() / 2,
                        movingX[0], movingStartY[0]);
            }
        }
    }

    /**
     * Flies movingCards on a separate thread, then puts movingCards[0] back into the picked
     * pyramid cell or the waste slot it came from. animating blocks touch input while it runs.
     */
    private void animateReturn(int fromX, int fromY, int toX, int toY) {
        new Thread() {
            public final void run() {
                animating = true;
                int offsetY = toY - fromY;
                int offsetX = toX - fromX;
                // Integer division can leave a remainder. Adding it at the start makes the last
                // step end exactly on the target. For example, an offset of 50 with 8 steps gives
                // a step of 6 and a remainder of 2: 2 + 8*6 = 50.
                int stepY = offsetY / animSteps;
                int stepX = offsetX / animSteps;
                int remainX = offsetX - stepX * animSteps;
                int remainY = offsetY - stepY * animSteps;
                stackX = fromX + remainX;
                stackY = fromY + remainY;
                draggingStack = true;

                for (int step = 0; step < animSteps; step++) {
                    stackX = stackX + stepX;
                    stackY = stackY + stepY;
                    try {
                        Thread.sleep(animDelay);
                    } catch (Exception e) {
                        System.out.println("Sleep exception");
                    }
                    repaint();
                }

                draggingStack = false;

                for (int i = 0; i < movingCards.length; i++) {
                    // A pyramid pick goes back to its cell, and the cursor follows it. A waste
                    // pick goes back to index 0 when selectedWaste is 1 and to index 1 otherwise,
                    // which reverses the cursor-to-index mapping.
                    if (selectedIndex != -1) {
                        pyramid[selectedRow].setElementAt(movingCards[0], selectedIndex);
                        cursorIndex = selectedIndex;
                    } else if (selectedWaste != -1) {
                        waste.setElementAt(movingCards[0], selectedWaste == 1 ? 0 : 1);
                    }
                }

                selectedIndex = -1;
                returnIndex = -1;
                repaint();
                animating = false;
            }
        }.start();
    }

    // Maps an index into cardPositions to a pyramid row and the position within that row.
    private void selectCardAt(int targetIndex) {
        // No hit moves focus to the bottom row with no cursor, so later code matches nothing.
        if (targetIndex == -1) {
            focusArea = 1;
            selectedPile = -1;
            cursorIndex = -1;
            return;
        }

        // Each range covers one row: 0, 1-2, 3-5, 6-9, 10-14, 15-20 and 21-27, and the column is
        // the index minus the row's start. For rows 0 to 5 the two cards below (row + 1, columns c
        // and c + 1) decide the result: if either one is present, the card is covered and
        // selectedPile becomes -1. For example, index 12 is row 4, column 2, and it is free only
        // if row 5 columns 2 and 3 are empty.
        if (targetIndex < 1) {
            cursorIndex = 0;
            focusArea = 0;
            selectedPile = 0;
            System.out.println("at cardPos 1");
            System.out.println("col " + cursorIndex);
            System.out.println("cp .ength " + pyramid.length);
            System.out.println("cp size " + pyramid[selectedPile + 1].size());

            // The first test handles a row below that is shorter than row + 2, where column c + 1
            // does not exist.
            if (pyramid[selectedPile + 1].size() < selectedPile + 2
                    && pyramid[selectedPile + 1].elementAt(cursorIndex) == null) {
                selectedPile = 0;
            } else if (pyramid[selectedPile + 1].elementAt(cursorIndex) == null
                    && pyramid[selectedPile + 1].elementAt(cursorIndex + 1) == null) {
                selectedPile = 0;
            } else {
                selectedPile = -1;
            }
        } else if (targetIndex < 3) {
            selectedPile = 1;
            focusArea = 0;
            cursorIndex = targetIndex - 1;

            if (pyramid[selectedPile + 1].size() < selectedPile + 2
                    && pyramid[selectedPile + 1].elementAt(cursorIndex) == null) {
                selectedPile = 1;
            } else if (pyramid[selectedPile + 1].elementAt(cursorIndex) == null
                    && pyramid[selectedPile + 1].elementAt(cursorIndex + 1) == null) {
                selectedPile = 1;
            } else {
                selectedPile = -1;
            }
        } else if (targetIndex < 6) {
            selectedPile = 2;
            cursorIndex = targetIndex - 3;

            if (pyramid[selectedPile + 1].size() < selectedPile + 2
                    && pyramid[selectedPile + 1].elementAt(cursorIndex) == null) {
                selectedPile = 2;
            } else if (pyramid[selectedPile + 1].elementAt(cursorIndex) == null
                    && pyramid[selectedPile + 1].elementAt(cursorIndex + 1) == null) {
                selectedPile = 2;
            } else {
                selectedPile = -1;
            }
        } else if (targetIndex < 10) {
            selectedPile = 3;
            cursorIndex = targetIndex - 6;

            if (pyramid[selectedPile + 1].size() < selectedPile + 2
                    && pyramid[selectedPile + 1].elementAt(cursorIndex) == null) {
                selectedPile = 3;
            } else if (pyramid[selectedPile + 1].elementAt(cursorIndex) == null
                    && pyramid[selectedPile + 1].elementAt(cursorIndex + 1) == null) {
                selectedPile = 3;
            } else {
                selectedPile = -1;
            }
        } else if (targetIndex < 15) {
            selectedPile = 4;
            cursorIndex = targetIndex - 10;

            if (pyramid[selectedPile + 1].size() < selectedPile + 2
                    && pyramid[selectedPile + 1].elementAt(cursorIndex) == null) {
                selectedPile = 4;
            } else if (pyramid[selectedPile + 1].elementAt(cursorIndex) == null
                    && pyramid[selectedPile + 1].elementAt(cursorIndex + 1) == null) {
                selectedPile = 4;
            } else {
                selectedPile = -1;
            }
        } else if (targetIndex < 21) {
            System.out.println("at cardPos 21");
            selectedPile = 5;
            cursorIndex = targetIndex - 15;
            System.out.println("col " + cursorIndex);
            System.out.println("cp .ength " + pyramid.length);
            System.out.println("cp size " + pyramid[selectedPile + 1].size());

            if (pyramid[selectedPile + 1].size() < selectedPile + 2
                    && pyramid[selectedPile + 1].elementAt(cursorIndex) == null) {
                selectedPile = 5;
            } else if (pyramid[selectedPile + 1].elementAt(cursorIndex) == null
                    && pyramid[selectedPile + 1].elementAt(cursorIndex + 1) == null) {
                System.out.println("is 5");
                selectedPile = 5;
            } else {
                selectedPile = -1;
            }
        } else if (targetIndex >= 28) {
            // past the last row: selection stays as it is
        } else {
            // Row 6 has nothing below it, so any card there is free.
            selectedPile = 6;
            cursorIndex = targetIndex - 21;
        }
    }

    /**
     * Draws the top stock card (element 0) into waste slot 1. If slot 1 is already filled, the
     * slot 0 card goes to reserve and the older cards shift down one place. An empty stock is
     * refilled from reserve and waste, at most twice in a game.
     */
    private void drawFromStock() {
        pressHandled = false;

        if (stock.size() != 0) {
            // With slot 1 empty, the new card fills it directly, so drawnFromStock tells
            // animateDrawToWaste not to append a slot.
            if (waste.size() == 2) {
                if (waste.elementAt(1) == null) {
                    Card card = (Card) stock.elementAt(0);
                    drawnFromStock = true;
                    stock.removeElementAt(0);
                    // The flight starts at 10 + 3*size after removal, which is where the top stock
                    // card was drawn before it was taken.
                    animateDrawToWaste(card, 10 + 3 * stock.size(), rowY[0] + 4, screenWidth / 2 + 5, rowY[0] + 4);
                } else {
                    Card card = (Card) stock.elementAt(0);

                    // The card leaving slot 0 is kept in reserve. Removing index 0 moves the old
                    // slot 1 card down to 0, and animateDrawToWaste appends the new empty index 1.
                    if (waste.elementAt(0) != null) {
                        reserve.addElement(waste.elementAt(0));
                        System.out.println("WASTEPILE2:-->cardNumber" + ((Card) waste.elementAt(0)).rank);
                    }

                    waste.removeElementAt(0);
                    drawnFromStock = false;
                    System.out.println("stock" + stock.size());
                    stock.removeElementAt(0);
                    System.out.println("stock" + stock.size());
                    animateDrawToWaste(card, 10 + 3 * stock.size(), rowY[0] + 4, screenWidth / 2 + 5, rowY[0] + 4);
                }
            } else {
                drawnFromStock = false;
                Card card = (Card) stock.elementAt(0);
                stock.removeElementAt(0);
                animateDrawToWaste(card, 10 + 3 * stock.size(), rowY[0] + 4, screenWidth / 2 + 5, rowY[0] + 4);
            }
        } else {
            System.out.println("HERE@ waste2size wastesize stockSize " + reserve.size() + " " + waste.size() + " " + stock.size());

            // recycleCount caps refills at two. Reserve cards go back first and waste cards after
            // them, null slots are skipped, and both lists are emptied; drawWaste puts the two
            // null slots back on the next paint.
            if ((reserve.size() > 0 || waste.size() > 0) && recycleCount < 2) {
                recycleCount++;

                for (int i = 0; i < reserve.size(); i++) {
                    if (reserve.elementAt(i) != null) {
                        stock.addElement(reserve.elementAt(i));
                    }
                }

                reserve.removeAllElements();

                for (int i = 0; i < waste.size(); i++) {
                    if (waste.elementAt(i) != null) {
                        stock.addElement(waste.elementAt(i));
                    }
                }

                waste.removeAllElements();
                System.out.println("DONE waste2size wastesize stockSize " + reserve.size() + " " + waste.size() + " " + stock.size());
            }
        }

        selectedIndex = -1;
        System.gc();
        refreshPiles();
    }

    /**
     * Toggles blinkOn every 500 ms on a separate thread until the waste pick is cleared, which
     * ends the loop.
     */
    private void startBlink() {
        new Thread() {
            public final void run() {
                while (selectedWaste != -1) {
                    try {
                        blinkOn = (!blinkOn);
                        repaint();
                        Thread.sleep(500L);
                    } catch (Exception e) {
                        System.out.println("Error ocurred" + e);
                    }
                }
            }
        }.start();
        pressHandled = false;
    }

    /**
     * Recursive search for an uncovered card when focus goes back up to the pyramid. A card whose
     * two lower neighbours are both empty takes the cursor. If either neighbour is present, the
     * search moves down a row and one column right. An empty cell moves the search right, an empty
     * last cell restarts at column 0, and two empty cells in a row move the search up a row.
     */
    private void moveCursorRight(int col) {
        if (selectedPile == 0 && pyramid[selectedPile].elementAt(col) != null) {
            cursorIndex = 0;
        } else {
            if (selectedPile == 0 && pyramid[selectedPile].elementAt(col) == null) {
                return;
            }
            if (selectedPile == 6 && pyramid[selectedPile].elementAt(col) != null) {
                cursorIndex = col;
            } else if (selectedPile != 6
                    && pyramid[selectedPile].elementAt(col) != null
                    && pyramid[selectedPile + 1].elementAt(col) == null
                    && pyramid[selectedPile + 1].elementAt(col + 1) == null) {
                cursorIndex = col;
            } else if (selectedPile < 6
                    && (pyramid[selectedPile + 1].elementAt(col) != null
                    || pyramid[selectedPile + 1].elementAt(col + 1) != null)) {
                selectedPile++;
                moveCursorRight(col + 1);
            } else if (col != pyramid[selectedPile].size() - 1
                    && pyramid[selectedPile].elementAt(col) == null
                    && pyramid[selectedPile].elementAt(col + 1) != null) {
                moveCursorRight(col + 1);
            } else if (col == pyramid[selectedPile].size() - 1
                    && pyramid[selectedPile].elementAt(col) == null) {
                moveCursorRight(0);
            } else if (pyramid[selectedPile].elementAt(col) == null
                    && pyramid[selectedPile].elementAt(col + 1) == null) {
                selectedPile--;
                moveCursorRight(col);
            }
        }
    }

    /**
     * Moves the cursor to the first uncovered card at column col or further right. Each column is
     * scanned from row 6 up to row i, because row j only has columns 0 to j. A card is uncovered
     * in row 6, or when both cells below it in row j + 1 are missing or null. If nothing is found,
     * a second pass wraps around from column 0. With the cursor on row 0 it does nothing.
     */
    private void findNextPlayable(int col) {
        if (selectedPile == 0) {
            return;
        }

        System.out.println("step + col + c cp[step].size()" + selectedPile + " " + cursorIndex + " " + col + " " + pyramid[selectedPile].size());

        for (int i = col; i <= 6; i++) {
            for (int j = 6; j >= i; j--) {
                System.out.println("blah");
                System.out.println("i j " + pyramid[j].size() + "    " + j + " " + i);

                if (pyramid[j].size() > i && pyramid[j].elementAt(i) != null) {
                    System.out.println("i is " + j);
                    // Each lower neighbour counts as clear if row j + 1 is too short to hold it or
                    // holds null there. Both neighbours must be clear.
                    if (j == 6 || ((pyramid[j + 1].size() >= i + 1 && pyramid[j + 1].elementAt(i) == null || pyramid[j + 1].size() < i + 1)
                            && (pyramid[j + 1].size() >= i + 2 && pyramid[j + 1].elementAt(i + 1) == null || pyramid[j + 1].size() < i + 2))) {
                        System.out.println("==NOT NULL");
                        cursorIndex = i;
                        selectedPile = j;
                        return;
                    }
                } else {
                    System.out.println("============NULL");
                }
            }
        }

        for (int i = 0; i <= 6; i++) {
            for (int j = 6; j >= i; j--) {
                System.out.println("GOING THROUGH WHOLE PYRAMID");
                System.out.println("i j " + pyramid[j].size() + "    " + j + " " + i);

                if (pyramid[j].size() > i) {
                    if (pyramid[j].size() >= i && pyramid[j].elementAt(i) != null) {
                        System.out.println("i is 6");
                        if (j == 6 || ((pyramid[j + 1].size() >= i + 1 && pyramid[j + 1].elementAt(i) == null || pyramid[j + 1].size() < i + 1)
                                && (pyramid[j + 1].size() >= i + 2 && pyramid[j + 1].elementAt(i + 1) == null || pyramid[j + 1].size() < i + 2))) {
                            System.out.println("==NOT NULL");
                            cursorIndex = i;
                            selectedPile = j;
                            return;
                        }
                    } else {
                        System.out.println("============NULL");
                    }
                }
            }
        }
    }

    /**
     * The backward version of findNextPlayable: columns go from col down to 0 and every row is
     * tried from 6 up, with c1 and c2 marking the left and right neighbours below as clear. If
     * nothing is found, a second pass starts again from column 6.
     */
    private void findPrevPlayable(int col) {
        if (selectedPile == 0) {
            return;
        }

        System.out.println("blah " + col);

        for (int i = col; i >= 0; i--) {
            for (int j = 6; j >= 0; j--) {
                System.out.println("blah");
                System.out.println("i j " + pyramid[j].size() + "    " + j + " " + i);
                boolean c1 = true;
                boolean c2 = true;

                if (pyramid[j].size() > i && pyramid[j].elementAt(i) != null) {
                    if (j != 6) {
                        int s = pyramid[j + 1].size();
                        System.out.println("LOOKING AT NODES cp[i + 1].size()  " + s);

                        if (s < i + 1) {
                            System.out.println("LEFT NULL");
                        } else if (pyramid[j + 1].elementAt(i) == null) {
                            System.out.println("LEFT NULL2");
                        } else {
                            c1 = false;
                        }

                        if (s < i + 2) {
                            System.out.println("RIGHT NULL");
                        } else if (pyramid[j + 1].elementAt(i + 1) == null) {
                            System.out.println("RIGHT NULL2");
                        } else {
                            c2 = false;
                        }
                    }

                    if (j == 6 || (c1 && c2)) {
                        System.out.println("==NOT NULL");
                        cursorIndex = i;
                        selectedPile = j;
                        return;
                    }
                } else {
                    System.out.println("============NULL");
                }
            }
        }

        // The wrap-around pass repeats the same test over all columns, starting from column 6.
        for (int i = 6; i >= 0; i--) {
            for (int j = 6; j >= 0; j--) {
                System.out.println("blah");
                System.out.println("i j " + pyramid[j].size() + "    " + j + " " + i);
                boolean c1 = true;
                boolean c2 = true;

                if (pyramid[j].size() > i && pyramid[j].elementAt(i) != null) {
                    if (j != 6) {
                        int s = pyramid[j + 1].size();
                        System.out.println("LOOKING AT NODES cp[i + 1].size()  " + s);

                        if (s < i + 1) {
                            System.out.println("LEFT NULL");
                        } else if (pyramid[j + 1].elementAt(i) == null) {
                            System.out.println("LEFT NULL2");
                        } else {
                            c1 = false;
                        }

                        if (s < i + 2) {
                            System.out.println("RIGHT NULL");
                        } else if (pyramid[j + 1].elementAt(i + 1) == null) {
                            System.out.println("RIGHT NULL2");
                        } else {
                            c2 = false;
                        }
                    }

                    if (j == 6 || (c1 && c2)) {
                        System.out.println("==NOT NULL");
                        cursorIndex = i;
                        selectedPile = j;
                        return;
                    }
                } else {
                    System.out.println("============NULL");
                }
            }
        }
    }

    /**
     * The win test. The null waste slots are counted too, so an empty stock and reserve with two
     * null slots add up to 2, and the test then needs a score of at least 49. Stats are written
     * only once per game, guarded by scoreSaved.
     */
    public final boolean checkGameOver() {
        if (stock.size() + waste.size() + reserve.size() > 2) {
            return false;
        }
        if (stock.size() + waste.size() + reserve.size() + score < 51) {
            return false;
        }

        // The score is set to 52 on a win, whatever it was before.
        score = 52;
        if (!scoreSaved) {
            GameStore.saveStat(GameStore.loadStat("Pyramid"), "Pyramid");
            int record = GameStore.bestTime("Pyramid");

            // A stored best time of 0 means none has been recorded yet, so any time is saved in
            // that case.
            if (record == 0 || record > elapsedTime) {
                GameStore.setBestTime(elapsedTime, "Pyramid");
            }

            GameStore.setWins(GameStore.getWins("Pyramid") + 1, "Pyramid");
            // The streak is set to 0, and the best streak is then raised to the total win count
            // when that count is larger.
            GameStore.setStreak(0, "Pyramid");
            int wins = GameStore.getWins("Pyramid");

            if (wins > GameStore.bestStreak("Pyramid")) {
                GameStore.setBestStreak(wins, "Pyramid");
            }

            Calendar now = Calendar.getInstance();
            // Calendar months start at 0, so 1 is added, which gives day/month/year text for the
            // score entry.
            String dateStr = now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
            GameStore.addScore(score, dateStr, "Pyramid");
            GameStore.saveStats("Pyramid");
            scoreSaved = true;
        }
        return true;
    }

    private void animateMove(Card card, int fromX, int fromY, int toX, int toY) {
        int sound = GameStore.soundSetting();
        System.out.println("animatedMove");

        if (sound == 1 && soundEnabled) {
            try {
                if (music != null) {
                    music.stop();
                    music.close();
                    music = null;
                }

                music = Manager.createPlayer(getClass().getResourceAsStream("/cardMultipleFlip.wav"), "audio/X-wav");
                music.start();
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }

        System.out.println("anim1");
        // Clears the pyramid pick before the flight starts, so paint shows no selection overlay
        // during it.
        selectedIndex = -1;

        new Thread() {
            private Card cardToMove;
            private int row, col, wasteCol;
            private boolean onPyramid;

            {
                cardToMove = card;
                row = selectedPile;
                col = cursorIndex;
                wasteCol = pendingCol;
                onPyramid = fromPyramid;
            }

            public final void run() {
                animating = true;
                int offsetY = toY - fromY;
                int offsetX = toX - fromX;
                // The same remainder-first stepping as animateReturn makes the flight end exactly
                // on (toX, toY).
                int stepY = offsetY / animSteps;
                int stepX = offsetX / animSteps;
                int remainX = offsetX - stepX * animSteps;
                int remainY = offsetY - stepY * animSteps;
                flyX = fromX + remainX;
                flyY = fromY + remainY;
                movingImage = cardToMove.image;
                animatingFlight = true;

                for (int step = 0; step < animSteps; step++) {
                    flyX = flyX + stepX;
                    flyY = flyY + stepY;
                    repaint();
                    try {
                        Thread.sleep(animDelay);
                    } catch (Exception e) {
                        System.out.println("Sleep exception");
                    }
                }

                animatingFlight = false;

                // The board change holds the canvas monitor, the same lock keyPressed takes, so a
                // key press cannot run between the clear, the reserve refill and the win test.
                synchronized (PyramidCanvas.this) {
                    if (onPyramid) {
                        pyramid[row].setElementAt(null, col);
                    } else {
                        waste.setElementAt(null, wasteCol);
                    }

                    if (waste.elementAt(0) == null && reserve.size() != 0) {
                        waste.setElementAt(reserve.elementAt(reserve.size() - 1), 0);
                        reserve.removeElementAt(reserve.size() - 1);
                    }

                    refreshPiles();
                    highlightImage = baseOverlay;
                    repaint();

                    if (checkGameOver()) {
                        won = true;
                        repaint();
                    }
                }

                animating = false;
            }
        }
                .start();
    }

    /**
     * Unlike animateMove, this flight runs on the calling thread and blocks it for animSteps *
     * animDelay. serviceRepaints makes each frame paint before the sleep.
     */
    private void animateDrawToWaste(Card card, int fromX, int fromY, int toX, int toY) {
        System.out.println("animatedTurn");
        if (GameStore.soundSetting() == 1 && soundEnabled) {
            try {
                if (music != null) {
                    music.stop();
                    music.close();
                    music = null;
                }

                music = Manager.createPlayer(getClass().getResourceAsStream("/cardMultipleFlip.wav"), "audio/X-wav");
                music.start();
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }

        System.out.println("ANIMATED TURN " + fromY);
        selectedIndex = -1;

        int offsetY = toY - fromY;
        int offsetX = toX - fromX;
        int stepY = offsetY / animSteps;
        int stepX = offsetX / animSteps;
        int remainX = offsetX - stepX * animSteps;
        int remainY = offsetY - stepY * animSteps;
        flyX = fromX + remainX;
        flyY = fromY + remainY;
        // The 12 px lift matches the -12 that drawStock and drawWaste apply to their bottom edge.
        flyY -= 12;
        movingImage = stockCardImage;
        drawingWaste = true;

        // drawFromStock cleared this flag when it removed slot 0 or when waste held no slots, and
        // in those cases index 1 does not exist yet. The null appended here creates it.
        if (!drawnFromStock) {
            waste.addElement(null);
        }

        for (int step = 0; step < animSteps; step++) {
            // The face changes during the flight from the stock back to card2Image at step 1, to
            // card3Image at step 3 and to the card's own face at step 5, which gives a flip
            // effect.
            if (step == 1) {
                movingImage = card2Image;
            }
            if (step == 3) {
                movingImage = card3Image;
            }
            if (step == 5) {
                movingImage = card.image;
            }
            flyX = flyX + stepX;
            flyY = flyY + stepY;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(animDelay);
            } catch (Exception e) {
                System.out.println("Sleep exception");
            }
        }

        drawingWaste = false;

        // The drawn card always ends in index 1, the newest slot, shown on the left.
        waste.setElementAt(card, 1);
        repaint();

        if (checkGameOver()) {
            won = true;
            repaint();
        }

        animating = false;
    }
}
