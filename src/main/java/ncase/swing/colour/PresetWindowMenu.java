package ncase.swing.colour;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import ncase.util.NCaseUI;
import ncase.util.WindowPreset;

/**
 * Menu of the window presets of a modality ("*" for all): each item sends
 * "Preset=name,modality,min,max,units,scale[,hotkey]" (the WindowPreset form its receivers
 * parse), with F1.. as accelerator from the preset's hot key; a last item sends "EditPresets".
 */
public class PresetWindowMenu extends JMenu {

    public PresetWindowMenu(ActionListener aL, String modality) {
        super(NCaseUI.getTranslation("Presets"));
        setIcon(NCaseUI.getIcon("presets.gif"));
        Color bg = NCaseUI.getColor("TvMenu.colour", Color.white);
        setBackground(bg);
        WindowPreset[] p = NCaseUI.getAllPresetWindows(modality);
        for (int i = 0; i < p.length; i++) {
            WindowPreset w = p[i];
            w.scalenum = scaleNumber(w);
            JMenuItem zItem = new JMenuItem(w.name + " [" + w.min + "->" + w.max + w.units + "]",
                NCaseUI.getIcon("*".equals(w.modality) ? "splash.gif" : "modality/" + w.modality + ".gif"));
            zItem.addActionListener(aL);
            zItem.setActionCommand("Preset=" + w.name + "," + w.modality + "," + w.min + "," + w.max + "," + w.units
                + "," + (w.scalenum >= 0 ? "" + w.scalenum : w.scalename) + (w.hotKey != null ? "," + w.hotKey : ""));
            zItem.setBackground(bg);
            if (w.hotKey != null)
                try {
                    zItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1 + (Integer.parseInt(w.hotKey.substring(1)) - 1), 0));
                } catch (Exception e) { }
            add(zItem);
        }
        addSeparator();
        JMenuItem edit = new JMenuItem(NCaseUI.getTranslation("Edit Presets..."));
        edit.setActionCommand("EditPresets");
        edit.addActionListener(aL);
        edit.setBackground(bg);
        add(edit);
    }

    /** The scale number of a preset: from its scale names (heat, bw, wb, ...) or its number (-1 if neither). */
    static int scaleNumber(WindowPreset w) {
        String s = w.scalename;
        if (s.equalsIgnoreCase("heat")) return 2;
        if (s.equalsIgnoreCase("bw")) return 1;
        if (s.equalsIgnoreCase("wb")) return 0;
        if (s.equalsIgnoreCase("thallium")) return 3;
        if (s.equalsIgnoreCase("cardiac") || s.equalsIgnoreCase("cool")) return 4;
        if (s.equalsIgnoreCase("sokoloff") || s.equalsIgnoreCase("contour")) return 5;
        return w.scalenum;
    }
}
