package trophy;

import java.awt.Frame;

import javax.swing.JOptionPane;

public class TROPHY_InfoDialog extends TROPHY_Dialog {
	/**
	 * Information-icon variant, where title is the message and type the window title.
	 */
	TROPHY_InfoDialog(String title, String type, Frame owner) {
		super(title, type, owner, JOptionPane.INFORMATION_MESSAGE);
	}

}
