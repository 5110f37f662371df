package trophy;

import java.awt.Frame;

import javax.swing.JOptionPane;

public class TROPHY_ErrorDialog extends TROPHY_Dialog {
	/**
	 * Error-icon variant, where title is the message and type the window title.
	 */
	TROPHY_ErrorDialog(String title, String type, Frame owner) {
		super(title, type, owner, JOptionPane.ERROR_MESSAGE);
	}

}
