package trophy.service.plugServDHCP.plugServDHCP_ExtraOral;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPPacket;

import trophy.Regquery;
import trophy.service.DHCPClientManagement;
import trophy.service.plugServDHCP.PlugServDHCP_Service;

/******************************************************************************
* Trophy DHCP service for Extra Oral devices
******************************************************************************/
public class TROPHY_ExtraOralDHCP extends PlugServDHCP_Service
{
    static Logger logger = Logger.getLogger(TROPHY_ExtraOralDHCP.class);
    /**class for ip management*/
    private DHCPClientManagement clientManager;

    private TFTPServerManagement tftpManager;

    /**
     * Literal tags expected in the option 43 text, for example "Hard3Firm12Eboot4".
     */
    String TROPHYExtraDHCPHardNameVendorSpecific = "Hard";
    String TROPHYExtraDHCPFirmNameVendorSpecific = "Firm";
    String TROPHYExtraDHCPEbootNameVendorSpecific = "Eboot";

    boolean TROPHYDeviceInApplication = false;

    private InetAddress __ServAddr;
    private String PrivateInterfaceName;


    private static Hashtable<Integer, trophyExtraVendorinfos> hshExtraVendor;


    /***************************************************************************
    * trophyExtraVendorinfos : Store Informations About TROPHY DEVICE
    ***************************************************************************/
        private class trophyExtraVendorinfos
        {
            public int VendorExtraFirmVersionToDisplay = 0x00;
            public int VendorExtraEbootVersionToDisplay = 0x00;
        }



    public TROPHY_ExtraOralDHCP(String _PrivateInterfaceName, InetAddress myAddress,
                                DHCPClientManagement _clientManager,TFTPServerManagement _tftpManager)
    {
        PrivateInterfaceName = _PrivateInterfaceName;
        this.__ServAddr = myAddress;
        this.clientManager = _clientManager;
        this.tftpManager = _tftpManager;
        hshExtraVendor = new Hashtable<Integer, trophyExtraVendorinfos>();
    }

    //**************************************************
    /*
    * VendorOptionAcceptable:
    * Sorting & Handling all TROPHY Compatible Devices
    * PAN Devices like ExtraOral Devices
    */
    //**************************************************
    @Override
    public boolean VendorOptionAcceptable(String strVendorOption)
    {
        boolean retValue = false;
        Object[] o = null;

        //"Hard{0}Firm{1}Eboot{2}"
        MessageFormat mf = new MessageFormat(  TROPHYExtraDHCPHardNameVendorSpecific + "{0}"
                                              + TROPHYExtraDHCPFirmNameVendorSpecific + "{1}"
                                              + TROPHYExtraDHCPEbootNameVendorSpecific + "{2}");

        try
        {
            // The three patterns are tried from longest to shortest, and the order matters. A
            // trailing {0} takes the rest of the string, so "Hard{0}" would also accept
            // "Hard3Firm12Eboot4", with {0} = "3Firm12Eboot4". Trying the full pattern first
            // yields {"3","12","4"}. Text after the last literal is not checked.
            o = mf.parse(strVendorOption);
            retValue = true;
        }
        catch (ParseException e)
        {
            MessageFormat mf1 = new MessageFormat(TROPHYExtraDHCPHardNameVendorSpecific + "{0}");

            try
            {
                o = mf1.parse(strVendorOption);
                retValue = true;
            }
            catch (ParseException e1 )
            {
                MessageFormat mf2 = new MessageFormat(  TROPHYExtraDHCPFirmNameVendorSpecific + "{0}"
                                                      + TROPHYExtraDHCPEbootNameVendorSpecific + "{1}");

                try
                {
                    o = mf2.parse(strVendorOption);
                    retValue = true;
                }
                catch (ParseException e2 )
                {
                    retValue = false;
                }
            }

            if( o != null && o.length > 0 )
            {
                String allParseOption = "";
                for(int i = 0; i<o.length; i++)
                {
                    allParseOption += (i+" : "+o[i]+" ");
                }
                logger.info("Parsed Text "+allParseOption);
            }
        }

        return(retValue);
    }

