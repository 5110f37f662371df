package trophy.service;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

public class DHCPClientInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public InetAddress Ip; 
	public Integer HardwareId; 
	public boolean Reachable;
	public List<String> VersionList;
	
	public String Serialnumber ; 
	
	/**
	 * Builds one field per line; State shows OK when Reachable, otherwise K0. The serial number
	 * line comes only for a device that has one.
	 */
	public String Display() {
		    
		    String HostCnf = "";
		    HostCnf += "Ip " + Ip + "\n"; 
		    HostCnf += "HadrwareId " + HardwareId +"\n"; 
		    HostCnf += "State :" ;
		    
		    	if(Reachable) {
		    		HostCnf += "OK";
		    	} else {
		    		HostCnf += "K0";
		    	}
		    HostCnf += "\n";
		    
		    if(VersionList!=null)
		    {
		    	
		    	HostCnf += "VersionList : \n";
			    Iterator<String> i = VersionList.iterator();
			        
		        
			    while (i.hasNext()) {
			        HostCnf += (i.next()).toString() + "\n";
		    	}
			        
			   
		    }
		    
            if(Serialnumber != null && !Serialnumber.isEmpty())
            	HostCnf += "Serial Number " + Serialnumber;
		    
		    return  HostCnf;
		    
		}

}
