/*
 * Handles deals, card images and persistent storage for the games. dealCards shuffles a 52-card
 * deck with a seeded Random and cuts it into seven piles plus a stock. Saved games, Pyramid
 * layouts, the sound setting and statistics each live in their own record store with a single text
 * record, through read and write. Statistics are cached in the stats table as ';'-separated text.
 * Their getters and setters edit that cache field by field, and only saveStats writes it out, at
 * which point the game's save is also deleted.
 */
package solitaire.utils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Deals, card images, and what the game keeps in record stores: saved games,
 * Pyramid's card positions, the sound setting and each game's statistics.
 */
public final class GameStore {

    /** Each game's statistics record: wins;best time;losing streak;best streak;scores */
    private static Hashtable stats = new Hashtable();

    /**
     * Every separator ends a piece, and the text after the last one is always added. "a;b;" gives
     * "a", "b" and "", while "" gives a single "", so callers that write trailing separators
     * ignore the last element.
     */
    public static Vector split(String text, String sep) {
        Vector words = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(sep, start)) != -1) {
            words.addElement(text.substring(start, end));
            start = end + sep.length();
        }
        words.addElement(text.substring(start));
        return words;
    }

    /**
     * Keys run "1".."52", matching the card numbers in saved games. An image that fails to load is
     * only logged, and its key is then missing.
     */
    public static Hashtable loadCardImages(int set) {
        Hashtable images = new Hashtable();
        for (int i = 1; i <= 52; i++) {
            try {
                images.put("" + i, Image.createImage("/cards/" + set + "/" + i + ".png"));
            } catch (IOException e) {
                System.out.println("IOException " + e);
            }
        }
        return images;
    }

    /** Shuffles a deck with the seed; returns the 7 piles and the stock. Game 5 is Golf, 3 Pyramid, 7 Yukon. */
    public static Vector dealCards(long seed, int game) {
        Vector deck = new Vector();
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 13; rank++) {
                deck.addElement(new Card(rank, suit));
            }
        }
        // The same seed always gives the same deal. The loop is a Fisher-Yates shuffle: each
        // position i swaps with a random j in 0..i, so every order is equally likely.
        Random random = new Random(seed);
        for (int i = deck.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            Object card = deck.elementAt(i);
            deck.setElementAt(deck.elementAt(j), i);
            deck.setElementAt(card, j);
        }
        Vector[] piles = new Vector[7];
        for (int i = 0; i < 7; i++) {
            piles[i] = new Vector();
            // Game 5 takes 5 cards per pile, 35 in all with 17 left. Game 3 takes i + 1 cards, 28
            // in all with 24 left. Any other game takes 1, 6, 7, 8, 9, 10 and 11, which uses all
            // 52 cards and leaves the stock empty.
            int size = game == 5 ? 5 : game == 3 ? i + 1 : i == 0 ? 1 : i + 5;
            for (int j = 0; j < size; j++) {
                piles[i].addElement(deck.elementAt(0));
                deck.removeElementAt(0);
            }
        }
        // The result holds two elements: the Vector[7] of piles, then the rest of the deck as the
        // stock.
        Vector dealt = new Vector();
        dealt.addElement(piles);
        dealt.addElement(deck);
        return dealt;
    }

    // --- Saved games ---

    public static boolean hasSavedGame(String name) {
        return read("game" + name) != null;
    }

    public static String loadGame(String name) {
        return read("game" + name);
    }

    public static void saveGame(String text, String name) {
        write("game" + name, text);
    }

    public static void deleteGame(String name) {
        try {
            // A missing store throws, and that is ignored, so deleting a game that was never saved
            // does nothing.
            RecordStore.deleteRecordStore("game" + name);
        } catch (Exception e) {
        }
    }

    /**
     * Each position is written as "x,y;", so the text ends with a separator.
     */
    public static void saveLayout(int[][] positions, String name) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < positions.length; i++) {
            text.append(positions[i][0] + "," + positions[i][1] + ";");
        }
        write("layout" + name, text.toString());
    }

    public static int[][] loadLayout(String name) {
        Vector rows = split(read("layout" + name), ";");
        // There is one fewer position than split pieces, because of the empty piece after the
        // final ';'.
        int[][] positions = new int[rows.size() - 1][2];
        for (int i = 0; i < positions.length; i++) {
            Vector xy = split((String) rows.elementAt(i), ",");
            positions[i][0] = Integer.parseInt((String) xy.elementAt(0));
            positions[i][1] = Integer.parseInt((String) xy.elementAt(1));
        }
        return positions;
    }

    // --- Sound setting ---

    /** 1 when the sound is on (the default), else 0. */
    public static int soundSetting() {
        String sound = read("sound");
        // No stored value means the sound is on.
        return sound == null ? 1 : Integer.parseInt(sound);
    }

    public static void setSound(int sound) {
        write("sound", "" + sound);
    }

    // --- Statistics ---

    public static String loadStat(String name) {
        // On first use the game's record is read, or the default "0;0;0;0;" is taken. Its trailing
        // ';' gives an empty fifth field, so the score list starts empty. Later calls are served
        // from the cache.
        String stat = (String) stats.get(name);
        if (stat == null) {
            stat = read("stats" + name);
            saveStat(stat == null ? "0;0;0;0;" : stat, name);
        }
        return (String) stats.get(name);
    }

    public static void saveStat(String stat, String name) {
        stats.put(name, stat);
    }

    public static int getWins(String name) {
        return getStat(0, name);
    }

    public static void setWins(int wins, String name) {
        setStat(0, "" + wins, name);
    }

    public static int bestTime(String name) {
        return getStat(1, name);
    }

    public static void setBestTime(int time, String name) {
        setStat(1, "" + time, name);
    }

    public static void setStreak(int streak, String name) {
        setStat(2, "" + streak, name);
    }

    public static int bestStreak(String name) {
        return getStat(3, name);
    }

    public static void setBestStreak(int streak, String name) {
        setStat(3, "" + streak, name);
    }

    /** Scores are kept as "score date" entries, each ending in a comma. */
    public static void addScore(int score, String date, String name) {
        // The new entry is appended to field 4, so scores collect in the order they were added.
        setStat(4, split(loadStat(name), ";").elementAt(4) + (score + " " + date + ","), name);
    }

    /** Writes the game's statistics; the game is over, so its saved game goes. */
    public static void saveStats(String name) {
        // Writes the cached text to the record store. This is the only point where statistics
        // reach storage.
        write("stats" + name, loadStat(name));
        deleteGame(name);
    }

    private static int getStat(int field, String name) {
        // Fields are counted from 0: wins, best time, streak, best streak, then the score list.
        return Integer.parseInt((String) split(loadStat(name), ";").elementAt(field));
    }

    private static void setStat(int field, String value, String name) {
        // setStat replaces one field and joins the fields again with ';'. Because the empty
        // trailing piece is kept, the score list's position and the text's shape are preserved.
        Vector fields = split(loadStat(name), ";");
        fields.setElementAt(value, field);
        StringBuffer stat = new StringBuffer((String) fields.elementAt(0));
        for (int i = 1; i < fields.size(); i++) {
            stat.append(";" + fields.elementAt(i));
        }
        saveStat(stat.toString(), name);
    }

    // --- Record stores: one text record each ---

    private static String read(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            // Each store holds at most one record, with id 1. An empty store, like a missing one,
            // reads as null.
            byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            rs.closeRecordStore();
            return data == null ? null : new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static void write(String store, String text) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            byte[] data = text.getBytes("UTF-8");
            // The first write adds record 1, and later writes overwrite it, so the store never
            // grows past one record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            System.out.println("RecordStore " + store + " " + e);
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
