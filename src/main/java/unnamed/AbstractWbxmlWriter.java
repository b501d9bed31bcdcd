package unnamed;

import java.io.Writer;

/**
 * A writer of XML elements that keeps track of the open start tags.
 */
public abstract class AbstractWbxmlWriter extends Writer
{
	/** The innermost open start tag, null at the top level. */
	protected StartTagContext context;
}
