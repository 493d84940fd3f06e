import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The name entry for the global submission. OK sends the name with the score through the score
 * canvas; Back returns to the game's main menu.
 */
public final class NameForm extends Form implements CommandListener {
    public TextField nameBox;
    /** The player's name, stored with every local score too. */
    public String playerName = "PLAYER";
    private GMIDlet midlet;
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);

    public NameForm(GMIDlet midlet) {
        super("ENTER YOUR NAME");
        this.midlet = midlet;
        this.nameBox = new TextField("Name", "", 12, TextField.ANY);
        this.append(this.nameBox);
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        // The canvas prefills the box with its playerName, so it starts with the default name.
        GMIDlet.canvas.playerName = this.playerName;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            this.playerName = this.nameBox.getString();
            GMIDlet.canvas.playerName = this.playerName;
            this.midlet.scoreCanvas.state = 11;
            GMIDlet.display.setCurrent(this.midlet.scoreCanvas);
            this.midlet.scoreCanvas.refresh();
            return;
        }
        GMIDlet.canvas.screenState = 0;
        GMIDlet.display.setCurrent(GMIDlet.canvas);
    }
}
