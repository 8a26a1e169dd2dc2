/*
 * Shows the column titles of a patient list in one JTableHeader. The user can resize the titles
 * and drag them into a new order, and can pick a field's sort order from a right-click menu or
 * with a left double-click. setTitleModel builds one column per visible field of the
 * QueryListModel, each with its own PatientTitleFieldRenderer, and updateColumnModel later
 * refreshes those columns in place. setOrder changes the model's order and marks the chosen
 * heading. Width changes, column moves and order changes are passed on in turn to the registered
 * ColumnChangeListeners; setOrder and updateColumnModel need a model set first through
 * setTitleModel.
 */
package ncase.tree;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import ncase.util.DicomDict;
import ncase.util.ListField;
import ncase.util.NCaseUI;

/**
 *	The top row showing the names of the fields, 
 *	including resize and re-order capabilities.
 */

public class PatientTitleBar extends JPanel implements PropertyChangeListener, TableColumnModelListener, MouseListener, ActionListener {
	
	/**
	 * Source of the field list and the current sort order and sort field; it stays null until
	 * setTitleModel is called.
	 */
	private QueryListModel model;
	/**
	 * ColumnChangeListeners, notified in the order they were added.
	 */
	private Vector listeners;
	/**
	 * Pixels per unit of a field's preferred length, used when a field gives no preferred width;
	 * for example, a length of 10 gives 120 pixels.
	 */
	private int unitWidth = 12;
	/**
	 * Gaps kept above (titleMargin) and below (tableMargin) the header; both are added to the
	 * preferred height.
	 */
	private int tableMargin, titleMargin;
	private JPopupMenu menu;
	private JTableHeader header;
	
	public PatientTitleBar() {
		setLayout(null);
		setOpaque(false);
		titleMargin = NCaseUI.getInteger("PatientTree.titleMargin",4);
		tableMargin = NCaseUI.getInteger("PatientTree.tableMargin",4);
		header = new JTableHeader();
		header.setResizingAllowed(true);
		header.setReorderingAllowed(true);
		header.setOpaque(false);
		header.addMouseListener(this);
		
		// The first column made here is reused by setTitleModel for the first visible field, or
		// removed if there is none.
		TableColumnModel m = new DefaultTableColumnModel();
		TableColumn col = new TableColumn(0);
		col.setHeaderRenderer( new PatientTitleFieldRenderer() );
		m.addColumn(col);
		m.addColumnModelListener(this);
		
		header.setColumnModel(m);
		header.setTable(new JTable());
		add(header);
		listeners = new Vector();
	}
	
	/**
	 * The margins are kept only when the panel is more than 8 pixels taller than both margins
	 * together; with margins of 4 and 4 and a height of 30, the header sits at y=4 and is 22 high,
	 * while a height of 16 or less lets the header fill the whole panel.
	 */
	public void doLayout() {
		Dimension size = getSize();
		if (size.height > (titleMargin+tableMargin+8))
			header.setBounds(0, titleMargin, size.width, (size.height-(titleMargin+tableMargin)) );
		else
			header.setBounds(0,0,size.width,size.height);
	}
	
	/**
	 * Handles a popup menu item, reading the field, order and icon that mousePressed stored on the
	 * item as client properties.
	 */
	public void actionPerformed(ActionEvent e) {
		JComponent source = (JComponent) e.getSource();
		int ord = ((Integer) source.getClientProperty("Order")).intValue();
		String fieldName = (String) source.getClientProperty("Field");
		Icon icon = (Icon) source.getClientProperty("Icon");
		setOrder(fieldName,ord,icon);
	}
	
	/**
	 * Sets the model's sort order for a field, marks only that field's heading with the icon, and
	 * then tells the listeners.
	 */
	public void setOrder(String field, int ord, Icon icon) {
		// Choosing the order and field that are already set does nothing, so the listeners are not
		// told again.
		if ( model.getOrder() == ord && model.getOrderField().equals(field))
			return;
		if (model.getFields() == null)
			return;
		
		model.setOrder(field,ord);
		// The field's place among the visible fields is also its column index, which holds because
		// setTitleModel numbers the columns that way.
		int visindex = model.getFields().getVisibleFieldIndex(field);
		TableCellRenderer tbr = header.getColumnModel().getColumn(visindex).getHeaderRenderer();
		deselectAllHeadings();
		if (tbr instanceof PatientTitleFieldRenderer) {
			((PatientTitleFieldRenderer)tbr).setSelected(true);
			((PatientTitleFieldRenderer)tbr).setIcon( icon );
		}
		// The loop ends when elementAt runs past the last listener and throws; a listener that
		// throws also ends the loop for the listeners after it.
		try {
			int i = 0;
			for (;;)
				((ColumnChangeListener) listeners.elementAt(i++)).columnOrdered(header, model, ord);
		} catch (Exception ignored) {
			// do nothing
		}
	}
	