    //**************************************************
    /*
    * DHCP Service implementation
    * Service to Handle DHCP Answer
    *
    * We don't use client DHCP ID to identified Hardware Version.
    * We use pre-defined part, check if the message from the device is acceptable
    * (correct vendor id). Then we get the hardware version of the device to reply
    * with the good TROPHY BOOT IMAGE.
    *
    */

    //**************************************************
    @Override
    public DHCPPacket service(DHCPPacket m)
    {
	    int VendorHardVersion   = 0x00;
	    int VendorFirmVersion   = 0x00;
	    int VendorEbootVersion  = 0x00;

	    int VendorExtraFirmVersion  = 0x00;
	    int VendorExtraEbootVersion = 0x00;

	    // DHCP answer to send
	    DHCPPacket response = new DHCPPacket();

        // No address chosen yet for the device, a random one has to be generated
        boolean bHaveToGenerateAddress = true;
        // false when the DHCPREQUEST has to be answered with a DHCPNAK
        boolean bHaveToSendDHCPAnswerLetter = true;

        // message type read in DHCP protocol packet
        Byte message_type;

	    // Check if DHCP packet is for Plug Serv (option 53 : DHCP message type)
	    message_type = m.getOptionAsByte( DHCPConstants.DHO_DHCP_MESSAGE_TYPE);
	    // Without option 53 the packet is not a DHCP message, and it gets no answer.
	    if( message_type == null)
	    {
		    return(null);
	    }

	    byte b_message_type = message_type;

	    // Option 43 : Vendor specific information
        byte[] buf = m.getOptionRaw( DHCPConstants.DHO_VENDOR_ENCAPSULATED_OPTIONS);

        // We get Vendor Specific information
        if( buf != null)
        {
            // We read & parse Vendor Information
            String strDecodeVendor = new String(buf);

            //--> TROPHY DEVICE VERSION of FIRMWARE & EBOOT are Inform.
            // "Hard{0}Firm{1}Eboot{2}"
            MessageFormat mf = new MessageFormat(  TROPHYExtraDHCPHardNameVendorSpecific + "{0}"
                                  + TROPHYExtraDHCPFirmNameVendorSpecific + "{1}"
                                  + TROPHYExtraDHCPEbootNameVendorSpecific + "{2}");

            try
            {
                // if parse OK and Vendor Option Correct format (all string defined in Extra Oral DHCP Feature)
                // Here we Read Firmware and Eboot Version
                Object[] vals = mf.parse(strDecodeVendor);

                // Device send his iFlashVersion to DHCP server
                // then server choose the appropriate file image
                this.TROPHYDeviceInApplication = false;

                VendorHardVersion = 0;
                try
                {
                    // On a malformed number the hardware ID stays 0, which is also the ID used for
                    // the default registry value.
                    VendorHardVersion   = Integer.parseInt((String)(vals[0]));
                }
                catch (NumberFormatException packetEx)
                {
                    logger.error("service : Unable to determinate Hardware ID -> Force to 0x00");
                }

                VendorFirmVersion = 0;
                try
                {
                    VendorFirmVersion   = Integer.parseInt((String)(vals[1]));
                    // The display copies are set only when parsing succeeds, so a bad field is
                    // shown as 0.
                    VendorExtraFirmVersion  = VendorFirmVersion;
                }
                catch (NumberFormatException packetEx)
                {
                    logger.error("service : Bad Firmware version in paquet");
                }

                VendorEbootVersion = 0;
                try
                {
                    VendorEbootVersion   = Integer.parseInt((String)(vals[2]));
                    VendorExtraEbootVersion = VendorEbootVersion;
                }
                catch (NumberFormatException packetEx)
                {
                    logger.error("service : Bad Eboot version in paquet");
                }

                //
                // Before send information to the server we choose which
                // file image we have to use to download in Flash
                //
                if( false == this.TROPHYDeviceInApplication )
                {
                    this.tftpManager.ChooseImageFile(  VendorHardVersion,
                                                       VendorFirmVersion,
                                                       VendorEbootVersion );
                }
            }
            catch (ParseException mfHard)
            {
                // We have to search only an Hardware ID
                // Format of Vendor ID is Incorrect, Exception is raise
                // in this case
                MessageFormat mfTrophyDeviceInAppli = new MessageFormat(  TROPHYExtraDHCPHardNameVendorSpecific + "{0}");

                try
                {
                    Object[] vals = mfTrophyDeviceInAppli.parse(strDecodeVendor);

                    // Device sends only its Hardware ID to DHCP server -> file image is not chosen !
                    this.TROPHYDeviceInApplication = true;

                    VendorHardVersion   = 0;
                    try
                    {
                        VendorHardVersion   = Integer.parseInt((String)(vals[0]));
                    }
                    catch (NumberFormatException packetEx)
                    {
                        logger.error("service : Unable to determinate Hardware ID -> Force to 0x00");
                    }
                }
                catch (ParseException mfFirm)
                {
                    logger.error("service : Failed to decode VendorSpecificOption in DHCP Paquet");
                    logger.error("service : Trying to decode without Hardware ID");

                    // This pattern has no hardware part, so VendorHardVersion stays 0 and the
                    // image is chosen for hardware 0.
                    MessageFormat Firmmf = new MessageFormat(  TROPHYExtraDHCPFirmNameVendorSpecific + "{0}"
                                                             + TROPHYExtraDHCPEbootNameVendorSpecific + "{1}");

                    try
                    {
                        //
                        // We use Firmware or Eboot version to see there compatibility with TFTP image version
                        //
                        Object[] vals = Firmmf.parse(strDecodeVendor);

                        // Device send his iFlashVersion to DHCP server
                        // then server choose the appropriate file image
                        this.TROPHYDeviceInApplication = false;

                        VendorFirmVersion = 0;
                        try
                        {
                            VendorFirmVersion   = Integer.parseInt((String)(vals[0]));
                            VendorExtraFirmVersion  = VendorFirmVersion;
                        }
                        catch (NumberFormatException packetEx)
                        {
                            logger.error("service : Bad Firmware version in paquet [or Virgin Flash]");
                            logger.error("Forced Download");
                        }

                        VendorEbootVersion = 0;
                        try
                        {
                            VendorEbootVersion   = Integer.parseInt((String)(vals[1]));
                            VendorExtraEbootVersion = VendorEbootVersion;
                        }
                        catch (NumberFormatException packetEx)
                        {
                            logger.error("service : Bad Eboot version in paquet [or Virgin Flash]");
                            logger.error("Forced Download");
                        }

                        //
                        // Before send information to the server we choose which
                        // file image we have to use to download in Flash
                        //
                        if( false == this.TROPHYDeviceInApplication )
                        {
                            this.tftpManager.ChooseImageFile(  VendorHardVersion,
                                                               VendorFirmVersion,
                                                               VendorEbootVersion );
                        }
                    }
                    catch (ParseException me)
                    {
                        // When all three patterns fail, processing goes on with every version at
                        // 0.
                        logger.error("service : Bad VendorSpecificOption in DHCP Paquet "+me.getMessage()+"\n");
                    }
                }
            }

            // If Message received by the server is a DISCOVER
            if ( b_message_type == DHCPConstants.DHCPDISCOVER)
            {
                // A DISCOVER forces this flag to true, so a DISCOVER never stores firmware or
                // eboot versions in hshExtraVendor. It also means the flag is only false on the
                // REQUEST path, after a full or Firm/Eboot vendor string. The field lives on the
                // instance, so when every pattern fails it keeps the value from the previous
                // packet.
                this.TROPHYDeviceInApplication = true;
            }

            byte[] ips = {
                    (byte) 255, (byte) 255, (byte) 255,
                    (byte) 255
                			};
                try{
                    // The reply goes to the broadcast address, because the client may not have a
                    // usable address yet.
                    response.setAddress(InetAddress.getByAddress(ips));
                }
                catch(UnknownHostException excp)
                {
                    logger.error("DHCP Servlet Service "+ excp.getMessage() +"\n");
                }
                response.setPort(m.getPort());

                response.setComment(m.getComment());
                // reply (BOOTREPLY)
                response.setOp(DHCPConstants.BOOTREPLY);
                response.setHtype(m.getHtype());

                response.setHlen(m.getHlen());
                response.setHops(m.getHops());
                // The transaction ID is echoed so the client can match this reply to its request.
                response.setXid(m.getXid());
                response.setSecs(m.getSecs());
                // Flags are copied, including the broadcast bit the client set.
                response.setFlags(m.getFlags());

                response.setCiaddrRaw(m.getCiaddrRaw());
                response.setSiaddrRaw(m.getSiaddrRaw());
                // giaddr is echoed so a reply forwarded by a relay agent goes back through it.
                response.setGiaddrRaw(m.getGiaddrRaw());

                //Add MAC address
                response.setChaddr(m.getChaddr());


                // Check if a Hardware Device is already affected to
                // An IP address
                if( clientManager.IsHardwareIDAffected(  VendorHardVersion ))
                {
                    InetAddress IpAlreadyAffected = clientManager.GetIpAffectedAddress( VendorHardVersion );

                    // Bad IP
                    if(IpAlreadyAffected == null)
                    {
                        logger.warn("service : Empty AffectedIP in DHCPClientsHash for "+ m.getChaddrAsHex().toString()+"\n");
                        return(null);
                    }
                    else
                    {
                        // Check compatibility with DHCP server
                        if( false == clientManager.CheckIpCompatibilitywithServer(this.__ServAddr,IpAlreadyAffected))
                        {
                            // We remove from TAB.
                            clientManager.RemoveMacAffectedAddress(m.getChaddrAsHex());

                            // Client must send again REQUEST to be satisfied with other valid
                            // reply from another DHCP server
                            return(null);
                        }
                        // Check device is reachable with ICMP PING
                        // otherwise we respond with affectd
                        else if( true == DHCPClientManagement.IsDeviceReachable( IpAlreadyAffected, 100 ))
                        {
                            //Device already found, something is wrong (MAC address corrupted ?)
                            //DHCP request Ignored, we remove from TAB. MAC addresss
                            clientManager.RemoveMacAffectedAddress(m.getChaddrAsHex());

                            clientManager.SignalDHCPAlreadyAffectedAddress( VendorHardVersion );

                            // Client must send again REQUEST to be satisfied with other valid
                            // reply from another DHCP server
                            return(null);
                        }
                        else
                        {
                            if( true == clientManager.CheckIpCompatibilitywithServer(this.__ServAddr,IpAlreadyAffected))
                            {
                                // Affected Address already choosen & server is compatible above choosen address
                                bHaveToGenerateAddress = false;
                                response.setYiaddr(IpAlreadyAffected);
                            }
                            else
                            {
                                // Address choose incomptible with DHCP SERVER, DHCP REQUEST Ignored
                                logger.warn("Incompatible adrress given --> Erase  Hash Table (on " + this.__ServAddr.toString()+")");
                                // we remove from tab MAC address
                                clientManager.RemoveMacAffectedAddress(m.getChaddrAsHex());
                            }
                        }
                    }
                }


            // DHCPREQUEST with option 50 : requested IP address
            if( b_message_type == DHCPConstants.DHCPREQUEST && m.getOptionAsInetAddr( DHCPConstants.DHO_DHCP_REQUESTED_ADDRESS) != null)
            {
                bHaveToGenerateAddress = false;
                InetAddress addrToAffect = m.getOptionAsInetAddr( DHCPConstants.DHO_DHCP_REQUESTED_ADDRESS);
                // An address outside the server's subnet is refused; otherwise ping IP to check if
                // no one use it
                if( true == clientManager.CheckIpCompatibilitywithServer(addrToAffect,this.__ServAddr)
                        && false == DHCPClientManagement.IsDeviceReachable(addrToAffect, 50))
                {
                    // Address not response, we can affect it to device
                    response.setYiaddr(addrToAffect);
                }
                else
                {
                    // If the requested Address is used by someone or lies outside the server's
                    // subnet, we answer with a DHCPNAK
                    bHaveToGenerateAddress = false;
                    // With this flag cleared, the DHCPREQUEST case sends a DHCPNAK instead of a DHCPACK.
                    bHaveToSendDHCPAnswerLetter = false;
                }
            }
            else
            {
                // Device ALREADY has an IP address, SEND REQUEST
                if( b_message_type == DHCPConstants.DHCPREQUEST && ! m.getCiaddr().getHostAddress().equals("0.0.0.0") )
                {
                    bHaveToGenerateAddress = false;
                    response.setYiaddr(m.getCiaddr());
                }
                else if( b_message_type == DHCPConstants.DHCPREQUEST && m.getCiaddr().getHostAddress().equals("0.0.0.0") )
                {
                    // Device has no address, we answer with a DHCPNAK
                    bHaveToSendDHCPAnswerLetter = false;
                }
            }

            if( bHaveToGenerateAddress )
            {
                //
                // Random address in the subnet of the server
                //
                String strIpAddr[] = __ServAddr.toString().split("\\/");
                String strSplitted[] = strIpAddr[1].split("\\.");

                Random rand = new Random();

                Integer AddrToGiven = new Integer(strSplitted[3]);
                Integer AddrTemp = AddrToGiven;

                // A rejected candidate resets AddrTemp to the same object as AddrToGiven, which
                // keeps the loop drawing. Candidates come from rand.nextInt(254), that is 0 to
                // 253, and the loop ends on the first one IsAddressAcceptable allows.
                while(AddrTemp == AddrToGiven)
                {
                    AddrTemp = rand.nextInt(254);
                    if( !clientManager.IsAddressAcceptable(__ServAddr,AddrTemp) ) AddrTemp = AddrToGiven;
                }
                AddrToGiven = AddrTemp;
                try
                {
                    response.setYiaddr(strSplitted[0]+"."+strSplitted[1]+"."+strSplitted[2]+"."+AddrToGiven.toString());
                }
                catch(UnknownHostException excp)
                {
                    excp.printStackTrace();
                }
            }

            // Versions are stored per hardware ID so FillClientInformations can show them on a
            // later packet. A new entry for the same ID replaces the old one.
            if( !TROPHYDeviceInApplication)
            {
                TROPHY_ExtraOralDHCP.trophyExtraVendorinfos Extratrophyvendorinfos = new TROPHY_ExtraOralDHCP.trophyExtraVendorinfos();
                Extratrophyvendorinfos.VendorExtraFirmVersionToDisplay = VendorExtraFirmVersion;
                Extratrophyvendorinfos.VendorExtraEbootVersionToDisplay = VendorExtraEbootVersion;
                this.hshExtraVendor.put(VendorHardVersion, Extratrophyvendorinfos);
            }


            //**********************************************************************************************************
            // Client send DHCPDISCOVER, server send DHCPOFFER. If Client is satisfy with
            // the address given by DHCP server -> DHCPREQUEST, DHCP server respond with DHCPACK (or DHCPNAK).
            //**********************************************************************************************************
            switch( b_message_type )
            {
                // DHCPDISCOVER
                case DHCPConstants.DHCPDISCOVER:
                        // Runs on every DISCOVER, before any offer is built.
                        clientManager.SignalDHCPOperation(VendorHardVersion);

                        // DHCP OFFER
                        response.setOptionAsByte( DHCPConstants.DHO_DHCP_MESSAGE_TYPE, DHCPConstants.DHCPOFFER);

                break;

                // DHCPREQUEST
                case DHCPConstants.DHCPREQUEST:

                    if( bHaveToSendDHCPAnswerLetter)
                    {
                        // DHCP ACK
                        response.setOptionAsByte( DHCPConstants.DHO_DHCP_MESSAGE_TYPE, DHCPConstants.DHCPACK);
                        // Must run after yiaddr is set, because the address recorded for the MAC
                        // is read back from the response.
                        this.FillClientInformations(m, response,VendorHardVersion);

                        // IP given to the device, to be set in Windows registry
                        String strIpToSetInRegistry = response.getYiaddr().toString().substring(1);

                        if( true == this.TROPHYDeviceInApplication )
                        {
                                String strNoHDWardRegistry;
                                // Registry value name per hardware ID. IDs 0, 8 and 12 share
                                // "DeviceIpAddress", 4 gets "DeviceIpAddressCeph", and any other
                                // ID is appended in decimal, so ID 5 gives "DeviceIpAddress5".
                                switch(VendorHardVersion)
                                {
                                    // Hardware IDs sharing the default registry value
                                    case 0:
                                    case 8:
                                    case 12:
                                        strNoHDWardRegistry = Regquery.DEVICEIP_KEY;
                                    break;

                                    // CEPH
                                    case 4:
                                        strNoHDWardRegistry = Regquery.DEVICEIP_KEY_CEPH;
                                    break;

                                    default:
                                        strNoHDWardRegistry = Regquery.DEVICEIP_KEY+String.format("%s",VendorHardVersion);
                                    break;
                                }

                                // Record the string with the
                                // the correct hardware ID & IP Address
                                Regquery.SetStringKey(  Regquery.TROPHY_REG_PATH,
                                                        strNoHDWardRegistry,
                                                        strIpToSetInRegistry
                                                    );

                            // We update all Ip HashTab used in windows regitry
                            clientManager.readDevicesIpAddressFromRegistry();
                            logger.info("Ip : "+strIpToSetInRegistry+" Server addr : "+this.__ServAddr.toString()+"\n");
                            clientManager.SignalDHCPOfferCorrect( VendorHardVersion );
                        }
                    }
                    else
                    {
                        // DHCP NAK
                        response.setOptionAsByte( DHCPConstants.DHO_DHCP_MESSAGE_TYPE, DHCPConstants.DHCPNAK);
                    }

                break;

                // Message types other than DISCOVER (1) and REQUEST (3) get no reply. Address
                // checks and the hshExtraVendor update above have already run by then.
                default:
                    return null;
            }

            // Set OPTION Server IP to client device

            try{
                // Option 66 : TFTP server name
                response.setOptionAsString( DHCPConstants.DHO_TFTP_SERVER,
                                    __ServAddr.getHostAddress());

                // Option 67 is sent only when ImageFile holds a file for the hardware ID, keyed by
                // its decimal text, for example "5".
                if(tftpManager.ImageFile.get(String.format("%s",VendorHardVersion) ) != null)
                {
                    // Option 67 : boot file name
                    response.setOptionAsString( DHCPConstants.DHO_BOOTFILE,
                            tftpManager.ImageFile.get(String.format("%s",VendorHardVersion)  ));
                }

            try{
                // Options 54 : server identifier, 1 : subnet mask, 3 : router, 6 : domain name server
                response.setOptionAsInetAddress( DHCPConstants.DHO_DHCP_SERVER_IDENTIFIER, __ServAddr.getHostAddress());
                // A fixed /24 mask, which matches address generation changing only the last byte.
                response.setOptionAsInetAddress( DHCPConstants.DHO_SUBNET_MASK,"255.255.255.0");
                // Router and DNS options are sent as 0.0.0.0.
                response.setOptionAsInetAddress( DHCPConstants.DHO_ROUTERS,"0.0.0.0");
                response.setOptionAsInetAddress( DHCPConstants.DHO_DOMAIN_NAME_SERVERS,"0.0.0.0");
            }catch( UnknownHostException excpt)
            {
                logger.error("DHCP Servlet : Set option to response "+ excpt.getMessage()+"\n");
            }

            } catch(IllegalArgumentException excpt)
            {logger.error("Pb using options");}

        }else{
            // Packets without option 43 get no reply from this service.
            return null;
        }

        return(response);
    }

