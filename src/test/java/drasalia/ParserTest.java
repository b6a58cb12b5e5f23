/*
 * Pins Parser's reading of single IRC lines, each test covering one group of accessors, with no
 * network or display needed.
 */
package drasalia;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Parser's rules, grouped by what they read of a line.
 */
public class ParserTest {

	@Test
	public void nickOfAPersonAndOfAServerReply() {
		Parser person = new Parser(":Bob!b@h PRIVMSG #a :hi");
		assertTrue(person.isFromAPersonMessage());
		// Nick matching ignores case; a server prefix without ! is not a person, and for a numeric
		// reply getNick gives the word after the target me.
		assertTrue(person.isNick("BOB"));
		assertEquals("Bob", person.getNick());
		Parser reply = new Parser(":irc.test 311 me bob ~b h * :Bob");
		assertFalse(reply.isFromAPersonMessage());
		assertFalse(reply.isNick("irc.test"));
		assertEquals("bob", reply.getNick());
	}

	@Test
	public void fieldsAndChannel() {
		Parser p = new Parser(":op!o@h MODE #a +o bob");
		assertTrue(p.isServerCommand("MODE"));
		assertEquals("#a", p.getChannel());
		// Fields count from 1 with the prefix as 1, so 4 is +o; the rest comes joined with a
		// trailing space, and 6 is past the five fields, giving null.
		assertEquals("+o bob ", p.getCoreArgumentFrom(4));
		assertNull(p.getCoreArgument(6));
		assertEquals("#a", new Parser(":b!b@h JOIN :#a").getChannel());
		assertNull(new Parser(":b!b@h PRIVMSG me :hi").getChannel());
	}

	@Test
	public void channelPrivateAndMembershipLines() {
		Parser channel = new Parser(":b!b@h PRIVMSG #a :hi");
		assertTrue(channel.isChannelMessage());
		assertFalse(channel.isPrivateMessage());
		assertTrue(new Parser(":b!b@h PRIVMSG me :hi").isPrivateMessage());
		assertFalse(new Parser(":b!b@h NOTICE #a :hi").isPrivateMessage());
		Parser part = new Parser(":b!b@h PART #a :bye");
		assertTrue(part.ignoreCommands());
		assertFalse(part.isPrivateMessage());
	}

	@Test
	public void textAndItsWords() {
		Parser p = new Parser(":b!b@h PRIVMSG #a :!kick bob now please");
		assertEquals("!kick bob now please", p.getText());
		// Text words also count from 1, so 2 is bob and 5 is past the four words.
		assertEquals("bob", p.getText(2));
		assertNull(p.getText(5));
		assertEquals("now please ", p.getTextFrom(3));
		assertTrue(p.isEnoughParam(3));
		assertFalse(p.isEnoughParam(4));
		// getCommand matches the first text word only, ignoring case.
		assertTrue(p.getCommand("!KICK"));
		assertFalse(p.getCommand("!ban"));
		assertFalse(p.getCommand("!kick bob now please!"));
		assertNull(new Parser("PING").getText());
	}

	@Test
	public void ctcpAndAction() {
		assertTrue(new Parser(":b!b@h PRIVMSG me :\1VERSION\1").isCTCPVersionFromAUser());
		assertTrue(new Parser(":b!b@h PRIVMSG me :\1FINGER\1").isCTCPFingerFromAUser());
		assertTrue(new Parser(":b!b@h PRIVMSG me :\1TIME\1").isCTCPTimeFromAUser());
		assertTrue(new Parser(":b!b@h PRIVMSG me :\1PING 1\1").isCTCP());
		assertFalse(new Parser(":b!b@h PRIVMSG me :VERSION").isCTCP());
		Parser action = new Parser(":b!b@h PRIVMSG #a :\1ACTION waves\1");
		// ACTION is kept apart from the other CTCP requests.
		assertFalse(action.isCTCP());
		assertTrue(action.isActionMessage());
		assertFalse(new Parser(":b!b@h PRIVMSG #a :ACTION").isActionMessage());
	}

	@Test
	public void trimName() {
		// A leading @ or + and surrounding spaces are stripped.
		assertEquals("bob", Parser.trimName("@bob"));
		assertEquals("bob", Parser.trimName("+bob "));
		assertEquals("bob", Parser.trimName(" bob"));
	}
}
