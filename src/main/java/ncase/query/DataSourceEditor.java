/*
 * A master-detail editor: a list of source names beside a form for the selected DataSource.
 * sources, extra and the names model are parallel lists kept at the same indices, and extra holds
 * each source's raw server entries, or an empty Hdr for a user source. apply() copies the form
 * into the shown source before every selection change, add, remove or flush, so edits survive a
 * change of the shown source. hup() rebuilds all three lists from the stored settings. flush()
 * writes the server entries back into the Hdr under new indices.
 */
package ncase.query;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.util.DataSource;
import ncase.util.DataSourceEvent;
import ncase.util.DataSourceListener;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Lists, adds, edits and removes data sources: the user's (NCaseUI; adds and removes go to the
 * listener as DataSourceEvent 0 and 2) or, with a Hdr, a server's DataSource[i].* entries.
 * clientOptions adds the query settings (refresh, timeout, default range, wildcards, selected,
 * proxy) to name, type, URLs, group, login and services.
 */
public class DataSourceEditor extends JPanel implements ActionListener, ListSelectionListener {
	/**
	 * A source's wildcardScheme is an index into this array.
	 */
	private static final String[] WILDCARDS = { "Name ends", "All", "All and ^", "All and ^ all", "Surname end and ^" };
	private DataSourceListener listener;
	/**
	 * showMail keeps MAIL sources and the MAIL type; clientOptions shows the six query settings
	 * and makes apply read them back.
	 */
	private boolean showMail, clientOptions;
	private Hdr props;
	/**
	 * Parallel to the names model: index i of each list describes the same source.
	 */
	private Vector sources = new Vector(), extra = new Vector();
	private javax.swing.DefaultListModel names = new javax.swing.DefaultListModel();
	private JList list = new JList(names);
	private JTextField name = new JTextField(), url = new JTextField(), store = new JTextField(), group = new JTextField(),
			login = new JTextField(), services = new JTextField(), refresh = new JTextField(), timeout = new JTextField();
	private JComboBox type = new JComboBox(new String[] { "dicom", "dicom_s", "jdbc", "jdbc_s", "Local", "Folder", "ftp", "MAIL" }),
			range = new JComboBox(DataSource.queryRanges), wildcard = new JComboBox(WILDCARDS);
	private JCheckBox selected = new JCheckBox(), proxy = new JCheckBox();
	/**
	 * The source shown in the form, or null while the form is disabled.
	 */
	private DataSource current;

	public DataSourceEditor(DataSourceListener l, boolean showMail, boolean clientOptions) {
		this(l, showMail, clientOptions, null);
	}

	public DataSourceEditor(DataSourceListener l, boolean showMail, boolean clientOptions, Hdr serverProps) {
		super(new BorderLayout(4, 4));
		listener = l;
		this.showMail = showMail;
		this.clientOptions = clientOptions;
		props = serverProps;
		if (!showMail) type.removeItem("MAIL");
		// Editable, so types that are not in the list can still be typed in.
		type.setEditable(true);
		JPanel form = new JPanel(new GridLayout(0, 2, 2, 2));
		String[] labels = { "Name", "Type", "Query URL", "Store URL", "Group", "Login", "Services", "Refresh (s)", "Timeout (s)",
				"Default Query", "Wildcards", "Selected", "Proxy" };
		Component[] fields = { name, type, url, store, group, login, services, refresh, timeout, range, wildcard, selected, proxy };
		// Without clientOptions only the first seven rows, Name through Services, are added; the
		// other controls stay off the form even though show still fills them.
		for (int i = 0; i < (clientOptions ? labels.length : 7); i++) {
			form.add(new JLabel(NCaseUI.getTranslation(labels[i])));
			form.add(fields[i]);
		}
		JPanel buttons = new JPanel();
		String[] cmds = { "Add", "Remove" };
		NCaseUI.addButtons(buttons, cmds, cmds, this);
		list.addListSelectionListener(this);
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(140, 100));
		add(scroll, BorderLayout.WEST);
		JPanel top = new JPanel(new BorderLayout());
		top.add(form, BorderLayout.NORTH);
		add(new JScrollPane(top), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		hup();
	}

	/** Takes the edits of the shown source; a server's entries are written back into its Hdr. */
	public void flush() {
		// Applies pending edits before writing, so the source that was last shown is included.
		apply();
		if (props == null) return;
		// Keys are copied to an array because the loop removes entries from the map; every
		// datasource[ key goes regardless of case, so indices left over from removed sources do
		// not survive.
		Object[] keys = props.keySet().toArray();
		for (int i = 0; i < keys.length; i++)
			if (keys[i].toString().toLowerCase().startsWith("datasource[")) props.remove(keys[i]);
		// Entries are renumbered by list position: after removing source 1 of 3, the old
		// DataSource[2].* is written back as DataSource[1].*.
		for (int i = 0; i < sources.size(); i++) {
			DataSource d = (DataSource) sources.elementAt(i);
			Hdr h = (Hdr) extra.elementAt(i);
			String[] k = { "value", "name", "type", "store", "group", "login", "services" };
			String[] v = { d.queryString, d.name, d.type, d.storeURL, d.group, d.login, d.services };
			for (int j = 0; j < k.length; j++) {
				// A null field removes its key, so clearing Group drops group from the entry; keys
				// not in this list pass through unchanged from extra.
				if (v[j] == null) h.remove(k[j]);
				else h.put(k[j], v[j]);
			}
			for (Enumeration e = h.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				props.put("DataSource[" + i + "]." + key, h.get(key));
			}
		}
	}

