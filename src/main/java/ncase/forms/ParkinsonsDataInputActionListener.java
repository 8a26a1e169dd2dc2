/*
 * Keeps a reference to its owning form, but actionPerformed has an empty body, so every action is
 * ignored.
 */
package ncase.forms;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ParkinsonsDataInputActionListener implements ActionListener {
	private final ParkinsonsDataInput owner;

	ParkinsonsDataInputActionListener(ParkinsonsDataInput owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent ae) {

	}

}