	/**
	 * With no columns nothing is painted, which happens after setTitleModel finds no visible
	 * field.
	 */
	public void paint(Graphics g) {
		if (header.getColumnModel().getColumnCount() < 1)
			return;
		super.paint(g);
	}
	
	/**
	 * Clears the mark and icon on every heading; the loop ends when getColumn runs past the last
	 * column and throws.
	 */
	public void deselectAllHeadings() {
		try {
			int i = 0;
			TableCellRenderer tbr;
			TableColumnModel m = header.getColumnModel();
			for (;;) {
				tbr = m.getColumn(i++).getHeaderRenderer();
				((PatientTitleFieldRenderer)tbr).setSelected(false);
				((PatientTitleFieldRenderer)tbr).setIcon(null);
			}
		} catch (Exception e) {
			// do nothing
		}
	}
	
	public void mouseEntered(MouseEvent ev) {
	}
	public void mouseExited(MouseEvent ev) {
	}
	public void mouseClicked(MouseEvent e) {
	}
	/**
	 * A right press opens a menu of the sort orders the field may take; a left double-click
	 * applies the first of those orders at once.
	 */
	public void mousePressed(MouseEvent e) {
		boolean shiftClick = false;
		// Any other button, or a single left click, is ignored so that plain clicks stay free for
		// resizing and dragging.
		if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1)
			shiftClick = true;
		else if (!SwingUtilities.isRightMouseButton(e))
			return;

		String fieldName = null;
		Point p = new Point(e.getX(), e.getY());

