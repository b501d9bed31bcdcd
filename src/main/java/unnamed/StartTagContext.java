package unnamed;

/**
 * An open start tag of a writer: its name and namespace scope, inside the enclosing tag.
 */
public final class StartTagContext
{
	StartTagContext parent;
	XmlNamespace namespace;
	String tag;

	StartTagContext(StartTagContext parent, XmlNamespace namespace, String tag)
	{
		this.parent = parent;
		this.namespace = namespace;
		this.tag = tag;
	}
}
