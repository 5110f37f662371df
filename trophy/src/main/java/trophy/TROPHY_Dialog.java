/*
 * Shows a centered, always-on-top message dialog with a single OK button. The constructor switches
 * Swing to the installed "Windows" look and feel, builds and shows the dialog, and returns at once
 * because the dialog is not modal. Pressing OK calls StopErrorDialog, which restores the look and
 * feel saved by setWindowLookAndFeel and disposes the dialog and its hidden owner.
 */
package trophy;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

public class TROPHY_Dialog extends JDialog {
	private String messageText;
	/**
	 * Always false, so setVisible does not block and the constructor returns while the dialog is
	 * open.
	 */
	private static boolean modal = false;
	/**
	 * Static, so the value saved by the most recent setWindowLookAndFeel call is the one every
	 * instance restores.
	 */
	private static LookAndFeel systemlookandfeel;
	Logger logger = Logger.getLogger(TROPHY_Dialog.class);	
	
	/**
	 * Saves the current look and feel, then applies the first installed one named "Windows". It
	 * stops after that match even if applying it failed, and logs an error when no match exists.
	 */
	public void setWindowLookAndFeel(){
	    // Current applications look and feel
	    systemlookandfeel = UIManager.getLookAndFeel();
	    
	    UIManager.LookAndFeelInfo[] lafi = UIManager.getInstalledLookAndFeels();
	    
	    for (int i =0; i < lafi.length; i++){
	    	String laf = lafi[i].getName();
	    	String lafClassName = lafi[i].getClassName();
	    	if (laf.equals("Windows")){
	    	      try {
						UIManager.setLookAndFeel(lafClassName);
				} 
	    	      catch (ClassNotFoundException e) {
	    	  			logger.error("setWindowLookAndFeel ClassNotFoundException " + lafClassName);
	    	      }
	    	      catch (InstantiationException e) {
	    		      logger.error("setWindowLookAndFeel InstantiationException " + lafClassName);
	    	      }
	    	      catch (IllegalAccessException e) {
	    		      logger.error("setWindowLookAndFeel IllegalAccessException " + lafClassName);
	    	      }
	    	      catch (UnsupportedLookAndFeelException e) {
	    		      logger.error("setWindowLookAndFeel UnsupportedLookAndFeelException " + lafClassName);
	    	      }
	    	      
	    	      return;
	    		
	    	}
	    }
	    
	    logger.error("setWindowLookAndFeel : No Windows Look and Feel" );
	    
	}
	
	public void setDefaultLookAndFeel(){
	      try {
				UIManager.setLookAndFeel(systemlookandfeel);
		} 
	      catch (UnsupportedLookAndFeelException e) {
	  			logger.error("setDefaultLookAndFeel UnsupportedLookAndFeelException " );
	      }
	    
	}	
	
	TROPHY_Dialog(String message, String title, Frame owner, int optiontype) {
		super(new Dialog(owner), title, modal);
		// Display On Top
		setAlwaysOnTop(true);
		

		setWindowLookAndFeel();
		// Set Message
		SetMessage(message);
		String logoName = "TrophyLogo.gif";
		Image logo = gui_DHCPTFTP.ImageAWTLoader(logoName);

		if (logo != null){
			setIconImage(logo);
		}
		else {
			logger.error("Can't Find " + logoName);
		}
		

		JButton okButton = new JButton("OK");
		  okButton.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {
	        // Close dialog
	    	  StopErrorDialog();
	      }
	    });
	    // The custom button is the only option; JOptionPane does not close the enclosing JDialog
	    // itself, so the listener must call StopErrorDialog.
	    Object[] options = { okButton };
		// optiontype fills JOptionPane's message-type slot, so it chooses the icon, for example
		// JOptionPane.ERROR_MESSAGE.
		JOptionPane pane = new JOptionPane(GetMessage(), optiontype, JOptionPane.DEFAULT_OPTION,
				null, options);
		getContentPane().add(pane, BorderLayout.PAGE_END);

		pack();

		Dimension prefSize = getContentPane().getPreferredSize();
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers on the screen: a 1920x1080 screen and a 300x100 content pane give location (810,
		// 490).
		setLocation(size.width / 2 - prefSize.width / 2, size.height / 2
				- prefSize.height / 2);
		setVisible(true);
	}
	
	private void SetMessage( String text){
		messageText = text;
	}
	
	public String GetMessage(){
		return messageText;
	}	
	
	
	/**
	 * Always returns true.
	 */
	public boolean StopErrorDialog(){
		setVisible(false);
		setDefaultLookAndFeel();
	    dispose();
	    // The hidden owner made in the constructor goes with its dialog
	    getOwner().dispose();
	    return true;
	}


}
