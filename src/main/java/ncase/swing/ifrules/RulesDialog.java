/*
 * Modal dialog with "If..." and "Not If..." tabs, each a RulesMaker seeded from the rule's send-if
 * and don't-send-if strings. Apply calls the given listener with this dialog as the event source,
 * so the listener can read getIfRuleSet and getNotIfRuleSet before the dialog is disposed. Cancel
 * only hides and disposes it.
 */
package ncase.swing.ifrules;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class RulesDialog extends JDialog implements ActionListener {
	private RulesMaker ifMaker;
	private RulesMaker notIfMaker;
	private JButton apply;
	private JButton cancel;
	private ActionListener listener;

	public RulesDialog(JDialog parent, ForwardingRule fwd, ActionListener listener) {
		super(parent, "Advanced Forwarding Rules", true);
		this.listener = listener;

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		Rectangle xy = parent.getBounds();
		// The position is centred on the parent from a 480x320 box; a parent at x=100 with width
		// 800 gives x=100+(800-480)/2=260.
		setBounds(xy.x + ((xy.width - 480) / 2), xy.y + ((xy.height - 320) / 2), 480, 300);
		setResizable(false);

		setTitle(fwd.getAe() + " => " + fwd.getDestinationAe() + " If....");
		ifMaker = new RulesMaker("Add, Modify and Delete Conditions under which a DICOM Object is Auto-Forwarded.", fwd.getSendIf(), listener);
		notIfMaker = new RulesMaker("Add, Modify and Delete Conditions under which a DICOM Object is NOT Auto-Forwarded.", fwd.getDontSendIf(), listener);

		setContentPane(new JPanel(new BorderLayout()));
		getContentPane().setBackground(Color.white);

		JTabbedPane tabs = new JTabbedPane();
		tabs.setBackground(Color.white);
		getContentPane().add(tabs, BorderLayout.CENTER);

		tabs.addTab("If...", ifMaker);
		tabs.addTab("Not If...", notIfMaker);

		JPanel buttons = new JPanel();
		buttons.setBackground(Color.white);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		apply = new JButton("Apply");
		apply.setActionCommand("apply");
		apply.addActionListener(this);

		cancel = new JButton("Cancel");
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);

		buttons.add(apply);
		buttons.add(cancel);

		}

	// Apply notifies the listener with this dialog as the event source, then closes the dialog.
	public void actionPerformed(ActionEvent e) {
		String act = e.getActionCommand();
		if ("cancel".equals(act)) {
			setVisible(false);
			dispose();
			}
		else if ("apply".equals(act)) {
			try {
				// An exception thrown by the listener is only printed, and the dialog still
				// closes.
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "apply"));
				}
		    catch (Exception ex) {
				ex.printStackTrace();
				}
			setVisible(false);
			dispose();
			}

		}

	/**
	 * Returns only the If... conditions; the Not If... set needs getNotIfRuleSet.
	 */
	public String getRuleSet() {
		return getIfRuleSet(); // same as the If... rule set
		}
		
	public String getIfRuleSet() {
		return ifMaker.getRuleSet();
		}

	public String getNotIfRuleSet() {
		return notIfMaker.getRuleSet();
		}
	}
