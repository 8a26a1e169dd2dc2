package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Holds the button bars side by side in their order, wrapping to a further row when the width runs
 * out; fires "PreferredSize" when its height changes.
 */
public class ButtonBarContainer extends JPanel {
	private Vector orders = new Vector();
	private int height;

	public ButtonBarContainer() {
		super(null);
	}

	public void addButtonBar(ButtonBar bar, String name, int order) {
		int i = 0;
		while (i < orders.size() && ((Integer) orders.elementAt(i)).intValue() <= order) i++;
		orders.insertElementAt(Integer.valueOf(order), i);
		bar.setName(name);
		add(bar, i);
		revalidate();
	}

	public Dimension getPreferredSize() {
		int w = 0;
		for (int i = 0; i < getComponentCount(); i++) w += getComponent(i).getPreferredSize().width;
		return new Dimension(w, place(getWidth() > 0 ? getWidth() : Integer.MAX_VALUE, false));
	}

	public void doLayout() {
		int h = place(getWidth(), true);
		if (h != height) {
			int old = height;
			height = h;
			firePropertyChange("PreferredSize", old, h);
		}
	}

	/** Rows the bars into width; returns the height used. */
	private int place(int width, boolean set) {
		int x = 0, y = 0, row = 0;
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			Dimension d = c.getPreferredSize();
			if (x > 0 && x + d.width > width) {
				y += row;
				x = row = 0;
			}
			if (set) c.setBounds(x, y, d.width, d.height);
			x += d.width;
			row = Math.max(row, d.height);
		}
		return y + row;
	}
}
