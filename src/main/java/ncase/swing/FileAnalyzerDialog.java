/*
 * Builds a read-only table of a data file's header: each key, its name from the DICOM dictionary
 * and its value, with rows in key order. The keys are gathered as strings, sorted, and turned into
 * table rows. The dialog is non-modal, shows the file's path in its title and is released by its
 * Close button or by closing the window.
 */
package ncase.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import ncase.util.DataFile;
import ncase.util.DicomDict;
import ncase.util.NCaseUI;

/** Shows the header of a data file: each key with its DICOM name and its value, sorted by key. */
public class FileAnalyzerDialog extends JDialog {

    public FileAnalyzerDialog(Frame owner, DataFile file) {
        // A file without a path shows only the translated "Header" in the title.
        super(owner, NCaseUI.getTranslation("Header") + " " + (file.getPath() == null ? "" : file.getPath()), false);
        Vector keys = new Vector();
        // Every key is turned into a string so Collections.sort compares them all the same way, as
        // text, whatever type the keys have.
        for (java.util.Enumeration e = file.keys(); e.hasMoreElements();) keys.addElement(String.valueOf(e.nextElement()));
        Collections.sort(keys);
        Vector rows = new Vector();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String)keys.elementAt(i);
            String[] info = DicomDict.getInfo(key);
            Vector row = new Vector();
            row.addElement(key);
            // Keys that DicomDict.getInfo does not return anything for get an empty name cell; the
            // second element of the result is used as the name.
            row.addElement(info == null ? "" : info[1]);
            // String.valueOf shows a missing value as the text "null" rather than failing.
            row.addElement(String.valueOf(file.get(key)));
            rows.addElement(row);
        }
        Vector names = new Vector();
        names.addElement(NCaseUI.getTranslation("Key"));
        names.addElement(NCaseUI.getTranslation("Name"));
        names.addElement(NCaseUI.getTranslation("Value"));
        // Cells are never editable, so the table only shows the header.
        JTable table = new JTable(rows, names) {
            public boolean isCellEditable(int r, int c) { return false; }
        };
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(640, 480));
        JButton close = new JButton(NCaseUI.getTranslation("Close"));
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { dispose(); }
        });
        JPanel south = new JPanel();
        south.add(close);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }
}
