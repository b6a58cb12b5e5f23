package drasalia;

/**
 * One line of a window: its text and its kind; kind 4 marks an info line.
 */
public class Message {

	private String text;

	private int kind;

	public Message(String text, int kind) {
		this.text = text;
		this.kind = kind;
	}

	public String toString() {
		// Example: ("hi", 4) shows as "*** hi"; any other kind shows the text alone.
		return (kind == 4 ? "*** " : "") + text;
	}
}
