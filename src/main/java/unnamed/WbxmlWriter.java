/*
 * Encodes an XML event stream as WBXML. The three header bytes go straight to the output, while
 * element data is buffered in content. Names missing from the registered token tables go into a
 * deduplicated string table. A start tag is held in pendingName and pendingPairs until the next
 * start, text or end shows whether it has content, which decides the bits of its token. close()
 * then writes the string-table length, the table and the buffered content, so nothing reaches the
 * stream after the header until close.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.wap.Wbxml;

/**
 * This class writes WBXML. Names and values not found in the
 * registered token tables are written to a string table or inline.
 */
public class WbxmlWriter extends AbstractWbxmlWriter
{
	private OutputStream out;

	private ByteArrayOutputStream content = new ByteArrayOutputStream();  // store completed XML after processing tokens
	private ByteArrayOutputStream stringTable = new ByteArrayOutputStream();
	/**
	 * Maps each string to its byte offset in stringTable, so repeated names are stored once.
	 */
	private Hashtable stringIndices = new Hashtable();  // string table offset per string
	private String pendingName;
	private Vector pendingPairs = new Vector();
	private Hashtable tagTokens = new Hashtable();
	private Hashtable attrValueTokens = new Hashtable();
	Hashtable attrNameTokens = new Hashtable();

	public WbxmlWriter(OutputStream out) throws IOException
	{
		this.out = out;
		content = new ByteArrayOutputStream();
		stringTable = new ByteArrayOutputStream();

		// write header values: version, public id, charset
		out.write(1);
		out.write(1);
		out.write(4);
	}


	public void flush()
	{
	}

	public void close() throws IOException
	{
		// The length must precede the table, and the table must precede the body, because body
		// references are offsets into it.
		writeUintVar(out, stringTable.size());
		out.write(stringTable.toByteArray());
		out.write(content.toByteArray());
		out.flush();
	}

	// writes out the pending start tag with its attributes
	private void flushPendingTag(boolean isEmpty) throws IOException
	{
		if (pendingName == null)
			return;
		boolean noAttrs = true;
		Integer code;
		int count = pendingPairs.size();
		code = (Integer) tagTokens.get(pendingName);
		noAttrs = count == 0;
		if (code == null)  // tag not defined in table
		{
			// Unregistered tags are written as a LITERAL variant followed by the string-table
			// offset of the name.
			content.write(noAttrs ? (isEmpty ? Wbxml.LITERAL : Wbxml.LITERAL_C) : (isEmpty ? Wbxml.LITERAL_A : Wbxml.LITERAL_AC));
			writeStringRef(pendingName);
		}
		else
		{
			// The 0x40 bit marks content and the 0x80 bit marks attributes; for example, code 0x05
			// with both becomes 0xC5.
			content.write(noAttrs ? (isEmpty ? code.intValue() : code.intValue() | 0x40) : (isEmpty ? code.intValue() | 0x80 : code.intValue() | 0xC0));
		}

		for (int i = 0; i < count; i++)
		{
			// Attribute names missing from the table go as LITERAL plus a string-table offset,
			// while unknown values below are written inline.
			if ((code = (Integer) attrNameTokens.get(pendingPairs.elementAt(i))) == null)
			{
				content.write(Wbxml.LITERAL);
				writeStringRef((String) pendingPairs.elementAt(i));
			}
			else
			{
				content.write(code.intValue());
			}
			// separate name/value increment step
			if ((code = (Integer) attrValueTokens.get(pendingPairs.elementAt(++i))) == null)
			{
				content.write(Wbxml.STR_I);
				writeInlineString(content, (String) pendingPairs.elementAt(i));
			}
			else
			{
				content.write(code.intValue());
			}
		}
		// END closes the attribute list and is written only when attributes exist.
		if (count > 0)
			content.write(Wbxml.END);
		pendingName = null;
		pendingPairs.removeAllElements();
	}

	public final void startElement(XmlNamespace namespace, String name) throws IOException
	{
		// A new child means the previous pending tag has content, so it is flushed with isEmpty
		// false.
		super.context = new StartTagContext(super.context, namespace, name);
		flushPendingTag(false);
		pendingName = name;
	}

	public final void addAttribute(String key, String value)
	{
		pendingPairs.addElement(key);
		pendingPairs.addElement(value);
	}

	public void write(char[] chars, int start, int length) throws IOException
	{
		// Text likewise proves the pending tag has content.
		flushPendingTag(false);
		content.write(Wbxml.STR_I);
		writeInlineString(content, new String(chars, start, length));
	}

	public final void endElement() throws IOException
	{
		super.context = super.context.parent;
		if (pendingName != null)
		{
			// A tag still pending here had no child or text, so it is written without the content
			// bit and needs no END.
			flushPendingTag(true);  // element without content
		}
		else
		{
			content.write(Wbxml.END);
		}
	}

	public final void ignoreEntity(int codePoint, String name)
	{
	}


	/*
	 * WBXML Encoding Utilities
	 */

	private static void writeUintVar(OutputStream out, int value) throws IOException
	{
		byte[] temp = new byte[5];
		int count = 0;

		while (true)
		{
			// Splits the value into 7-bit groups, least significant first; for example, 300 gives
			// temp {0x2C, 0x02}.
			temp[count++] = (byte) (value & 0x7f);
			value >>= 7;
			if (value == 0)
				break;
		}

		while (count > 1)
		{
			// Groups are written most significant first with the continuation bit, so 300 is
			// written as 0x82 then 0x2C, and 0 is a single 0 byte.
			out.write(temp[--count] | 0x80);
		}
		out.write(temp[0]);  // last byte, without continuation bit
	}

	// writes the low byte of each char, followed by a terminating 0
	private static void writeInlineString(OutputStream out, String value) throws IOException
	{
		for (int i = 0; i < value.length(); i++)
		{
			// Only the low byte of each char is kept, followed by a 0 terminator.
			out.write((byte) value.charAt(i));
		}
		out.write(0);
	}

	private void writeStringRef(String value) throws IOException
	{
		Integer idx;

		if ((idx = (Integer) stringIndices.get(value)) == null)
		{
			// The offset is the table size before appending. For example, "foo" first gets 0 and
			// grows the table to 4 bytes, so the next new string gets 4.
			idx = new Integer(stringTable.size());
			stringIndices.put(value, idx);
			writeInlineString(stringTable, value);
			stringTable.flush();
		}

		writeUintVar(content, idx.intValue());
	}

	public final void registerAttrNames(int page, String[] tokens)
	{
		for (int i = 0; i < tokens.length; i++)
		{
			if (tokens[i] != null)
			{  // valid token
				// Codes start at 0x05, above the global tokens 0x00 to 0x04, so array index i maps
				// to i + 5.
				Integer token = new Integer(i + 0x05);
				attrNameTokens.put(tokens[i], token);
			}
		} // for all tokens
	}

	public final void registerTags(int page, String[] tokens)
	{
		for (int i = 0; i < tokens.length; i++)
		{
			if (tokens[i] != null)
			{  // valid token
				Integer token = new Integer(i + 0x05);
				tagTokens.put(tokens[i], token);
			}
		} // for all tokens
	}

	public final void registerAttrValues(int page, String[] tokens)
	{
		for (int i = 0; i < tokens.length; i++)
		{
			if (tokens[i] != null)
			{  // valid token
				// Value codes start at 0x85, above the global tokens 0x80 to 0x84.
				Integer token = new Integer(i + 0x85);
				attrValueTokens.put(tokens[i], token);
			}
		} // for all tokens
	}
}
