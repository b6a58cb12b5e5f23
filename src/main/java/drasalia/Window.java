package drasalia;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The screen that Console, Channel and Private share: it shows their lines, asks for a line to
 * write and lists the open windows to move between them.
 */
public class Window extends Form implements CommandListener {

	protected String name;

	protected Display display;

	protected Database db;

	protected Irc irc;

	Command writeCommand = new Command("Write", Command.SCREEN, 1);

	Command windowsCommand = new Command("Windows", Command.SCREEN, 2);

	Command okCommand = new Command("OK", Command.OK, 1);

	private Command cancelCommand = new Command("Cancel", Command.BACK, 1);

	/**
	 * This is the command that opened the text box. OK passes it to send, so Console can tell Nick
	 * from Write.
	 */
	private Command asked;

	/**
	 * This is the list the Windows screen was built from. SELECT maps the chosen index back
	 * through it, so the two orders match.
	 */
	private Vector windows;

	public Window(String name, Display display, Database db, Irc irc) {
		super(name);
		this.name = name;
		this.display = display;
		this.db = db;
		this.irc = irc;
		addCommand(writeCommand);
		addCommand(windowsCommand);
		setCommandListener(this);
		// Every window registers itself here, and cleanup is where they are dropped.
		DrasaLia.getWindows().addElement(this);
	}

	public Displayable getDisplayable() {
		return this;
	}

	public void write(Message message) {
		append(message + "\n");
	}

	/**
	 * Shows a line as it is, or marked as info.
	 */
	public void write(String text, boolean info) {
		write(new Message(text, info ? 4 : 0));
	}

	public void writeInfo(String text) {
		write(text, true);
	}

	/**
	 * Shows what nick said, as "* nick text" when it is an action.
	 */
	public void write(String nick, String text, boolean action) {
		// Example: bob, "waves" gives "* bob waves" as an action and "<bob> waves" otherwise. Only
		// action text is trimmed.
		write(action ? "* " + nick + " " + text.trim() : "<" + nick + "> "
				+ text, false);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == writeCommand) {
			ask(c);
		} else if (c == windowsCommand) {
			windows = DrasaLia.getWindows();
			List list = new List("Windows", List.IMPLICIT);
			for (int i = 0; i < windows.size(); i++) {
				list.append(((Window) windows.elementAt(i)).getTitle(), null);
			}
			list.addCommand(cancelCommand);
			list.setCommandListener(this);
			display.setCurrent(list);
		} else if (c == List.SELECT_COMMAND) {
			display.setCurrent((Window) windows.elementAt(((List) d)
					.getSelectedIndex()));
		} else {
			// OK or Cancel from the text box, and Cancel from the list, all return here first;
			// only OK sends.
			display.setCurrent(this);
			if (c == okCommand) {
				try {
					send(asked, ((TextBox) d).getString());
				} catch (IOException e) {
					// A failed send shows as an info line instead of leaving the screen.
					writeInfo(e.toString());
				}
			}
		}
	}

	/**
	 * Asks for a line in a text box; OK hands it to send with the command that asked.
	 */
	protected void ask(Command c) {
		asked = c;
		TextBox input = new TextBox(c.getLabel(), "", 400, TextField.ANY);
		input.addCommand(okCommand);
		input.addCommand(cancelCommand);
		input.setCommandListener(this);
		display.setCurrent(input);
	}

	/**
	 * Sends the written line to this window's channel or nick and shows it as the user's own.
	 */
	protected void send(Command c, String text) throws IOException {
		irc.writeLine("PRIVMSG " + name + " :" + text);
		write(db.getNick(), text, false);
	}
}
