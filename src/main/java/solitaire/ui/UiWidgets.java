/*
 * Draws the game's overlay widgets on a fixed 240-pixel-wide layout with lcdui Graphics: a list of
 * fifteen named icons with a scroll bar, a word-wrapped message box near the bottom or filling the
 * canvas, and a top status bar that shows time, moves and score as digit images. loadImages must
 * run before any draw method, because every draw method reads the shared static images and arrays
 * that it fills. Apart from those statics, the draw methods keep no state; the public touching
 * flag switches the list and scroll bar between a touch layout and a key-driven layout. Both info
 * methods wrap text into at most eight lines with the same greedy word-fill loop, then size and
 * centre a rounded box around the widest line.
 */
package solitaire.ui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import solitaire.Fonts;
import solitaire.utils.GameStore;

/**
 * Static utility class for all overlay/widget UI elements:
 * status bar, scroll bar, item list (theme selector), and info dialogs.
 */
public final class UiWidgets
{
    // --- Images ---
    public static Image footerImage = null;
    /**
     * drawScrollBar reads the scroll images; their widths right-align them against x = 240, and
     * their heights set how far the thumb can travel.
     */
    public static Image scrollBar = null;
    public static Image scrollUpArrow = null;
    public static Image scrollDownArrow = null;
    /**
     * Drawn behind the selected row of the item list, just right of that row's icon.
     */
    public static Image selectBackground = null;
    /**
     * Parallel to itemIcons: entry i of each array describes the same list row, and drawItemList
     * takes the item count from itemNames.length, so both arrays must stay the same length.
     */
    public static String[] itemNames = null;
    public static Image[] itemIcons = null;
    /**
     * Indexed by digit value, so digitImages[7] is the image for 7; drawStatusBar looks up every
     * digit it prints here.
     */
    public static Image[] digitImages = null;
    /**
     * Read by drawItemList and drawScrollBar: when true, the list shows both arrows and snaps
     * between first and last page; when false, the list scrolls to keep the key-selected row
     * visible.
     */
    public static boolean touching = false;
    /**
     * Label icons drawn in front of the score, moves and time numbers in the status bar.
     */
    public static Image scoreIcon = null;
    public static Image movesIcon = null;
    public static Image timeIcon = null;
    public static Image colonIcon = null;

    // --- Image loading ---

