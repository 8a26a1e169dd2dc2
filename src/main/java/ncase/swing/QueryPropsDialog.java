/*
 * A modal, ownerless, fixed-size dialog that hosts a white PropsPane and is centred on the screen.
 * Building the pane calls dump() on the given Hdr.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JPanel;

import ncase.util.Hdr;

public class QueryPropsDialog extends JDialog {
	private int PWIDTH = 340;
	private int PHEIGHT = 512;

	public QueryPropsDialog(Hdr props) {
		super((Frame)null, "Data Source Properties", true);
		PropsPane pane = new PropsPane(this, props);
		getContentPane().add(pane);

		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();
		// Centring example: a 1920x1080 screen gives x 790 and y 284.
		int x = (sz.width - PWIDTH) / 2;
		int y = (sz.height - PHEIGHT) / 2;
		setBounds(x, y, PWIDTH, PHEIGHT);
	}

	private static class PropsPane extends JPanel {
		private final QueryPropsDialog owner;
		private Hdr props;

		public PropsPane(QueryPropsDialog owner, Hdr props) {
			super();
			this.owner = owner;
			this.props = props;
			props.dump();
			setBackground(Color.white);
			setBounds(0, 0, owner.PWIDTH, owner.PHEIGHT);
		}

		/**
		 * Always reports the dialog's fixed size, whatever the panel contains.
		 */
		public Dimension getPreferredSize() {
			return(new Dimension(owner.PWIDTH, owner.PHEIGHT));
		}
	}
}
