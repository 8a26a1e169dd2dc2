/*
 * Offers a modal grid of format buttons, each with a ScreenFormatIcon drawn from its format, plus
 * an optional Auto button and a Cancel button. Each button's action command is its format.
 * actionPerformed stores that command and hides the dialog, which returns control to the caller of
 * setVisible(true); the caller then reads getScreenFormat.
 */
package ncase.swing;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

/**
 * Modal choice of a screen format. Each format entry is "icon,format,label"; getScreenFormat
 * returns the chosen format, or null when the dialog was cancelled.
 */
public class ScreenFormatUI extends JDialog implements ActionListener {
    public static String[] fixedFormats = {
        "1x1.gif,1*1,1 x 1", "2x1.gif,2*1,2 x 1", "1x2.gif,1*2,1 x 2", "2x2.gif,2*2,2 x 2",
        "3x2.gif,3*2,3 x 2", "3x3.gif,3*3,3 x 3", "4x3.gif,4*3,4 x 3", "4x4.gif,4*4,4 x 4"
    };

    private String screenFormat;
    private JButton cancel;

    public ScreenFormatUI(Frame owner) {
        super(owner, true);
        init();
    }

    public void init() {
        // Uses the translated "ScreenFormat" title, the fixed formats and TvGridLayout.AUTO as the
        // Auto choice.
        init("ScreenFormat", fixedFormats, TvGridLayout.AUTO);
    }

    protected void init(String title, String[] formats, String autoFormat) {
        setTitle(NCaseUI.getTranslation(title));
        // Two columns, with as many rows as the formats need.
        JPanel grid = new JPanel(new GridLayout(0, 2, 4, 4));
        for (int i = 0; i < formats.length; i++) {
            // The format lies between the first and the last comma, and the label follows the last
            // comma: "2x1.gif,2*1,2 x 1" gives format "2*1" and label "2 x 1". The text before the
            // first comma is not read here.
            int s1 = formats[i].indexOf(','), s2 = formats[i].lastIndexOf(',');
            String format = formats[i].substring(s1 + 1, s2);
            JButton b = button(NCaseUI.getTranslation(formats[i].substring(s2 + 1)), format);
            b.setIcon(new ScreenFormatIcon(format));
            grid.add(b);
        }
        JPanel south = new JPanel();
        // A null autoFormat leaves out the Auto button.
        if (autoFormat != null) south.add(button(NCaseUI.getTranslation("Auto"), autoFormat));
        south.add(cancel = button(NCaseUI.getTranslation("Cancel"), null));
        getContentPane().add(grid, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        pack();
    }

    private JButton button(String text, String command) {
        JButton b = new JButton(text);
        b.setActionCommand(command);
        b.addActionListener(this);
        return b;
    }

    public void actionPerformed(ActionEvent e) {
        // Cancel is recognised by its source, because its action command is null.
        screenFormat = e.getSource() == cancel ? null : e.getActionCommand();
        setVisible(false);
    }

    /** The chosen format, null when cancelled. */
    public String getScreenFormat() {
        return screenFormat;
    }
}