    /** Loads all UI images (footer buttons, scroll arrows, theme icons, digit images, etc.) */
    public static void loadImages()
    {
        System.out.println("LOADING IMAGES  ");
        // Loading is skipped once footerImage is set, so repeat calls cost nothing. loadImage
        // returns null on failure, so if the footer file is missing, every call loads the whole
        // set again.
        if(footerImage == null)
        {
            loadImage("/buttons/tab_bar_nav2.png");
            loadImage("/buttons/yes_selected_button.png");
            loadImage("/buttons/no_selected_button.png");
            loadImage("/buttons/select_selected_button.png");
            loadImage("/buttons/exit_selected_button.png");
            loadImage("/buttons/back_selected_button.png");
            loadImage("/buttons/help_selected_button.png");
            loadImage("/buttons/menu_selected_button.png");
            loadImage("/buttons/undo_selected_button.png");
            loadImage("/buttons/ok_selected_button.png");

            // Only results that are assigned to a field are kept for the draw methods to use.
            footerImage= loadImage("/buttons/footer.png");

            loadImage("/buttons/yes_button.png");
            loadImage("/buttons/no_button.png");
            loadImage("/buttons/select_button.png");
            loadImage("/buttons/deselect_button.png");
            loadImage("/buttons/exit_button.png");
            loadImage("/buttons/back_button.png");
            loadImage("/buttons/help_button.png");
            loadImage("/buttons/menu_button.png");
            loadImage("/buttons/undo_button.png");
            loadImage("/buttons/ok_button.png");

            scrollUpArrow = loadImage("/buttons/scroll_up_arrow.png");
            scrollDownArrow = loadImage("/buttons/scroll_down_arrow.png");
            scrollBar = loadImage("/buttons/scroll_bar.png");

            selectBackground = loadImage("/theme_select_background.png");

            loadImage("/menu_back.jpg");

            //load icons
            itemIcons = new Image[15];
            // Slot k holds /s(k+1)_icon.jpg, so index 0 is s1 and index 14 is s15; this order must
            // match itemNames below.
            itemIcons[0] = loadImage("/s1_icon.jpg");
            itemIcons[1] = loadImage("/s2_icon.jpg");
            itemIcons[2] = loadImage("/s3_icon.jpg");
            itemIcons[3] = loadImage("/s4_icon.jpg");
            itemIcons[4] = loadImage("/s5_icon.jpg");
            itemIcons[5] = loadImage("/s6_icon.jpg");
            itemIcons[6] = loadImage("/s7_icon.jpg");
            itemIcons[7] = loadImage("/s8_icon.jpg");
            itemIcons[8] = loadImage("/s9_icon.jpg");
            itemIcons[9] = loadImage("/s10_icon.jpg");
            itemIcons[10] = loadImage("/s11_icon.jpg");
            itemIcons[11] = loadImage("/s12_icon.jpg");
            itemIcons[12] = loadImage("/s13_icon.jpg");
            itemIcons[13] = loadImage("/s14_icon.jpg");
            itemIcons[14] = loadImage("/s15_icon.jpg");

            //load theme names
            itemNames = new String[15];
            // Names are in the same order as itemIcons, so itemNames[i] labels the icon in
            // itemIcons[i] on row i.
            itemNames[0] = "Lion and Cub";
            itemNames[1] = "Forest Glade";
            itemNames[2] = "Koala";
            itemNames[3] = "Spring Meadow";
            itemNames[4] = "Edinburgh Castle";
            itemNames[5] = "Orange Fractal";
            itemNames[6] = "Polar Bear Family";
            itemNames[7] = "Waterfall";
            itemNames[8] = "Sea Turtle";
            itemNames[9] = "Marigold Meadow";
            itemNames[10] = "Beach";
            itemNames[11] = "Stormy Horizon";
            itemNames[12] = "Blue and Purple Fractal";
            itemNames[13] = "Moonlight";
            itemNames[14] = "Elephant";

            digitImages = new Image[10];
            // Digit k comes from /timeBar/k.png; for example, i = 3 loads /timeBar/3.png into
            // digitImages[3].
            for(int i = 0; i < 10; i++)
            {
                digitImages[i] = loadImage("/timeBar/" + i + ".png");
            }

            // Label icons for the three status-bar fields, drawn by drawStatusBar before each
            // number.
            movesIcon = loadImage("/timeBar/moves.png");
            timeIcon = loadImage("/timeBar/time.png");
            scoreIcon = loadImage("/timeBar/score.png");
            colonIcon = loadImage("/timeBar/colon.png");
        }
        System.out.println("DONE LOADING IMAGES  ");
    }

    // --- Scroll bar ---