		// Finds the column whose header rectangle holds the press point.
		try {
			int i = 0;
			int count = header.getColumnModel().getColumnCount();
			for(;;) {
				// a press outside every column header does nothing
				if (i >= count)
					return;
				if (header.getHeaderRect(i).contains(p))
					break;
				i++;
			}
			fieldName = model.getFields().getVisibleFieldName(i);

			// When another field is sorted, order becomes -1 so that no choice is left out; for
			// example, a date field then gets both Forward Date and Reverse Date.
			int order = model.getOrder();
			String orderField = model.getOrderField();
			if (orderField != null)
				if (!orderField.equals(fieldName))
					order = -1;

			String dname = DicomDict.getDicomName(fieldName);
			String dtype = DicomDict.getDicomType(dname);
			
			ImageIcon icon;

			// A double-click returns before the menu is used, so the menu is only built for a
			// right press.
			if (!shiftClick)
				menu = new JPopupMenu();
			
			
			// The field's DICOM type picks the choices: "DA" offers orders 1 and 2, numerical
			// types 5 and 6, and all others 3, 4 and 0. On a double-click the first order that
			// differs from the current one is applied, so a date field already in order 1 goes to
			// 2, and any other date field goes to 1.
			if ( dtype.equals("DA") ) {
				if ( order != 1 ) {
					icon = NCaseUI.getIcon("ForwardDate.gif");
					if (shiftClick) {
						setOrder(fieldName,1,icon);
						return;
					} else {
						JMenuItem item = new JMenuItem(NCaseUI.getTranslation("Forward Date"),icon);
						item.setActionCommand("ForwardDate");
						item.addActionListener(this);
						item.putClientProperty("Field",fieldName);
						item.putClientProperty("Icon",icon);
						item.putClientProperty("Order", new Integer(1));
						menu.add(item);
					}
				}
				if ( order != 2 ) {
					icon = NCaseUI.getIcon("ReverseDate.gif");
					if (shiftClick) {
						setOrder(fieldName,2,icon);
						return;
					} else {
						JMenuItem item = new JMenuItem(NCaseUI.getTranslation("Reverse Date"),icon);
						item.setActionCommand("ReverseDate");
						item.addActionListener(this);
						item.putClientProperty("Field",fieldName);
						item.putClientProperty("Icon",icon);
						item.putClientProperty("Order", new Integer(2));
						menu.add(item);
					}
				}
			} else if (DicomDict.isNumericalType(dtype))  {
				if ( order != 5) {
					icon = NCaseUI.getIcon("increasing.gif");
					if (shiftClick) {
						setOrder(fieldName,5,icon);
						return;
					} else {
						JMenuItem item = new JMenuItem(NCaseUI.getTranslation("Increasing"),icon);
						item.addActionListener(this);
						item.putClientProperty("Field",fieldName);
						item.putClientProperty("Icon",icon);
						item.putClientProperty("Order", new Integer(5));
						menu.add(item);
					}
				}
				if ( order != 6 ) {
					icon = NCaseUI.getIcon("decreasing.gif");
					if (shiftClick) {
						setOrder(fieldName,6,icon);
						return;
					} else {
						JMenuItem item = new JMenuItem(NCaseUI.getTranslation("Decreasing"),icon);
						item.setActionCommand("ReverseNumerical");
						item.addActionListener(this);
						item.putClientProperty("Field",fieldName);
						item.putClientProperty("Icon",icon);
						item.putClientProperty("Order", new Integer(6));
						menu.add(item);
					}
				}
			} else {
				if ( order != 3) {
					icon = NCaseUI.getIcon("Alphabetical.gif");
					if (shiftClick) {
						setOrder(fieldName,3,icon);
						return;
					} else {
						JMenuItem item = new JMenuItem(NCaseUI.getTranslation("Alphabetical"),icon);
						item.setActionCommand("Alphabetical");
						item.addActionListener(this);
						item.putClientProperty("Field",fieldName);
						item.putClientProperty("Icon",icon);
						item.putClientProperty("Order", new Integer(3));
						menu.add(item);
					}
				}
				if ( order != 4 ) {
					icon = NCaseUI.getIcon("ReverseAlphabetical.gif");
					if (shiftClick) {
						setOrder(fieldName,4,icon);
						return;
					} else {
						JMenuItem item = new JMenuItem(NCaseUI.getTranslation("Reverse Alphabetical"),icon);
						item.setActionCommand("ReverseAlphabetical");
						item.addActionListener(this);
						item.putClientProperty("Field",fieldName);
						item.putClientProperty("Icon",icon);
						item.putClientProperty("Order", new Integer(4));
						menu.add(item);
					}
				}
				
				if ( order != 0 ) {
					icon = NCaseUI.getIcon("DefaultOrder.gif");
					if (shiftClick) {
						setOrder(fieldName,order,icon);
						return;
					} else {
						JMenuItem item = new JMenuItem(NCaseUI.getTranslation("Default"),icon);
						item.setActionCommand("Default");
						item.addActionListener(this);
						item.putClientProperty("Field",fieldName);
						item.putClientProperty("Icon",icon);
						item.putClientProperty("Order", new Integer(0));
						menu.add(item);
					}
				}
			}
			// The catch below also covers a press at a time when no model or field list is set,
			// which then shows nothing.
			menu.show( this, e.getX(), e.getY() );
		} catch (Exception x) {
			// do nothing
		}
	}
	public void mouseReleased(MouseEvent ev) {
	}

	public void setUnitWidth(int u) {
		unitWidth = u;
	}

	/**
	 * Listeners are kept in a Vector, so adding the same listener twice makes it hear each event
	 * twice.
	 */
	public void addColumnChangeListener(ColumnChangeListener c) {
		listeners.addElement(c);
	}
	public void removeColumnChangeListener(ColumnChangeListener c) {
		listeners.removeElement(c);
	}
	
	
	/**
	 * Stores the model, then fits the header's columns to the model's visible fields. Existing
	 * columns are reused by position, new ones are added when getColumn throws past the end, and
	 * columns left over at the end are removed.
	 */
	public void setTitleModel(QueryListModel q) {
		model=q;
		if (q == null || q.getFields() == null)
			return;
		
		TableColumnModel m = header.getColumnModel();
		int n = q.getFields().getNumberOfFields();
		int topCol = 0;

		TableColumn col = null;
		PatientTitleFieldRenderer tblRenderer = null;
		
		// topCol counts the visible fields, so column k always shows the k-th visible field.
		for (int i = 0; i < n; i++) {
			if (q.getFields().getFieldVisible(i)) {
				try {
					col = m.getColumn(topCol);
					tblRenderer = (PatientTitleFieldRenderer) col.getHeaderRenderer();
				} catch (Exception e) {
					col = new TableColumn(topCol);
					tblRenderer = new PatientTitleFieldRenderer();
					col.setHeaderRenderer(tblRenderer);
					m.addColumn(col);
				}
				String fieldName = q.getFields().getFieldName(i);
				col.setHeaderValue(fieldName);
				// Removing before adding keeps a reused column from having this listener twice.
				col.removePropertyChangeListener(this);
				col.addPropertyChangeListener(this);
				col.setResizable(true);
				
				// A preferred width of zero or less falls back to the preferred length times
				// unitWidth.
				int pw = q.getFields().getPreferredFieldWidth(i);
				if (pw <= 0)
					pw = q.getFields().getPreferredFieldLength(i) * unitWidth;
				tblRenderer.setPreferredWidth(pw);
				tblRenderer.setModel(q, topCol);
				tblRenderer.setText(fieldName);

				// Picks the heading icon: the sort-order icon for the sorted field, or else an
				// icon chosen from the field name or its DICOM type, loaded as name + ".gif".
				String name = null;
				if (fieldName.equals(q.getOrderField())) {
					int ord = q.getOrder();
					if ( ord == 1 )
						name = "ForwardDate";
					else if ( ord == 2 )
						name = "ReverseDate";
					else if ( ord == 5 )
						name = "increasing";
					else if ( ord == 6 )
						name = "decreasing";
					else if ( ord == 3 )
						name = "Alphabetical";
					else if ( ord == 0 )
						name = "DefaultOrder";
					else
						name = "ReverseAlphabetical";
				} else
					if (fieldName.startsWith("ERROR"))
						name = "noentry";
					else if ("subject".equalsIgnoreCase(fieldName))
							name = "subject";
					else if ("data".equalsIgnoreCase(fieldName))
							name = "subject";
					else if ("VM".equalsIgnoreCase(fieldName))
						name = "dicom/VM";
					else if ("VR".equalsIgnoreCase(fieldName))
						name = "dicom/VR";
					else if ("Value".equalsIgnoreCase(fieldName))
						name = "dicom/VALUE";
					else {
						String dname = DicomDict.getDicomName(fieldName);
						String dtype = DicomDict.getDicomType(dname);
						name = "dicom/"+dtype;
					}
				tblRenderer.setIcon( NCaseUI.getIcon(name+".gif") );

				col.setWidth(pw);
				col.setPreferredWidth(pw);
				topCol++;
			}
		}
		
		// Drops the columns that are not needed from the end; for example, with 5 columns and 3
		// visible fields, indexes 4 and then 3 are removed.
		int extra = m.getColumnCount()-1;
		while (extra >= topCol) {
			m.removeColumn( m.getColumn(extra--) );
		}
		
		if (m != header.getColumnModel())
			header.setColumnModel(m);
	}
	
	public QueryListModel getTitleModel() {
		return model;
	}

	public void updateColumnModel() {
		updateColumnModel(true);
	}
	
	/**
	 * Refreshes the titles and widths of the columns already there from the model's visible
	 * fields, without adding or removing columns. The column count must not be more than the
	 * number of visible fields. When setSize is true, the panel is then resized to its preferred
	 * size.
	 */
	public void updateColumnModel(boolean setSize) {
		TableColumnModel m = header.getColumnModel();
		int n = m.getColumnCount();
		for (int i = 0; i < n; i++) {

			ListField field = model.getFields().getVisibleField(i);
			TableColumn col = m.getColumn(i);
			PatientTitleFieldRenderer tblRenderer = (PatientTitleFieldRenderer) col.getHeaderRenderer();

			int pw = field.preferredWidth();
			if (pw <= 0)
				pw = field.getPreferredLength() * unitWidth;
			tblRenderer.setText( field.getName() );
			tblRenderer.setPreferredWidth(pw);
			col.setWidth(pw);
			col.setPreferredWidth(pw);
		}
		if (setSize)
			setSize(getPreferredSize());
	}
	
	/**
	 * The header's preferred size plus both margins in height.
	 */
	public Dimension getPreferredSize() {
		Dimension d = header.getPreferredSize();
		d.height += titleMargin + tableMargin;
		return d;
	}

	/**
	 * Passes only width changes to the listeners, with the column as the source and the new width
	 * as an int.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String pr = e.getPropertyName();
		if (! ("width".equals(pr) || "columWidth".equals(pr)))
			return;
		try {
			int i = 0;
			int newValue = ((Integer) e.getNewValue()).intValue();
			for (;;) // use try/exception for end-of-list
				((ColumnChangeListener) listeners.elementAt(i++)).columnWidthChanged(e.getSource(), model, newValue);
		} catch (Exception ignored) {
			// do nothing
		}
	}

	public void columnAdded(TableColumnModelEvent e) {
	}
	public void columnMarginChanged(ChangeEvent e) {
	}
	/**
	 * Passes on each move of a column, whether it comes from dragging a heading or from the model,
	 * to the listeners with the old and new index.
	 */
	public void columnMoved(TableColumnModelEvent e) {
		int fromIndex, toIndex;
		fromIndex = e.getFromIndex();
		toIndex = e.getToIndex();
		try {
			int i = 0;
			for(;;)	{ // use exception for end of list
				((ColumnChangeListener) listeners.elementAt(i++)).columnSwapped(e.getSource(), model, fromIndex, toIndex);
			}
		} catch (Exception ignored) {
			// do nothing
		}
	}
	public void columnRemoved(TableColumnModelEvent e) {
	}
	public void columnSelectionChanged(ListSelectionEvent e) {
	}
}
