package ncase.protocols;

/**
 * The protocol that "vload &lt;name&gt;" names: a saved protocol loaded by name from the icon cache
 * or the properties.
 */
public class VLoadProtocol extends DefaultShowProtocol
{
	public VLoadProtocol(String name)
	{
		super(name);
	}
}