    /** Draws the scroll up/down arrows and scroll position bar for the item list. */
    private static void drawScrollBar(Graphics g, int NUM_ITEMS, int startItem)
    {
        // Default thumb top in touch layout: two pixels below the up arrow, which sits at y = 1.
        int startScrollBarY = scrollUpArrow.getHeight() + 2;

        // In touch layout both arrows are drawn right-aligned, the down arrow ending one pixel
        // above y = 268. In key layout no arrows are drawn and the thumb starts at y = 2.
        if(touching)
        {
            g.drawImage(scrollUpArrow, 240 - scrollUpArrow.getWidth(), 1, Graphics.LEFT | Graphics.TOP);
            g.drawImage(scrollDownArrow, 240 - scrollDownArrow.getWidth(), 268 - scrollDownArrow.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
        } else
        {
            startScrollBarY = 2;
        }

        System.out.println("NUM_ITEMS startItem "+NUM_ITEMS+" "+startItem);

        System.out.println("touch " + touching);
        System.out.println("startItem " + startItem);
        
        // In touch mode the thumb has two positions only: top when startItem is 0, and otherwise
        // bottom, two pixels above the down arrow. This matches drawItemList, which forces any
        // scrolled touch list to its last page.
        if(touching)
        {
            if(startItem > 0)
            {
                System.out.println("b1");
                startScrollBarY = 268 - scrollDownArrow.getHeight() - scrollBar.getHeight() - 2;
                System.out.println("b2");
            }
        }
        else
        {
            if(startItem > 0)
            {
                System.out.println("b3");
                // In key mode the thumb moves in equal integer steps of (268 − thumb height − 2 ×
                // arrow height) / (NUM_ITEMS + 2), multiplied by startItem. For example, with a
                // 40-pixel thumb, 20-pixel arrows and NUM_ITEMS 7: 188 / 9 = 20, so startItem 3
                // puts the thumb at 2 + 60 = 62.
                startScrollBarY += (268 - scrollBar.getHeight() - 2 * (scrollUpArrow.getHeight())) / (NUM_ITEMS + 2) * startItem;
                System.out.println("b4");
            }
        }

        System.out.println("b5");
        // The thumb is right-aligned to the 240-pixel width, like the arrows.
        g.drawImage(scrollBar, 240 - scrollBar.getWidth(), startScrollBarY, Graphics.LEFT | Graphics.TOP);

        System.out.println("b6");
    }

    // --- Item list (theme selector) ---

    public static void drawItemList(Graphics g, int selected, int listStart)
    {
        System.out.println("DRAW LIST FROM UIWIDGETS selectedY listScrollY "+selected+" "+listStart);
        // Sets the list font before anything is measured, because the text placement below depends
        // on g.getFont().getHeight().
        g.setFont(Fonts.listFont);

        g.setColor(0, 0, 0);
        // Clears a 240 × 298 area to black, so rows from the previous frame don't show through.
        g.fillRect(0, 0, 240, 298);

        // One page holds eight rows; each row is 30 pixels tall, starting at y = 4.
        int NUM_ROWS = 8;

        System.out.println("NUM ROWS PER PAGE "+NUM_ROWS);

        int row = 0;

        int startItem = 0;
        //scroll so that the selected item stays on the page
        if((selected + 1) > NUM_ROWS && !touching)
        {
            startItem = (selected + 1) - NUM_ROWS;
        }
        else
        {
            startItem = listStart;
        }
        // Touch scrolling jumps straight to the last page: any startItem above 0 becomes 15 − 8 =
        // 7 with the fifteen loaded items.
        if(startItem > 0 && touching)
        {
            startItem = itemNames.length - NUM_ROWS;
        }
        // Passes the number of rows that don't fit on one page (7 here), which the key-mode thumb
        // formula divides by.
        drawScrollBar(g, itemNames.length - NUM_ROWS, startItem);

        //draw every item from startItem to the end of the list
        for(int i = startItem; i < itemNames.length; i++)
        {
            System.out.println("i "+i);
            String str = itemNames[i];
            Image icon = itemIcons[i];

            System.out.println("b4");

            g.setColor(255, 255, 255);

            // The highlight is drawn before the text and icon, so both appear on top of it.
            if(i == selected)
            {
                //background image for highlighting the selected
                g.drawImage(selectBackground, 8 + icon.getWidth(), 4 + 30 * row, Graphics.LEFT | Graphics.TOP);
            }

            // The text x starts two pixels right of the highlight's x. For y, it adds (30 − font
            // height) / 2, subtracts (30 − icon width) / 2 and adds 1. For example, with a
            // 14-pixel font and a 24-pixel icon, the text sits 4 + 8 − 3 + 1 = 10 pixels below the
            // row's base y.
            g.drawString(str, 10 + icon.getWidth(), 4 + 30 * row + (30 - g.getFont().getHeight()) / 2 - (30 - icon.getWidth()) / 2 + 1, Graphics.LEFT | Graphics.TOP);
            // The icon goes at x = 4. Its width sets where the highlight and text begin, so wider
            // icons push the text right.
            g.drawImage(icon, 4, 4 + 30 * row, Graphics.LEFT | Graphics.TOP);

            row++;
        }
    }

    // --- Bottom info box ---

    public static void drawInfoBottom(Graphics g, CardCanvas canvas, String text)
    {

        System.out.println("drawInfo "+text);

        int wInfo = 0;
        int hInfo = 0;

        int maxWidth = 0;
        // Holds up to eight wrapped lines. Slots fill in order with no gaps, and once all eight
        // are full, any remaining words are not placed.
        String[] lines = new String[8];
        g.setFont(Fonts.infoFont);

        Vector words = GameStore.split(text, " ");

        //resize dynamically to the text width
        if(g.getFont().stringWidth(text) > 170 && g.getFont().stringWidth(text) < 300)
        {
            maxWidth = g.getFont().stringWidth(text) / 2 + 20;

            int wordNum = 0;

            //fill in the lines
            for(int i = 0; i < words.size(); i++)
            {
                // Greedy fill: wordNum remembers the current slot, so earlier lines are never
                // revisited. An empty slot always takes the word, even one wider than the limit. A
                // filled slot takes it only if the line, including its trailing space, plus the
                // word stays under the limit; otherwise the word moves on to the next slot. After
                // a word is placed, a space is appended, and setting j to lines.length ends the
                // inner loop.
                for(int j = wordNum; j < lines.length; j++)
                {
                    wordNum = j;

                    if(lines[j] == null)
                    {
                        lines[j] = "" + words.elementAt(i);
                    }
                    else if(g.getFont().stringWidth(lines[j] + words.elementAt(i)) < maxWidth)
                    {
                        lines[j] = lines[j] + words.elementAt(i);
                    }
                    else
                    {
                        continue;
                    }

                    lines[j] = lines[j] + " ";
                    j = lines.length;
                }
            }
        }
        else
        {
            int wordNum = 0;

            //fill in the lines
            for(int i = 0; i < words.size(); i++)
            {
                for(int j = wordNum; j < lines.length; j++)
                {
                    wordNum = j;

                    if(lines[j] == null)
                    {
                        lines[j] = "" + words.elementAt(i);
                    }
                    else if(g.getFont().stringWidth(lines[j] + words.elementAt(i)) < 194)
                    {
                        lines[j] = lines[j] + words.elementAt(i);
                    }
                    else
                    {
                        continue;
                    }

                    lines[j] = lines[j] + " ";
                    j = lines.length;
                }
            }
        }

        //check to see if there are no 2nd line entries, just in case string was too short
        //but longer than 110
        if(lines[1] == null && g.getFont().stringWidth(lines[0]) > 110)
        {
            int wordNum = 0;
            // Clearing slot 0 lets the rewrap start from an empty first slot; slots 1 and up are
            // already null here.
            lines[0] = null;

            //rebuild the lines with the appropriate 1st line value so the
            //2nd has some words in it and it looks better
            //fill in the lines
            for(int i = 0; i < words.size(); i++)
            {
                for(int j = wordNum; j < lines.length; j++)
                {
                    wordNum = j;

                    if(lines[j] == null)
                    {
                        lines[j] = "" + words.elementAt(i);
                    }
                    else if(g.getFont().stringWidth(lines[j] + words.elementAt(i)) < 103)
                    {
                        lines[j] = lines[j] + words.elementAt(i);
                    }
                    else
                    {
                        continue;
                    }

                    lines[j] = lines[j] + " ";
                    j = lines.length;
                }
            }
        }

        int maxInstructionWidth = g.getFont().stringWidth(lines[0]);

        if(lines[1] != null && maxInstructionWidth < g.getFont().stringWidth(lines[1]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[1]);
        }

        if(lines[2] != null && lines[2].compareTo("") != 0 && maxInstructionWidth < g.getFont().stringWidth(lines[2]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[2]);
        }

        if(lines[3] != null && lines[3].compareTo("") != 0 && maxInstructionWidth < g.getFont().stringWidth(lines[3]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[3]);
        }

        if(lines[4] != null && lines[4].compareTo("") != 0 && maxInstructionWidth < g.getFont().stringWidth(lines[4]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[4]);
        }

        if(lines[5] != null && lines[5].compareTo("") != 0 && maxInstructionWidth < g.getFont().stringWidth(lines[5]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[5]);
        }

        if(lines[6] != null && lines[6].compareTo("") != 0 && maxInstructionWidth < g.getFont().stringWidth(lines[6]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[6]);
        }

        if(lines[7] != null && lines[7].compareTo("") != 0 && maxInstructionWidth < g.getFont().stringWidth(lines[7]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[7]);
        }

        maxInstructionWidth += 3;

        wInfo = maxInstructionWidth;

        // nLines ends as one plus the index of the last filled slot. Each line takes font height +
        // 3 pixels, so a 14-pixel font with three lines gives hInfo = 51.
        int nLines = 1;

        if(lines[1] != null)
        {
            nLines = 2;
        }
        if(lines[2] != null)
        {
            nLines = 3;
        }
        if(lines[3] != null)
        {
            nLines = 4;
        }
        if(lines[4] != null)
        {
            nLines = 5;
        }
        if(lines[5] != null)
        {
            nLines = 6;
        }
        if(lines[6] != null)
        {
            nLines = 7;
        }
        if(lines[7] != null)
        {
            nLines = 8;
        }

        hInfo = (g.getFont().getHeight() + 3) * nLines;

        g.setColor(254, 254, 254);

        //message outline
        g.fillRoundRect((240 - maxInstructionWidth) / 2 - 2, 248 - hInfo - 30 - 2, wInfo + 8, hInfo + 8, 8, 8);

        g.setColor(0, 0, 0);

        //message background
        g.fillRoundRect((240 - maxInstructionWidth) / 2 - 1, 248 - hInfo - 1 - 30, wInfo + 6, hInfo + 6, 8, 8);

        g.setColor(254, 254, 254);

        // Each line is centred inside the box's width, which is worked out from canvas.getWidth().
        // Line k is placed at y = 248 − hInfo − 28 + k × (font height + 3), matching the spacing
        // used for hInfo.
        g.drawString(lines[0], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[0])) / 2 + 1, 248 - hInfo + 2 - 30, Graphics.LEFT | Graphics.TOP);

