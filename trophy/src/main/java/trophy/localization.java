/*
 * Works out which language the user interface uses and loads the matching text and event settings.
 * InitLocalization reads a language index from the registry, lets the default locale override or
 * fill it in, and uses it as a position in KDISLang to build the Locale for the MessagesBundle
 * resource bundle. It then loads three event property files and sets the two equipment names, the
 * first read from the bundle just loaded. All results land in public fields that stay null or
 * empty until InitLocalization has run once.
 */
package trophy;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class localization {

	Logger logger = Logger.getLogger(localization.class);  
	
	  	/**
	  	 * The declaration order is the mapping: the registry value is used as an ordinal, so
	  	 * moving or inserting a constant changes which language a stored number selects; for
	  	 * example 1 is ENGLISHLANG and 24 is JAPLANG.
	  	 */
	  	public static enum KDISLang  {
	  		FRENCHLANG("fr", "FR"),
		    ENGLISHLANG("en", "UK"),
		    AMERICANLANG("en", "US"),
		    DEUTSCHLANG("de", "DE"),
		    ESPANOLLANG("es", "ES"),
		    ITALIANOLANG("it", "IT"),
	        MAGYARLANG("may", "MAY"),
		    NORVEGIENLANG("nor", "NOR"),
		    PORTUGUESLANG("pt", "PT"),
		    NEDERLANDSLANG("nl", "NL"),
		    UNKNOWN1_LANG ("en", "UK"),
	        FINLANDAISLANG("fin", "FIN"),
	     	SUEDOISLANG("swe", "SWE"),
		    CROATELANG("cro", "CRO"),
		    UNKNOWN2_LANG("en", "UK"),
		    TURCLANG("tur", "TRK"),
		    UNKNOWN3_LANG("en", "UK"),
		    UNKNOWN4_LANG("en", "UK"),
		    CESTINALANG("en", "UK"),
			POLONAISLANG("pol", "POL"),
			SLOVENELANG("slo", "SLO"),
			UNKNOWN5_LANG("en", "UK"),
		    UNKNOWN6_LANG("en", "UK"),
		    LITUANIENLANG("lit", "LIT"),
		    JAPLANG("ja", "JP");
	  	
	  	    	
	  	    public final String Lang;
	  	    public final String Country;

	  	    private KDISLang(String l, String c) {
	  	    	Lang = l;
	  	    	Country = c;
	  	    }
	  	};
	  	
	  	
	  		public ResourceBundle messages;
	  		public Locale RessourceLocale;
	  		
	  		public Properties EventNumber;
	  		public Properties EventType;
	  		public Properties EventNotificationDuration;
	  		
	    	public String ExtraOralEquipementName = null;
	    	public String IntraOralEquipementName = null;
	    	
	    	/**
	    	 * Reports installed when the K9500 port key reads as anything but -1, or failing that
	    	 * when the panoramic type key has a string value.
	    	 */
	    	public boolean bIsExtraOralEquipementInstalled()
	        {
	    		boolean bIsInstalled = false;
	    		int intRegValue = Regquery.getIntKey(Regquery.K9500_REG_PATH, Regquery.K9500_PORT_KEY);

	    		if(-1 != intRegValue) {
	    			bIsInstalled = true;
	    		} else {
	    			String value = Regquery.getStringKey(Regquery.PANO_REG_PATH, Regquery.TYPE_PANO_KEY);
	    			if (null != value){
	    				bIsInstalled=true;
	    			}
	    		}
	    		
	    		return bIsInstalled;
	        }
	    	
	    	
	        	public void InitLocalization()
				{
	        		
	        		// Stays 0, which is FRENCHLANG, when the registry read throws, unless the
	        		// locale checks below replace it.
	        		int lang=0;
	        		
                        try
                        {
							lang= Regquery.getIntKey(Regquery.TW_LANG_REG_PATH_CURRENT_USER, "Value");
						} catch (RuntimeException e) {
							
							logger.error("InitLocalization registry error " +e.getMessage() + "\n");
						}
                        
                        logger.info("InitLocalization : Read registry lang  " + lang + "\n\r");

                        String strcurlang =  Locale.getDefault().getLanguage();
	        			
                        // Under a Japanese default locale only a stored 10 gives JAPLANG; any
                        // other stored value, even -1, becomes ENGLISHLANG.
                        if (strcurlang == Locale.JAPANESE.getLanguage())
	        			{
                        	if(lang ==10)
                        		lang= KDISLang.JAPLANG.ordinal();
                        	else
                        		lang= KDISLang.ENGLISHLANG.ordinal();
                        }
	        			else if (strcurlang == Locale.CHINA.getLanguage() ||
                                 strcurlang == Locale.CHINESE.getLanguage() ||
                                 strcurlang == Locale.KOREA.getLanguage() ||
                                 strcurlang == Locale.KOREAN.getLanguage() ||
                                 strcurlang == Locale.SIMPLIFIED_CHINESE.getLanguage() ||
                                 strcurlang == Locale.TAIWAN.getLanguage() ||
                                 strcurlang == Locale.TRADITIONAL_CHINESE.getLanguage()
                                 )
					    {
	        				// Chinese and Korean default locales always get English, whatever the
	        				// registry held.
	        				lang= KDISLang.ENGLISHLANG.ordinal();
	        			}
	    			
                        // A -1 here means no language came from the registry, so the default
                        // locale picks among French, English, German and Italian, with English for
                        // any other.
                        if(lang ==-1)
          			    {
                            if(strcurlang == Locale.FRENCH.getLanguage() )
                            	lang= KDISLang.FRENCHLANG.ordinal();
                            else if(strcurlang == Locale.ENGLISH.getLanguage())
                            	lang= KDISLang.ENGLISHLANG.ordinal();
                            else if(strcurlang == Locale.GERMAN.getLanguage() )
                            	lang= KDISLang.DEUTSCHLANG.ordinal();
                            else if(strcurlang == Locale.ITALIAN.getLanguage())
                            	lang= KDISLang.ITALIANOLANG.ordinal();
	      			      else
                          	  lang= KDISLang.ENGLISHLANG.ordinal();
                        		
            			}
            	
                        logger.info("InitLocalization : lang " + lang + " after using currentlocale \n\r");
            
                        // An index above the last constant, such as 30, is clamped to English so
                        // the values() lookup below stays in range.
                        if(lang> KDISLang.JAPLANG.ordinal())
                          lang = KDISLang.ENGLISHLANG.ordinal();
			
                        String saLanguage = KDISLang.values()[lang].Lang;
                    	String saCountry = KDISLang.values()[lang].Country;
                    
	    			
                    	RessourceLocale =new Locale(saLanguage, saCountry);
                    
	    				
	    				// If no bundle exists for the chosen locale, English UK is loaded instead;
	    				// a missing English bundle as well lets that second
	    				// MissingResourceException escape.
	    				try {
	    					messages = ResourceBundle.getBundle("MessagesBundle",RessourceLocale);
	    				} catch (MissingResourceException e) {
	    					messages= ResourceBundle.getBundle("MessagesBundle",new Locale(KDISLang.ENGLISHLANG.Lang, KDISLang.ENGLISHLANG.Country));
	    				}
	    			
	    			
	    			
	    				// Each name is opened first as a file relative to the working directory,
	    				// then as a classpath resource; see readProperties.
	    				EventNumber = readProperties("EventNumber.properties");
	    				EventType = readProperties("EventType.properties");
	    				EventNotificationDuration =readProperties("EventNotationDuration.properties");
	    			
	    				// Needs messages already set, since the extraoral name is a key looked up
	    				// in that bundle.
	    				ExtraOralEquipementName = getExtraOralEquipementName(lang);
	    				IntraOralEquipementName = getIntraOralEquipementName(lang);	
				
				}
	        	
	        	/**
	        	 * Never returns null: a file found nowhere or failing to load yields an empty or
	        	 * partly loaded Properties, with the error only logged.
	        	 */
	        	public Properties readProperties(String FilePath )	    	   	    
	    	    {
	        		
	        		Properties properties = new Properties();
	    	    
	    		
	    	    	try (FileInputStream file_stream = new FileInputStream(FilePath)) {
	    	    		properties.load(file_stream);
	    			} catch (FileNotFoundException e) {
	    				
	    				// not found on disk, fall back to the classpath; found in neither place, the
	    				// properties stay empty
	    				URL url = ClassLoader.getSystemResource(FilePath);
	    				if (null == url) {
	    					logger.error("readProperties : Can't Find "+ FilePath + "\n");
	    					return properties;
	    				}
	    		        
	    		        try (InputStream url_stream = url.openStream()) {
	    					properties.load(url_stream);
	    				} catch (IOException ex) {
	    					logger.error("readProperties : Pb opening "+ FilePath + ex.getMessage() + "\n");
	    				}
	    		    
	    				
	    				
	    			} catch (IOException e) {
	    				logger.error("IOException can't open EventNotationDuration file");
	    			}
	    	    	
	    	    	return properties;
	    	    }

                  private String getExtraOralEquipementName( int lang)
                  {
                    
                	  // Throws MissingResourceException if the loaded bundle lacks this key.
                	  return messages.getString("EXTRAORAL_PRODUCT_NAME");
                  }
                                  
                  private String getIntraOralEquipementName(int lang)
                  {
                        return "RVG8";
          
                  }

}
