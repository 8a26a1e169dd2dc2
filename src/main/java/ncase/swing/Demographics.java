package ncase.swing;

import javax.swing.JPanel;

/**
 * The demographics panel beside an image page.
 */
public class Demographics extends JPanel
{
}
