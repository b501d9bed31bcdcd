package unnamed;

/**
 * The namespace scope in which a writer opens a start tag. No caller reads a binding from it.
 */
public final class XmlNamespace
{
}
