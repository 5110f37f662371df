/*
 * Shows an undecorated, always-on-top splash window with a product label, a message and an
 * indeterminate progress bar, centered on the screen. When given a nonzero delay, a Swing Timer
 * hides and disposes the window after that many seconds. Otherwise the window stays until
 * StopSplashScreen is called, or until the mouse listeners added by MakeClickable hide it.
 */
package trophy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.Timer;

public class Trophy_SplashScreen extends JWindow {
	
	private  JProgressBar progressBar = null;
	private String messageText;
	private JTextPane MessageText;
	private JLabel  ProductName;
	private Timer ClickableTimer = null;


	/**
	 * clickabledelayinsec of 0 means no automatic hiding; font sizes are in points.
	 */
	public Trophy_SplashScreen(String message, Frame owner, int clickabledelayinsec, int splashmessagesize, int splashproductsize, String productName) {
		super(owner);
		// Set Message
		SetMessage(message);
		 progressBar = new JProgressBar();
		 progressBar.setIndeterminate(true);
		 this.getContentPane().add(progressBar, BorderLayout.SOUTH); 
		 MessageText = new JTextPane();
		 MessageText.setText(GetMessage());
		 Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		 ProductName = new JLabel(productName);
		 
	     Font messagefont = null;
	     Font productfont = null;
		
		 // Screens wider than 1280 pixels use the given sizes, others use 2 points less: a message
		 // size of 14 on a 1280-wide screen becomes 12.
		 if (d.width > 1280){
			 messagefont = new Font("Arial", Font.BOLD, splashmessagesize);
			 productfont = new Font("Impact", Font.BOLD, splashproductsize);	
		 }
		 else {
			 messagefont = new Font("Arial", Font.BOLD, splashmessagesize-2);
			 productfont = new Font("Impact", Font.BOLD, splashproductsize-2);
		 }
		 
	     
	     MessageText.setFont(messagefont);
	     ProductName.setFont(productfont);
	     
		 this.getContentPane().add(MessageText, BorderLayout.CENTER);
		 this.getContentPane().add(ProductName, BorderLayout.NORTH);
			
		   // Position is computed from the message pane alone and before pack, so the window is
		   // centered on the message, not the whole window.
		   Dimension prefSize = MessageText.getPreferredSize();
		   
		   this.setLocation(d.width/2-prefSize.width/2, d.height/2-prefSize.height/2);

		    setAlwaysOnTop(true);
			if (clickabledelayinsec != 0){
				// The delay is in milliseconds, so 5 seconds becomes 5000; stop is needed because
				// a Swing Timer repeats by default.
				ClickableTimer = new Timer(clickabledelayinsec*1000, new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						HideSplashScreen();
						ClickableTimer.stop();
					}
				});
				ClickableTimer.start();		
			}
			this.pack();
			this.setVisible(true);
	}
	
	private void  HideSplashScreen(){
		this.setVisible(false);
		dispose();
	}
	
	/**
	 * Appends a line to the message and sizes the window to the sum of the three components'
	 * preferred heights and widths. It then centers the window on the message size and hides it on
	 * a mouse press over the label, the message or the window.
	 */
	private void MakeClickable()
	{
		String message = GetMessage();
		message += "\r\n" + "Use The RMI";
		MessageText.setText(message);

		Dimension MiniSizeMessage  = MessageText.getPreferredSize();
		Dimension MiniSizeProduct  = ProductName.getPreferredSize();
		Dimension MiniSizeProgress = progressBar.getPreferredSize();

		 Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

		Dimension PrefSize = new Dimension();
		PrefSize.height = MiniSizeMessage.height + MiniSizeProduct.height + MiniSizeProgress.height;
		PrefSize.width = MiniSizeMessage.width + MiniSizeProduct.width + MiniSizeProgress.width;

		setSize(PrefSize);

		setLocation(d.width / 2 - MiniSizeMessage.width / 2, d.height / 2
				- MiniSizeMessage.height / 2);

		MouseAdapter mouseclick = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				HideSplashScreen();
			}
		};

		ProductName.addMouseListener(mouseclick);
		MessageText.addMouseListener(mouseclick);
		this.addMouseListener(mouseclick);		
	}	
	
	private void SetMessage( String text){
		messageText = text;
	}
	
	public String GetMessage(){
		return messageText;
	}	
	
	
	/**
	 * Stops the timer first so it cannot fire on a disposed window; always returns true.
	 */
	public boolean StopSplashScreen(){
		if (ClickableTimer != null)
			ClickableTimer.stop();
		
		this.setVisible(false);
	    dispose();
	    return true;
	}
	
	/**
	 * Hides and disposes the window when run, the same steps as HideSplashScreen, without stopping
	 * the timer.
	 */
	final Runnable closerRunner = new Runnable() {
	    public void run() {
	      setVisible(false);
	      dispose();
	    }
	};


}
