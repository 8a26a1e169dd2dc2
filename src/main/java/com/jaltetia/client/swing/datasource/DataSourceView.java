/*
 * Shows one DataSource as a white panel with a protocol icon, its name and its description painted
 * at the top and a search checkbox at the bottom. The checkbox and the source's search flag are
 * kept equal: each user click goes through setSelected, which saves the setting through NCaseUI
 * and then tells the owning DataSourceGroup, if any, so it can recount its state. setDataSource
 * must run before painting, since it picks the icon and fills the description that paint draws.
 */
package com.jaltetia.client.swing.datasource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import ncase.util.DataSource;
import ncase.util.NCaseUI;

public class DataSourceView extends JPanel implements ActionListener { 
    
    private DataSource ds;
    private Icon protocol;
    private JCheckBox jcb;
    private String description;
    /**
     * Set by the group on add and cleared on removal; while null, selection changes notify no one.
     */
    private DataSourceGroup groupView;
    
    public DataSourceView(DataSource ds) { 
        setLayout(null);
        setBackground(java.awt.Color.white);
        this.setFont(NCaseUI.getFont("Query.font", 
                            new Font("ariel", Font.PLAIN, 12)));
        jcb = new JCheckBox(NCaseUI.getTranslation("Search this data source"));
        jcb.setIcon(NCaseUI.getIcon("off.gif"));
        jcb.setSelectedIcon(NCaseUI.getIcon("on.gif"));
        jcb.setBackground(getBackground());
        jcb.addActionListener(this);
        // The checkbox is the only child; doLayout and getPreferredSize rely on this by fetching
        // component 0.
        add(jcb);
        setDataSource(ds);
    }
    
    public void setGroup(DataSourceGroup groupView) { 
        this.groupView = groupView;
    }
    
    /**
     * Expects a non-null source, since its fields are read at once.
     */
    public void setDataSource(DataSource ds) { 
        this.ds = ds;
        jcb.setSelected(this.ds.search);
        // "https" is tested before "http" because a secure address also starts with "http" and
        // would otherwise get the plain web icon.
        if (this.ds.queryString == null)
            protocol = NCaseUI.getIcon("status/unknown.gif");
        else if (this.ds.queryString.startsWith("https")) 
            protocol = NCaseUI.getIcon("dicom/UI.gif");
        else if (this.ds.queryString.startsWith("http"))
            protocol = NCaseUI.getIcon("dicom/LO.gif");
        else if (this.ds.queryString.startsWith("dicom"))
            protocol = NCaseUI.getIcon("dicom/PN.gif");
        else 
            protocol = NCaseUI.getIcon("dicom/AS.gif");
        if (this.ds.description == null) { 
            // Only a missing description is filled; "dicom_s" is tested before "dicom" in the same
            // way, so "dicom_s..." gives the study text and not the patient one.
            if (this.ds.queryString == null)
                this.ds.description = "A Local Archive";
            else if (this.ds.queryString.startsWith("https")) 
                this.ds.description = "A Secure Web Archive";
            else if (this.ds.queryString.startsWith("http"))
                this.ds.description = "A Web Archive";
            else if (this.ds.queryString.startsWith("dicom_s"))
                this.ds.description = "A DICOM Study Database";
            else if (this.ds.queryString.startsWith("dicom"))
                this.ds.description = "A DICOM Patient Database";
            else if (this.ds.queryString.startsWith("jdbc"))
                this.ds.description = "An SQL Database";
            else if (this.ds.queryString.startsWith("pop"))
                this.ds.description = "An Email Service";
            else if (this.ds.queryString.startsWith("ftp"))
                this.ds.description = "An FTP Service";
            else 
                this.ds.description = "A Local Archive";
                
        }
        // The stored description is replaced by its translation, so the source object itself
        // carries the translated text afterwards.
        this.ds.description = NCaseUI.getTranslation(this.ds.description);
    }

    public DataSource getDataSource() { 
        return ds;
    }

    /**
     * Copies the checkbox state into the source, hands it to NCaseUI and saves local properties; a
     * failed save is only traced at level 2, not thrown.
     */
    public void flushDataSource() {

	// Leave "system" alone
	if (ds.queryString == null || "system".equals(ds.queryString)) return;

        this.ds.search = jcb.isSelected();
        NCaseUI.updateDataSource(this, this.ds, false);
       	NCaseUI.flushDataSources();	
        try { 
            NCaseUI.saveLocalProps();
        } catch (Exception e) { 
            NCaseUI.trace("DataSourcePanel", "saveLocalProps=>"+e, 2);
        }
    }
    
    // ActionListener interface
    public void actionPerformed(ActionEvent event) { 
        // Only user clicks arrive here, since Swing's setSelected fires no action event, so
        // setSelected below cannot loop back into this method.
        setSelected(jcb.isSelected());
    }

    public boolean isSelected() { 
        // Reads the source flag, not the checkbox, so it reflects what setSelected or
        // setDataSource last stored.
        return ds.search;
    }

    public void setSelected(boolean selected) { 
        jcb.setSelected(selected);
        // The flag is set before flushDataSource so the save records the new value, and the group
        // is told only after the change is stored.
        ds.search = selected;
        flushDataSource();

        if (null != groupView) { 
          groupView.selectionChanged(this);
        }
    }
    
    public void doLayout() { 
        Dimension size = getSize();
        JCheckBox cb = (JCheckBox) getComponent(0);
        Dimension pref = cb.getPreferredSize();
        // Pins the checkbox 4 pixels above the bottom edge at full width minus margins, leaving
        // the area above for paint.
        cb.setBounds(4, size.height -(4 + pref.height), size.width - 8, pref.height);
    }

    public Dimension getPreferredSize() { 
        Dimension tmp = ((JCheckBox) getComponent(0)).getPreferredSize();
        // The extra 48 pixels of height hold the painted icon and two text lines; a 180x20
        // checkbox gives 188x68.
        return new Dimension(tmp.width+8, tmp.height+48);
    }
    public void paint(Graphics g) { 
        super.paint(g);  // draws the components then we do the rest
        Dimension size = getSize();
        g.setColor(java.awt.Color.lightGray);
        g.drawRect(0, 0, size.width-1, size.height-1);

        int x = 4;
        int y = 4;

        int iconX = protocol.getIconWidth();
        int iconY = protocol.getIconHeight();
        int textY = getFontMetrics(getFont()).getHeight();
        // An icon reporting no height falls back to one text line, so the description still sits
        // below the name.
        if (iconY <= 0) iconY = textY;

        if (iconX > 0) { 
            protocol.paintIcon(this, g, x, y);
            x += iconX;
        }
        g.setFont(getFont());
        g.setColor(java.awt.Color.black);

        // Both lines start at x 24 whatever the icon width; with a 16-pixel icon and a 15-pixel
        // font, the name baseline is at 19 and the description baseline is at 33.
        g.drawString(ds.name,
                     24, textY+y);
        g.drawString(ds.description, 
                     24, textY+iconY+2);
    }
            
}
