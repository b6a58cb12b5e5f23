package drasalia;

import java.io.IOException;

/**
 * The IRC commands that log in and join a channel.
 */
public class IrcCommands {

	public static void authenticate(Irc irc, String nick, String password)
			throws IOException {
		// PASS has to come before NICK and USER. It is left out for a blank password.
		if (!Utils.hasNoValue(password)) {
			irc.writeLine("PASS " + password);
		}
		irc.writeLine("NICK " + nick);
		irc.writeLine("USER " + nick + " 0 * :" + nick);
	}

	public static void join(Irc irc, String channel) throws IOException {
		irc.writeLine("JOIN " + channel);
	}
}
