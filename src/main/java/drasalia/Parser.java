/*
 * Wraps one raw IRC line and answers questions about it by searching the string and by its
 * space-separated tokens, which the constructor splits once. Core arguments are whole-line tokens
 * counted from 1, so token 1 is the source prefix and token 2 the command or numeric. Text is
 * everything after the first ':' found from index 2 on. The CTCP checks test whether that text
 * starts with character code 1 followed by a keyword.
 */
package drasalia;

public class Parser {

	private String m_text = null;

	private String[] args;

	/**
	 * ACTIONCODE is the CTCP delimiter that getSpecialCharacter builds.
	 */
	public static final char ACTIONCODE = (char) 1;

	public static final char COLOR = (char) 3;

	public static final char HICOLOR = (char) 4;

	public static final char BOLD = (char) 2;

	public static final char UNDERLINE = (char) 31;

	public static final char RESET = (char) 17;

	public static final char ITALIC = (char) 35;

	public Parser(String text) {
		m_text = text;
		this.args = Utils.splitString(m_text, " ");
	}

	public boolean isPing() {
		return m_text.toUpperCase().startsWith("PING");
	}

	public boolean isNick(String compareto) {
		// Compares the part between the leading ':' and the first '!' with compareto ignoring
		// case; ":Bob!u@h ..." gives "Bob", and no '!' past index 0 gives false.
		int nickend = m_text.indexOf("!");
		if (nickend > 0) {
			return m_text.substring(1, nickend).toUpperCase().equals(
					compareto.toUpperCase());
		}
		return false;
	}

	public boolean isFromAPersonMessage() {
		// A person's source token has the form nick!user@host; a server name holds no '!'.
		String source = getCoreArgument(1);
		return source != null && source.indexOf("!") > 0;
	}

	public boolean isChannelMessage() {
		return m_text.indexOf("PRIVMSG #") != -1;
	}

	public String getChannel() {
		// Takes from the first '#' anywhere in the line up to the next space, or to the end
		// trimmed; ":a!b@c JOIN #chan" gives "#chan"; null when no '#'.
		int ch = m_text.indexOf("#");
		if (ch == -1)
			return null;
		int endarg = m_text.substring(ch).indexOf(" ");
		if (endarg == -1) {
			return m_text.substring(ch).trim();
		}
		return m_text.substring(ch, ch + endarg);
	}

	public String getNick() {
		if (isFromAPersonMessage()) {
			return m_text.substring(1, m_text.indexOf("!"));
		} else {
			// For server replies token 4 is used, e.g. the nick a whois numeric is about.
			return getCoreArgument(4);
		}
	}

	public String getText() {
		// Searching from index 2 skips the prefix's leading ':'; ":n!u@h PRIVMSG #c :hi there"
		// yields "hi there", and no later colon yields null.
		int start = m_text.indexOf(":", 2);
		if (start == -1) {
			return null;
		}
		return m_text.substring(start + 1);
	}

	public String getText(int argnum) {
		String text = getText();
		if (text == null)
			return null;
		// argnum is 1-based and is turned into a 0-based index here.
		argnum--;

		String[] args = Utils.splitString(text, " ");

		if (args != null)
			for (int i = 0; i < args.length; i++) {
				if (i == argnum) {
					return args[i];
				}
			}
		return null;
	}

	public String getTextFrom(int argnum) {
		String text = getText();
		if (text == null)
			return null;
		argnum--;

		String[] args = Utils.splitString(text, " ");
		String result = "";

		if (args != null)
			for (int i = 0; i < args.length; i++) {
				// Keeps words from word argnum (1-based) onward, each followed by a space;
				// getTextFrom(2) on "a b c" gives "b c ".
				if (i > argnum - 1) {
					result += args[i] + " ";
				}
			}
		return result;
	}

	public boolean isPrivateMessage() {
		// Channel PRIVMSGs and membership commands are excluded before looking for PRIVMSG
		// anywhere in the line.
		if (isChannelMessage())
			return false;
		if (ignoreCommands())
			return false;
		return m_text.indexOf("PRIVMSG") != -1;
	}

	public boolean ignoreCommands() {
		if ("JOIN".equals(getCoreArgument(2)))
			return true;
		if ("MODE".equals(getCoreArgument(2)))
			return true;
		if ("PART".equals(getCoreArgument(2)))
			return true;
		if ("TOPIC".equals(getCoreArgument(2)))
			return true;
		if ("KICK".equals(getCoreArgument(2)))
			return true;
		if ("QUIT".equals(getCoreArgument(2)))
			return true;
		if ("NICK".equals(getCoreArgument(2)))
			return true;

		return false;
	}

	public boolean isActionMessage() {
		String text = getText();
		if (text == null)
			return false;
		// ACTION must sit at index 1, right after the code character.
		return text.indexOf("ACTION") == 1;
	}

	public boolean isCTCP() {
		if (isCTCPFingerFromAUser() || isCTCPPingFromUser()
				|| isCTCPVersionFromAUser() || isCTCPTimeFromAUser()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCTCPFingerFromAUser() {
		String text = getText();
		if (text == null)
			return false;
		if (text.startsWith(getSpecialCharacter() + "FINGER")) {
			return true;
		} else
			return false;
	}

	public boolean isCTCPPingFromUser() {
		String text = getText();
		if (text == null)
			return false;
		if (text.startsWith(getSpecialCharacter() + "PING")) {
			return true;
		} else
			return false;
	}

	public boolean isCTCPVersionFromAUser() {
		String text = getText();
		if (text == null)
			return false;
		if (text.startsWith(getSpecialCharacter() + "VERSION")) {
			return true;
		} else
			return false;
	}

	public boolean isCTCPTimeFromAUser() {
		String text = getText();
		if (text == null)
			return false;
		if (text.startsWith(getSpecialCharacter() + "TIME")) {
			return true;
		} else
			return false;
	}

	public String getSpecialCharacter() {
		// Makes a one-character string of code 1 by overwriting the single byte of "K", which only
		// fixes the length.
		byte[] bytes = "K".getBytes();
		bytes[0] = ACTIONCODE;
		return new String(bytes);
	}

	public String getFromAddress() {
		return m_text.substring(1, m_text.indexOf(" "));
	}

	/**
	 * Token argnum counted from 1; null when out of range, including zero or negative.
	 */
	public String getCoreArgument(int argnum) {
		if (args != null)
			for (int i = 0; i < args.length; i++) {
				if (i == argnum - 1)
					return args[i];
			}
		return null;
	}

	public String getCoreArgumentFrom(int argnum) {
		String result = "";
		if (args != null)
			for (int i = 0; i < args.length; i++) {
				// Joins tokens from argnum onward, each followed by a space; empty string when
				// argnum is past the end.
				if (i >= argnum - 1) {
					result += args[i] + " ";
				}
			}
		return result;
	}

	public boolean getCommand(String s) {
		String arg = getText();
		if (s.length() > arg.length())
			return false;

		return arg.substring(0, s.length()).toUpperCase().equals(
				s.toUpperCase());
	}

	public boolean isServerCommand(final String command) {
		return command.equals(getCoreArgument(2));
	}

	public boolean isEnoughParam(int argnum) {
		// Checks that word argnum+1 of the text exists, so isEnoughParam(1) needs at least two
		// words.
		argnum += 1;
		if (getText(argnum) == null)
			return false;

		return true;
	}

	public static String trimName(String name) {
		// Drops one leading '@' or '+' status mark, so "@op" gives "op".
		if (name.charAt(0) == '@' || name.charAt(0) == '+') {
			return name.substring(1).trim();
		} else {
			return name.trim();
		}
	}
}
