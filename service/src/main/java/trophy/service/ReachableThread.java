/*
 * Runs InetAddress.isReachable with the given timeout on its own thread. isReachOk reports the
 * result once run has finished, and stays false for a null address, a timeout or an exception.
 */
package trophy.service;

import java.net.InetAddress;

import org.apache.log4j.Logger;

public class ReachableThread extends Thread
{
	private boolean ReachOK = false;
	private int tpsTimeOut;
	public InetAddress AddressToTest;
	Logger logger = Logger.getLogger(ReachableThread.class);
	
	public ReachableThread(InetAddress addressToTest, int tpsOfTimeOut) 
	{
		AddressToTest= addressToTest;
		tpsTimeOut = tpsOfTimeOut;
	}
	
	public void run() 
	{
		try {
			if (AddressToTest != null)
				ReachOK = AddressToTest.isReachable(tpsTimeOut);
		} catch (Exception e) {
			logger.info("run ReachableThread : isReachableFail "+e.getMessage()+"\n");	
		}				
	}
	
	public boolean isReachOk()
	{
		return ReachOK;
	}

}
