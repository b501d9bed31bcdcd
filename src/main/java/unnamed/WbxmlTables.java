package unnamed;

import org.kxml2.wap.wml.Wml;

/**
 * The default WBXML token tables: those of WML, from kXML 2. Index 0 stands for token 0x05.
 */
final class WbxmlTables
{
	static String[] tagTable = Wml.TAG_TABLE;
	static String[] attrNameTable = Wml.ATTR_START_TABLE;
	static String[] attrValueTable = Wml.ATTR_VALUE_TABLE;
}
