package com.jaltetia.client.swing;

import com.jaltetia.client.swing.datasource.DataSourceGroup;
import com.jaltetia.client.swing.datasource.DataSourceView;
import com.jaltetia.client.swing.util.DataSourceNameAlpheticalOrder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ncase.util.DataSource;
import ncase.util.NCaseUI;

/**
 * Scrollable chooser of the data sources to search: the configured sources marked selected (mail
 * sources only when mail is included and readable) and the system sources the query adds, each
 * shown by a DataSourceView in a DataSourceGroup per DataSource.group.
 */
public class DataSourceOrganiser extends JPanel
{
	private boolean includeMail;
	private Hashtable systemSources = new Hashtable();
	private Vector views = new Vector();

	public DataSourceOrganiser(boolean includeMail)
	{
		this.includeMail = includeMail && NCaseUI.mailReadServiceEnabled();
		setLayout(null);
		setBorder(BorderFactory.createLineBorder(Color.black));
		refresh();
	}

	/** Rebuilds the lists from the data sources; the check states live in the DataSource objects. */
	public void refresh()
	{
		removeAll();
		views.removeAllElements();
		add(new JLabel(NCaseUI.getTranslation("Searchable Data Sources")));
		Hashtable groups = new Hashtable();
		JPanel list = new Stack();
		Vector v = NCaseUI.getDataSources();
		for (int i = 0; i < v.size(); i++) {
			DataSource ds = (DataSource)v.elementAt(i);
			if (ds.selected && (includeMail || !"MAIL".equalsIgnoreCase(ds.type)))
				addView(ds, groups, list);
		}
		for (Enumeration e = systemSources.elements(); e.hasMoreElements();)
			addView((DataSource)e.nextElement(), groups, list);
		for (Enumeration e = groups.elements(); e.hasMoreElements();)
			((DataSourceGroup)e.nextElement()).sortSourcesByName(new DataSourceNameAlpheticalOrder());
		add(new JScrollPane(list));
	}

	private void addView(DataSource ds, Hashtable groups, JPanel list)
	{
		String name = ds.group == null ? "" : ds.group;
		DataSourceGroup g = (DataSourceGroup)groups.get(name);
		if (g == null) {
			groups.put(name, g = new DataSourceGroup(NCaseUI.getTranslation(name)));
			list.add(g);
		}
		DataSourceView view = new DataSourceView(ds);
		g.addDataSource(view);
		views.addElement(view);
	}

	/** Adds a source the program itself queries; the first one under a name stays. */
	public void addSystemDataSource(String name, String description, boolean defaultOn)
	{
		if (systemSources.containsKey(name))
			return;
		DataSource ds = new DataSource();
		ds.name = name;
		ds.description = description;
		ds.search = defaultOn;
		ds.queryString = "system";
		systemSources.put(name, ds);
		refresh();
	}

	private DataSourceView getView(String name)
	{
		for (int i = 0; i < views.size(); i++) {
			DataSourceView view = (DataSourceView)views.elementAt(i);
			if (view.getDataSource().name.equals(name))
				return view;
		}
		return null;
	}

	/** Whether the listed source is checked; dflt when it is not listed. */
	public boolean isDataSourceEnabled(String name, boolean dflt)
	{
		DataSourceView view = getView(name);
		return view == null ? dflt : view.isSelected();
	}

	public void setSourceVisible(String name, boolean visible)
	{
		DataSourceView view = getView(name);
		if (view != null)
			view.setVisible(visible);
	}

	/** The checked sources other than the system ones. */
	public Vector getDataSources()
	{
		Vector v = new Vector();
		for (int i = 0; i < views.size(); i++) {
			DataSource ds = ((DataSourceView)views.elementAt(i)).getDataSource();
			if (ds.search && !systemSources.containsKey(ds.name))
				v.addElement(ds);
		}
		return v;
	}

	/** True when a mail source is listed, checked or not. */
	public boolean includesMailAccount()
	{
		for (int i = 0; i < views.size(); i++)
			if ("MAIL".equalsIgnoreCase(((DataSourceView)views.elementAt(i)).getDataSource().type))
				return true;
		return false;
	}

	public void doLayout()
	{
		Dimension d = getSize();
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			if (c instanceof JLabel)
				c.setBounds(8, 2, d.width - 8, 24);
			else
				c.setBounds(2, 24, d.width - 4, d.height - 28);
		}
	}

	/** The groups one below the other at their preferred heights. */
	private static class Stack extends JPanel
	{
		Stack()
		{
			setLayout(null);
			setBackground(Color.white);
		}

		public void doLayout()
		{
			int y = 0;
			for (int i = 0; i < getComponentCount(); i++) {
				Component c = getComponent(i);
				int h = c.getPreferredSize().height;
				c.setBounds(0, y, getWidth(), h);
				y += h;
			}
		}

		public Dimension getPreferredSize()
		{
			Dimension d = new Dimension(0, 0);
			for (int i = 0; i < getComponentCount(); i++) {
				Dimension p = getComponent(i).getPreferredSize();
				d.width = Math.max(d.width, p.width);
				d.height += p.height;
			}
			return d;
		}
	}
}
