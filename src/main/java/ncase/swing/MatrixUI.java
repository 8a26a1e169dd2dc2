/*
 * Shows a modal dialog with row and column spinners and three buttons. Pressing a button records
 * the choice and hides the dialog, so the caller reads the result through getRow, getCol and
 * isReset once setVisible(true) returns. Only "OK" stores the spinner values, and "One Per Image"
 * only sets the reset flag.
 */
package ncase.swing;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import ncase.util.NCaseUI;

/**
 * Modal choice of the rows and columns of images in a Tv. getRow/getCol are 0 when cancelled;
 * isReset asks for one cell per image.
 */
public class MatrixUI extends JDialog implements ActionListener {
    public static String[] fixedFormats = {
        "1x1.gif,1x1,1 x 1", "2x1.gif,2x1,2 x 1", "1x2.gif,1x2,1 x 2", "2x2.gif,2x2,2 x 2",
        "3x3.gif,3x3,3 x 3", "4x4.gif,4x4,4 x 4"
    };

    private JSpinner rows, cols;
    private int row, col;
    private boolean reset;

    public MatrixUI(Frame owner, int maxRows, int maxCols) {
        super(owner, NCaseUI.getTranslation("Image Matrix"), true);
        // Starts at 2, or at maxRows when that is smaller; the upper bound is at least 1.
        rows = new JSpinner(new SpinnerNumberModel(Math.min(2, maxRows), 1, Math.max(1, maxRows), 1));
        cols = new JSpinner(new SpinnerNumberModel(Math.min(2, maxCols), 1, Math.max(1, maxCols), 1));
        JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
        fields.add(new JLabel(NCaseUI.getTranslation("Rows")));
        fields.add(rows);
        fields.add(new JLabel(NCaseUI.getTranslation("Columns")));
        fields.add(cols);
        JPanel buttons = new JPanel();
        String[] cmds = {"OK", "One Per Image", "Cancel"};
        // The button labels also serve as their action commands, and actionPerformed tests for
        // those same strings.
        NCaseUI.addButtons(buttons, cmds, cmds, this);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // Every button sets reset again, so a later "OK" or "Cancel" clears an earlier "One Per
        // Image".
        reset = cmd.equals("One Per Image");
        // "Cancel" and "One Per Image" leave row and col at their earlier values, which are 0 on a
        // dialog that has not yet been used with OK.
        if (cmd.equals("OK")) {
            row = ((Integer)rows.getValue()).intValue();
            col = ((Integer)cols.getValue()).intValue();
        }
        // Hiding the modal dialog makes the caller's setVisible(true) return.
        setVisible(false);
    }

    public int getRow() { return row; }

    public int getCol() { return col; }

    public boolean isReset() { return reset; }
}
