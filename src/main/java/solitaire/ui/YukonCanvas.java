/*
 * Runs a seven-column Yukon board on a MIDP canvas and takes both key and pointer input. Keys move
 * a cursor over the piles or the four foundation cells. Fire either picks the cards at and above
 * the cursor or tries to move the picked run. A touch picks the run under the finger and lifts it
 * off its pile once the drag leaves a 20-pixel square; on release the run is dropped on a pile or
 * foundation cell, or put back. Move methods take cards out of `piles` into `draggedCards` and
 * then append them to the target, so `faceDownCounts`, `pickFrom`, `pickCount`, `pickExtra` and
 * `cursorPile` must stay in step with the pile sizes.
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
 * Canvas for the Yukon layout: seven tableau piles under a row of four foundation cells, with a
 * status bar above and soft-key bar below.
 */
public final class YukonCanvas extends CardCanvas {
  
  /**
   * Pixel width of one tableau column; with `cardGap` of 2 it gives a `columnStep` of 34, which
   * maps a touch x to a pile.
   */
  int columnWidth = 32;
  /**
   * Vertical step every card adds whether face up or down, so face-down cards are spaced by this
   * alone.
   */
  int stackGap = 3;
  /**
   * Extra vertical step for each face-up card after the first; `paint` may shrink it per column to
   * fit the screen.
   */
  int defaultGap = 18;
  
  /**
   * Per-pile face-up spacing, reset to `defaultGap` and recomputed on each paint; the initializer
   * can read `defaultGap` because that field is declared above it.
   */
  int columnGaps[] = {defaultGap, defaultGap, defaultGap, defaultGap, defaultGap, defaultGap, defaultGap};
  
  /**
   * How many cards above the top card the cursor selection reaches; 0 means the top card only, and
   * -1 after a failed drop hides the highlight because no index reaches size.
   */
  int pickExtra = 0;
  /**
   * Size of the picked run minus one; the run's first card sits at index size-1-pickCount of the
   * source pile, and drop loops copy pickCount+1 cards.
   */
  int pickCount = 0;
  /**
   * Set from `cardGap` plus `columnWidth` in `drawPiles`; `pointerPressed` divides a touch x by it
   * to find the column.
   */
  int columnStep = 0;
  
  /**
   * At most one sound player is held; each new sound stops and closes the previous one before
   * creating another.
   */
  Player player;
  
  Image overlayImage;
  Image emptyCardImage;
  
  /**
   * Set while `animateMove` runs, so pointer handlers and a second `animateMove` return early.
   */
  boolean animating = false;
  /**
   * Cards of the current pick or drag, from the deepest picked card at index 0 to the pile's top
   * card.
   */
  Card draggedCards[];
  /**
   * Touch start per dragged card; only index 0 is read, for the drag threshold and the return
   * column.
   */
  int dragOriginX[];
  int dragOriginY[];
  /**
   * Current paint position of each dragged card, updated by `pointerDragged`.
   */
  int dragX[];
  int dragY[];
  /**
   * True only once the pointer has left the start area and the cards have been removed from the
   * `pickFrom` pile.
   */
  boolean dragging = false;
  
  /**
   * When true, `paint` draws `draggedCards` at `animX`/`animY`.
   */
  boolean moving = false;
  int animX = 0;
  int animY = 0;
  
  /**
   * Foundation cell under the cursor when `selectMode` is 0; wraps within 0 to 3.
   */
  int cellIndex = 0;
  /**
   * Time of the last fire press or table tap; 0 means none, and a second one within 500 ms counts
   * as a double tap.
   */
  long lastTapTime = 0L;
  boolean pointerDown = false;
  int dragCounter = 0;
  
  /**
   * Sets up a saved or freshly dealt board, then loads the card images and binds one to every
   * dealt card.
   */
  public YukonCanvas(Solitaire solitaire, Display display) {
    super(solitaire, display);
    // `selectMode` 1 puts the cursor on the tableau and 0 on the foundation row.
    selectMode = 1;
    startTime = (int)System.currentTimeMillis();
    // Pile i starts with i face-down cards; drawing shows a card face up once its index reaches
    // `faceDownCounts[i]`.
    faceDownCounts = new int[]{0, 1, 2, 3, 4, 5, 6};
    
    cardGap = 2;
    // Images come from card set 2 and are keyed by the string of rank + suit*13, for example rank
    // 5 of suit 2 under "31".
    cardImages = GameStore.loadCardImages(2);
    
    if (GameStore.hasSavedGame("Yukon")) {
      hintsOn = false;
      // A stored game is restored instead of dealt, with hints switched off.
      restoreLayout();
    } else {
      // Deals seven piles from the settings seed; element 0 of the result holds the pile array.
      gameData = GameStore.dealCards(Settings.getSeed(), 7);
      piles = (Vector[])gameData.elementAt(0);
      refreshPiles();
    }
    
    try {
      // Back and background images are chosen by `themeIndex` + 1.
      cardBack = Image.createImage("/cards/2/s" + (solitaire.themeIndex + 1) + "_card.png");
      background = Image.createImage("/s" + (solitaire.themeIndex + 1) + "_back.jpg");
      emptyCardImage = Image.createImage("/cards/2/xCard.png");
      
      for (int pile = 0; pile < 7; pile++) {
        for (int card = 0; card < piles[pile].size(); card++) {
          Card c = (Card)piles[pile].elementAt(card);
          c.image = 
            (Image)cardImages.get("" + (c.rank + c.suit * 13));
          overlayImage = Image.createImage("/cards/2/color_overlay2.png");
        }
      }
    } catch (IOException e) {
      // A missing resource only prints, leaving the affected images null.
      System.out.println("IOException" + e);
    }
  }
  
