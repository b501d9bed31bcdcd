package unnamed;

/**
 * This class allows pull-parsing of an Element tree.
 * Every instance holds a state of the position within the tree.
 * 
 * @see Element
 */
public final class NodeCursor extends XmlEventReader
{
	/**
	 * Current element and read position; parent frames are restored as each element closes.
	 */
	private NodeFrame frame;

	private ParseEvent pending;

	public NodeCursor(Element root)
	{
		frame = new NodeFrame(this, root);
	}


	public NodeCursor(TextSource source, boolean includeRoot)
	{
		frame = new NodeFrame(this, source, null);
		if (includeRoot)
		{
			frame.index = 0;
			frame.endToken = null;
		}
	}


	// peek before get.
	public final ParseEvent nextEvent()
	{
		// nextEvent consumes the pending event, while peekEvent leaves it for the next call.
		if (pending == null)
		{
			peekEvent();
		}
		ParseEvent event = pending;
		pending = null;
		return event;
	}


	public final ParseEvent peekEvent()
	{
		if (pending == null)
		{
			int index = frame.index++;
			Element element = frame.element;

			if (index < 0)
			{
				pending = frame.endToken;
			}
			else if (index >= element.getChildCount())
			{
				// Past the closing event, or with no end token, type 8 is returned on every
				// further call.
				if (frame.endToken == null || index > element.getChildCount())
				{
					pending = new ParseEvent(8, null);
				}
				else
				{
					// closing event for the current element
					pending = new ElementToken(16, frame.endToken, frame.endToken.getValue(), frame.endToken.getName());
					if (frame.parent != null)
					{
						frame = frame.parent;
					}
				}
			}
			else
			{
				int type = element.typeAt(index);
				if (type == 4)
				{
					// A type 4 child opens a new frame, and its first event is returned at once.
					frame = new NodeFrame(this, element.getChild(index), frame);
					pending = peekEvent();
				}
				else
				{
					pending = new ParseEvent(type, element.getChild(index).getText());
				}
			}
		}

		return pending;
	}
}
