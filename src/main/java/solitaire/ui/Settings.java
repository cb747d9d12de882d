package solitaire.ui;

/**
 * Deal settings
 */
public final class Settings {

    /** A new seed for each deal: the clock. */
    public static long getSeed() {
        // Deals started within the same millisecond get the same shuffle.
        return System.currentTimeMillis();
    }
}
