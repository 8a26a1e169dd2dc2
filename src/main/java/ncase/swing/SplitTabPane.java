package ncase.swing;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

/**
 * A TabbedMenuPane that can show two pages side by side. When split at an index, the selected
 * tab before that index shows on the left and a page from that index on shows on the right;
 * selecting a tab from the index on puts its page on the right. The tabs stay in this pane.
 */
public class SplitTabPane extends TabbedMenuPane
{
	private int splitIndex;
	private int leftIndex;
	private double fraction;
	private boolean splitEnabled = true;
	private Component rightPage;
	private JTabbedPane right = new JTabbedPane() {
		public Component getSelectedComponent() { return rightPage; }
	};

	public JTabbedPane getLeft()
		{ return this; }

	/** The right-hand side; its selected component is the page shown there (null when not split). */
	public JTabbedPane getRight()
		{ return right; }

	public boolean isSplit()
		{ return rightPage != null; }

	public void setSplitEnabled(boolean enabled)
	{
		splitEnabled = enabled;
		if (!enabled)
			setSplitAt(0, 0.0);
	}

	/**
	 * Splits at the tab index, the left getting the fraction of the width; (0, 0.0) joins the sides.
	 */
	public void setSplitAt(int index, double fraction)
	{
		if (rightPage != null && rightPage != getSelectedComponent())
			rightPage.setVisible(false);
		rightPage = null;
		if (index > 0 && index < getTabCount() && fraction > 0 && splitEnabled) {
			splitIndex = index;
			leftIndex = index - 1;
			this.fraction = fraction;
			rightPage = getComponentAt(index);
		}
		revalidate();
		repaint();
	}

	public void stateChanged(ChangeEvent e)
	{
		int i = getSelectedIndex();
		if (rightPage != null && i >= splitIndex) {
			rightPage.setVisible(false);
			rightPage = getComponentAt(i);
			setSelectedIndex(Math.min(leftIndex, splitIndex - 1));
			return;
		}
		if (i >= 0) leftIndex = i;
		super.stateChanged(e);
		if (rightPage != null) revalidate();
	}

	/** No change event while no tab is selected (removeAll): the listeners look up the selected page. */
	protected void fireStateChanged()
	{
		if (getSelectedIndex() >= 0)
			super.fireStateChanged();
	}

	public void doLayout()
	{
		super.doLayout();
		if (rightPage != null && indexOfComponent(rightPage) < 0)
			rightPage = null;
		Component left = getSelectedComponent();
		if (rightPage == null || left == null || left == rightPage)
			return;
		Rectangle r = left.getBounds();
		int lw = (int)(r.width * fraction);
		left.setBounds(r.x, r.y, lw, r.height);
		rightPage.setBounds(r.x + lw, r.y, r.width - lw, r.height);
		rightPage.setVisible(true);
	}

	public void insertTab(String title, Icon icon, Component c, int index)
		{ insertTab(title, icon, c, null, index); }

	public void setMenuAt(int index, JPopupMenu menu)
		{ setMenu(getComponentAt(index), menu); }
}
