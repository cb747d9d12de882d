package solitaire.utils;

import javax.microedition.lcdui.Image;

/**
 * A playing card. Ranks run 1 (Two) .. 12 (King), 13 (Ace); suits 0..3 are
 * clubs, diamonds, spades, hearts, so the odd suits are red.
 * Its face is /cards/2/(rank + suit * 13).png.
 */
public final class Card {

    public static final int TWO   = 1;

    public static final int KING  = 12;

    public static final int ACE   = 13;

    public int              rank, suit, color;

    public Image            image;

    public Card(int rank, int suit) {
        this.rank = rank;
        this.suit = suit;
        // Suits 0 and 2 give 0 and suits 1 and 3 give 1, so cards of different colour have
        // different values here.
        this.color = suit % 2;
    }
}
