package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class reads a WBXML file using the default tag,
 * attribute name, and attribute value token tables.
 */
public final class StringTableReader extends WbxmlReaderBase
{
	private StringTableReader(InputStream in) throws IOException
	{
		super(in);

		// The shared tables are assigned, not copied, so every reader sees the same arrays.
		this.tagTable = WbxmlTables.tagTable;
		this.attrNameTable = WbxmlTables.attrNameTable;
		this.attrValueTable = WbxmlTables.attrValueTable;
	}
}
