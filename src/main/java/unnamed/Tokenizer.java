package unnamed;

/**
 * This is the Tokenizer class.
 * Uses a single-character delimiter (like strtok).
 * 
 * @see java.util.StringTokenizer
 */
public final class Tokenizer
{
	private String text;
	private char delimiter;
	private int position = 0;

	private Tokenizer(String text, char delimiter)
	{
		this.text = text;
		this.delimiter = delimiter;
	}

	private String nextToken()
	{
		int next = -1;
		String token = null;
		// A position of -1 marks exhausted input, and null is returned.
		if (position != -1)
		{
			// The search starts one past position, so a delimiter at position itself is not a
			// split point.
			next = text.indexOf(delimiter, position + 1);
			if (next == -1)
				next = text.length();
			token = text.substring(position, next).trim();
		}
		System.out.println("TOKEN:" + token + "#");
		position = next;
		return token;
	}
}
