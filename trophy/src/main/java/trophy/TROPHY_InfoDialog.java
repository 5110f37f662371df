/*
 * Opens a TROPHY_Dialog showing its message with the JOptionPane information icon; OK closes it.
 */
package trophy;

import java.awt.Frame;

import javax.swing.JOptionPane;

public class TROPHY_InfoDialog extends TROPHY_Dialog {
	/**
	 * Information-icon variant.
	 */
	TROPHY_InfoDialog(String message, String title, Frame owner) {
		super(message, title, owner, JOptionPane.INFORMATION_MESSAGE);
	}

}
