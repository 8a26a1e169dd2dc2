package ncase.protocol;

/**
 * Receives the page, title, icon and report events of a running protocol.
 */
public interface ProtocolListener
{
	public void protocolActionEvent(ProtocolEvent e);
}
