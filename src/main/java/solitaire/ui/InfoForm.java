/*
 * Shows a text screen titled by its type. "Rules" shows the rules text chosen by the midlet's rule
 * index, "About" shows the version read from the MIDlet-Version property with credits, and any
 * other type, including "Help", shows only a title. A single Back command returns to returnTo,
 * which the opener assigns. On honouring Back, commandAction clears the menu's selection when the
 * form was not opened from the menu and unfreezes the game canvas.
 */
package solitaire.ui;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import solitaire.Fonts;
import solitaire.MainMenu;
import solitaire.Solitaire;

/**
 * About/Help/Rules form
 */
public final class InfoForm extends Form implements CommandListener {

    private final Solitaire midlet;

    private Command          back;

    /**
     * begin is taken at construction and end at each command; their difference gates Back.
     */
    private Date             begin, end;

    Display                  display;

    /**
     * Screen shown again on Back; it is public and not set here, so the opener assigns it.
     */
    public Displayable       returnTo;

    /**
     * When false, Back casts returnTo to MainMenu and sets its selected to -1.
     */
    public boolean           fromMenu = false;

    public InfoForm(Solitaire midlet, Display display, String type, int i) {
        super(type);
        this.midlet = midlet;
        begin = new Date();

        this.display = display;
        if (type.compareTo("Help") != 0) {
            if (type.compareTo("Rules") == 0) {
                append(Fonts.rules[midlet.ruleIndex] + "\n");
            } else if (type.compareTo("About") == 0) {
                String version = midlet.getAppProperty("MIDlet-Version");
                append("9in1 Solitaire HD\n\nv" + version + "\n\nBy Maple Cards\n\n" +
                       "Copyright Maple Cards 2012" + "\n\n" +
                       "For support, please e-mail support@\nmaplecards.example");
            }
        }
        this.back = new Command("Back", Command.BACK, 2);
        addCommand(back);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        end = new Date();
        long diff = end.getTime() - begin.getTime(); // Back is only honoured 500 ms after the form was created
        System.out.println("begin end " + begin.getTime() + " " + end.getTime());
        System.out.println("diff "+diff);
        // Cleared on every command, even a Back that arrives too early to be honoured.
        midlet.menu.pending = false;
        if (c == back && diff > 500) {
            System.out.println("AT BACK COMMAND");
            if (!fromMenu) {
                ((MainMenu) returnTo).selected = -1;
            }

            if (returnTo == null) {
                System.out.println("BACK IS NULL");
            }
            // Unfreezing lets the canvas's paint draw the board again.
            if (midlet.canvas != null) {
                midlet.canvas.frozen = false;
                System.out.println("midlet.canvas  IS NULL");
            }
            display.setCurrent(returnTo);

        }
    }
}
