/*
 * Shows every stored window preset in a list and edits them through the form beside it. Selecting
 * a row parses its text into a WindowPreset and fills the fields. Add, Update and Delete rewrite
 * the numbered WindowPreset properties through NCaseUI, save the local properties and rebuild the
 * list, so list positions always equal property indices. Close only hides the dialog.
 */
package ncase.swing.colour;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.util.NCaseUI;
import ncase.util.WindowPreset;

/**
 * Edits, adds and deletes the window presets, kept as the properties
 * WindowPreset[i]=name,modality,min,max,units,scale[,hotkey] through NCaseUI (which tells the
 * preset listeners) and saved to the user's profile.
 */
public class PresetWindowEditor extends JDialog implements ActionListener, ListSelectionListener {
    private final DefaultListModel model = new DefaultListModel();
    private final JList list = new JList(model);
    private final JTextField name = new JTextField(12), modality = new JTextField("*"), min = new JTextField("0"),
        max = new JTextField("100"), units = new JTextField("%");
    private final JComboBox scale = new JComboBox(), hotKey = new JComboBox();

    public PresetWindowEditor() {
        setTitle(NCaseUI.getTranslation("Window Presets"));
        // The combo's item positions follow ColorScaleFactory's numbering, so the selected index
        // is the scale number written into a preset.
        for (int i = 0; i < ColorScaleFactory.getNumberOfDefinedScales(); i++) scale.addItem(ColorScaleFactory.getName(i));
        hotKey.addItem("");
        // The empty first item means no hot key; a preset saved with it carries no hot-key field.
        for (int i = 1; i <= 12; i++) hotKey.addItem("F" + i);
        JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
        String[] labels = { "Name", "Modality", "Min", "Max", "Units", "Scale", "Hot Key" };
        java.awt.Component[] fields = { name, modality, min, max, units, scale, hotKey };
        for (int i = 0; i < labels.length; i++) {
            form.add(new JLabel(NCaseUI.getTranslation(labels[i])));
            form.add(fields[i]);
        }
        JPanel buttons = new JPanel();
        String[] cmds = { "Add", "Update", "Delete", "Close" };
        NCaseUI.addButtons(buttons, cmds, cmds, this);
        list.addListSelectionListener(this);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(form, BorderLayout.EAST);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // The list is filled before pack, so the first layout already includes the stored presets.
        reload();
        pack();
    }

    /**
     * Row i always holds the text of WindowPreset[i]; Update and Delete rely on this when they use
     * the list index as a property index.
     */
    private void reload() {
        model.clear();
        for (int i = 0; i < NCaseUI.getVectorSize("WindowPreset"); i++) model.addElement(NCaseUI.getString("WindowPreset[" + i + "]"));
    }

    public void valueChanged(ListSelectionEvent e) {
        Object v = list.getSelectedValue();
        // Null when nothing is selected, as after reload clears the model.
        if (v == null) return;
        WindowPreset w = new WindowPreset((String) v);
        name.setText(w.name);
        modality.setText(w.modality);
        min.setText("" + w.min);
        max.setText("" + w.max);
        units.setText(w.units);
        int s = PresetWindowMenu.scaleNumber(w);
        // scaleNumber can return the preset's own number, -1 if unset; the scale name is then
        // looked up among the factory's scales.
        if (s < 0) s = ColorScaleFactory.getNumber(w.scalename);
        scale.setSelectedIndex(Math.min(s, scale.getItemCount() - 1));
        // The hot key is upper-cased so that "f3" matches the "F3" item.
        hotKey.setSelectedItem(w.hotKey == null ? "" : w.hotKey.toUpperCase());
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // The selection and row count are taken before any property changes; the model still holds
        // the old texts below.
        int sel = list.getSelectedIndex(), n = model.getSize();
        if ("Close".equals(cmd)) {
            setVisible(false);
            return;
        }
        if ("Delete".equals(cmd)) {
            if (sel < 0) return;
            // Each later preset moves up one index, then null is written to the old last index.
            // For example, deleting row 0 of 3 gives [0]=old row 1, [1]=old row 2, [2]=null.
            for (int i = sel; i < n - 1; i++) NCaseUI.addProperty("WindowPreset[" + i + "]", (String) model.get(i + 1));
            NCaseUI.addProperty("WindowPreset[" + (n - 1) + "]", null);
        } else {
            String text;
            try {
                // Min and max go through Double, so "5" is stored as "5.0". A non-number beeps and
                // changes nothing.
                text = name.getText().trim() + "," + modality.getText().trim() + "," + Double.parseDouble(min.getText().trim())
                    + "," + Double.parseDouble(max.getText().trim()) + "," + units.getText().trim() + "," + scale.getSelectedIndex()
                    + ("".equals(hotKey.getSelectedItem()) ? "" : "," + hotKey.getSelectedItem());
            } catch (NumberFormatException ex) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            // This check comes after parsing, so a bad number beeps even when no row is selected.
            if ("Update".equals(cmd) && sel < 0) return;
            // Add writes at index n, one past the last preset.
            NCaseUI.addProperty("WindowPreset[" + ("Update".equals(cmd) ? sel : n) + "]", text);
        }
        try {
            // A save failure is only traced; the list is still reloaded from the in-memory
            // properties.
            NCaseUI.saveLocalProps();
        } catch (IOException ex) {
            NCaseUI.trace("PresetWindowEditor", "saveLocalProps " + ex, 2);
        }
        reload();
    }
}
