/*
 * Contract for a serializable display protocol. It supplies Swing pages with titles and states,
 * descriptive metadata and listener registration. It also offers an extras page for data items it
 * does not place.
 */
package ncase.protocol;

public interface Protocol extends java.io.Serializable {
    public int               getNumDefinedMonitors();
    /**
     * getPageTitles and getPageState return arrays with one entry per page in this array.
     */
    public javax.swing.JComponent[] getPages();
    public String[]          getPageTitles();
    public Boolean[]         getPageState();
    public String            getProtocolText();

    public void dispose();
    public void setDataFiles(ncase.util.DataFile[] d);
    public void startProtocol(String studiesInfo);

    public String    getTitle();
    public String    protocolName();
    public String    protocolDescription();
    public String    protocolCreator();
    public void      setDescription(String d);
    public void      setCreator(String c);
    public java.util.Date    lastModified();
    public void      setLastModified(java.util.Date d);
    public void      addProtocolListener(ProtocolListener c);
    public void      removeProtocolListener(ProtocolListener c);

    void addExtrasPage();
    void addExtrasPage(java.util.Vector extras, boolean oneStudy, String reason);
    boolean showExtras();
}
