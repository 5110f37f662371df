/*
 * Opens a TROPHY_Dialog at once, showing its message with the JOptionPane error icon.
 */
package trophy;

import java.awt.Frame;

import javax.swing.JOptionPane;

public class TROPHY_ErrorDialog extends TROPHY_Dialog {
	/**
	 * Error-icon variant.
	 */
	TROPHY_ErrorDialog(String message, String title, Frame owner) {
		super(message, title, owner, JOptionPane.ERROR_MESSAGE);
	}

}
