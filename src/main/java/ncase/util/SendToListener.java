package ncase.util;

import javax.swing.JMenu;

/** Supplies the "send to" menu for a set of data files. */
public interface SendToListener
{
    JMenu getSendToMenu(Object src, DataFile[] files);
}
