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
			// The search starts at position, the first character after the previous delimiter.
			next = text.indexOf(delimiter, position);
			if (next == -1)
				next = text.length();
			token = text.substring(position, next).trim();
			next = next < text.length() ? next + 1 : -1;
		}
		System.out.println("TOKEN:" + token + "#");
		position = next;
		return token;
	}
}
