/*
 * Indexes the update images in a TFTP repository by hardware ID, keeping the highest-version
 * firmware image and the highest-version eboot image for each ID. Names follow
 * Prefix_HwId_Major_Minor.img, and the version is stored as major*100+minor. Init scans the
 * directory with CheckImageFile and then builds FTPUpgradeFileHash from the result.
 * ChooseImageFile later compares a device's reported versions with the repository and records in
 * ImageFile the file that device should get. Every table uses the hardware ID as a decimal string
 * key.
 */
package trophy.service.plugServDHCP.plugServDHCP_ExtraOral;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.log4j.Logger;

import trophy.service.DHCPClientManagement;
import trophy.service.FtpUpgradeFile;

public class TFTPServerManagement 
{
	static Logger logger = Logger.getLogger( TFTPServerManagement.class );
	/**
	 * Built by FillFTPUpgradeFileHash: maps a hardware ID to a table holding "Firm" and/or
	 * "Eboot", each mapping one version to one file name.
	 */
	public FtpUpgradeFile FTPUpgradeFileHash;
	/**
	 * Filled by ChooseImageFile for each device; an absent key means there is no image to send.
	 */
	public Hashtable<String,String> ImageFile;
	/**
	 * This table and its version table, and likewise the eboot pair, are always put and removed
	 * together for a key, so a stored version means a stored file.
	 */
	public Hashtable<String,String> ImageFirmwareFile;
	public Hashtable<String,String> ImageEbootFile;
	public Hashtable<String,Integer> RepositoryFirmVersion;
	public Hashtable<String,Integer> RepositoryEbootVersion;
	public String Repository;
		
	/**
	 * Firmware images start with this token and eboot images with the next one; the separator and
	 * suffix apply to both.
	 */
	public String TROPHYIMAGETFTPPREFIX = "TrophyTrophyPanPlus";
	public String TROPHYEBOOTTFTPPREFIX = "TrophyEboot";
	public String TROPHYIMAGETFTPSEPARATOR = "_";
	public String TROPHYIMAGETFTPSUFFIX = "img";
	
    public void Init(String Dir)
    {
    	this.Repository = Dir;
    	this.ImageFile = new Hashtable <String,String>();
    	this.ImageFirmwareFile = new Hashtable <String,String>();
    	this.ImageEbootFile = new Hashtable <String,String>();
    	this.RepositoryFirmVersion = new Hashtable <String,Integer>();
    	this.RepositoryEbootVersion = new Hashtable <String,Integer>();
    	// The tables must exist before this scan, which clears them, and the upgrade table is
    	// built afterwards because it reads the scan's result.
    	CheckImageFile();
    	FillFTPUpgradeFileHash();
    }
    
    public void FillFTPUpgradeFileHash()
    {
    	FTPUpgradeFileHash =  new FtpUpgradeFile();
    	// Only IDs that have a firmware image are visited, so an ID with only an eboot image is
    	// left out.
    	Enumeration e = ImageFirmwareFile.keys();
    	
		while ( e.hasMoreElements() )
		{
    	
			// Example: ID "3" with firmware 215 in file F and eboot 102 in file E gives {"3":
			// {"Firm": {215: F}, "Eboot": {102: E}}}.
			Hashtable <String, Hashtable <Integer, String>> hashDataOfHwId = new Hashtable <String, Hashtable <Integer, String>>();
			Hashtable <Integer,String> firmData = new Hashtable <Integer,String>();
			Hashtable <Integer,String> ebootData = new Hashtable <Integer,String>();
			
			String key = (String) e.nextElement();
			String firmFile = ImageFirmwareFile.get( key );
			Integer firmVersion = RepositoryFirmVersion.get( key );
			String ebootFile = ImageEbootFile.get( key );
			Integer ebootVersion = RepositoryEbootVersion.get( key );
			
			if ( (null != firmVersion) && (null != firmFile) )
			{
				firmData.put( firmVersion, firmFile );
				hashDataOfHwId.put( "Firm", firmData);
			}
			
			if ( (null != ebootVersion ) && (null != ebootFile) )
			{
				ebootData.put( ebootVersion, ebootFile );
				hashDataOfHwId.put( "Eboot", ebootData);
			}
			
			FTPUpgradeFileHash.data.put( key, hashDataOfHwId );
		}
    }
    