	/** Drops the edits: the sources are read again. */
	public void hup() {
		current = null;
		sources.removeAllElements();
		extra.removeAllElements();
		names.removeAllElements();
		// User sources come from NCaseUI, and MAIL ones are left out unless showMail is set.
		if (props == null) {
			Vector v = NCaseUI.getDataSources();
			for (int i = 0; i < v.size(); i++) {
				DataSource d = (DataSource) v.elementAt(i);
				if (showMail || !"MAIL".equalsIgnoreCase(d.type)) add(d, null);
			}
		} else
			for (int i = 0; props.getString("DataSource[" + i + "].value") != null; i++) {
				Hdr h = props.getSubHdr("DataSource[" + i + "].");
				DataSource d = new DataSource();
				d.queryString = h.getString("value");
				// An entry without a name is listed under its query string.
				d.name = h.getString("name", d.queryString);
				d.type = h.getString("type");
				d.storeURL = h.getString("store");
				d.group = h.getString("group");
				d.login = h.getString("login");
				d.services = h.getString("services");
				add(d, h);
			}
		// Nothing is selected after a reload, so the form starts disabled.
		show(null);
	}

	private void add(DataSource d, Hdr h) {
		sources.addElement(d);
		extra.addElement(h == null ? new Hdr() : h);
		names.addElement(d.name);
	}

	public void actionPerformed(ActionEvent e) {
		// The shown source is saved first, for both Add and Remove.
		apply();
		DataSource d = current;
		if ("Add".equals(e.getActionCommand())) {
			d = new DataSource();
			d.name = NCaseUI.getTranslation("New Source");
			d.type = "dicom";
			d.queryString = "dicom://localhost:104/SERVER/CLIENT";
			// A new source starts with localhost defaults, selected and searchable; selecting its
			// row afterwards shows it in the form.
			d.selected = d.search = true;
			add(d, null);
			fire(d, 0);
			list.setSelectedIndex(sources.size() - 1);
		} else if (d != null) {
			int i = sources.indexOf(d);
			// current is cleared before the removal, so the apply that clearSelection triggers
			// does not write the form into the removed source.
			current = null;
			sources.removeElementAt(i);
			extra.removeElementAt(i);
			names.removeElementAt(i);
			fire(d, 2);
			list.clearSelection();
			show(null);
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		// Waits for the last event of a drag or key change.
		if (e.getValueIsAdjusting()) return;
		// Saves the previous source before the form is refilled with the newly selected one.
		apply();
		int i = list.getSelectedIndex();
		show(i < 0 ? null : (DataSource) sources.elementAt(i));
	}

	private void fire(DataSource d, int eventType) {
		if (listener != null) listener.dataSourceUpdate(new DataSourceEvent(this, d, eventType));
	}

	private void show(DataSource d) {
		current = d;
		boolean on = d != null;
		Component[] c = { name, type, url, store, group, login, services, refresh, timeout, range, wildcard, selected, proxy };
		// When nothing is shown, every control is disabled but keeps its old text.
		for (int i = 0; i < c.length; i++) c[i].setEnabled(on);
		if (!on) return;
		name.setText(d.name);
		type.setSelectedItem(d.type);
		url.setText(d.queryString);
		store.setText(d.storeURL);
		group.setText(d.group);
		login.setText(d.login);
		services.setText(d.services);
		refresh.setText("" + d.refreshTime);
		timeout.setText("" + d.timeout);
		range.setSelectedIndex(Math.max(0, Math.min(d.defaultQuery, DataSource.queryRanges.length - 1)));
		// Stored indices are clamped into the combo's range: a wildcardScheme of 9 shows index 4,
		// "Surname end and ^", and -1 shows index 0.
		wildcard.setSelectedIndex(Math.max(0, Math.min(d.wildcardScheme, WILDCARDS.length - 1)));
		selected.setSelected(d.selected);
		proxy.setSelected(d.isProxy);
	}

	/** Copies the form into the shown source. */
	private void apply() {
		DataSource d = current;
		if (d == null) return;
		// Name and query URL stay as trimmed text even when empty; text() turns the other fields
		// into null when they are blank.
		d.name = name.getText().trim();
		d.type = text(type.getSelectedItem());
		d.queryString = url.getText().trim();
		d.storeURL = text(store.getText());
		d.group = text(group.getText());
		d.login = text(login.getText());
		d.services = text(services.getText());
		if (clientOptions) {
			try {
				// A bad number is traced and the old value is kept, so the rest of the form still
				// applies.
				d.refreshTime = Integer.parseInt(refresh.getText().trim());
			} catch (NumberFormatException e) {
				NCaseUI.trace("DataSourceEditor", "bad number for " + d.name + ": " + e, 2);
			}
			try {
				d.timeout = Integer.parseInt(timeout.getText().trim());
			} catch (NumberFormatException e) {
				NCaseUI.trace("DataSourceEditor", "bad number for " + d.name + ": " + e, 2);
			}
			d.defaultQuery = range.getSelectedIndex();
			d.wildcardScheme = wildcard.getSelectedIndex();
			d.selected = selected.isSelected();
			d.isProxy = proxy.isSelected();
		}
		// Refreshes the list entry, since the name may have changed.
		names.setElementAt(d.name, sources.indexOf(d));
	}

	/**
	 * Null or blank input becomes null, and "  x " becomes "x".
	 */
	private static String text(Object o) {
		String s = o == null ? "" : o.toString().trim();
		return s.length() == 0 ? null : s;
	}
}
