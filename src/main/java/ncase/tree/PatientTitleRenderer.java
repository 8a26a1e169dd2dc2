/*
 * Places an optional thumbnail strip to the left of a PatientTitleBar with a FlowLayout that has
 * no gaps, and hands all title calls on to that bar. The strip's width comes from the thumbnail
 * width setting, and the panel's preferred width adds that width to the bar's. A strip is shown
 * only when thumbnails are enabled.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

/**
 *	The outer class for the patient list header title field and icon.
 */

public class PatientTitleRenderer extends JPanel{
	
	private PatientTitleBar title;
	private boolean iconsEnabled;
	private int iconWidth = 0, iconHeight=0;
	
	public PatientTitleRenderer() {
		title = new PatientTitleBar();
		iconsEnabled = NCaseUI.getBoolean("PatientTree.showThumbnails",true);
		// A thumbnail size setting of zero or less falls back to 32.
		iconWidth = NCaseUI.getInteger("PatientTree.thumbnailWidth");
		if (iconWidth <= 0) iconWidth = 32;
		iconHeight = NCaseUI.getInteger("PatientTree.thumbnailHeight");
		if (iconHeight <= 0) iconHeight = 32;
		setLayout( new FlowLayout(FlowLayout.LEFT,0,0 ));
		setOpaque(false);
		setBackground( NCaseUI.getColor("PatientTree.selectedColor",Color.lightGray) );
		if (iconsEnabled) {
			TitleIcon ct = new TitleIcon(this, title, iconWidth);
			ct.setOpaque(false);
			ct.setForeground(getForeground());
			add(ct);
		}
		add(title);
	}
	
	public void setUnitWidth(int u) {
		title.setUnitWidth(u);
	}
	
	public void addColumnChangeListener(ColumnChangeListener c) {
		title.addColumnChangeListener(c);
	}
	
	public void removeColumnChangeListener(ColumnChangeListener c) {
		title.removeColumnChangeListener(c);
	}
	
	public void setTitleModel(QueryListModel q) {
		title.setTitleModel(q);
	}
	
	public QueryListModel getTitleModel() {
		return title.getTitleModel();
	}
	
	public void updateColumnModel() {
		title.updateColumnModel();
	}
	
	public void updateColumnModel(boolean setSize) {
		title.updateColumnModel(setSize);
	}
	
	public Dimension getPreferredSize() {
		Dimension d = title.getPreferredSize();
		if (iconsEnabled)
			d.width += iconWidth;
		return d;
	}
	
	/**
	 * A filler as wide as the thumbnail column and as tall as the title bar, painted as a 3-pixel
	 * horizontal bar in the middle that leaves the gap free on both sides; a width of 32 with a
	 * gap of 4 draws the bar from x=4, 24 pixels wide.
	 */
	private static class TitleIcon extends JPanel {
		
		private JComponent iconBeforeThis;
		private int width, gap;
		private final PatientTitleRenderer renderer;
		
		public TitleIcon(PatientTitleRenderer r, JComponent be, int w) {
			renderer = r;
			iconBeforeThis = be;
			width = w;
			gap = NCaseUI.getInteger("PatientTree.thumbnailHGap");
		}
		
		public Dimension getPreferredSize() {
			Dimension d = iconBeforeThis.getPreferredSize();
			d.width = width;
			return new Dimension( d );
		}
		
		public void paint(Graphics g) {
			Dimension s = getSize();
			g.setColor( getForeground() );
			g.fillRect( gap, s.height/2 - 1, s.width-gap*2, 3);
		}
	}
}
