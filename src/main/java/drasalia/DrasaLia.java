/*
 * Starts the client: startApp builds a settings form from the stored Database, and Connect copies
 * the form back, saves it, makes the Console and starts a Listener thread over the one shared Irc.
 * The static fields hold that session's state for the other classes: each window registers itself
 * in windows, channel and private windows are made on demand by name, and cleanup clears them
 * after a disconnect so the next Connect starts empty. exit and cleanup both rely on startApp
 * having set midlet and display.
 */
package drasalia;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: a settings screen whose Connect runs a Listener on a thread of its own; it keeps the
 * console and the open channel and private windows.
 */
public class DrasaLia extends MIDlet implements CommandListener {

	static DrasaLia midlet;

	private static Display display;

	private static Database db;

	private static Irc irc = new Irc();

	private static Console console;

	private static Hashtable channels = new Hashtable();

	private static Hashtable privates = new Hashtable();

	private static Vector windows = new Vector();

	Form settings;

	Command connectCommand = new Command("Connect", Command.OK, 1);

	private Command exitCommand = new Command("Exit", Command.EXIT, 1);

	protected void startApp() {
		// startApp can run again after a pause; the guard keeps the form and its typed values
		// instead of rebuilding them.
		if (settings != null) {
			return;
		}
		midlet = this;
		display = Display.getDisplay(this);
		db = new Database();
		settings = new Form("DrasaLia");
		settings.append(new TextField("Server", db.host, 100, TextField.ANY));
		settings.append(new TextField("Port", "" + db.port, 5,
				TextField.NUMERIC));
		settings.append(new TextField("Nick", db.nick, 30, TextField.ANY));
		settings.append(new TextField("Password", db.password, 30,
				TextField.PASSWORD));
		settings.append(new TextField("Channels (a,b)", db.channels, 200,
				TextField.ANY));
		settings.append(new TextField("Startup script (line,line)",
				db.startupScript, 500, TextField.ANY));
		ChoiceGroup wait = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		wait.append("Wait after data", null);
		wait.setSelectedIndex(0, db.waitafterdata);
		settings.append(wait);
		settings.addCommand(connectCommand);
		settings.addCommand(exitCommand);
		settings.setCommandListener(this);
		display.setCurrent(settings);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		irc.disconnect();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == connectCommand) {
			db.host = field(0);
			db.port = Integer.parseInt(field(1));
			db.nick = field(2);
			db.password = field(3);
			db.channels = field(4);
			db.startupScript = field(5);
			// The indexes follow the append order in startApp: text fields 0 to 5, then the
			// ChoiceGroup at 6.
			db.waitafterdata = ((ChoiceGroup) settings.get(6)).isSelected(0);
			db.save();
			// The Console is built before the Listener starts, and Window's constructor adds it to
			// windows, so it sits at index 0.
			console = new Console(display, db, irc);
			new Thread(new Listener(display, db, irc)).start();
		} else {
			exit();
		}
	}

	private String field(int index) {
		return ((TextField) settings.get(index)).getString();
	}

	/**
	 * Says QUIT to the server, when connected, and ends the MIDlet.
	 */
	public static void exit() {
		try {
			// QUIT goes out only on a live connection, and a failed write does not stop the MIDlet
			// from ending.
			if (irc.isConnected()) {
				irc.writeLine("QUIT");
			}
		} catch (IOException e) {
		}
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Closes the connection, forgets the windows and shows the settings again with a word on what
	 * happened.
	 */
	public static void cleanup() {
		// Disconnecting first sets the connection to null, so a read failing on the closed socket
		// is not rethrown by send_recieve.
		irc.disconnect();
		channels.clear();
		privates.clear();
		windows.removeAllElements();
		final Alert alert = new Alert("Disconnected", "Not connected to "
				+ db.getHost() + " at " + db.getPort(), null, AlertType.ERROR);
		// After 3000 ms the alert gives way to the settings form passed to setCurrent.
		alert.setTimeout(3000);
		// Queued, so that a screen change still pending cannot cover it.
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(alert, midlet.settings);
			}
		});
	}

	public static Console getConsole() {
		return console;
	}

	public static Channel getChannel(String name, Display display, Database db,
			Irc irc) {
		// A window is made on first use and then reused; keys are compared exactly, so "#A" and
		// "#a" get separate windows, and the display, db and irc arguments matter only when the
		// window is made.
		if (!channels.containsKey(name)) {
			channels.put(name, new Channel(name, display, db, irc));
		}
		return (Channel) channels.get(name);
	}

	public static Private getPrivate(String nick, Display display, Database db,
			Irc irc) {
		if (!privates.containsKey(nick)) {
			privates.put(nick, new Private(nick, display, db, irc));
		}
		return (Private) privates.get(nick);
	}

	public static Hashtable getChannels() {
		return channels;
	}

	/**
	 * The console and the open channel and private windows, in the order they opened.
	 */
	public static Vector getWindows() {
		return windows;
	}
}
