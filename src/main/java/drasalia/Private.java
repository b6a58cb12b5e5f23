package drasalia;

import javax.microedition.lcdui.Display;

/**
 * The window of a private chat with one nick.
 */
public class Private extends Window {

	/**
	 * The title is the nick, and DrasaLia.getPrivate keeps one window per nick.
	 */
	public Private(String nick, Display display, Database db, Irc irc) {
		super(nick, display, db, irc);
	}
}
