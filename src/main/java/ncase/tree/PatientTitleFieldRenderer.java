/*
 * Draws one column heading of the patient title bar: an optional icon at the left, then the
 * translated title, cut short with ".." when the column is too narrow. One instance serves each
 * column and keeps that column's text, icon, selected mark and preferred width, which
 * PatientTitleBar sets directly. The preferred width comes from the model's width for that column
 * when it has one, or else from the value last set.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;
import javax.swing.table.TableCellRenderer;

import ncase.util.NCaseUI;

/**
 *	Renderer Class for the header cell in the title field.
 */

public class PatientTitleFieldRenderer extends JComponent implements TableCellRenderer {
	
	private QueryListModel model;
	private int column;
	private String text;
	private Icon icon = null;
	private boolean isSelected;
	private int myPreferredWidth;
	private Font font;
	
	public PatientTitleFieldRenderer() {
		setBackground(NCaseUI.getColor("PatientTree.titleBackgroundColor"));
		setForeground(NCaseUI.getColor("PatientTree.titleColor"));
		// The font is kept in a field because paint draws with it and ignores getFont.
		font = NCaseUI.getFont("PatientTree.font",Font.decode("ariel-plain-12"));
		setFont(font);
		setOpaque(true);
		myPreferredWidth = 0;
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.gray));
	}
	
	public void setText(String s) {
		text = s;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * The table's header value is used only while no text has been set, so text from setText takes
	 * priority; with neither, the heading falls back to a string of blanks.
	 */
	public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean focus, int r, int c) {
		if (text == null) {
			if (v != null)
				text = v.toString();
			else
				text = "           ";
		}
		return this;
	}
	public void setIcon(Icon i) {
		icon = i;
	}
	
	public void setSelected(boolean b) {
		isSelected = b;
	}
	
	/**
	 * The icon is drawn 2 pixels from the left and centred in height, and the text starts 4 pixels
	 * after the icon's width. Characters are dropped from the end until the text fits or only one
	 * is left, and then the last two kept characters become "..". For example, if only "Patie"
	 * fits, "Pat.." is drawn.
	 */
	public void paint(Graphics g) {
		Dimension size = getSize();
		super.paint(g);
		int x = 0;
		if (icon != null) {
			x = icon.getIconWidth();
			int y = (size.height-icon.getIconHeight())/2;
			icon.paintIcon(this,g,2,y);
		}
		x+=4;
		g.setColor(getForeground());
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		String dt = NCaseUI.getTranslation( text );
		int i = dt.length();
		String s = dt;
		int x0 = x+fm.stringWidth(dt);
		while ((x0 > size.width) && (i >= 2)) {
			i--;
			s = dt.substring(0,i);
			x0 = x+fm.stringWidth(s);
		}
		i = s.length();
		if (i < dt.length()) {
			if (i > 2)
				s = s.substring(0,i-2) + "..";
			else
				s = "..";
		}
		// The baseline centres the font's height within the cell.
		g.drawString(s, x, size.height-(fm.getDescent()+(size.height-fm.getHeight())/2));
	}
	
	public void setModel(QueryListModel m, int c) {
		model = m;
		column = c;
	}
	
	public String toString() {
		return text;
	}
	
	public void setPreferredWidth(int pw) {
		myPreferredWidth = pw;
	}
	
	/**
	 * The width needed for the text plus the insets and 4, or 128 plus the insets when there is no
	 * text. A non-zero width for this column from the model replaces the stored width, and a
	 * stored width above zero sets the result's width.
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		Insets in = getInsets();
		try {
			FontMetrics fm = getFontMetrics(getFont());
			if (text != null)
				d = new Dimension(fm.stringWidth(text)+in.left+in.right+4, 
						fm.getHeight()+in.top+in.bottom+4);
			else
				d = new Dimension(in.left+in.right+128, fm.getHeight()+in.top+in.bottom+4);
		} catch (Exception e) {}
		
		if (model != null) {
			int pw = model.getFields().getPreferredVisibleFieldWidth(column);
			if (pw != 0)
				myPreferredWidth = pw;
		}
		
		if (myPreferredWidth > 0)
			d.width = myPreferredWidth;
		return d;
	}
}
