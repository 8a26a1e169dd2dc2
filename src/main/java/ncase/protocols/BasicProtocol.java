/*
 * Base protocol that keeps a name, description, creator, modification time, a growable array of
 * page components and a vector of listeners. Subclasses call addPage, which appends a component
 * and notifies every listener with an event carrying it. dispose nulls both the pages and the
 * listeners, after which listener registration and notification do nothing. Page titles default to
 * the translated word "Page" plus a 1-based number.
 */
package ncase.protocols;

import ncase.protocol.Protocol;
import ncase.protocol.ProtocolEvent;
import ncase.protocol.ProtocolListener;

public class BasicProtocol implements Protocol {
    /**
     * Static fields are not overridden, so getTitle and protocolID() here return this value even
     * for a subclass that declares its own protocolID, unless the subclass overrides them.
     */
    protected static String protocolID = "BasicProtocol V1.0";
    protected String instanceName = null;
    /**
     * Zero means not yet set; lastModified stamps it on first read.
     */
    protected long   lastMod = 0;
    protected String author = null;
    protected String description;

    protected javax.swing.JComponent[] pages = null;//pages that this 
                                                    //protocol provides
    protected java.util.Vector listeners = new java.util.Vector();

    public BasicProtocol() {
    }

    public BasicProtocol(String nameInstance) {
        instanceName = nameInstance;
    }

    public void addProtocolListener(ProtocolListener c) {
        // After dispose the listener vector is null, so registration is ignored.
        if(listeners == null) return;

        // Guards against duplicates, so each listener gets an event only once.
        if(!listeners.contains(c))
            listeners.addElement(c);
    }

    public void removeProtocolListener(ProtocolListener c) {
        if(listeners == null) return;

        listeners.removeElement(c);
    }

    public synchronized void dispose() {
        pages = null;
        listeners = null;
    }

    public javax.swing.JComponent[] getPages() {
        return pages;
    }

    public String[] getPageTitles() {
        if(pages == null) return null;

        String[] pg = new String[pages.length];
        String title = ncase.util.NCaseUI.getTranslation("Page");
        try {
            for(int i = 0; i < pg.length; i++)
                pg[i] = title + " " + (i + 1);
        }
        catch(Exception e) {}
        return pg;
    }

    public Boolean[] getPageState() {
        try {
            // Yields an array of nulls the length of pages; with pages null the exception makes
            // this return null.
            return new Boolean[pages.length];
        }
        catch(Exception e) {
            return null;
        }
    }

    public String getTitle() {
        return protocolID;
    }
    
    public void setDataFiles(ncase.util.DataFile[] d) {}

    public void startProtocol(String s) {}

    public String getProtocolText() {
        return null;
    }


    public String    protocolName() {
        if(instanceName != null) return instanceName;

        // With no instance name, the simple class name is used, e.g.
        // "ncase.protocols.DefaultShowProtocol" gives "DefaultShowProtocol".
        String s = getClass().getName();
        int i = s.lastIndexOf(".");
        if(i >= 0) return s.substring(i+1);
        else return s;
    }

    public String    protocolDescription() {
        if(description != null) return description;

        return ncase.util.NCaseUI.getTranslation("Dicom Hanging Protocol");
        }

        public void setDescription(String s) {
        description = s;
    }

        public String    protocolCreator() {
        // An unset author reports the current user, without storing it.
        if(author == null) return ncase.util.NCaseUI.getUser();
        return author;
    }

    public void setCreator(String s) {
        author = s;
    }

    public java.util.Date lastModified() {
        // The first call fixes the time, so later calls return the same instant until
        // setLastModified changes it.
        if(lastMod == 0)
            lastMod = System.currentTimeMillis();
        return new java.util.Date(lastMod);
    }

    public void setLastModified(java.util.Date d) {
        lastMod = d.getTime();
    }

    public String    protocolID() {
        return protocolID;
    }

    public String toString() {
        return getTitle();
    }

    protected void updateListeners(ProtocolEvent evt) {
        if(listeners == null) return;

        // Each listener's exception is caught and printed, so the listeners after it are still
        // notified.
        for(int i = 0; i < listeners.size(); i++) {
            ProtocolListener l = (ProtocolListener)listeners.elementAt(i);
            try {
                l.protocolActionEvent(evt);
            }
            catch(Exception e) {
                System.out.println("BasicProtocol crash in " + l + 
                                   " Exception: " + e);
            }
        }
    }

    protected void addPage(javax.swing.JComponent forTab) {
        addPage(forTab, "");
    }

    protected void addPage(javax.swing.JComponent forTab, String data) {
        // The array grows by exactly one per call, copying the old entries; for example, three
        // pages become a new array of four with forTab last.
        if(pages == null) {
            pages = new javax.swing.JComponent[1];
            pages[0] = forTab;
        }
        else
            try { 
                javax.swing.JComponent[] pgs = 
                    new javax.swing.JComponent[pages.length+1];
                System.arraycopy(pages, 0, pgs, 0, pages.length);
                pgs[pages.length] = forTab;
                pages = pgs;
            }
            catch(Exception e) {
                return;
            }

        // Event code 1 carries the new component, its 1-based position (equal to the new page
        // count) and the caller's data string.
        ncase.protocol.ProtocolEvent evt = 
            new ncase.protocol.ProtocolEvent(1,
                            forTab, pages.length, data);
        updateListeners(evt);
    }

    public void addExtrasPage() {}
    public void addExtrasPage(java.util.Vector extras, boolean oneStudy, String reason) {}
    public boolean showExtras() {return true;}

    /**
     * inner class to draw gif
     */
    protected static class GifPage extends javax.swing.JPanel {
        /**
         * Swapped to null by dispose, after which paint draws nothing.
         */
        private javax.swing.Icon gif;
        private final BasicProtocol protocol;

        public GifPage(BasicProtocol protocol, javax.swing.Icon gif) {
            this.protocol = protocol;
            this.gif = gif;
        }

        /**
         * An ImageIcon is stretched to the panel size, but only once its width and height are
         * known. Any other icon is painted at its own size at the origin.
         */
        public void paint(java.awt.Graphics g) {
            if(gif == null) return;

            if(gif instanceof javax.swing.ImageIcon) {
                java.awt.Image img = ((javax.swing.ImageIcon)gif).getImage();
                java.awt.Dimension d = getSize();
                if(img != null && 
                   img.getWidth(this) > 0 && img.getHeight(this) > 0)
                    g.drawImage(img, 0, 0, d.width, d.height, null);
            }
            else gif.paintIcon(this, g, 0, 0);
        }

        /**
         * Goes straight to paint without clearing the background first.
         */
        public void update(java.awt.Graphics g) {
            paint(g);
        }

        public void dispose() {
            gif = null;
        }
    }

    /**
     * returns number of monitors to use for the protocol
     * default is 1. 
     */
    public int getNumDefinedMonitors() {
        return 1;
    }
}
