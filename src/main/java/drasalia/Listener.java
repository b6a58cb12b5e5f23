/*
 * Runs on its own thread to connect to the IRC server, log in, then read server lines one at a
 * time and turn each into console output, channel or private-window updates, CTCP replies or
 * popups. run calls start, which connects, authenticates with the stored nick and password, then
 * enters listen. listen loops while connected and hands each line to checkMessage, which builds a
 * Parser and branches on whether the sender is a person or the server. The startup flag stays true
 * from start until startupscript runs on the 001 reply, and while true it forces the wait argument
 * passed to send_recieve. Whois replies for one nick are gathered in a table until the 318 reply
 * shows them together.
 */
package drasalia;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public class Listener implements Runnable {

	private Database db;

	private Irc irc;

	private Display display;

	/**
	 * Whois text per nick, built up by addWhois from 311, 319, 312 and 317 replies and taken out
	 * on 318.
	 */
	private Hashtable whois;

	/**
	 * True from the start of start() until startupscript() ends; while true, listen passes true to
	 * send_recieve whatever the stored setting is.
	 */
	private boolean startup = false;

	public Listener(Display display, Database db, Irc irc) {
		this.display = display;
		this.db = db;
		this.irc = irc;
		whois = new Hashtable();
	}

	/**
	 * Thread entry point; connecting, the read loop and cleanup on failure all happen inside
	 * start.
	 */
	public void run() {
		start();
	}

	/**
	 * Loops until irc reports it is no longer connected; a null line or the literal "ND" is not
	 * parsed, and the send/receive step runs instead; disconnect is called once the loop ends.
	 */
	private void listen() throws IOException {
		while (irc.isConnected()) {

			String buffer = irc.readLine();
			if (buffer != null && !buffer.equals("ND"))
				checkMessage(buffer);
			else {
				// Copied into a local so the startup override never changes the value stored in
				// db.
				boolean waitafterdata = db.waitafterdata;
				if (startup) {
					waitafterdata = true;
				}
				irc.send_recieve(waitafterdata);
			}
		}
		irc.disconnect();
	}

	/**
	 * Dispatches one raw line in order: PING first, then lines whose source holds '!' (a person),
	 * otherwise server replies matched on the numeric in token 2; a line matching an earlier
	 * branch is not looked at by later ones.
	 */
	private void checkMessage(String message) throws IOException {
		Parser parser = new Parser(message);

		if (parser.isPing()) {
			// Echoes everything after the five characters "PING " back; e.g. "PING :abc" gives
			// "PONG :abc", and a bare "PING" gives "PONG ".
			irc.writeLine("PONG "
					+ (message.length() > 5 ? message.substring(5) : ""));
			DrasaLia.getConsole().writeInfo("PING? PONG!");
		} else if (parser.isFromAPersonMessage()) {
			// CTCP requests come as PRIVMSG; a NOTICE carries a reply and gets none.
			if (parser.isCTCP()
					&& "PRIVMSG".equals(parser.getCoreArgument(2))) {
				if (parser.isCTCPFingerFromAUser()) {
					irc.writeLine("NOTICE " + parser.getNick() + " :"
							+ parser.getSpecialCharacter()
							+ "FINGER dont FINGER me!, i am not a tool"
							+ parser.getSpecialCharacter());
				}
				if (parser.isCTCPVersionFromAUser()) {
					irc.writeLine("NOTICE " + parser.getNick() + " :"
							+ parser.getSpecialCharacter() + "VERSION DrasaLia "
							+ "0.92" + " ("
							+ System.getProperty("microedition.platform")
							+ " - " + System.getProperty("microedition.locale")
							+ " )" + parser.getSpecialCharacter());
				}
				if (parser.isCTCPTimeFromAUser()) {
					Calendar current = Calendar.getInstance();

					// Calendar months are zero-based
					String time = current.get(Calendar.YEAR) + "."
							+ (current.get(Calendar.MONTH) + 1) + "."
							+ current.get(Calendar.DATE) + " "
							+ current.get(Calendar.HOUR_OF_DAY) + ":"
							+ current.get(Calendar.MINUTE) + ":"
							+ current.get(Calendar.SECOND);

					irc.writeLine("NOTICE " + parser.getNick() + " :"
							+ parser.getSpecialCharacter() + "TIME " + time
							+ parser.getSpecialCharacter());
				}
				if (parser.isCTCPPingFromUser()) {
					irc.writeLine("NOTICE " + parser.getNick() + " :"
							+ parser.getSpecialCharacter() + "PING "
							+ parser.getText(2));
				}
			} else {
				// Lines sent under our own nick are skipped, except NICK, which stores the new
				// nick in db.nick.
				if (!parser.isNick(db.getNick())) {
					if (parser.isChannelMessage()) {
						Channel channel = DrasaLia.getChannel(parser
								.getChannel(), display, db, irc);
						if (parser.isActionMessage()) {
							String text = parser.getText();
							if (text != null && text.length() > 7) {
								text = text.substring(7, text.length());
							}
							channel.write(parser.getNick(), text, true);
						} else {
							channel.write(parser.getNick(), parser.getText(),
									false);
						}
					} else {
						// Not a channel message: a PRIVMSG not to a channel opens or reuses the
						// sender's private window, then membership commands are handled below.
						if (parser.isPrivateMessage()) {
							Private p = DrasaLia.getPrivate(parser
									.getNick(), display, db, irc);
							if (parser.isActionMessage()) {
								String text = parser.getText();
								if (text != null && text.length() > 7) {
									text = text.substring(7, text.length());
								}
								p.write(parser.getNick(), text, true);
							} else {
								p.write(parser.getNick(), parser.getText(),
										false);
							}
						}
						// The command in token 2 picks the branch; isPrivateMessage already
						// returned false for all of these.
						if (parser.ignoreCommands()) {
							if ("NICK".equals(parser.getCoreArgument(2))) {
								nickChange(parser);
							} else if ("QUIT".equals(parser.getCoreArgument(2))) {
								/*
								 * The QUIT command can be sent from multiple
								 * channels we iterate all channel and remove the
								 * user, if present
								 */
								Enumeration channels = DrasaLia.getChannels()
										.elements();
								while (channels.hasMoreElements()) {
									Channel channel = (Channel) channels
											.nextElement();

									if (channel.hasName(parser.getNick())) {
										channel.write(new Message(
												parser.getNick() + " has quit irc ("
														+ parser.getText() + ")",
												4));
										channel.deleteName(parser.getNick());
									}
									// The header is refreshed for every channel, including ones
									// where the nick was absent.
									channel.updateHeader();
								}
							} else {
								// JOIN, PART, KICK, TOPIC and MODE take their channel from the
								// first '#' token, and getChannel creates the channel object if
								// needed.
								String channelname = parser.getChannel();
								Channel channel = DrasaLia.getChannel(
										channelname, display, db, irc);
								if ("JOIN".equals(parser.getCoreArgument(2))) {
									channel.writeInfo(parser.getNick()
											+ " has joined " + channelname);
									channel.addName(parser.getNick());
									channel.updateHeader();
								} else if ("PART".equals(parser
										.getCoreArgument(2))) {
									channel.writeInfo(parser.getNick()
											+ " left " + channelname);
									channel.deleteName(parser.getNick());
									channel.updateHeader();
								} else if ("KICK".equals(parser
										.getCoreArgument(2))
										&& parser.getCoreArgument(4) != null) {
									// Token 4 of a KICK line is the kicked nick, compared with
									// ours ignoring case; e.g. "BOB" matches "bob".
									String nick = parser.getCoreArgument(4);
									String text;
									if (nick.toUpperCase().equals(
											db.getNick().toUpperCase())) {
										text = "You have been kicked from "
												+ channelname + " of "
												+ parser.getNick() + " ("
												+ parser.getText() + ")";
										DrasaLia.getConsole().writeInfo(text);
										// The alert shows for 3000 ms and then the console, not
										// the channel, is displayed.
										Alert alert = new Alert("Kicked", text,
												null, AlertType.INFO);
										alert.setTimeout(3000);
										display.setCurrent(alert, DrasaLia
												.getConsole().getDisplayable());

									} else {
										text = nick + " have been kicked from "
												+ channelname + " of "
												+ parser.getNick() + " ("
												+ parser.getText() + ")";
										channel.deleteName(nick);
										channel.updateHeader();
										channel.writeInfo(text);
									}
								} else if ("TOPIC".equals(parser
										.getCoreArgument(2))) {
									channel.writeInfo(parser.getNick()
											+ " changed topic to '"
											+ parser.getText() + "'");
									channel.topic = parser.getText();
								} else if ("MODE".equals(parser
										.getCoreArgument(2))) {
									// getCoreArgumentFrom(3) joins the target and all mode tokens,
									// each followed by a space.
									channel.writeInfo(parser.getNick()
											+ " changed mode to "
											+ parser.getCoreArgumentFrom(3));
								}
							}
						}
					}
				} else if ("NICK".equals(parser.getCoreArgument(2))) {
					db.nick = nickChange(parser);
				}
			}
		} else {
			// A 353 line carries one chunk of a channel's name list; several may come before the
			// closing 366.
			if (parser.isServerCommand("353")) {
				Channel channel = DrasaLia.getChannel(parser
						.getChannel(), display, db, irc);
				// Reset the names if its is not reading
				if (channel.readinglist == false) {
					// readinglist marks a list in progress, so only the first chunk clears the old
					// names and later chunks append to them.
					channel.names.removeAllElements();

					channel.readinglist = true;
				}
				// Reading each Name from the list
				String list = parser.getText();
				if (list != null) {
					String[] names = Utils.splitString(list.trim(), " ");

					for (int i = 0; i < names.length; i++) {
						channel.addName(names[i]);
					}
				}
			} else if (parser.isServerCommand("366")) {
				Channel channel = DrasaLia.getChannel(parser
						.getChannel(), display, db, irc);
				// Ends the list so the next 353 for this channel starts a fresh one.
				channel.readinglist = false;

				String names = "";
				Enumeration elements = channel.names.elements();

				// Creates a print string (if the number of names is small)
				if (channel.names.size() > 10) {
					channel.writeInfo("Its " + channel.names.size()
							+ " persons in this channel.");
				} else {
					while (elements.hasMoreElements()) {
						names += elements.nextElement();

						if (elements.hasMoreElements()) {
							names += ", ";
						}
					}

					channel.writeInfo("Nicks in channel: " + names);
				}
				channel.updateHeader();
			} else if (parser.isServerCommand("001")) {
				DrasaLia.getConsole().writeInfo(
						"Connected to server, starting startupscript");
				// The 001 welcome reply is the point where the startup joins and script lines are
				// sent.
				startupscript();
			} else if (parser.isServerCommand("332")) {
				Channel channel = DrasaLia.getChannel(parser
						.getChannel(), display, db, irc);
				channel.topic = parser.getText();
				channel.writeInfo("Topic is '" + parser.getText() + "'");
				// Returns early so the topic is not written to the console again by the write at
				// the end of this branch.
				return;
			} else if (parser.isServerCommand("311")) {
				// Server replies have no '!' source, so getNick returns token 4, the whois target;
				// tokens 5 and 6 give user and host.
				String text = "Nick: " + parser.getNick() + "\n";
				text += "Name: " + parser.getText() + "\n";
				text += "Address: " + parser.getCoreArgument(5) + "@"
						+ parser.getCoreArgument(6) + "\n";
				addWhois(parser.getNick(), text);
			} else if (parser.isServerCommand("319")) {
				String text = "Channels: " + parser.getText() + "\n";
				addWhois(parser.getNick(), text);
			} else if (parser.isServerCommand("312")) {
				String text = "Server: " + parser.getText() + "\n";
				addWhois(parser.getNick(), text);
			} else if (parser.isServerCommand("317")) {
				String text = "Idle: " + parser.getCoreArgument(5)
						+ "seconds\n";
				addWhois(parser.getNick(), text);
			} else if (parser.isServerCommand("318")) {
				// The gathered text is taken out, so a later whois for the same nick starts afresh.
				String text = (String) whois.remove(parser.getNick());

				Alert alert = new Alert("Whois", text, null, AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
			} else if (parser.isServerCommand("433")) {
				// 433 (nickname already in use) runs the console's nick command as if the user
				// chose it.
				Console console = DrasaLia.getConsole();
				// Run nick-command
				console.commandAction(console.nickCommand, null);
			}
			// Every server line that reaches here, matched numeric or not, has its text written to
			// the console.
			DrasaLia.getConsole().write(parser.getText(), false);
		}
	}

	/**
	 * Start connects to server and listens to datastream from server. When start()
	 * runs it loops untill server closes the connection or a SocketException is
	 * thrown
	 */
	private void start() {
		try {
			// Set before connecting so the send/receive step waits during login as well.
			startup = true;

			display.setCurrent(DrasaLia.getConsole().getDisplayable());

			String hostname = db.getHost();
			int port = db.getPort();
			DrasaLia.getConsole().writeInfo(
					"connecting to " + hostname + " at " + port);

			irc.connect(hostname, port);
			IrcCommands.authenticate(irc, db.getNick(), db.password);

			listen();
		} catch (IOException e) {
			// Any IOException, during connect or while listening, ends in DrasaLia.cleanup;
			// nothing reconnects.
			DrasaLia.cleanup();
		}
	}

	/**
	 * Joins each stored channel, then sends each comma-separated entry of the startup script as a
	 * raw line; startup drops to false only after both.
	 */
	private void startupscript() throws IOException {
		String[] channels = db.getChannels();
		if (channels != null)
			for (int i = 0; i < channels.length; i++)
				IrcCommands.join(irc, channels[i]);

		if (!Utils.hasNoValue(db.startupScript)) {
			String[] lines = Utils.splitString(db.startupScript, ",");
			for (int i = 0; i < lines.length; i++)
				irc.writeLine(lines[i]);
		}
		startup = false;
	}

	/**
	 * Appends to text already gathered for nick, so the pieces form one block in arrival order,
	 * e.g. the 311 lines then the 319 line.
	 */
	private void addWhois(String nick, String text) {
		String old = (String) whois.get(nick);
		if (old != null) {
			text = old + text;
		}
		whois.put(nick, text);
	}

	/**
	 * Renames the nick in every open channel that has it.
	 */
	private String nickChange(Parser parser) {
		// In a NICK line the new nick is the text after the colon.
		String nick = parser.getText();

		String text = parser.getNick() + " is now known as " + nick;
		Enumeration channels = DrasaLia.getChannels().elements();
		while (channels.hasMoreElements()) {
			Channel channel = (Channel) channels.nextElement();
			if (channel.hasName(parser.getNick())) {
				channel.writeInfo(text);
				channel.deleteName(parser.getNick());
				channel.addName(parser.getText());
				channel.updateHeader();
			}
		}
		// Returned so the caller can store it in db when the change is our own.
		return nick;
	}

}
