package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads XML events from WBXML with the kXML 2 WBXML parser. Tag, attribute name and attribute
 * value tokens of code page 0 are looked up in the tables a subclass sets.
 */
public class WbxmlReaderBase extends XmlLexer
{
	protected String[] tagTable;
	protected String[] attrNameTable;
	protected String[] attrValueTable;
	private InputStream in;

	public WbxmlReaderBase(InputStream in)
	{
		super(new WbxmlParser());
		this.in = in;
	}


	public ParseEvent peekEvent() throws IOException
	{
		// The subclass sets the tables after this constructor, and the parser takes them only
		// before its input, so the input is handed on at the first read.
		if (in != null)
		{
			WbxmlParser wbxml = (WbxmlParser) parser;
			wbxml.setTagTable(0, tagTable);
			wbxml.setAttrStartTable(0, attrNameTable);
			wbxml.setAttrValueTable(0, attrValueTable);
			try
			{
				wbxml.setInput(in, null);
			}
			catch (XmlPullParserException e)
			{
				throw error(e);
			}
			in = null;
		}
		return super.peekEvent();
	}
}