        if(lines[1] != null && lines[1].compareTo("") != 0)
        {
            g.drawString(lines[1], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[1])) / 2 + 1, 248 - hInfo + (g.getFont().getHeight() + 3) + 2 - 30, Graphics.LEFT | Graphics.TOP);
        }

        if(lines[2] != null && lines[2].compareTo("") != 0)
        {
            g.drawString(lines[2], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[2])) / 2 + 1, 248 - hInfo + 2 * (g.getFont().getHeight() + 3) + 2 - 30, Graphics.LEFT | Graphics.TOP);
        }

        if(lines[3] != null && lines[3].compareTo("") != 0)
        {
            g.drawString(lines[3], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[3])) / 2 + 1, 248 - hInfo + 3 * (g.getFont().getHeight() + 3) + 2 - 30, Graphics.LEFT | Graphics.TOP);
        }

        if(lines[4] != null && lines[4].compareTo("") != 0)
        {
            g.drawString(lines[4], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[4])) / 2 + 1, 248 - hInfo + 4 * (g.getFont().getHeight() + 3) + 2 - 30, Graphics.LEFT | Graphics.TOP);
        }

        if(lines[5] != null && lines[5].compareTo("") != 0)
        {
            g.drawString(lines[5], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[5])) / 2 + 1, 248 - hInfo + 5 * (g.getFont().getHeight() + 3) + 2 - 30, Graphics.LEFT | Graphics.TOP);
        }

        if(lines[6] != null && lines[6].compareTo("") != 0)
        {
            g.drawString(lines[6], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[6])) / 2 + 1, 248 - hInfo + 6 * (g.getFont().getHeight() + 3) + 2 - 30, Graphics.LEFT | Graphics.TOP);
        }

        if(lines[7] != null && lines[7].compareTo("") != 0)
        {
            g.drawString(lines[7], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[7])) / 2 + 1, 248 - hInfo + 7 * (g.getFont().getHeight() + 3) + 2 - 30, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Wraps the text like drawInfoBottom, but with limits taken from the canvas width, then covers
     * the whole canvas with a bordered black panel and centres the lines on it vertically and
     * horizontally.
     */
    public static void drawInfoFill(Graphics g, CardCanvas canvas, String text)
    {

        System.out.println("drawInfo "+text);

        int wInfo = 0;
        int hInfo = 0;

        int maxWidth = 0;
        String[] lines = new String[8];
        // On a 240-pixel canvas the base width is 200, which makes every threshold below equal to
        // drawInfoBottom's fixed numbers.
        maxWidth = canvas.getWidth() - 40;

        g.setFont(Fonts.infoFont);

        Vector words = GameStore.split(text, " ");

        //resize dynamically to the text width
        if(g.getFont().stringWidth(text) > (maxWidth - 30) && g.getFont().stringWidth(text) < (maxWidth + maxWidth / 2))
        {
            int lineWidth = g.getFont().stringWidth(text) / 2 + 20;

            int wordNum = 0;

            //fill in the lines
            for(int i = 0; i < words.size(); i++)
            {
                for(int j = wordNum; j < lines.length; j++)
                {
                    wordNum = j;

                    if(lines[j] == null)
                    {
                        lines[j] = "" + words.elementAt(i);
                    }
                    else if(g.getFont().stringWidth(lines[j] + words.elementAt(i)) < lineWidth)
                    {
                        lines[j] = lines[j] + words.elementAt(i);
                    }
                    else
                    {
                        continue;
                    }

                    lines[j] = lines[j] + " ";
                    j = lines.length;
                }
            }
        }
        else
        {
            int wordNum = 0;

            //fill in the lines
            for(int i = 0; i < words.size(); i++)
            {
                for(int j = wordNum; j < lines.length; j++)
                {
                    wordNum = j;

                    if(lines[j] == null)
                    {
                        lines[j] = "" + words.elementAt(i);
                    }
                    else if(g.getFont().stringWidth(lines[j] + words.elementAt(i)) < (maxWidth - 6))
                    {
                        lines[j] = lines[j] + words.elementAt(i);
                    }
                    else
                    {
                        continue;
                    }

                    lines[j] = lines[j] + " ";
                    j = lines.length;
                }
            }
        }

        //check to see if there are no 2nd line entries, just in case string was too short
        //but longer than half the width
        if(lines[1] == null && g.getFont().stringWidth(lines[0]) > maxWidth / 2 + 10)
        {
            int wordNum = 0;
            lines[0] = null;

            //rebuild the lines with the appropriate 1st line value so the
            //2nd has some words in it and it looks better
            //fill in the lines
            for(int i = 0; i < words.size(); i++)
            {
                for(int j = wordNum; j < lines.length; j++)
                {
                    wordNum = j;

                    if(lines[j] == null)
                    {
                        lines[j] = "" + words.elementAt(i);
                    }
                    else if(g.getFont().stringWidth(lines[j] + words.elementAt(i)) < (maxWidth / 2 + 3))
                    {
                        lines[j] = lines[j] + words.elementAt(i);
                    }
                    else
                    {
                        continue;
                    }

                    lines[j] = lines[j] + " ";
                    j = lines.length;
                }
            }
        }

        // The width and line count are measured the same way as in drawInfoBottom: widest
        // non-empty line plus 3, and one plus the index of the last filled slot.
        int maxInstructionWidth = g.getFont().stringWidth(lines[0]);

        if(lines[1] != null && maxInstructionWidth < g.getFont().stringWidth(lines[1]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[1]);
        }

        if(lines[2] != null && lines[2].compareTo("") != 0 && maxInstructionWidth < g.getFont().stringWidth(lines[2]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[2]);
        }

        if(lines[3] != null && lines[3].compareTo("") != 0 && maxInstructionWidth < g.getFont().stringWidth(lines[3]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[3]);
        }

        if(lines[4] != null && lines[4].compareTo("") != 0 && maxInstructionWidth < g.getFont().stringWidth(lines[4]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[4]);
        }

        if(lines[5] != null && lines[5].compareTo("") != 0 && maxInstructionWidth < g.getFont().stringWidth(lines[5]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[5]);
        }

        if(lines[6] != null && lines[6].compareTo("") != 0 && maxInstructionWidth < g.getFont().stringWidth(lines[6]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[6]);
        }

        if(lines[7] != null && lines[7].compareTo("") != 0 && maxInstructionWidth < g.getFont().stringWidth(lines[7]))
        {
            maxInstructionWidth = g.getFont().stringWidth(lines[7]);
        }

        maxInstructionWidth += 3;

        wInfo = maxInstructionWidth;

        int nLines = 1;

        if(lines[1] != null)
        {
            nLines = 2;
        }
        if(lines[2] != null)
        {
            nLines = 3;
        }
        if(lines[3] != null)
        {
            nLines = 4;
        }
        if(lines[4] != null)
        {
            nLines = 5;
        }
        if(lines[5] != null)
        {
            nLines = 6;
        }
        if(lines[6] != null)
        {
            nLines = 7;
        }
        if(lines[7] != null)
        {
            nLines = 8;
        }

        hInfo = (g.getFont().getHeight() + 3) * nLines;

        g.setColor(254, 254, 254);

        g.setColor(255, 255, 255);
        // A white rounded rectangle fills the whole canvas, then a black one inset two pixels on
        // each side, so the panel hides everything drawn before it.
        g.fillRoundRect(0, 0, canvas.getWidth(), canvas.getHeight(), 8, 8);

        g.setColor(0, 0, 0);
        g.fillRoundRect(2, 2, canvas.getWidth() - 4, canvas.getHeight() - 4, 8, 8);

        g.setColor(254, 254, 254);

        // The first line's y is (canvas height − hInfo + 2) / 2. Each later line steps down by
        // font height + 5, while hInfo counts font height + 3 per line.
        g.drawString(lines[0], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[0])) / 2 + 1, ((canvas.getHeight() - hInfo) + 2) / 2, Graphics.LEFT | Graphics.TOP);

        if(lines[1] != null && lines[1].compareTo("") != 0)
        {
            g.drawString(lines[1], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[1])) / 2 + 1, ((canvas.getHeight() - hInfo) + 2) / 2 + (g.getFont().getHeight() + 3 + 2), Graphics.LEFT | Graphics.TOP);
        }

        if(lines[2] != null && lines[2].compareTo("") != 0)
        {
            g.drawString(lines[2], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[2])) / 2 + 1, ((canvas.getHeight() - hInfo) + 2) / 2 + (g.getFont().getHeight() + 3 + 2) * 2, Graphics.LEFT | Graphics.TOP);
        }

        if(lines[3] != null && lines[3].compareTo("") != 0)
        {
            g.drawString(lines[3], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[3])) / 2 + 1, ((canvas.getHeight() - hInfo) + 2) / 2 + (g.getFont().getHeight() + 3 + 2) * 3, Graphics.LEFT | Graphics.TOP);
        }

        if(lines[4] != null && lines[4].compareTo("") != 0)
        {
            g.drawString(lines[4], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[4])) / 2 + 1, ((canvas.getHeight() - hInfo) + 2) / 2 + (g.getFont().getHeight() + 3 + 2) * 4, Graphics.LEFT | Graphics.TOP);
        }

        if(lines[5] != null && lines[5].compareTo("") != 0)
        {
            g.drawString(lines[5], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[5])) / 2 + 1, ((canvas.getHeight() - hInfo) + 2) / 2 + (g.getFont().getHeight() + 3 + 2) * 5, Graphics.LEFT | Graphics.TOP);
        }

        if(lines[6] != null && lines[6].compareTo("") != 0)
        {
            g.drawString(lines[6], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[6])) / 2 + 1, ((canvas.getHeight() - hInfo) + 2) / 2 + (g.getFont().getHeight() + 3 + 2) * 6, Graphics.LEFT | Graphics.TOP);
        }

        if(lines[7] != null && lines[7].compareTo("") != 0)
        {
            g.drawString(lines[7], 4 + (canvas.getWidth() - maxInstructionWidth) / 2 + (maxInstructionWidth - g.getFont().stringWidth(lines[7])) / 2 + 1, ((canvas.getHeight() - hInfo) + 2) / 2 + (g.getFont().getHeight() + 3 + 2) * 7, Graphics.LEFT | Graphics.TOP);
        }
    }

    // --- Image loading helper ---

    private static Image loadImage(String fname)
    {
        // Returns null instead of throwing when createImage raises IOException, so a missing
        // resource leaves the matching field or array slot null.
        Image im = null;

        try
        {
            // Loads from the application's resources using the absolute path given, such as
            // /timeBar/0.png.
            im = Image.createImage(fname);
        } catch(IOException e)
        {
        }

        return im;
    }

    // --- Status bar ---

    protected static void drawStatusBar(Graphics g, CardCanvas canvas, int time, int moves, int score)
    {
        // The status bar is a 16-pixel black strip across the full canvas width, and it is redrawn
        // on every call.
        int h = 16;

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), h);

        // A moves value of −1 is shown as 0.
        if(moves == -1)
        {
            moves = 0;
        }

        int wTime = timeIcon.getWidth();
        int wColon = colonIcon.getWidth();

        // Every icon and digit uses this y, which centres the time icon's height within the
        // 16-pixel strip.
        int yStart = (h - timeIcon.getHeight()) / 2;

        int xStart = 26;

        g.drawImage(timeIcon, xStart, yStart, Graphics.LEFT | Graphics.TOP);
        xStart = xStart + wTime;
        // Time is in seconds and is shown as minutes:seconds; for example, 125 becomes m = 2, s =
        // 5.
        int m = time / 60;
        int s = time % 60;

        int[] m_digits = digitsOf(m);

        // Each digit advances x by its own image width, so numbers with narrow digits take less
        // space.
        for(int i = 0; i < m_digits.length; i++)
        {
            g.drawImage(digitImages[m_digits[i]], xStart, yStart, Graphics.LEFT | Graphics.TOP);
            xStart += digitImages[m_digits[i]].getWidth();
        }

        g.drawImage(colonIcon, xStart, yStart, Graphics.LEFT | Graphics.TOP);
        xStart = xStart + wColon;

        int[] s_digits = digitsOf(s);

        //pad single-digit seconds with a leading zero
        if(s_digits.length == 1)
        {
            g.drawImage(digitImages[0], xStart, yStart, Graphics.LEFT | Graphics.TOP);
            xStart += digitImages[0].getWidth();
        }

        for(int i = 0; i < s_digits.length; i++)
        {
            g.drawImage(digitImages[s_digits[i]], xStart, yStart, Graphics.LEFT | Graphics.TOP);
            xStart += digitImages[s_digits[i]].getWidth();
        }

        // Moves appear only on canvases wider than 128 pixels, starting at fixed x = 100 whatever
        // the time field's width.
        if(canvas.getWidth() > 128)
        {
            g.drawImage(movesIcon, 100, yStart, Graphics.LEFT | Graphics.TOP);
            xStart = 100 + movesIcon.getWidth();

            int[] c_digits = digitsOf(moves);

            for(int i = 0; i < c_digits.length; i++)
            {
                g.drawImage(digitImages[c_digits[i]], xStart, yStart, Graphics.LEFT | Graphics.TOP);
                xStart += digitImages[c_digits[i]].getWidth();
            }
        }

        // The score always starts at fixed x = 168, whatever the canvas width.
        xStart = 168;

        g.drawImage(scoreIcon, xStart, yStart, Graphics.LEFT | Graphics.TOP);
        xStart = xStart + scoreIcon.getWidth();
        int[] c_digits = digitsOf(score);

        for(int i = 0; i < c_digits.length; i++)
        {
            g.drawImage(digitImages[c_digits[i]], xStart, yStart, Graphics.LEFT | Graphics.TOP);
            xStart += digitImages[c_digits[i]].getWidth();
        }

    }

    /**
     * Returns the decimal digits, most significant first, one per character of the number's string
     * form; for example, 305 gives {3, 0, 5}. A minus sign's slot keeps its default 0, so −4 gives
     * {0, 4}.
     */
    private static int[] digitsOf(int number)
    {
        String s = number + "";
        int[] digits = new int[s.length()];

        for(int i = 0; i < s.length(); i++)
        {
            String chars = s.substring(i, i + 1);

            if(chars.equals("-"))
            {
                //skip the minus sign
            }
            else
            {
                // Each character is parsed on its own, so every entry is a value from 0 to 9 that
                // can index digitImages directly.
                digits[i] = Integer.parseInt(chars);
            }
        }

        return digits;
    }
}
