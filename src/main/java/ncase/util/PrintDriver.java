package ncase.util;

import javax.swing.JComponent;

/** Prints a component; implementations are loaded by name. */
public interface PrintDriver
{
    void setPrintable(JComponent c);

    void print();
}
