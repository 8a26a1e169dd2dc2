/*
 * Pull-down menu component whose field is a JTextField that starts with values[index]; getText and
 * setText read and write that field.
 */
package ncase.swing;

import javax.swing.JTextField;

public class MenuTextField
    extends PulldownMenuComponent
{
    public MenuTextField(String[] values, int index) {
        super(new JTextField(values[index]),values,index);
    }
    public String getText() { return ((JTextField)field).getText(); }
    public void setText(String text) { ((JTextField)field).setText(text); }
}
