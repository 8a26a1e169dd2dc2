/*
 * Asks for a user name and password in a modal dialog. setVisible(true) blocks until a button or
 * Enter hides the dialog. actionPerformed records whether OK was chosen, so getUserName can report
 * a cancel as null.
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
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ncase.util.NCaseUI;

/**
 * Modal user name and password prompt; getUserName() is null when cancelled.
 */
public class PasswordDialogue extends JDialog implements ActionListener {
	/**
	 * A single space gives each label a line's height when packed, before any header or prompt is
	 * set.
	 */
	private JLabel header = new JLabel(" "), prompt = new JLabel(" ");
	private JTextField user = new JTextField(16);
	private JPasswordField password = new JPasswordField(16);
	private boolean ok;

	public PasswordDialogue(Frame f, String title) {
		super(f, title, true);
		JPanel top = new JPanel(new GridLayout(2, 1)), form = new JPanel(new GridLayout(2, 2, 4, 4)), buttons = new JPanel();
		top.add(header);
		top.add(prompt);
		form.add(new JLabel(NCaseUI.getTranslation("User")));
		form.add(user);
		form.add(new JLabel(NCaseUI.getTranslation("Password")));
		form.add(password);
		// Enter in the password field sends "OK", so it accepts like the OK button.
		password.setActionCommand("OK");
		password.addActionListener(this);
		String[] cmds = { "OK", "Cancel" };
		NCaseUI.addButtons(buttons, cmds, cmds, this);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	public void setUserName(String s) { user.setText(s); }

	public void setPassword(String s) { password.setText(s); }

	public void setHeader(String s) { header.setText(s); pack(); }

	public void setPrompt(String s) { prompt.setText(s); pack(); }

	public String getUserName() { return ok ? user.getText() : null; }

	/**
	 * The password is returned whether or not the dialog was cancelled; only getUserName reflects
	 * the choice.
	 */
	public char[] getPassword() { return password.getPassword(); }

	public void setVisible(boolean b) {
		// Cleared on each showing, so an OK from an earlier use does not carry over.
		if (b) ok = false;
		super.setVisible(b);
	}

	public void actionPerformed(ActionEvent e) {
		// Any command other than "OK" counts as cancelled.
		ok = "OK".equals(e.getActionCommand());
		setVisible(false);
	}
}
