/*
 * Holds the shared fonts and the long texts shown in the menu's info forms. The rules are indexed
 * by game in the same order as Solitaire.GAMES, and the help text is added to the Help form by
 * MainMenu.
 */
package solitaire;

import javax.microedition.lcdui.Font;

/**
 * Fonts and texts
 */
public final class Fonts {

    /**
     * Bold medium font for the menu title and entries; MainMenu uses its height to centre each
     * label in a 30-pixel row.
     */
    public static final Font     listFont    = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Small plain font, presumably for info texts; the code shown here does not use it.
     */
    public static final Font     infoFont    = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * The platform's default font, used by CardCanvas.drawHud for the Menu and New labels. Its
     * height centres them in the 30-pixel footer.
     */
    public static final Font     defaultFont = Font.getDefaultFont();

    /** The rules of Golf, Pyramid and Yukon, in the order of Solitaire.GAMES */
    public static final String[] rules       = {
        "Golf\n\nThe 35 cards of the seven columns are dealt face up; 17 cards stay in the stock. "
            + "Move the last card of a column onto the waste pile when its rank is one higher or one lower "
            + "than the waste card, whatever the suit. Ace and Two follow each other, and so do King and Ace. "
            + "When no card fits, turn the next stock card onto the waste. "
            + "You win when all seven columns are cleared. The score counts the cards played and turned.",
        "Pyramid\n\n28 cards form a pyramid of seven rows; 24 stay in the stock. "
            + "Remove a King on its own, or two cards whose values add up to 13: "
            + "Ace 1, Jack 11, Queen 12, so Queen with Ace, Jack with Two, Ten with Three and so on. "
            + "A card can be used once no card of the row below covers it. "
            + "Turn stock cards onto the two waste piles and use their top cards too; "
            + "the stock can be gone through three times. You win when all 52 cards are removed. "
            + "Each card removed scores a point.",
        "Yukon\n\n52 cards are dealt into seven piles of 1, 6, 7, 8, 9, 10 and 11 cards; "
            + "the bottom cards of piles two to seven are face down. "
            + "Any face-up card can be moved with all the cards above it onto a card one rank higher "
            + "and of the other colour. Only a King, with the cards above it, can go onto an empty pile. "
            + "Build the four foundations up by suit from Ace to King. A face-down card left on top "
            + "is turned up. You win when every card is face up and every pile runs down in alternating "
            + "colours. Each card put on a foundation scores a point."
    };

    /**
     * MainMenu.open appends this to the form it opens for the Help entry. It describes key and
     * touch behaviour that the game canvases carry out, so it should change whenever their
     * controls change.
     */
    public static final String   help        = "The arrows move the cursor; fire picks a card and fire again plays it. "
        + "Down moves to the stock and waste, up back to the cards. In Yukon, up and down lift more or fewer "
        + "cards of a pile, up with picked cards goes to the foundations, and a second fire within half a "
        + "second sends the cards where they fit. Taps play the card under the finger; Yukon cards can be "
        + "dragged or double-tapped. Menu (left soft key) goes back to the menu, the game staying saved; "
        + "New (right soft key) deals a new game.";
}
