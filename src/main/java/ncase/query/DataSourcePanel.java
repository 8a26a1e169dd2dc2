/*
 * Lists data sources as a bordered, scrollable column of entries, each with a protocol icon, name,
 * description and a search checkbox. createUI rebuilds the list from the selected entries of
 * NCaseUI.getDataSources, skipping mail sources unless enabled. It then appends the system sources
 * registered through addSystemSource. Toggling a checkbox writes the search flag back into its
 * DataSource and, for non-system sources, persists it through NCaseUI. The query methods scan the
 * current entries by name, so they reflect the latest createUI.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ncase.util.DataSource;
import ncase.util.NCaseUI;

/**
 * This is a scrollable panel that lists the data
 * sources available on the system.  It gets the list
 * from the NCaseUI object and shows each source's
 * name, description and whether or not it is searched.
 */
public class DataSourcePanel
extends JPanel
{
	/**
	 * Inner panel holding one DataSourceElement per listed source; replaced on every createUI.
	 */
	private DataSourceElements list;
	private boolean includeMail;
	// Used for system data sources added
	// with 'addSystemSource'
	private Hashtable systemSources;

	public DataSourcePanel()
	{
		this(false);
	}

	public DataSourcePanel(boolean includeMail)
	{
		super();
		// Mail sources are shown only when the caller asks for them and NCaseUI reports the mail
		// read service enabled.
		this.includeMail=includeMail&&NCaseUI.mailReadServiceEnabled();
		systemSources=new Hashtable();
		setLayout(null);
		setBorder(BorderFactory.createLineBorder(Color.black));
		createUI();
	}

	/**
	 * removeAll first drops the old label and scroll pane so repeated rebuilds don't stack
	 * components; doLayout expects exactly one label plus the scroll pane.
	 */
	public void createUI()
	{
		// Create UI components
		removeAll();
		add(new JLabel(NCaseUI.getTranslation("Searchable Data Sources")));
		list=new DataSourceElements(this);
		Vector v;
		DataSource ds;
		v=NCaseUI.getDataSources();
		int i;
		for (i=0;i<v.size();i++)
		{
			ds=(DataSource)v.elementAt(i);
			// Only sources flagged selected are listed, and a MAIL-typed one is also skipped
			// unless includeMail is true.
			if (ds.selected)
			{
				if ("MAIL".equalsIgnoreCase(ds.type)&&(!includeMail)) continue;
				list.add(new DataSourceElement(this, ds));
			}
		}
		// Also need to add the system sources
		Enumeration e;
		// Hashtable enumeration order is unspecified, so system sources follow the regular ones in
		// no fixed order.
		e=systemSources.elements();
		while (e.hasMoreElements())
		{
			ds=(DataSource)e.nextElement();
			list.add(new DataSourceElement(this, ds));
		}
		JScrollPane sp;
		sp=new JScrollPane(list);
		add(sp);
	}

	public void doLayout()
	{
		Component src;
		Dimension d;
		d=getSize();
		for (int i=0;i<getComponentCount();i++)
		{
			src=getComponent(i);
			// The label takes a 24-pixel strip at the top and the scroll pane fills the rest; a
			// 300x200 panel puts the scroll pane at (2, 24), sized 296x172.
			if (src instanceof JLabel)
				src.setBounds(8, 2, d.width-8, 24);
			else
				src.setBounds(2, 24, d.width-4, d.height-28);
		}
	}

	/**
	 * Ignores a name that is already registered. Otherwise it stores a DataSource with query
	 * string "system", which tells the checkbox handler not to persist it, and rebuilds the whole
	 * UI so the source appears.
	 */
	public void addSystemSource(String name, String description, boolean defaultOn)
	{
		if (systemSources.containsKey(name))
			return;
		DataSource ds=new DataSource();
		ds.name=name;
		ds.description=description;
		ds.search=defaultOn;
		ds.queryString="system";
		systemSources.put(name, ds);
		createUI();
	}

	/**
	 * Returns the search flag of the first entry with this name, or defaultOn when no listed entry
	 * matches, including mail sources filtered out by createUI.
	 */
	public boolean getSourceEnabled(String name, boolean defaultOn)
	{
		DataSourceElement el;
		for (int i=0;i<list.getComponentCount();i++)
		{
			el=(DataSourceElement)list.getComponent(i);
			if (el.getSource().name.equals(name))
				return el.isSelected();
		}
		return defaultOn;
	}

	public boolean getSystemSourceEnabled(String name, boolean defaultOn)
	{
		// A name never registered with addSystemSource yields defaultOn without scanning the list.
		Object obj=systemSources.get(name);
		if (obj==null) return defaultOn;
		DataSource ds=(DataSource)obj;
		DataSourceElement el;
		for (int i=0;i<list.getComponentCount();i++)
		{
			el=(DataSourceElement)list.getComponent(i);
			if (el.getSource().name.equals(ds.name))
				return el.isSelected();
		}
		return defaultOn;
	}

	/**
	 * Only the first matching entry is hidden or shown; the list's layout and preferred size still
	 * count every child, so a hidden entry keeps its slot.
	 */
	public void setSourceVisible(String name, boolean bVisible)
	{
		DataSourceElement el;
		for (int i=0;i<list.getComponentCount();i++)
		{
			el=(DataSourceElement)list.getComponent(i);
			if (el.getSource().name.equals(name))
			{
				el.setVisible(bVisible);
				return;
			}
		}
	}

	/**
	 * Collects the checked entries but leaves out system sources, so only regular sources are
	 * returned.
	 */
	public Vector getDataSources()
	{
		Vector v=new Vector();
		for (int i=0;i<list.getComponentCount();i++)
		{
			DataSourceElement el=(DataSourceElement)list.getComponent(i);
			if (el.isSelected())
			{
				DataSource ds=el.getSource();
				if (!systemSources.containsKey(ds.name))
					v.addElement(ds);
			}
		}
		return v;
	}

	/**
	 * True when any listed entry has type MAIL, whether or not it is checked.
	 */
	public boolean includesMailAccount()
	{
		for (int i=0;i<list.getComponentCount();i++)
		{
			DataSourceElement el=(DataSourceElement)list.getComponent(i);
			if ("MAIL".equalsIgnoreCase(el.getSource().type)) return true;
		}
		return false;
	}

	/////////////////////////////////////////////////////
	//////////////////  Utility Class  //////////////////
	/////////////////////////////////////////////////////

	/**
	 * Panel is used to contain all of the data source
	 * elements.  It sets their positions and
	 * sizes depending on preferred size.
	 */
	private static class DataSourceElements
	extends JPanel
	{
		private final DataSourcePanel owner;

		public DataSourceElements(DataSourcePanel owner)
		{
			super();
			this.owner=owner;
			setLayout(null);
			setBorder(BorderFactory.createLineBorder(Color.black));
			setBackground(Color.white);
		}

		/**
		 * Stacks children from y=4 at the full width less 8 pixels, each at its preferred height;
		 * two 70-pixel entries occupy y 4–74 and 74–144.
		 */
		public void doLayout()
		{
			Dimension d, d2;
			int i, y;
			y=4;
			d=getSize();
			JComponent comp;
			for (i=0;i<getComponentCount();i++)
			{
				comp=(JComponent)getComponent(i);
				d2=comp.getPreferredSize();
				comp.setBounds(4, y, d.width-8, d2.height);
				y+=d2.height;
			}
		}

		public Dimension getPreferredSize()
		{
			Dimension d, d2;
			// Starts at 8 pixels of height to match the 4-pixel top offset in doLayout plus 4
			// below; width is the widest child plus 8.
			d=new Dimension(0, 8);
			for (int i=0;i<getComponentCount();i++)
			{
				JComponent comp=(JComponent)getComponent(i);
				d2=comp.getPreferredSize();
				if (d2.width>d.width) d.width=d2.width;
				d.height+=d2.height;
			}
			d.width+=8;
			return d;
		}
	}

	/**
	 * Panel that contains information about a data source.
	 */
	private static class DataSourceElement
	extends JPanel
	implements ActionListener
	{
		private DataSource ds;
		/**
		 * Chosen from the query string prefix; "https" is tested before "http" because an https
		 * string also starts with "http".
		 */
		private Icon protocol;
		private final DataSourcePanel owner;

		public DataSourceElement(DataSourcePanel owner, DataSource ds)
		{
			super();
			this.owner=owner;
			this.ds=ds;
			setLayout(null);
			setBackground(Color.white);
			setFont(NCaseUI.getFont("Query.font",
									new Font("ariel", Font.PLAIN, 12)));
			JCheckBox cb;
			cb=new JCheckBox(NCaseUI.getTranslation("Search this data source"));
			cb.setBackground(getBackground());
			cb.addActionListener(this);
			// The DataSource holds the check state, and isSelected reads ds.search rather than the
			// checkbox.
			cb.setSelected(ds.search);
			add(cb);
			// Determine icon
			if (ds.queryString==null)
				protocol=NCaseUI.getIcon("status/unknown.gif");
			else if (ds.queryString.startsWith("https"))
				protocol=NCaseUI.getIcon("dicom/UI.gif");
			else if (ds.queryString.startsWith("http"))
				protocol=NCaseUI.getIcon("dicom/LO.gif");
			else if (ds.queryString.startsWith("dicom"))
				protocol=NCaseUI.getIcon("dicom/PN.gif");
			else
				protocol=NCaseUI.getIcon("dicom/AS.gif");
		}

		public void actionPerformed(ActionEvent e)
		{
			JCheckBox cb=(JCheckBox)e.getSource();
			ds.search=cb.isSelected();
			// Sources with no query string and system sources only update the in-memory flag;
			// others are written back through NCaseUI, flushed and saved, and a failed save is
			// only traced.
			if (ds.queryString==null || "system".equals(ds.queryString))
				return;
			NCaseUI.updateDataSource(this, ds, false);
			NCaseUI.flushDataSources();
			try
			{
				NCaseUI.saveLocalProps();
			} catch (Exception ex) {
				NCaseUI.trace("DataSourcePanel","saveLocalProps=>"+ex, 2);
			}
		}

		public DataSource getSource()
		{
			return ds;
		}

		public boolean isSelected()
		{
			return ds.search;
		}

		public void doLayout()
		{
			JCheckBox cb;
			Dimension d, d2;
			d=getSize();
			cb=(JCheckBox)getComponent(0);
			d2=cb.getPreferredSize();
			// The checkbox sits 4 pixels above the bottom edge, leaving the upper area for the
			// icon and text drawn in paint.
			cb.setBounds(4, d.height-(d2.height+4), d.width-8, d2.height);
		}

		public Dimension getPreferredSize()
		{
			Dimension d;
			d=((JCheckBox)getComponent(0)).getPreferredSize();
			// The extra 48 pixels of height leave room above the checkbox for the painted name and
			// description; a 20-pixel checkbox gives a 68-pixel entry.
			return new Dimension(d.width+8, d.height+48);
		}

		public void paint(Graphics g)
		{
			super.paint(g);
			Dimension d=getSize();
			g.setColor(Color.lightGray);
			g.drawRect(0, 0, d.width-1, d.height-1);
			int x, width, height, text;
			width=protocol.getIconWidth();
			height=protocol.getIconHeight();
			text=getFontMetrics(getFont()).getHeight();
			// An icon with no height falls back to the font height, so the description still lands
			// below the name.
			if (height<=0) height=text;
			x=4;
			if (width>0)
				protocol.paintIcon(this, g, x, 4);
			x+=width;
			g.setFont(getFont());
			g.setColor(Color.black);
			// The name is drawn at x=24 whatever the icon width, with its baseline one text height
			// below the 4-pixel top inset.
			g.drawString(ds.name, 24, 4+text);
			// A missing description is derived once from the query string prefix and stored in the
			// DataSource, so later paints reuse it; "dicom_s" is tested before "dicom" for the
			// same prefix reason as the icons.
			if (ds.description==null)
			{
				// Come up with one on the fly...
				if (ds.queryString==null)
					ds.description="A Local Archive";
				else if (ds.queryString.startsWith("https"))
					ds.description="A Secure Web Archive";
				else if (ds.queryString.startsWith("http"))
					ds.description="A Web Archive";
				else if (ds.queryString.startsWith("dicom_s"))
					ds.description="A DICOM Study Database";
				else if (ds.queryString.startsWith("dicom"))
					ds.description="A DICOM Patient Database";
				else if (ds.queryString.startsWith("jdbc"))
					ds.description="An SQL Database";
				else if (ds.queryString.startsWith("pop"))
					ds.description="An Email Service";
				else if (ds.queryString.startsWith("ftp"))
					ds.description="An FTP Service";
				else
					ds.description="A Local Archive";
			}
			// The description is translated and drawn below the icon; with a 16-pixel icon and
			// 14-pixel text its baseline is at y=32.
			g.drawString(NCaseUI.getTranslation(ds.description), 24, 2+text+height);
		}
	}

}
