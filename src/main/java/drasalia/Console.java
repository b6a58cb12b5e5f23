package drasalia;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The server's window: it shows what the server says, sends what the user writes as a raw line,
 * changes the nick and ends the MIDlet.
 */
public class Console extends Window {

	public Command nickCommand = new Command("Nick", Command.SCREEN, 3);

	Command exitCommand = new Command("Exit", Command.EXIT, 1);

	public Console(Display display, Database db, Irc irc) {
		super("Console", display, db, irc);
		addCommand(nickCommand);
		addCommand(exitCommand);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == nickCommand) {
			ask(c);
		} else if (c == exitCommand) {
			DrasaLia.exit();
		} else {
			super.commandAction(c, d);
		}
	}

	/**
	 * The Nick box stores the nick in db before sending NICK, so later lines in any window show
	 * the new nick. Every other line goes out unchanged.
	 */
	protected void send(Command c, String text) throws IOException {
		if (c == nickCommand) {
			db.nick = text;
			text = "NICK " + text;
		}
		irc.writeLine(text);
	}
}
