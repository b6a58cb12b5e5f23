package drasalia;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * The window of one channel; it keeps the channel's names, as the server sent them with their @
 * and + prefixes, and its topic.
 */
public class Channel extends Window {

	public String topic;

	/** True between the first 353 of a names reply and its 366. */
	public boolean readinglist = false;

	public Vector names = new Vector();

	public Channel(String name, Display display, Database db, Irc irc) {
		super(name, display, db, irc);
	}

	public boolean hasName(String nick) {
		return indexOf(nick) != -1;
	}

	public void addName(String nick) {
		names.addElement(nick);
	}

	/**
	 * Only the first match is removed, and an unknown nick is ignored.
	 */
	public void deleteName(String nick) {
		int i = indexOf(nick);
		if (i != -1) {
			names.removeElementAt(i);
		}
	}

	public void updateHeader() {
		setTitle(name + " (" + names.size() + ")");
	}

	/**
	 * Where nick stands in names, prefixes aside, or -1.
	 */
	private int indexOf(String nick) {
		for (int i = 0; i < names.size(); i++) {
			if (Parser.trimName((String) names.elementAt(i)).equals(
					Parser.trimName(nick))) {
				return i;
			}
		}
		return -1;
	}
}
