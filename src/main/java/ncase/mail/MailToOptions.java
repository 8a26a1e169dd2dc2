package ncase.mail;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ncase.query.ExplorerOptions;
import ncase.swing.HeadedPanel;
import ncase.util.NCaseUI;

/**
 * Options of mailed images: JPEG quality, size (percent of the page), image type and encryption.
 * Each change goes to the options listener as quality=, imagesize=, imagetype= or encrypt=, so
 * that an open MailComposer shows its effect; the resolution and sizes it reports are shown here.
 * apply() keeps the settings (Mail.quality, Mail.imagesize, Mail.imagetype, Mail.encrypt),
 * reset() shows the kept ones again.
 */
public class MailToOptions extends HeadedPanel implements ActionListener, ChangeListener {
	private JSlider quality = new JSlider(10, 100);
	private JComboBox size = new JComboBox(new String[] { "100", "75", "50", "25" }), type = new JComboBox(new String[] { "jpeg", "png" });
	private JCheckBox encrypt = new JCheckBox(NCaseUI.getTranslation("Encrypt images"));
	private JLabel resolution = new JLabel(), bytes = new JLabel();
	private int realSize, imageSize;
	private boolean loading;

	public MailToOptions(ExplorerOptions options) {
		setHeading(NCaseUI.getIcon("message.gif"), new String[] { "Images mailed from a page are compressed",
				"with the quality and size chosen here." });
		setListener(options);
		JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
		Object[] cells = { "Quality", quality, "Image size (%)", size, "Image type", type, "", encrypt, "Resolution", resolution, "Size",
				bytes };
		for (int i = 0; i < cells.length; i++)
			p.add(cells[i] instanceof String ? new JLabel(NCaseUI.getTranslation((String) cells[i])) : (java.awt.Component) cells[i]);
		p.setBounds(8, 60, 480, 200);
		add(p);
		reset();
		quality.addChangeListener(this);
		size.addActionListener(this);
		type.addActionListener(this);
		encrypt.addActionListener(this);
	}

	private void fire(String cmd) {
		if (!loading && listener != null)
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd));
	}

	public void stateChanged(ChangeEvent e) {
		if (!quality.getValueIsAdjusting())
			fire("quality=" + quality.getValue());
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == size)
			fire("imagesize=" + size.getSelectedItem());
		else if (e.getSource() == type)
			fire("imagetype=" + type.getSelectedItem());
		else
			fire("encrypt=" + encrypt.isSelected());
	}

	public void setImageResolution(int width, int height) {
		resolution.setText(width + " x " + height);
	}

	/** The compressed size in bytes. */
	public void setImageSize(int size) {
		imageSize = size;
		bytes.setText(imageSize / 1024 + " KB / " + realSize / 1024 + " KB");
	}

	/** The uncompressed size in bytes. */
	public void setRealImageSize(int size) {
		realSize = size;
		setImageSize(imageSize);
	}

	public void reset() {
		loading = true;
		quality.setValue(NCaseUI.getInteger("Mail.quality", 75));
		size.setSelectedItem("" + NCaseUI.getInteger("Mail.imagesize", 100));
		type.setSelectedItem(NCaseUI.getString("Mail.imagetype", "jpeg"));
		encrypt.setSelected(NCaseUI.getBoolean("Mail.encrypt", false));
		loading = false;
	}

	public void apply() {
		NCaseUI.addProperty("Mail.quality", "" + quality.getValue());
		NCaseUI.addProperty("Mail.imagesize", (String) size.getSelectedItem());
		NCaseUI.addProperty("Mail.imagetype", (String) type.getSelectedItem());
		NCaseUI.addProperty("Mail.encrypt", "" + encrypt.isSelected());
	}
}
