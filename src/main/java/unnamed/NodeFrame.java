package unnamed;

/**
 * The read position of a NodeCursor within one element of the tree.
 */
final class NodeFrame
{
	Element element;
	NodeFrame parent;
	/** The start tag of the element; null for a document, which has no tags. */
	ElementToken endToken;
	/** The child read next; -1 while the start tag is still to come. */
	int index;

	NodeFrame(NodeCursor cursor, Element document)
	{
		element = document;
	}


	NodeFrame(NodeCursor cursor, TextSource element, NodeFrame parent)
	{
		this.element = element;
		this.parent = parent;
		index = -1;
		endToken = new ElementToken(64, parent == null ? null : parent.endToken, element.namespace, element.getName());
	}
}
