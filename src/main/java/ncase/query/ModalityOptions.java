/*
 * A settings page that shows the stored WindowPreset entries as editable text, one per line, and
 * writes them back. The constructor reads WindowPreset[0] up to the stored count into the text
 * area. flush() renumbers the non-blank lines from zero and clears any higher indexes left over
 * from before.
 */
package ncase.query;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ncase.util.NCaseUI;

/**
 * Options page of the display windows per modality, one WindowPreset line
 * (name,modality,min,max,units,scale[,hotkey]) per row; flush() stores the rows.
 */
public class ModalityOptions extends JPanel {
	private JTextArea presets = new JTextArea();

	public ModalityOptions() {
		super(new BorderLayout());
		add(new JLabel(NCaseUI.getTranslation("Window presets: name,modality,min,max,units,scale[,hotkey]")), BorderLayout.NORTH);
		add(new JScrollPane(presets), BorderLayout.CENTER);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < NCaseUI.getVectorSize("WindowPreset"); i++)
			s.append(NCaseUI.getString("WindowPreset[" + i + "]")).append('\n');
		presets.setText(s.toString());
	}

	public void flush() {
		// Trimming the whole text and splitting at line breaks, together with the blanks around
		// them, strips each row and also swallows runs of blank lines. An empty text still gives
		// one empty row, which the length check below skips.
		String[] rows = presets.getText().trim().split("\\s*\n\\s*");
		int n = 0;
		for (int i = 0; i < rows.length; i++)
			if (rows[i].length() > 0) NCaseUI.addProperty("WindowPreset[" + n++ + "]", rows[i]);
		while (NCaseUI.getString("WindowPreset[" + n + "]") != null) NCaseUI.addProperty("WindowPreset[" + n++ + "]", null);
	}
}