  /**
   * Plays the shuffle sound on the first frames, fits the columns to the screen height, and draws
   * the board, the status bar and foundations. Then it draws any moving or dragged cards and the
   * message overlays on top.
   */
  protected final void paint(Graphics g) {
    // shuffle sound at the start of a game
    if (paintCount == 1 && elapsedTime < 3) {
      int sound = GameStore.soundSetting();
      System.out.println("Solitaire9in1 Music is " + sound);
      
      // Sound setting 1 means sound on; the null check keeps one shuffle player.
      if (sound == 1 && player == null) {
        try {
          player = Manager.createPlayer(this.getClass().getResourceAsStream("/shuffle.wav"), "audio/X-wav");
          player.start();
        } catch (IOException ex) {
        } catch (Exception ex) {
        }
      }
    }
    
    // The shuffle is cut off two frames later and its player released.
    if (paintCount == 3 && player != null) {
      try {
        player.stop();
        player.close();
        player = null;
      } catch (Exception ex) {
      }
    }
    
    paintCount++;
    
    if (!hideBoard) {
      screenWidth = getWidth();
      screenHeight = getHeight();
      
      // Resetting first lets a column that has become shorter grow back to `defaultGap`.
      for (int i = 0; i < columnGaps.length; i++) {
        columnGaps[i] = defaultGap;
      }
      
      // shrink the gap of tall columns so they fit on screen
      for (int i = 0; i < piles.length; i++) {
        if (piles[i].size() - faceDownCounts[i] != 0) {
          // Face-up spacing that fits below the fixed bands. For example, a screen 320 high with 6
          // face-down and 8 face-up cards gives (320-150-21)/8+1 = 19, so the gap becomes 19-3 =
          // 16 instead of 18.
          int maxGap = (screenHeight - 16 - 98 - 30 - 6 - (faceDownCounts[i] + 1) * stackGap) / (piles[i].size() - faceDownCounts[i]) + 1;
          
          if (maxGap - stackGap < columnGaps[i]) {
            columnGaps[i] = maxGap - stackGap;
          }
        }
      }
      
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(125, 125, 124);
      // Background starts at y 16, below the status bar area.
      g.drawImage(background, 0, 16, Graphics.TOP | Graphics.LEFT);
      // Tableau piles are drawn from y 80.
      drawPiles(g, 80);
      
      if (!initialized) {
        UiWidgets.loadImages();
        initialized = true;
        // Widget images and layout are set up once, on the first visible paint.
        layoutBoard(g);
      }
      
      UiWidgets.drawStatusBar(g, this, elapsedTime, moves, score);
      // Foundations are drawn at y 19, which also sets `tableTop[0]` for the pointer handlers.
      drawFoundations(g, 19);
    }
    
    drawHud(g);
    // Recomputed every frame; `checkWin` also records statistics the first time it succeeds.
    won = checkWin();
    
    if (won) {
      UiWidgets.drawInfoBottom(g, this, "Congratulations! You have won!");
    }
    
    int i;
    
    if (moving) {
      for (i = 0; i < draggedCards.length; i++) {
        g.drawImage(draggedCards[i].image, animX, animY + (columnGaps[1] + stackGap) * i, Graphics.TOP | Graphics.LEFT);
        g.drawImage(overlayImage, animX, animY + (columnGaps[1] + stackGap) * i, Graphics.TOP | Graphics.LEFT);
      }
    }
    
    // Dragged cards hang from the pointer by their bottom centre, raised 5 pixels per card, so a
    // 3-card run sits 15 pixels higher.
    if (dragging) {
      for (i = 0; i < draggedCards.length; i++) {
        g.drawImage(draggedCards[i].image, dragX[i], dragY[i] - draggedCards.length * 5, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawImage(overlayImage, dragX[i], dragY[i] - draggedCards.length * 5, Graphics.HCENTER | Graphics.BOTTOM);
      }
    }
    
    if (invalidMove) {
      UiWidgets.drawInfoBottom(g, this, "Invalid move!");
    }
    
    if (message != null) {
      UiWidgets.drawInfoBottom(g, this, message);
    }
    
    // Drawn last so the landscape notice covers the whole board.
    if (getWidth() > getHeight()) {
      UiWidgets.drawInfoFill(g, this, "Landscape view is not supported. Please switch back to Portrait view.");
    }
  }
  
  /**
   * Draws each pile from y `top`, face-down cards as the back image, and overlays the cursor
   * selection and the picked run.
   */
  private void drawPiles(Graphics g, int top) {
    columnStep = cardGap + columnWidth;
    
    for (int pile = 0; pile < 7; pile++) {
      // Stores the shared `pileY` that move animations later use as the pile top.
      pileY = top;
      
      // An empty pile under the cursor shows the overlay alone as its highlight.
      if (selectMode == 1 && cursorPile == pile && piles[pile].size() == 0) {
        g.drawImage(overlayImage, 2 + cardGap * pile + columnWidth * pile, 3 + pileY, Graphics.TOP | Graphics.LEFT);
      }
      
      for (int card = 0; card < piles[pile].size(); card++) {
        int yy = 0;
        
        // Face-down cards and the first face-up card get only `stackGap`; each later face-up card
        // adds the column gap. For example, with 2 face-down and gap 18, card 4 lands at
        // 3+80+12+36 = 131.
        if (card > faceDownCounts[pile]) {
          yy = columnGaps[pile] * (card - faceDownCounts[pile]);
          
          // In a squeezed column, the first selected card gets the full `defaultGap` above it so
          // the start of the selection stands out.
          if (columnGaps[pile] < defaultGap && pickExtra > 0 && card == piles[pile].size() - pickExtra && pile == cursorPile) {
            yy = columnGaps[pile] * (card - faceDownCounts[pile]) - columnGaps[pile] + defaultGap;
          }
        }
        
        // Column x is 2 + 34*pile.
        g.drawImage(card >= faceDownCounts[pile] ? ((Card)piles[pile].elementAt(card)).image : cardBack, 
               2 + cardGap * pile + columnWidth * pile, 3 + pileY + stackGap * card + yy, Graphics.TOP | Graphics.LEFT);
        
        // Highlights the top `pickExtra`+1 cards of the cursor pile; the inner test reads as
        // pickFrom != cursorPile || (tapFlag && !dragging).
        if (selectMode == 1 && cursorPile == pile && card >= piles[pile].size() - 1 - pickExtra) {
          if (pickFrom != cursorPile || tapFlag && !dragging) {
            g.drawImage(overlayImage, 2 + cardGap * pile + columnWidth * pile, 3 + pileY + stackGap * card + yy, Graphics.TOP | Graphics.LEFT);
          }
        }
        
        // Marks the picked run of `pickCount`+1 cards while `pickedUp` is set.
        if (pickFrom == pile && pickedUp && card >= piles[pile].size() - 1 - pickCount) {
          g.drawImage(overlayImage, 2 + cardGap * pile + columnWidth * pile, 3 + pileY + stackGap * card + yy, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }
  
  /**
   * Draws the four foundation cells centred as a 137-pixel block, the empty image where a cell is
   * null, and the overlay on `cellIndex` in foundation mode.
   */
  private void drawFoundations(Graphics g, int y) {
    // On a 240-wide screen the left edge is (240-137)/2 = 51; cell i sits at left + i*(3 + image
    // width).
    int left = (screenWidth - 9 - 128) / 2;
    
    for (int i = 0; i < 4; i++) {
      Card c = foundationCells[i];
      g.drawImage(c == null ? emptyCardImage : c.image, left + 3 * i + emptyCardImage.getWidth() * i, y, Graphics.TOP | Graphics.LEFT);
      
      if (selectMode == 0 && cellIndex == i) {
        g.drawImage(overlayImage, left + 3 * i + emptyCardImage.getWidth() * i, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    
    // Touches below y + 52 are treated as tableau touches by `pointerPressed`.
    tableTop[0] = y + 49 + 3;
  }
  
  /**
   * Handles device keys: -5 picks or moves, -3 and -4 move the cursor left and right with wrap, -1
   * and -2 change the selection depth or switch rows, and -6 and -7 go on to `handleKey`.
   */
  public final synchronized void keyPressed(int key) {
    // A soft-key press that follows a tap keeps `tapFlag`, because `pointerPressed` sets it before
    // sending -6 or -7 here.
    if ((key != -6 && key != -7) || !tapFlag) {
      tapFlag = false;
    }
    
    // Once won, only -6 is processed.
    if (won && key != -6) {
      return;
    }
    
    if (key == -5) {
      // a second fire press on the picked pile within 500 ms moves it automatically
      if (lastTapTime != 0L && System.currentTimeMillis() - lastTapTime < 500L && pickFrom == cursorPile) {
        handleDoubleTap();
        return;
      }
      
      lastTapTime = System.currentTimeMillis();
    } else {
      // Any other key clears the timer, so a double press needs two fires in a row.
      lastTapTime = 0L;
    }
    
    int i;
    
    // A pile whose cards are all face down turns its top card up; for example size 3 with count 3
    // becomes 2, showing index 2. The nonzero test keeps counts from going below 0.
    for (i = 0; i < 7; i++) {
      if (faceDownCounts[i] != 0 && faceDownCounts[i] == piles[i].size()) {
        faceDownCounts[i] -= 1;
      }
    }
    
    if (key == -5) {
      if (selectMode == 1 && pickFrom != -1) {
        // Fire on the pile already picked cancels the pick.
        if (cursorPile == pickFrom) {
          pickFrom = -1;
          repaint();
          return;
        }
        
        System.out.println("Move ACROSS");
        moveBetweenPiles();
      } else if (selectMode == 1 && pickFrom == -1) {
        pickFrom = cursorPile;
        // The current selection depth becomes the picked run size.
        pickCount = pickExtra;
        markSelection();
      } else if (selectMode == 0) {
        // In foundation mode, fire tries to move the cursor pile's top card to the chosen cell and
        // calls `undoMove` if it cannot.
        if (!moveToFoundationCell()) {
          undoMove();
        }
        
        pickFrom = -1;
      }
    } else if (key == -4) {
      // Moving sideways shrinks the selection back to the top card.
      pickExtra = 0;
      
      if (selectMode == 0) {
        if (cellIndex < 3) {
          cellIndex++;
        } else {
          cellIndex = 0;
        }
      } else if (cursorPile < 6) {
        cursorPile++;
      } else {
        cursorPile = 0;
      }
    } else if (key == -3) {
      pickExtra = 0;
      
      if (selectMode == 0) {
        if (cellIndex > 0) {
          cellIndex--;
        } else {
          cellIndex = 3;
        }
      } else if (cursorPile > 0) {
        cursorPile--;
      } else {
        cursorPile = 6;
      }
    } else if (key == -1) {
      // With a pick active, this key moves to the foundation row. Otherwise it grows the selection
      // only across face-up cards: size 7 with 4 face down allows `pickExtra` 0, 1, 2.
      if (pickFrom != -1) {
        selectMode = 0;
      } else if (faceDownCounts[cursorPile] < piles[cursorPile].size() - 1 - pickExtra) {
        pickExtra++;
      }
    } else if (key == -2) {
      // This key returns from the foundation row, or else shrinks the selection by one.
      if (selectMode == 0) {
        selectMode = 1;
      } else if (pickExtra != 0) {
        pickExtra--;
      }
    }
    
    handleKey(key);
    repaint();
  }
  
  public final void keyReleased(int key) {
  }
  
  /**
   * If a drag is under way when the canvas is hidden, its cards go back to their pile before the
   * timer pauses.
   */
  protected final void hideNotify() {
    if (draggedCards != null && dragging) {
      animateReturn(1, 1, 1, 1);
      dragging = false;
    }
    
    pauseTimer();
  }
  
  protected final void showNotify() {
    resumeTimer();
  }
  
  /**
   * Starts a touch. The bottom bar acts as soft keys; a fast second tap moves automatically; a
   * tableau touch picks the cards from the touched one to the pile top into `draggedCards` without
   * removing them yet.
   */
  protected final void pointerPressed(int x, int y) {
    pointerDown = true;
    dragCounter = 0;
    int i;
    
    // A drag still under way from an earlier touch is put back first.
    if (draggedCards != null && dragging) {
      animateReturn(1, 1, 1, 1);
      dragging = false;
    }
    
    if (animating) {
      return;
    }
    
    tapFlag = true;
    
    // taps on the bottom bar act as the soft keys
    if (y > screenHeight - 30 - 10) {
      if (x < 80) {
        keyPressed(-6);
      } else if (x > screenWidth - 80) {
        keyPressed(-7);
      }
    } else {
      // Unlike the key path, a tap double-taps whatever pile was picked before, without comparing
      // piles.
      if (lastTapTime != 0L && System.currentTimeMillis() - lastTapTime < 500L) {
        handleDoubleTap();
        return;
      }
      
      lastTapTime = System.currentTimeMillis();
      
      for (i = 0; i < 7; i++) {
        if (faceDownCounts[i] != 0 && faceDownCounts[i] == piles[i].size()) {
          faceDownCounts[i] -= 1;
        }
      }
      
      if (y > tableTop[0]) {
        selectMode = 1;
        // For example x 200 gives 200/34 = 5; x beyond the seventh column is clamped to 6.
        cursorPile = x / columnStep;
        
        if (cursorPile > 6) {
          cursorPile = 6;
        }
        
        pickFrom = cursorPile;
        // Y of the bottom of the pile's face-up run; this local shadows the `pileY` field.
        int pileY = tableTop[0] + (piles[cursorPile].size() - faceDownCounts[cursorPile]) * 
                   (stackGap + columnGaps[cursorPile]) + faceDownCounts[cursorPile] * stackGap;
        // Starts with the whole face-up run, which the loop narrows; an empty pile gives -1 and
        // zero-length arrays that `pointerDragged` ignores.
        pickExtra = piles[cursorPile].size() - faceDownCounts[cursorPile] - 1;
        pickCount = piles[cursorPile].size() - faceDownCounts[cursorPile] - 1;
        
        // find how many face-up cards lie below the touched point
        for (i = 0; i < piles[cursorPile].size() - faceDownCounts[cursorPile]; i++) {
          if (y - 10 > pileY - (i + 1) * (stackGap + columnGaps[cursorPile])) {
            pickExtra = i;
            pickCount = i;
            break;
          }
        }
        
        draggedCards = new Card[pickCount + 1];
        dragOriginX = new int[pickCount + 1];
        dragOriginY = new int[pickCount + 1];
        dragX = new int[pickCount + 1];
        dragY = new int[pickCount + 1];
        
        for (i = 0; i < pickCount + 1; i++) {
          // Copies upward from index size-1-pickExtra, so index 0 holds the deepest picked card.
          Card card = (Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1 - pickExtra + i);
          draggedCards[i] = card;
        }
        
        for (i = 0; i < draggedCards.length; i++) {
          dragOriginX[i] = x;
          // Every origin y is the same figure, the pile's run height below y 80 plus one card
          // height; only index 0 is read.
          dragOriginY[i] = 80 + (piles[pickFrom].size() - faceDownCounts[pickFrom]) * 
                          (columnGaps[cursorPile] + stackGap) + faceDownCounts[pickFrom] * stackGap + draggedCards[0].image.getHeight();
        }
      }
      
      repaint();
    }
  }
  
  /**
   * Moves the picked run with the pointer. The first move outside a 20-pixel square around the
   * origin removes the run from its pile and starts the drag.
   */
  protected final void pointerDragged(int x, int y) {
    
    if (draggedCards == null || draggedCards.length == 0) {
      return;
    }
    
    if (pointerDown) {
      dragCounter++;
    }
    
    if (dragCounter > -1) {
      if (animating) {
        return;
      }
      
      // Drags into the soft-key bar are ignored.
      if (y > screenHeight - 30 - 10) {
        return;
      }
      
      hintsOn = false;
      
      if (dragging) {
        for (int i = 0; i < draggedCards.length; i++) {
          dragX[i] = x;
          // While dragging, each card hangs one column gap plus `stackGap` below the one before.
          dragY[i] = y + (columnGaps[cursorPile] + stackGap) * i;
        }
      } else if ((dragOriginX[0] - x) * (dragOriginX[0] - x) < 400 && (dragOriginY[0] - y) * (dragOriginY[0] - y) < 400) {
        dragging = false;
      } else if (pickFrom != -1) {
        // the drag has left the start area: lift the cards off their pile
        for (int i = 0; i < draggedCards.length; i++) {
          dragX[i] = x;
          dragY[i] = y + stackGap * i;
          
          if (pickFrom != -1) {
            // Removes one card from the top per dragged card, which takes exactly the picked run
            // off the pile.
            piles[pickFrom].removeElementAt(piles[pickFrom].size() - 1);
          }
        }
        
        dragging = true;
      }
      
      repaint();
    }
  }
  
  /**
   * Ends a drag by choosing a target. In the foundation band, a single card may go to a cell;
   * otherwise, or if that fails, the run goes to the column under the pointer. If both fail, it is
   * put back.
   */
  protected final void pointerReleased(int x, int y) {
    pointerDown = true;
    
    if (animating) {
      return;
    }
    
    repaint();
    
    if (dragging) {
      int p = 0;
      int q = 0;
      
      int i;
      // Finds the 35-pixel band holding the drag start and sets a return point. For example, a
      // source pile of 5 with 2 down and gap 18 gives 54+12+68 = 134, so q is 144.
      for (i = 0; i < 7; i++) {
        if (dragOriginX[0] < 35 * (i + 1)) {
          int cardH2 = (piles[pickFrom].size() - faceDownCounts[pickFrom]) * columnGaps[pickFrom] + 
                      (piles[pickFrom].size() - 1) * stackGap + 16 + 3 + 49;
          System.out.println("bottom cardH2[pickAt] " + cardH2 + " " + columnGaps[pickFrom]);
          p = 35 * i;
          q = cardH2 + 10;
          break;
        }
      }
      
      System.out.println("p q " + p + " " + q);
      dragging = false;
      
      // The drop column is the first i with x <= 34*(i+1); x past the last column leaves
      // `cursorPile` as it was.
      for (i = 0; i < 7; i++) {
        if (x <= cardGap * (i + 1) + columnWidth * (i + 1)) {
          cursorPile = i;
          break;
        }
      }
      
      int saveCursorPile = cursorPile;
      
      int k;
      
      // dropped onto the foundation row
      if (y < 110) {
        // Same left edge as `drawFoundations`; the cell bands end at k+34, k+69, k+104 and k+139.
        k = (screenWidth - 9 - 128) / 2;
        
        if (x < k + 32 + 3 - 1) {
          cursorPile = 0;
        } else if (x < k + 70 - 1) {
          cursorPile = 1;
        } else if (x < k + 105 - 1) {
          cursorPile = 2;
        } else if (x < k + 140 - 1) {
          cursorPile = 3;
        }
        
        // Short-circuiting means `dropOnFoundation` runs only for one card over a cell index 0 to
        // 3. Otherwise the saved column is tried through `dropDraggedCards`.
        if (draggedCards.length > 1 || cursorPile > 3 || !dropOnFoundation()) {
          cursorPile = saveCursorPile;
          
          if (!dropDraggedCards()) {
            // -1 hides the selection highlight while the cards go back.
            pickExtra = -1;
            animateReturn(x - overlayImage.getWidth() / 2, 
                   y - 49 - 20, p, q);
          }
        }
      } else if (!dropDraggedCards()) {
        System.out.println("DROP ACROSS");
        pickExtra = -1;
        animateReturn(x - overlayImage.getWidth() / 2, 
               y - 49 - 20, p, q);
      } else {
        for (k = 0; k < 7; k++) {
          // After a drop, a source pile left with only face-down cards turns its top card up.
          if (faceDownCounts[k] != 0 && faceDownCounts[k] == piles[k].size()) {
            faceDownCounts[k] -= 1;
          }
        }
      }
    }
  }
  
  /**
   * Automatic move: a single card tries the foundations first, and anything else, or a card no
   * foundation takes, tries every pile.
   */
  private void handleDoubleTap() {
    if (cursorPile >= 0 && piles[cursorPile].size() == 0 && selectMode == 1) {
      return;
    }
    
    System.out.println("PickIndex " + pickCount);
    
    if (pickCount == 0 && moveToFoundation()) {
      return;
    }
    
    moveToAnyPile();
  }
  
  /**
   * Puts `draggedCards[0]`, already off its pile, on `foundationCells[cursorPile]`: an ace on an
   * empty cell, or the next rank of the same suit. It plays the flip sound on success and returns
   * whether it moved.
   */
  private boolean dropOnFoundation() {
    boolean dropped = false;
    
    if (pickFrom == -1) {
      return false;
    }
    
    Card card = draggedCards[0];
    
    if (draggedCards.length != 0 && (card.rank == Card.ACE && foundationCells[cursorPile] == null)) {
      foundationCells[cursorPile] = card;
      
      // Only the ace branch turns the source pile's top card up here.
      if (faceDownCounts[pickFrom] != 0 && faceDownCounts[pickFrom] == piles[pickFrom].size()) {
        faceDownCounts[pickFrom] -= 1;
      }
      
      pickFrom = -1;
      dropped = true;
      refreshPiles();
    } else if (draggedCards.length != 0 && foundationCells[cursorPile] != null && 
              canPlaceOnFoundation(draggedCards[0], foundationCells[cursorPile])) {
      foundationCells[cursorPile] = card;
      pickFrom = -1;
      dropped = true;
      refreshPiles();
    }
    
    repaint();
    int sound = GameStore.soundSetting();
    System.out.println("dropCard");
    
    if (sound == 1 && soundOn && dropped) {
      try {
        if (player != null) {
          player.stop();
          player.close();
          player = null;
        }
        
        player = Manager.createPlayer(this.getClass().getResourceAsStream("/cardMultipleFlip.wav"), "audio/X-wav");
        player.start();
      } catch (IOException ex) {
      } catch (Exception ex) {
      }
    }
    
    return dropped;
  }
  
  /**
   * True when c2 is null or c1 is one rank below c2, colour ignored; the separate ace-two test
   * covers that pair whatever values `ACE` and `TWO` hold.
   */
  private static boolean canStackAscending(Card c1, Card c2) {
    if (c2 == null) {
      return true;
    }
    
    if (c1.rank == Card.ACE && c2.rank == Card.TWO) {
      return true;
    }
    
    if (c1.rank == c2.rank - 1) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Tableau rule: c1 may go on c2 when it is one rank lower and of the other colour, or on
   * nothing. For example, a card of rank 6 fits on a rank 7 of the other colour.
   */
  private static boolean canStackAlternating(Card c1, Card c2) {
    if (c2 == null) {
      return true;
    }
    
    if (c1.rank == Card.ACE && c2.rank == Card.TWO && c1.color != c2.color) {
      return true;
    }
    
    if (c1.rank == c2.rank - 1 && c1.color != c2.color) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Foundation rule: c1 may go on c2 when c1 is one rank higher in the same suit; an empty cell
   * takes only an ace.
   */
  private static boolean canPlaceOnFoundation(Card c1, Card c2) {
    if (c2 == null && c1.rank != Card.ACE) {
      return false;
    }
    
    if (c2 == null && c1.rank == Card.ACE) {
      return true;
    }
    
    if (c1.rank == Card.TWO && c2.rank == Card.ACE && c1.suit == c2.suit) {
      return true;
    }
    
    if (c1.rank - 1 == c2.rank && c1.suit == c2.suit) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Checks each adjacent pair of the selected part of `pickFrom` from the deepest card upward with
   * `canStackAscending`; 0 or fewer extra cards passes at once.
   */
  private boolean isSelectedRunValid() {
    for (int i = 0; i < pickExtra; i++) {
      Card a = (Card)piles[pickFrom].elementAt(
             piles[pickFrom].size() - 1 - pickExtra + i);
      Card b = (Card)piles[pickFrom].elementAt(
             piles[pickFrom].size() - 1 - pickExtra + i + 1);
      
      if (!canStackAscending(a, b)) {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Checks with `canStackAscending` that each dragged card is one rank below the card before it;
   * its result is only printed by `dropDraggedCards`.
   */
  private boolean isDraggedRunValid() {
    for (int i = 0; i < draggedCards.length - 1; i++) {
      Card a = draggedCards[i];
      Card b = draggedCards[i + 1];
      System.out.println("1Card A" + b.rank + b.suit);
      System.out.println("1Card B" + a.rank + a.suit);
      
      if (!canStackAscending(b, a)) {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Same as `canStackAlternating` but without the separate ace-two case; used by `checkWin`.
   */
  private static boolean canStackOppositeColor(Card c1, Card c2) {
    if (c2 == null) {
      return true;
    }
    
    if (c1.rank == c2.rank - 1 && c1.color != c2.color) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Key-driven move of the picked run from `pickFrom` to `cursorPile`. It covers a king-led run or
   * single king onto an empty pile, and a single card or checked run onto an alternating top card.
   * Success hands the cards to `animateMove`, which appends them; a failed move on a non-empty
   * target calls `undoMove`.
   */
  private void moveBetweenPiles() {
    boolean moveSucceeded = false;
    System.out.println("Move ACROSS+1");
    
    if (piles[pickFrom] == null) {
      return;
    }
    
    if (pickFrom != -1 && piles[pickFrom].size() != 0) {
      Card card;
      Card dropAtCard;
      
      // a run starting with a king goes onto an empty pile
      if (piles[cursorPile].size() == 0 && pickCount != 0 && 
         ((Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1 - pickCount)).rank == Card.KING) {
        System.out.println("Move ACROSS 2");
        draggedCards = new Card[pickCount + 1];
        
        for (int i = 0; i < pickCount + 1; i++) {
          // The index always points at the run's first remaining card. For example, with size 10
          // and `pickCount` 2, index 7 is removed three times, keeping the original order.
          card = (Card)piles[pickFrom].elementAt(
                  piles[pickFrom].size() - 1 - (pickCount - i));
          draggedCards[i] = card;
          piles[pickFrom].removeElementAt(
                     piles[pickFrom].size() - 1 - (pickCount - i));
        }
        
        if (piles[pickFrom].size() == faceDownCounts[pickFrom] && piles[pickFrom].size() != 0) {
          faceDownCounts[pickFrom] -= 1;
        }
        
        // Pixel offsets of the face-up parts; `animateMove` takes the source as (x, y) and the
        // target as (fromX, fromY).
        int pickY = columnGaps[pickFrom] * (piles[pickFrom].size() - faceDownCounts[pickFrom]);
        int dropY = columnGaps[cursorPile] * (piles[cursorPile].size() - faceDownCounts[cursorPile]);
        animateMove(0 + cardGap * pickFrom + columnWidth * pickFrom, pileY + stackGap * piles[pickFrom].size() + pickY, 
                    0 + cardGap * cursorPile + columnWidth * cursorPile, pileY + stackGap * piles[cursorPile].size() + dropY);
        pickFrom = -1;
        return;
      }
      
      // Reached only with `pickCount` 0 here, so this moves a single king onto an empty pile.
      if (piles[cursorPile].size() == 0 && ((Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1 - pickCount)).rank == Card.KING) {
        System.out.println("Move ACROSS 3");
        card = (Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1);
        draggedCards = new Card[1];
        draggedCards[0] = card;
        piles[pickFrom].removeElementAt(piles[pickFrom].size() - 1);
        
        if (piles[pickFrom].size() == faceDownCounts[pickFrom] && piles[pickFrom].size() != 0) {
          faceDownCounts[pickFrom] -= 1;
        }
        
        int pickY = columnGaps[pickFrom] * (piles[pickFrom].size() - faceDownCounts[pickFrom]);
        int dropY = columnGaps[cursorPile] * (piles[cursorPile].size() - faceDownCounts[cursorPile]);
        animateMove(0 + cardGap * pickFrom + columnWidth * pickFrom, pileY + stackGap * piles[pickFrom].size() + pickY, 
                    0 + cardGap * cursorPile + columnWidth * cursorPile, pileY + stackGap * piles[cursorPile].size() + dropY);
        pickFrom = -1;
        repaint();
        return;
      }
      
      if (piles[cursorPile].size() != 0 && piles[pickFrom].size() != 0) {
        if (pickCount == 0) {
          // The card to place is the first card of the run.
          card = (Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1);
        } else {
          card = (Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1 - pickCount);
        }
        
        dropAtCard = (Card)piles[cursorPile].elementAt(piles[cursorPile].size() - 1);
        
        if (piles[pickFrom].size() != 0 && pickFrom != -1 && canStackAlternating(card, dropAtCard) && pickCount == 0) {
          System.out.println("Move ACROSS 4");
          Card c = (Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1);
          draggedCards = new Card[1];
          draggedCards[0] = c;
          piles[pickFrom].removeElementAt(piles[pickFrom].size() - 1);
          
          if (faceDownCounts[pickFrom] != 0 && faceDownCounts[pickFrom] == piles[pickFrom].size()) {
            faceDownCounts[pickFrom] -= 1;
          }
          
          int pickY = columnGaps[pickFrom] * (piles[pickFrom].size() - faceDownCounts[pickFrom]);
          int dropY = columnGaps[cursorPile] * (piles[cursorPile].size() - faceDownCounts[cursorPile]);
          animateMove(0 + cardGap * pickFrom + columnWidth * pickFrom, pileY + stackGap * piles[pickFrom].size() + pickY, 
                      0 + cardGap * cursorPile + columnWidth * cursorPile, pileY + stackGap * piles[cursorPile].size() + dropY);
          moveSucceeded = true;
        } else if (piles[pickFrom].size() != 0 && pickFrom != -1 && canStackAlternating(card, dropAtCard) && pickCount > 0 && isSelectedRunValid()) {
          draggedCards = new Card[pickCount + 1];
          
          for (int i = 0; i < pickCount + 1; i++) {
            card = (Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1 - pickCount + i);
            draggedCards[i] = card;
            piles[pickFrom].removeElementAt(piles[pickFrom].size() - 1 - pickCount + i);
          }
          
          if (faceDownCounts[pickFrom] != 0 && faceDownCounts[pickFrom] == piles[pickFrom].size()) {
            faceDownCounts[pickFrom] -= 1;
          }
          
          moveSucceeded = true;
          int pickY = columnGaps[pickFrom] * (piles[pickFrom].size() - faceDownCounts[pickFrom]);
          int dropY = columnGaps[cursorPile] * (piles[cursorPile].size() - faceDownCounts[cursorPile]);
          animateMove(0 + cardGap * pickFrom + columnWidth * pickFrom, pileY + stackGap * piles[pickFrom].size() + pickY, 
                      0 + cardGap * cursorPile + columnWidth * cursorPile, pileY + stackGap * piles[cursorPile].size() + dropY);
        }
        
        // Turns up the source pile's new top card if only face-down cards remain.
        if (piles[pickFrom].size() == faceDownCounts[pickFrom] && piles[pickFrom].size() != 0) {
          faceDownCounts[pickFrom] -= 1;
        }
        
        pickFrom = -1;
        
        if (!moveSucceeded) {
          undoMove();
        }
        
        repaint();
      }
    }
  }
  
  /**
   * Tries piles 0 to 6 as the target in turn and performs the first move the rules allow, using
   * the same cases as `moveBetweenPiles`. If none fits, it restores the cursor and calls
   * `undoMove`.
   */
  private void moveToAnyPile() {
    boolean moveSucceeded = false;
    hintsOn = false;
    int saveCursorPile = cursorPile;
    
    // try every pile in turn as the target
    for (int pile = 0; pile < 7; pile++) {
      // `cursorPile` is set to each candidate because `animateMove` appends to `cursorPile`.
      cursorPile = pile;
      Card card;
      int pickY;
      int dropY;
      
      if (pickFrom != -1 && piles[pickFrom].size() != 0 && piles[cursorPile].size() == 0 && pickCount != 0 && 
         ((Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1 - pickCount)).rank == Card.KING) {
        System.out.println("HERE 1");
        draggedCards = new Card[pickCount + 1];
        
        for (int i = 0; i < pickCount + 1; i++) {
          card = (Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1 - (pickCount - i));
          draggedCards[i] = card;
          piles[pickFrom].removeElementAt(piles[pickFrom].size() - 1 - (pickCount - i));
        }
        
        pickY = columnGaps[pickFrom] * (piles[pickFrom].size() - faceDownCounts[pickFrom]);
        dropY = columnGaps[cursorPile] * (piles[cursorPile].size() - faceDownCounts[cursorPile]);
        animateMove(0 + cardGap * pickFrom + columnWidth * pickFrom, pileY + stackGap * piles[pickFrom].size() + pickY, 
                    0 + cardGap * cursorPile + columnWidth * cursorPile, pileY + stackGap * piles[cursorPile].size() + dropY);
        
        if (piles[pickFrom].size() == faceDownCounts[pickFrom] && piles[pickFrom].size() != 0) {
          faceDownCounts[pickFrom] -= 1;
        }
        
        pickFrom = -1;
        return;
      }
      
      if (pickFrom != -1 && piles[pickFrom].size() != 0 && piles[cursorPile].size() == 0 && pickCount == 0 && 
         ((Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1 - pickCount)).rank == Card.KING) {
        System.out.println("HERE 2");
        card = (Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1);
        draggedCards = new Card[1];
        draggedCards[0] = card;
        piles[pickFrom].removeElementAt(piles[pickFrom].size() - 1);
        
        if (piles[pickFrom].size() == faceDownCounts[pickFrom] && piles[pickFrom].size() != 0) {
          faceDownCounts[pickFrom] -= 1;
        }
        
        pickY = columnGaps[pickFrom] * (piles[pickFrom].size() - faceDownCounts[pickFrom]);
        dropY = columnGaps[cursorPile] * (piles[cursorPile].size() - faceDownCounts[cursorPile]);
        animateMove(0 + cardGap * pickFrom + columnWidth * pickFrom, pileY + stackGap * piles[pickFrom].size() - 1 + pickY, 
                    0 + cardGap * cursorPile + columnWidth * cursorPile, pileY + stackGap * piles[cursorPile].size() + dropY);
        pickFrom = -1;
        repaint();
        return;
      }
      
      Card card2;
      
      if (piles[cursorPile].size() != 0) {
        if (pickCount == 0) {
          card = (Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1);
        } else {
          card = (Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1 - pickCount);
        }
        
        card2 = (Card)piles[cursorPile].elementAt(piles[cursorPile].size() - 1);
        
        if (piles[pickFrom].size() != 0 && pickFrom != -1 && canStackAlternating(card, card2) && pickCount == 0) {
          System.out.println("HERE 3");
          // Reuses `card2` for the source top card that is moved.
          card2 = (Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1);
          draggedCards = new Card[1];
          draggedCards[0] = card2;
          piles[pickFrom].removeElementAt(piles[pickFrom].size() - 1);
          
          if (faceDownCounts[pickFrom] != 0 && faceDownCounts[pickFrom] == piles[pickFrom].size()) {
            faceDownCounts[pickFrom] -= 1;
          }
          
          pickY = columnGaps[pickFrom] * (piles[pickFrom].size() - faceDownCounts[pickFrom]);
          dropY = columnGaps[cursorPile] * (piles[cursorPile].size() - faceDownCounts[cursorPile]);
          animateMove(0 + cardGap * pickFrom + columnWidth * pickFrom, pileY + stackGap * piles[pickFrom].size() + pickY, 
                      0 + cardGap * cursorPile + columnWidth * cursorPile, pileY + stackGap * piles[cursorPile].size() + dropY);
          moveSucceeded = true;
          break;
        }
        
        if (piles[pickFrom].size() != 0 && pickFrom != -1 && canStackAlternating(card, card2) && pickCount > 0) {
          System.out.println("HERE 4");
          draggedCards = new Card[pickCount + 1];
          
          for (int i = 0; i < pickCount + 1; i++) {
            card = (Card)piles[pickFrom].elementAt(piles[pickFrom].size() - 1 - pickCount + i);
            draggedCards[i] = card;
            piles[pickFrom].removeElementAt(piles[pickFrom].size() - 1 - pickCount + i);
          }
          
          if (faceDownCounts[pickFrom] != 0 && faceDownCounts[pickFrom] == piles[pickFrom].size()) {
            faceDownCounts[pickFrom] -= 1;
          }
          
          moveSucceeded = true;
          pickY = columnGaps[pickFrom] * (piles[pickFrom].size() - faceDownCounts[pickFrom]);
          dropY = columnGaps[cursorPile] * (piles[cursorPile].size() - faceDownCounts[cursorPile]);
          animateMove(0 + cardGap * pickFrom + columnWidth * pickFrom, pileY + stackGap * piles[pickFrom].size() + pickY, 
                      0 + cardGap * cursorPile + columnWidth * cursorPile, pileY + stackGap * piles[cursorPile].size() + dropY);
          break;
        }
      }
    }
    
    // Turns up the source pile's new top card if only face-down cards remain.
    if (piles[pickFrom].size() == faceDownCounts[pickFrom] && piles[pickFrom].size() != 0) {
      faceDownCounts[pickFrom] -= 1;
    }
    
    if (!moveSucceeded) {
      cursorPile = saveCursorPile;
      pickFrom = -1;
      undoMove();
    } else {
      System.gc();
    }
    
    System.out.println("trtttrtt:" + pickFrom);
    pickFrom = -1;
    repaint();
  }
  
  /**
   * Puts `draggedCards` back in order on `pickFrom`, restoring the pile, or on `targetCell` when
   * no pile is set, after playing the flip sound. The coordinates only set `animX` and `animY`.
   */
  private void animateReturn(int x, int y, int fromX, int fromY) {
    boolean sound = GameStore.soundSetting() == 1;
    System.out.println("animatedMultipleMove");
    
    if (sound && soundOn) {
      try {
        if (player != null) {
          player.stop();
          player.close();
          player = null;
        }
        
        player = Manager.createPlayer(this.getClass().getResourceAsStream("/cardMultipleFlip.wav"), "audio/X-wav");
        player.start();
      } catch (IOException ex) {
      } catch (Exception ex) {
      }
    }
    
    System.out.println("HERE X1");
    int incrementY = fromY - y;
    int incrementX = fromX - x;
    // The remainders make the start plus the per-step moves add up exactly to the end point.
    int offsetY = incrementY / animSteps;
    int fractionX = incrementX - incrementX / animSteps * animSteps;
    int fractionY = incrementY - offsetY * animSteps;
    animX = x + fractionX;
    animY = y + fractionY;
    moving = true;
    System.out.println("HERE X2");
    moving = false;
    
    // put the cards back where they came from
    for (int i = 0; i < draggedCards.length; i++) {
      if (pickFrom != -1) {
        piles[pickFrom].addElement(draggedCards[i]);
      } else if (targetCell != -1) {
        foundationCells[targetCell] = draggedCards[i];
      }
    }
    
    pickFrom = -1;
    targetCell = -1;
    repaint();
    animating = false;
  }
  
  /**
   * Plays the flip sound, steps `animX` and `animY` from (x, y) to (fromX, fromY), then appends
   * `draggedCards` to `cursorPile`. It clears `pickFrom` through `refreshPiles` only if the
   * caller's code later resets it.
   */
  private void animateMove(int x, int y, int fromX, int fromY) {
    boolean sound = GameStore.soundSetting() == 1;
    System.out.println("animatedMultipleMove");
    
    if (sound && soundOn) {
      try {
        if (player != null) {
          player.stop();
          player.close();
          player = null;
        }
        
        player = Manager.createPlayer(this.getClass().getResourceAsStream("/cardMultipleFlip.wav"), "audio/X-wav");
        player.start();
      } catch (IOException ex) {
      } catch (Exception ex) {
      }
    }
    
    if (animating) {
      return;
    }
    
    animating = true;
    
    // The destination is the cursor pile, so the append below goes there.
    pickFrom = cursorPile;
    System.out.println("HERE X1" + pickFrom);
    int incrementY = fromY - y;
    int incrementX = fromX - x;
    int offsetY = incrementY / animSteps;
    int offsetX = incrementX / animSteps;
    // For example, x 0 to 50 over 8 steps gives 6 per step and remainder 2: start at 2, end at
    // 2+48 = 50.
    int fractionX = incrementX - offsetX * animSteps;
    int fractionY = incrementY - offsetY * animSteps;
    animX = x + fractionX;
    animY = y + fractionY;
    moving = true;
    
    for (int i = 0; i < animSteps; i++) {
      animX += offsetX;
      animY += offsetY;
    }
    
    System.out.println("HERE X2" + pickFrom + "draggedImage.length" + draggedCards.length);
    moving = false;
    
    // Order is kept, so the deepest card of the run lands first.
    for (int i = 0; i < draggedCards.length; i++) {
      if (pickFrom != -1) {
        piles[pickFrom].addElement(draggedCards[i]);
      } else if (targetCell != -1) {
        foundationCells[targetCell] = draggedCards[i];
      }
    }
    
    refreshPiles();
    System.out.println("DONE SAVE");
    System.out.println("DONE SAVE2");
    repaint();
    animating = false;
    System.out.println("DONE SAVE3");
  }
  
  /**
   * Adds the already-lifted `draggedCards` to `cursorPile` after a drag. A king-led run may go on
   * an empty pile, and a run whose first card passes `canStackAlternating` may go on the top card.
   * It returns false with nothing added otherwise, so the caller puts the cards back.
   */
  private boolean dropDraggedCards() {
    System.out.println("DROP ACROSS++++1");
    boolean dropped = false;
    
    if (draggedCards.length == 0) {
      System.out.println("DROP ACROSS????");
      return false;
    }
    
    if (pickFrom != -1 && draggedCards.length != 0 && piles[cursorPile].size() == 0 && draggedCards[0].rank == Card.KING) {
      System.out.println("DROP ACROSS 1");
      
      // Copies `pickCount`+1 cards, which matches the length `pointerPressed` gave the arrays.
      for (int i = 0; i < pickCount + 1; i++) {
        Card card = draggedCards[i];
        piles[cursorPile].addElement(card);
      }
      
      refreshPiles();
      pickFrom = -1;
      System.gc();
      boolean sound = GameStore.soundSetting() == 1;
      System.out.println("animatedMultipleMove");
      
      if (sound && soundOn) {
        try {
          if (player != null) {
            player.stop();
            player.close();
            player = null;
          }
          
          player = Manager.createPlayer(this.getClass().getResourceAsStream("/cardMultipleFlip.wav"), "audio/X-wav");
          player.start();
        } catch (IOException ex) {
        } catch (Exception ex) {
        }
      }
      
      return true;
    }
    
    Card card;
    
    if (pickFrom != -1 && draggedCards.length != 0 && piles[cursorPile].size() == 0 && draggedCards[0].rank == Card.KING) {
      System.out.println("DROP ACROSS 2");
      card = draggedCards[0];
      piles[cursorPile].addElement(card);
      refreshPiles();
      pickFrom = -1;
      repaint();
      System.gc();
      boolean sound = GameStore.soundSetting() == 1;
      System.out.println("animatedMultipleMove");
      
      if (sound && soundOn) {
        try {
          if (player != null) {
            player.stop();
            player.close();
            player = null;
          }
          
          player = Manager.createPlayer(this.getClass().getResourceAsStream("/cardMultipleFlip.wav"), "audio/X-wav");
          player.start();
        } catch (IOException ex) {
        } catch (Exception ex) {
        }
      }
      
      return true;
    }
    
    // An empty pile takes nothing but a king.
    if (piles[cursorPile].size() == 0) {
      System.out.println("animatedMultipleMove");
      return false;
    }
    
    Card card1 = draggedCards[0];
    // The top card of the target pile that the run must fit.
    card = (Card)piles[cursorPile].elementAt(piles[cursorPile].size() - 1);
    System.out.println("descendingAlternating" + canStackAlternating(card1, card));
    System.out.println("&dndDescendingMultiple()" + isDraggedRunValid());
    System.out.println("Card A" + card1.rank + card1.suit);
    System.out.println("Card B" + card.rank + card.suit);
    
    if (draggedCards.length != 0 && pickFrom != -1 && canStackAlternating(card1, card) && pickCount == 0) {
      Card c = draggedCards[0];
      piles[cursorPile].addElement(c);
      refreshPiles();
      dropped = true;
      pickFrom = -1;
    } else if (draggedCards.length != 0 && pickFrom != -1 && canStackAlternating(card1, card) && pickCount > 0) {
      System.out.println("DROP ACROSS 4");
      
      for (int i = 0; i < pickCount + 1; i++) {
        Card c = draggedCards[i];
        piles[cursorPile].addElement(c);
      }
      
      refreshPiles();
      pickFrom = -1;
      dropped = true;
    }
    
    System.out.println("DROP ACROSS end");
    repaint();
    
    if (dropped) {
      System.gc();
    }
    
    boolean sound = GameStore.soundSetting() == 1;
    System.out.println("animatedMultipleMove");
    
    if (sound && soundOn && dropped) {
      try {
        if (player != null) {
          player.stop();
          player.close();
          player = null;
        }
        
        player = Manager.createPlayer(this.getClass().getResourceAsStream("/cardMultipleFlip.wav"), "audio/X-wav");
        player.start();
      } catch (IOException ex) {
      } catch (Exception ex) {
      }
    }
    
    return dropped;
  }
  
  /**
   * Moves the top card of `cursorPile` to the first foundation cell that takes it, scoring one
   * point. It checks for a win, turns up exposed cards, and plays the flip sound if it moved.
   */
  private boolean moveToFoundation() {
    boolean moveSucceeded = false;
    Card dropAtCard = null;
    
    int cell;
    Card card;
    
    for (cell = 0; cell < 4; cell++) {
      // the card this foundation cell accepts next
      if (foundationCells[cell] == null) {
        card = new Card(Card.ACE, 0);
      } else {
        card = new Card(foundationCells[cell].rank, foundationCells[cell].suit);
        
        if (card.rank == Card.ACE) {
          card.rank = Card.TWO;
        } else {
          card.rank += 1;
        }
      }
      
      // An empty pile ends the search with no win check or sound.
      if (piles[cursorPile].size() == 0) {
        return false;
      }
      
      dropAtCard = (Card)piles[cursorPile].elementAt(piles[cursorPile].size() - 1);
      
      // For an empty cell only rank is compared, so any ace takes the first empty cell.
      if (card.rank == Card.ACE) {
        if (dropAtCard.rank == Card.ACE) {
          foundationCells[cell] = dropAtCard;
          piles[cursorPile].removeElementAt(piles[cursorPile].size() - 1);
          ++score;
          
          for (int i = 0; i < 7; i++) {
            if (faceDownCounts[i] != 0 && faceDownCounts[i] == piles[i].size()) {
              faceDownCounts[i] -= 1;
            }
          }
          
          pickFrom = -1;
          pickedUp = false;
          refreshPiles();
          moveSucceeded = true;
          break;
        }
      } else if (dropAtCard.rank == card.rank && dropAtCard.suit == card.suit) {
        foundationCells[cell] = dropAtCard;
        piles[cursorPile].removeElementAt(piles[cursorPile].size() - 1);
        ++score;
        
        for (int i = 0; i < 7; i++) {
          if (faceDownCounts[i] != 0 && faceDownCounts[i] == piles[i].size()) {
            faceDownCounts[i] -= 1;
          }
        }
        
        moveSucceeded = true;
        pickFrom = -1;
        pickedUp = false;
        refreshPiles();
        break;
      }
    }
    
    if (checkWin()) {
      won = true;
      repaint();
    }
    
    for (int i = 0; i < 7; i++) {
      if (faceDownCounts[i] != 0 && faceDownCounts[i] == piles[i].size()) {
        faceDownCounts[i] -= 1;
      }
    }
    
    boolean sound = GameStore.soundSetting() == 1;
    System.out.println("animatedMultipleMove");
    
    if (sound && soundOn && moveSucceeded) {
      try {
        if (player != null) {
          player.stop();
          player.close();
          player = null;
        }
        
        player = Manager.createPlayer(this.getClass().getResourceAsStream("/cardMultipleFlip.wav"), "audio/X-wav");
        player.start();
      } catch (IOException ex) {
      } catch (Exception ex) {
      }
    }
    
    repaint();
    return moveSucceeded;
  }
  
  /**
   * Same as `moveToFoundation` but tries only the cell at `cellIndex`, leaving `pickFrom` and
   * `pickedUp` to the caller.
   */
  private boolean moveToFoundationCell() {
    boolean moveSucceeded = false;
    Card dropAtCard = null;
    int cell = cellIndex;
    Card card;
    
    if (foundationCells[cell] == null) {
      card = new Card(Card.ACE, 0);
    } else {
      card = new Card(foundationCells[cell].rank, foundationCells[cell].suit);
      
      if (card.rank == Card.ACE) {
        card.rank = Card.TWO;
      } else {
        card.rank += 1;
      }
    }
    
    if (piles[cursorPile].size() == 0) {
      return false;
    }
    
    dropAtCard = (Card)piles[cursorPile].elementAt(piles[cursorPile].size() - 1);
    
    if (card.rank == Card.ACE) {
      if (dropAtCard.rank == Card.ACE) {
        foundationCells[cell] = dropAtCard;
        piles[cursorPile].removeElementAt(piles[cursorPile].size() - 1);
        ++score;
        
        for (int i = 0; i < 7; i++) {
          if (faceDownCounts[i] != 0 && faceDownCounts[i] == piles[i].size()) {
            faceDownCounts[i] -= 1;
          }
        }
        
        refreshPiles();
        moveSucceeded = true;
      }
    } else if (dropAtCard.rank == card.rank && dropAtCard.suit == card.suit) {
      foundationCells[cell] = dropAtCard;
      piles[cursorPile].removeElementAt(piles[cursorPile].size() - 1);
      ++score;
      
      for (int i = 0; i < 7; i++) {
        if (faceDownCounts[i] != 0 && faceDownCounts[i] == piles[i].size()) {
          faceDownCounts[i] -= 1;
        }
      }
      
      moveSucceeded = true;
      refreshPiles();
    }
    
    if (checkWin()) {
      won = true;
      repaint();
    }
    
    for (int i = 0; i < 7; i++) {
      if (faceDownCounts[i] != 0 && faceDownCounts[i] == piles[i].size()) {
        faceDownCounts[i] -= 1;
      }
    }
    
    boolean sound = GameStore.soundSetting() == 1;
    System.out.println("animatedMultipleMove");
    
    if (sound && soundOn && moveSucceeded) {
      try {
        if (player != null) {
          player.stop();
          player.close();
          player = null;
        }
        
        player = Manager.createPlayer(this.getClass().getResourceAsStream("/cardMultipleFlip.wav"), "audio/X-wav");
        player.start();
      } catch (IOException ex) {
      } catch (Exception ex) {
      }
    }
    
    repaint();
    return moveSucceeded;
  }
  
  /**
   * A win needs no face-down cards and every pile to run downward in alternating colours from its
   * bottom card; empty piles pass and foundations are not read. The first win records time, wins,
   * streaks and a dated score.
   */
  private boolean checkWin() {
    int i;
    
    // every card must be face up
    for (i = 0; i < 7; i++) {
      if (faceDownCounts[i] != 0) {
        return false;
      }
    }
    
    // and every pile must be a descending run of alternating colors
    for (i = 0; i < 7; i++) {
      if (piles[i].size() > 1) {
        for (int j = 0; j < piles[i].size() - 1; j++) {
          Card a = (Card)piles[i].elementAt(j);
          Card b = (Card)piles[i].elementAt(j + 1);
          
          // The upper card b must be one rank below the lower card a and of the other colour.
          if (!canStackOppositeColor(b, a)) {
            return false;
          }
        }
      }
    }
    
    score = 52;
    
    // `paint` calls this every frame, so `statsRecorded` limits the stat writes to one per game.
    if (!statsRecorded) {
      String stats = GameStore.loadStat("Yukon");
      GameStore.saveStat(stats, "Yukon");
      int bestTime = GameStore.bestTime("Yukon");
      
      if (bestTime == 0 || bestTime > elapsedTime) {
        GameStore.setBestTime(elapsedTime, "Yukon");
      }
      
      GameStore.setWins(GameStore.getWins("Yukon") + 1, "Yukon");
      // The streak is set to 0, and the best streak is compared against the total win count.
      GameStore.setStreak(0, "Yukon");
      int wins = GameStore.getWins("Yukon");
      
      if (wins > GameStore.bestStreak("Yukon")) {
        GameStore.setBestStreak(wins, "Yukon");
      }
      
      Calendar date = Calendar.getInstance();
      // Day/month/year text; `Calendar.MONTH` counts from 0, hence the +1.
      String finished = date.get(Calendar.DATE) + "/" + (date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.YEAR);
      GameStore.addScore(score, finished, "Yukon");
      GameStore.saveStats("Yukon");
      statsRecorded = true;
    }
    
    return true;
  }
}
