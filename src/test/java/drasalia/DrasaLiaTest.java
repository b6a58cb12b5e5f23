/*
 * Drives the whole client end to end: one MicroEmulator and one loopback server socket serve every
 * test, and each test connects through the settings form and then plays the server over the
 * accepted socket. Tests run in name order, so the letter prefix fixes the sequence, with the exit
 * test, which ends the MIDlet, last.
 */
package drasalia;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs, each through the running MIDlet: headless MicroEmulator in this JVM, and a
 * ServerSocket on 127.0.0.1 playing the IRC server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrasaLiaTest {

	private static ServerSocket server;

	private Socket socket;

	private BufferedReader in;

	@BeforeClass
	public static void startMidlet() throws Exception {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Runs the MIDlet in this JVM with the record store option set to memory, so settings
		// saved by one test are read by a later start.
		Headless.main(new String[] { "--usesystemclassloader", "--rms",
				"memory", "drasalia.DrasaLia" });
		waitFor(() -> DrasaLia.midlet != null && current() != null);
	}

	@After
	public void hangUp() throws Exception {
		if (socket != null) {
			socket.close();
			// In the shown code only cleanup empties windows, so this waits until the client has
			// noticed the close.
			waitFor(() -> !DrasaLia.getWindows().contains(DrasaLia.getConsole()));
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 200 tries 50 ms apart, about 10 seconds; the last assert carries the current
		// screen as its message.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue("" + current(), condition.call());
	}

	static Object current() {
		return Display.getDisplay(DrasaLia.midlet).getCurrent();
	}

	static String shown(Form form) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			text.append(((StringItem) form.get(i)).getText());
		}
		return text.toString();
	}

	private void pressConnect(int port, String password, String channels,
			String script) {
		String[] values = { "127.0.0.1", "" + port, "me", password, channels,
				script };
		for (int i = 0; i < values.length; i++) {
			((TextField) DrasaLia.midlet.settings.get(i)).setString(values[i]);
		}
		// The displayable is passed as null because DrasaLia.commandAction reads only the command;
		// the Wait after data choice keeps its value.
		DrasaLia.midlet.commandAction(DrasaLia.midlet.connectCommand, null);
	}

	/** Fills the settings, presses Connect and returns the lines up to USER. */
	private String connect(String password, String channels, String script)
			throws Exception {
		pressConnect(server.getLocalPort(), password, channels, script);
		socket = server.accept();
		// The 5 second timeout makes a missing line fail the test with an exception instead of
		// hanging it.
		socket.setSoTimeout(5000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
				"UTF-8"));
		String lines = in.readLine();
		// Reads up to the USER line, so with a password the result is three lines and without one
		// two.
		while (!lines.contains("USER")) {
			lines += "\n" + in.readLine();
		}
		return lines;
	}

	/** Returns once the MIDlet has handled every line sent before. */
	private void sync() throws Exception {
		send("PING :sync");
		// Received lines are queued first in, first out, so the PONG is written only after every
		// earlier line was taken out.
		assertEquals("PONG :sync", in.readLine());
	}

	private void send(String line) throws Exception {
		OutputStream out = socket.getOutputStream();
		out.write((line + "\r\n").getBytes("UTF-8"));
		out.flush();
	}

	/** Types text in the text box that shows and presses OK. */
	private void type(Window window, String text) throws Exception {
		waitFor(() -> current() instanceof TextBox);
		TextBox box = (TextBox) current();
		box.setString(text);
		// Calls OK directly on the window, which shows the window again and sends the box text
		// with the command that opened the box.
		window.commandAction(window.okCommand, box);
	}

	@Test
	public void aRefusedConnectionBringsTheSettingsBack() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		// Binding and closing at once leaves a port nobody listens on, so Connect is refused.
		closed.close();
		pressConnect(closed.getLocalPort(), "", "", "");
		waitFor(() -> current() instanceof Alert);
		waitFor(() -> current() == DrasaLia.midlet.settings);
		// The Console made by Connect was added to windows, so an empty list shows cleanup ran.
		assertTrue(DrasaLia.getWindows().isEmpty());
	}

	@Test
	public void aStartShowsTheStoredSettings() throws Exception {
		waitFor(() -> current() == DrasaLia.midlet.settings);
		connect("", "#a", "");
		DrasaLia again = new DrasaLia();
		// A fresh instance reads the Database again, so these fields come from the record saved by
		// connect.
		again.startApp();
		assertEquals("#a", ((TextField) again.settings.get(4)).getString());
		assertEquals("me", ((TextField) again.settings.get(2)).getString());
	}

	@Test
	public void bConnectLogsInShowsServerLinesAndAnswersPing() throws Exception {
		// PASS comes first because the password is not blank; NICK and USER both use the nick me.
		assertEquals("PASS secret\nNICK me\nUSER me 0 * :me", connect("secret",
				"", ""));
		send(":irc.test 002 me :Your host is irc.test");
		sync();
		assertTrue(shown(DrasaLia.getConsole()).startsWith(
				"*** connecting to 127.0.0.1 at " + server.getLocalPort()));
		assertTrue(shown(DrasaLia.getConsole()).contains("Your host is irc.test"));
	}

	@Test
	public void cWelcomeJoinsChannelsAndRunsTheScript() throws Exception {
		// Channels are split at commas and trimmed, so "#a, #b" gives JOIN #a and JOIN #b; the
		// script is split at commas too, one line per piece.
		connect("", "#a, #b", "PRIVMSG bob :hi,MODE me +i");
		send(":irc.test 001 me :Welcome");
		assertEquals("JOIN #a", in.readLine());
		assertEquals("JOIN #b", in.readLine());
		assertEquals("PRIVMSG bob :hi", in.readLine());
		assertEquals("MODE me +i", in.readLine());
	}

	@Test
	public void dCtcpRequestsGetNotices() throws Exception {
		connect("", "", "");
		// Byte 1, written \1, delimits each CTCP request.
		send(":bob!b@h PRIVMSG me :\1FINGER\1");
		assertEquals("NOTICE bob :\1FINGER dont FINGER me!, i am not a tool\1",
				in.readLine());
		send(":bob!b@h PRIVMSG me :\1VERSION\1");
		assertTrue(in.readLine().startsWith("NOTICE bob :\1VERSION DrasaLia 0.92 ("));
		send(":bob!b@h PRIVMSG me :\1TIME\1");
		assertTrue(in.readLine().matches(
				"NOTICE bob :\1TIME \\d+\\.\\d+\\.\\d+ \\d+:\\d+:\\d+\1"));
		send(":bob!b@h PRIVMSG me :\1PING 123\1");
		assertEquals("NOTICE bob :\1PING 123\1", in.readLine());
		send(":bob!b@h NOTICE me :\1VERSION other 1.0\1");
		// No reply is expected to a CTCP answer sent as NOTICE; if one were sent, sync would read
		// it instead of PONG and fail.
		sync();
	}

	@Test
	public void eMessagesAndActionsShowInTheirWindows() throws Exception {
		connect("", "", "");
		send(":bob!b@h PRIVMSG #a :hello all");
		send(":bob!b@h PRIVMSG #a :\1ACTION waves\1");
		send(":bob!b@h PRIVMSG me :psst");
		send(":bob!b@h PRIVMSG me :\1ACTION winks\1");
		sync();
		// A channel target fills the channel's window, a target equal to the nick fills the
		// sender's private window, and actions show as * nick text.
		assertEquals("<bob> hello all\n* bob waves\n", shown((Form) DrasaLia
				.getChannels().get("#a")));
		assertEquals("<bob> psst\n* bob winks\n", shown(DrasaLia.getPrivate(
				"bob", null, null, null)));
	}

	@Test
	public void fMembersTopicAndKick() throws Exception {
		connect("", "", "");
		send(":irc.test 332 me #a :old topic");
		send(":irc.test 353 me = #a :@me +bob");
		send(":irc.test 353 me = #a :carl");
		send(":irc.test 366 me #a :End of NAMES list");
		send(":dave!d@h JOIN :#a");
		send(":carl!c@h PART #a :bye");
		send(":bob!b@h NICK :robert");
		send(":op!o@h KICK #a dave :out");
		send(":robert!b@h QUIT :gone");
		send(":op!o@h TOPIC #a :new topic");
		send(":op!o@h MODE #a +o me");
		send(":irc.test 353 me = #b :a b c d e f g h i j k");
		send(":irc.test 366 me #b :End of NAMES list");
		sync();
		Channel a = (Channel) DrasaLia.getChannels().get("#a");
		// Names go from three after the two 353 lines to four on JOIN, three on PART, three on
		// NICK, two on KICK and one on QUIT, which the title repeats as (1).
		assertEquals("[@me]", a.names.toString());
		assertEquals("#a (1)", a.getTitle());
		assertEquals("new topic", a.topic);
		assertEquals("*** Topic is 'old topic'\n"
				+ "*** Nicks in channel: @me, +bob, carl\n"
				+ "*** dave has joined #a\n*** carl left #a\n"
				+ "*** bob is now known as robert\n"
				+ "*** dave have been kicked from #a of op (out)\n"
				+ "*** robert has quit irc (gone)\n"
				+ "*** op changed topic to 'new topic'\n"
				+ "*** op changed mode to #a +o me \n", shown(a));
		assertTrue(shown((Form) DrasaLia.getChannels().get("#b")).contains(
				"Its 11 persons in this channel."));
		send(":op!o@h KICK #a me :bye");
		waitFor(() -> current() instanceof Alert);
		assertEquals("Kicked", ((Alert) current()).getTitle());
	}

	@Test
	public void gWhoisWrittenInTheConsoleShowsTheReplies() throws Exception {
		connect("", "", "");
		Console console = DrasaLia.getConsole();
		console.commandAction(console.writeCommand, console);
		type(console, "WHOIS bob");
		assertEquals("WHOIS bob", in.readLine());
		send(":irc.test 311 me bob ~b host.test * :Bob B");
		send(":irc.test 319 me bob :#a @#b");
		send(":irc.test 312 me bob irc.test :Test server");
		send(":irc.test 317 me bob 42 0 :seconds idle");
		send(":irc.test 318 me bob :End of WHOIS list");
		// The Alert appears at 318, once the four replies before it are collected.
		waitFor(() -> current() instanceof Alert);
		assertEquals("Nick: bob\nName: Bob B\nAddress: ~b@host.test\n"
				+ "Channels: #a @#b\nServer: Test server\nIdle: 42seconds\n",
				((Alert) current()).getString());
		send(":irc.test 319 me bob :#c");
		send(":irc.test 318 me bob :End of WHOIS list");
		// The second lookup shows only its own 319, so nothing from the first one is kept.
		waitFor(() -> ((Alert) current()).getString().equals("Channels: #c\n"));
	}

	@Test
	public void hNickInUseAsksForAnother() throws Exception {
		connect("", "", "");
		send(":irc.test 433 * me :Nickname is already in use");
		// NICK me2 comes out only if the box was asked with nickCommand, since Console.send adds
		// NICK only for that command and stores me2 as the nick.
		type(DrasaLia.getConsole(), "me2");
		assertEquals("NICK me2", in.readLine());
	}

	@Test
	public void jWriteInAChannelSendsAndShowsTheLine() throws Exception {
		connect("", "", "");
		send(":bob!b@h PRIVMSG #a :hi");
		sync();
		Channel a = (Channel) DrasaLia.getChannels().get("#a");
		a.commandAction(a.writeCommand, a);
		type(a, "hello bob");
		assertEquals("PRIVMSG #a :hello bob", in.readLine());
		assertEquals("<bob> hi\n<me> hello bob\n", shown(a));
	}

	@Test
	public void kWindowsListsAndShowsTheOpenWindows() throws Exception {
		connect("", "", "");
		send(":bob!b@h PRIVMSG #a :hi");
		send(":carl!c@h PRIVMSG me :yo");
		sync();
		Console console = DrasaLia.getConsole();
		console.commandAction(console.windowsCommand, console);
		waitFor(() -> current() instanceof List);
		List list = (List) current();
		// Windows are listed in open order: the Console at 0, #a at 1 and carl's private window at
		// 2.
		assertEquals(3, list.size());
		assertEquals("#a", list.getString(1));
		list.setSelectedIndex(2, true);
		console.commandAction(List.SELECT_COMMAND, list);
		waitFor(() -> current() == DrasaLia.getPrivate("carl", null, null, null));
	}

	@Test
	public void zExitSaysQuitAndEndsTheMidlet() throws Exception {
		connect("", "", "");
		Console console = DrasaLia.getConsole();
		console.commandAction(console.exitCommand, console);
		assertEquals("QUIT", in.readLine());
		assertNull(in.readLine());
		assertNull(MIDletBridge.getMIDletContext(DrasaLia.midlet));
		// The MIDlet has ended, so hangUp must not wait for cleanup.
		socket = null;
	}
}