    public void ChooseImageFile(int HardwareID, int FirmwareVersion, int EbootVersion)
    {	//Ensure got valid hardware ID
    	// IDs outside 0..MaxHardwareID leave ImageFile unchanged.
    	if( HardwareID < 0 || HardwareID > DHCPClientManagement.MaxHardwareID)
    	{
    		return;
    	}
    	
    	// Produces the same decimal key that CheckImageFile stored, e.g. 3 becomes "3".
    	String HardwareIdString = String.format( "%s",HardwareID );
    	
    	//check for the availability of file for this Hardware ID and that the version.
    	    	
    	
    	//If no eboot file for the hardwareID, we load Firmware file if exist
    	try
    	{ 
    		// Eboot takes priority: any difference from the repository version, higher or lower,
    		// selects the eboot image. With no eboot entry, get returns null, intValue throws, and
    		// the empty catch moves on to the firmware check.
    		if ( ( RepositoryEbootVersion.get( HardwareIdString ).intValue() != EbootVersion ) && (null != this.ImageEbootFile) )
    		{
    			ImageFile.put(HardwareIdString, this.ImageEbootFile.get( HardwareIdString));
    			return;
    		}
    	}
    	catch ( Exception e ) 
    	{ 
    	} 
    	
    	try
    	{ 
		    	// Example: repository firmware 215 and eboot 102, device reports eboot 102 and
		    	// firmware 210; the eboot test finds no difference, so the firmware file is chosen
		    	// here.
		    	if ( RepositoryFirmVersion.get( HardwareIdString ).intValue() != FirmwareVersion )
	    		{
	    			ImageFile.put(HardwareIdString, this.ImageFirmwareFile.get(HardwareIdString));
	    			return;
	    		}	
		} 
		catch (Exception e) 
		{
		} 
		//Else we send NULL file
    	ImageFile.remove(HardwareIdString);
    }
	
    
    public void CheckImageFile()
    {
    	// Each scan starts from empty tables, so images deleted from the directory disappear and
    	// earlier ImageFile choices are cleared.
    	RepositoryFirmVersion.clear();
    	RepositoryEbootVersion.clear();
    	ImageFile.clear();
    	ImageFirmwareFile.clear();
    	ImageEbootFile.clear();
    	
    	File RepositoryDirectory = new File( Repository ); 
	    // A missing repository directory leaves every table empty and writes no log entry.
	    if ( RepositoryDirectory.exists() )
	    {
	    	String[] files = RepositoryDirectory.list();
	    	int GotBootFile;
	    	
	    	if ( files.length == 0 )
	        {
	    		logger.warn( Repository + "EMPTY_DIR" );
	        }
	        else
	        {
	        	for ( int i = 0; i < files.length; i++ )
	            {
	        		GotBootFile = 0;
	        		
	        		// A name with the firmware prefix but a non-numeric or missing field gives -1, so
	        		// it is tried as an eboot image and then logged as a wrong name.
	        		int GotHardwareID = this.GetImageFileHardwareID( files[ i ] , TROPHYIMAGETFTPPREFIX );
	        		int GetVersion = this.GetImageFileVersion( files[ i ], TROPHYIMAGETFTPPREFIX );
	        		
	        		// A firmware name whose ID is out of range is dropped here without a log entry
	        		// and is not retried as eboot.
	        		if(( -1 != GotHardwareID ) && ( -1 != GetVersion ))
	        		{
	        			if( GotHardwareID >=0 && GotHardwareID <= DHCPClientManagement.MaxHardwareID)
	                	{
	        				String KeyValueString = String.format( "%s",GotHardwareID );
	                    	// Starting at -1 lets the first valid version win; later files replace
	                    	// it only with a strictly higher version, so on a tie the file that
	                    	// the unordered list() result gave first is kept.
	                    	int currentVersion = -1;
	                    	if ( true == this.RepositoryFirmVersion.containsKey( KeyValueString ))
	                    		currentVersion = this.RepositoryFirmVersion.get( KeyValueString );
	                    	
	                    	// Example: TrophyTrophyPanPlus_3_2_15.img and then
	                    	// TrophyTrophyPanPlus_3_2_9.img keeps the first, because 209 is lower
	                    	// than 215.
	                    	if ( currentVersion < GetVersion )
	                    	{
	                    		this.ImageFirmwareFile.remove( KeyValueString );
	                    		this.RepositoryFirmVersion.remove( KeyValueString );
	                    		this.ImageFirmwareFile.put( KeyValueString, files[ i ]);
	                			this.RepositoryFirmVersion.put( KeyValueString, GetVersion );
	                    	}
	                	}
	        		}
	        		else 
	        		{		
	                	GotBootFile = 1;
	                	GotHardwareID = this.GetImageFileHardwareID( files[ i ], TROPHYEBOOTTFTPPREFIX );
	            		GetVersion = this.GetImageFileVersion( files[ i ], TROPHYEBOOTTFTPPREFIX );
	            	}
	                
	        		if( GotBootFile == 1 )
	        		{
		                if(( -1 != GotHardwareID ) && ( -1 != GetVersion ))
		                {
		                	if( GotHardwareID >=0 && GotHardwareID <= DHCPClientManagement.MaxHardwareID)
		                	{
		                		String KeyValueString = String.format( "%s",GotHardwareID );
		                    	int currentVersion = -1;
		                    	if ( true == this.RepositoryEbootVersion.containsKey( KeyValueString ))
		                    		currentVersion = this.RepositoryEbootVersion.get( KeyValueString );
		                    	
		                    	if ( currentVersion < GetVersion )
		                    	{
		                    		this.ImageEbootFile.remove( KeyValueString );
		                    		this.RepositoryEbootVersion.remove( KeyValueString );
		                    		this.ImageEbootFile.put( KeyValueString, files[ i ]);
		                			this.RepositoryEbootVersion.put( KeyValueString, GetVersion );
		                    	}
		                	}
		                }
		                else
		                {
		                	// Reached for any name that fits neither the firmware nor the eboot
		                	// pattern, including files in the repository that are not images.
		                	logger.error( "WRONG_FILENAME " + files[ i ] );
		                }
	        		}
	            }   
	        }
	    }
    }
    
    
    /**
     * Returns major*100+minor, or -1 when the prefix differs, a field is missing or not a number,
     * or ".img" is not the last token.
     * Example: 2_15 gives 215; a minor of 100 or more overlaps, as 1_150 and 2_50 both give 250.
     */
    public int GetImageFileVersion( String s, String Family)
    {
    	
		//Split the filename into variable of interest
    	int res = -1;
		// The delimiter is the regex _|\., so X_3_2_15.img splits into X, 3, 2, 15 and img.
		Scanner sc = new Scanner(s).useDelimiter( TROPHYIMAGETFTPSEPARATOR + "|" + "\\.");
		try {
		if (sc.next().equals(Family))
		{
			// The hardware ID is read only to move past it, but it must still be an integer.
			sc.nextInt();
			
			int major = sc.nextInt();
			int minor = sc.nextInt();
			
			// A name ending in .img.bak leaves a token after img and therefore gives -1.
			if (sc.hasNext() && sc.next().equals(TROPHYIMAGETFTPSUFFIX))
			{
				if (!sc.hasNext())
				{
					res = major*100 + minor;
				
				}
				else
				{
					res = -1;
				}
			}
			else
			{
				res = -1;
			}
			
		}
		} catch (NoSuchElementException e) {
			res = -1;
		}
		return res;
    }
    
    
    /**
     * Returns the first integer after the prefix when the whole Prefix_HwId_Major_Minor.img shape
     * holds, otherwise -1; e.g. TrophyEboot_7_1_2.img gives 7 and TrophyEboot_7_1.img gives -1.
     */
    public int GetImageFileHardwareID( String s, String Family)
    {
    	
		Scanner sc = new Scanner(s).useDelimiter( TROPHYIMAGETFTPSEPARATOR + "|" + "\\.");
		int res = -1;
		
		try {
		if (sc.next().equals(Family))
		{
			res = sc.nextInt();	
			sc.nextInt();
			sc.nextInt();
			
			// The suffix must be the last token
			if (sc.hasNext() && sc.next().equals(TROPHYIMAGETFTPSUFFIX)){
				if (!sc.hasNext()){
				}
				else{
					res = -1;
				}
			}
			else{
				res = -1;
			}
		}
		} catch (NoSuchElementException e) {
			res = -1;
		}
		return res;
    }
    
    
    private long Computechksm( String filename )
    {
    	long checksum = 0;
    	FileInputStream is = null;
    	
    	// File.length() is 0 for a missing file, which gives an empty buffer and a sum of 0.
    	byte[] b = new byte[(int) new File( "./" + this.Repository  + "/" + filename ).length()];
    	try 
    	{
			is = new FileInputStream( "./" + this.Repository + "/" + filename );
		} 
    	catch ( FileNotFoundException e ) 
    	{
    		logger.error( "Computechksm : FileNotFound" + filename + " " + e.getMessage() + "\n" );
		}
    	
    	for(int i = 0; i < b.length; i++)
    	{
    		// Masking with 0xff counts each byte as 0 to 255 instead of as a signed value.
    		checksum = checksum + (b[i]& 0xff);
    	}
    	return checksum;
    } 
    
}