    /**
     * Builds the text lines stored with the MAC, IP and hardware ID. Firm and Eboot lines appear
     * only when hshExtraVendor has an entry for this hardware ID.
     */
    private void FillClientInformations(final DHCPPacket packetDHCP, DHCPPacket response, Integer hardwareID)
    {
        List<String> ClientInfos = new LinkedList<String>();

        // The timestamp has no year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd HH:mm:ss");
        String dat = dateFormat.format(new Date());

        trophyExtraVendorinfos t = this.hshExtraVendor.get(hardwareID);


        String strTemp = TROPHYExtraDHCPHardNameVendorSpecific+" "+hardwareID;
        ClientInfos.add(strTemp);

        if( t != null)
        {
            strTemp = TROPHYExtraDHCPFirmNameVendorSpecific+" "+t.VendorExtraFirmVersionToDisplay;
            ClientInfos.add(strTemp);

            strTemp = TROPHYExtraDHCPEbootNameVendorSpecific+" "+t.VendorExtraEbootVersionToDisplay;
            ClientInfos.add(strTemp);
        }

        String strDate = "Date "+dat;
        ClientInfos.add(strDate);

        String strInterface = "Interface "+this.PrivateInterfaceName;
        ClientInfos.add(strInterface);

        this.clientManager.AddNewDHCPAffectedAddress(packetDHCP.getChaddrAsHex(), response.getYiaddr(), hardwareID, ClientInfos);
    }
}
