package unnamed;

/**
 * This is the TagCodes class.
 * WBXML token codes.
 */
public final class TagCodes
{
	// individual codes
	private static int TOKEN_SWITCH_PAGE = 0;
	/**
	 * Global tokens 0x00 to 0x04 mean the same on every code page, which is why registered codes
	 * start at 0x05.
	 */
	private static int TOKEN_END = 0x01;
	private static int TOKEN_ENTITY = 0x02;
	private static int TOKEN_STR_I = 0x03;
	private static int TOKEN_LITERAL = 0x04;

	/**
	 * These bits are OR-ed with a tag code: 0x40 for content, 0x80 for attributes, so 0x05 | 0xC0
	 * gives 0xC5.
	 */
	private static int TAG_CONTENT = 0x40;  // tag token with content
	private static int TAG_CONTENT_STR = 0x41;
	private static int TAG_CONTENT_EXT = 0x42;
	private static int TAG_CONTENT_OPAQUE = 0x43;
	private static int TAG_CONTENT_LITERAL = 0x44;

	private static int TAG_ATTRS = 0x80;  // tag token with attributes
	private static int TAG_ATTRS_STR = 0x81;
	private static int TAG_ATTRS_EXT = 0x82;
	private static int TAG_ATTRS_OPAQUE = 0x83;
	private static int TAG_ATTRS_LITERAL = 0x84;

	private static int TAG_FULL = 0xC0;  // tag token with attributes and content
	private static int TAG_FULL_STR = 0xC1;
	private static int TAG_FULL_EXT = 0xC2;
	private static int TAG_FULL_OPAQUE = 0xC3;
	private static int TAG_FULL_LITERAL = 0xC4;
}
