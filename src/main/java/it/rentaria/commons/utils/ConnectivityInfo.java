/*
 * Classifies network connections given as integer type and subtype codes: it turns them into
 * readable labels and decides whether a link counts as Wi-Fi, mobile, fast, 3G or 4G. All methods
 * are static and keep no state. getNetworkDesc combines isNetworkMobile with the two label
 * lookups, and isNetworkMobile3G reuses isNetworkFast with the plain mobile type. Type and subtype
 * codes share numeric ranges, so a value means something only together with the parameter it is
 * passed in.
 */
package it.rentaria.commons.utils;

public abstract class ConnectivityInfo
{
	/**
	 * The two code families overlap: NETWORK_TYPE_MOBILE and NETWORK_SUBTYPE_UNKNOWN are both 0,
	 * and type 1 (Wi-Fi) equals subtype 1 (GPRS), so never compare a code against constants of the
	 * other family.
	 */
	public final static int NETWORK_TYPE_UNKNOWN = -1;
	public final static int NETWORK_SUBTYPE_UNKNOWN= 0;

	public final static int NETWORK_TYPE_MOBILE = 0;
	public final static int NETWORK_TYPE_WIFI = 1;
	public final static int NETWORK_TYPE_MOBILE_MMS = 2;
	public final static int NETWORK_TYPE_MOBILE_SUPL = 3;
	public final static int NETWORK_TYPE_MOBILE_DUN = 4;
	public final static int NETWORK_TYPE_MOBILE_HIPRI = 5;

	/**
	 * VPN is 17, outside the consecutive run 0 to 9, so ranges over type codes don't cover it. A
	 * new type constant must also be added by hand to the switch in getNetworkTypeDesc and, where
	 * it applies, to isNetworkMobile and isNetworkFast.
	 */
	public final static int NETWORK_TYPE_VPN = 17;

	public final static int NETWORK_TYPE_WIMAX = 6;
	public final static int NETWORK_TYPE_BLUETOOTH = 7;
	public final static int NETWORK_TYPE_DUMMY= 8;
	public final static int NETWORK_TYPE_ETHERNET= 9;
	
	/**
	 * Subtypes run 1 to 15 with 0 as unknown; each one needs a label in getNetworkSubtypeDesc and
	 * a place in the yes or no group of isNetworkFast.
	 */
	public final static int NETWORK_SUBTYPE_GPRS= 1;
	public final static int NETWORK_SUBTYPE_EDGE= 2;
	public final static int NETWORK_SUBTYPE_UMTS= 3;
	public final static int NETWORK_SUBTYPE_CDMA= 4;
	public final static int NETWORK_SUBTYPE_EVDO_0= 5;
	public final static int NETWORK_SUBTYPE_EVDO_A= 6;
	public final static int NETWORK_SUBTYPE_1xRTT= 7;
	
	public final static int NETWORK_SUBTYPE_HSDPA= 8;
	public final static int NETWORK_SUBTYPE_HSUPA= 9;
	public final static int NETWORK_SUBTYPE_HSPA= 10;
	
	public final static int NETWORK_SUBTYPE_IDEN= 11;
	public final static int NETWORK_SUBTYPE_EVDO_B= 12;
	
	public final static int NETWORK_SUBTYPE_LTE= 13;

	public final static int NETWORK_SUBTYPE_EHRPD= 14;
	public final static int NETWORK_SUBTYPE_HSPAP= 15;

	public enum ConnectivityType
	{
		UNKNOWN, 
		WIFI, 
		MOBILE_SLOW, 
		MOBILE_FAST
	}
	
	public enum ConnectivityEventAction
	{
		/* On */
		CHANGED_TO_WIFI__ENGINE_ON, 
		CHANGED_TO_MOBILE__ENGINE_ON, 
		WIFI_UNCHANGED__ENGINE_ON,
		MOBILE_UNCHANGED__ENGINE_ON,

		/* Off */
		ENGINE_OFF,
		ENGINE_OFF_AS_BACKGROUND_DATA_DISABLED;
	}
	
    /**
     * Only the five mobile type codes get a subtype appended. For example (0, 13) gives
     * "TYPE_MOBILE/SUBTYPE_LTE", while (1, 13) gives "TYPE_WIFI" and ignores the subtype. An
     * unmatched subtype on a mobile type yields "TYPE_MOBILE/null", because String.format prints a
     * null argument as "null", and an unmatched non-mobile type returns null.
     */
    public static String getNetworkDesc(int networkType, int networkSubtype)
    {
    	if (isNetworkMobile(networkType)) 
    		return String.format("%s/%s", getNetworkTypeDesc(networkType), getNetworkSubtypeDesc(networkSubtype));
    	
    	return getNetworkTypeDesc(networkType);
    }

    /**
     * Returns a fixed label for each known type code and "TYPE_UNKNOWN" for -1, but null for any
     * other value such as 42, so callers that print or compare the result must handle null.
     */
    public static String getNetworkTypeDesc(int networkType)
    {
        switch (networkType)
        {
        	case NETWORK_TYPE_BLUETOOTH:
        		return "TYPE_BLUETOOTH";
        		
        	case NETWORK_TYPE_DUMMY:
        		return "TYPE_DUMMY";

        	case NETWORK_TYPE_ETHERNET:
        		return "TYPE_ETHERNET";
        		
            case NETWORK_TYPE_MOBILE:
            	return "TYPE_MOBILE";
            	
            case NETWORK_TYPE_MOBILE_DUN:
            	return "TYPE_MOBILE_DUN";
            	
            case NETWORK_TYPE_MOBILE_HIPRI:
            	return "TYPE_MOBILE_HIPRI";
            case NETWORK_TYPE_MOBILE_MMS:
            	return "TYPE_MOBILE_MMS";
            case NETWORK_TYPE_MOBILE_SUPL:
            	return "TYPE_MOBILE_SUPL";
            case NETWORK_TYPE_VPN:
            	return "TYPE_VPN";
        	case NETWORK_TYPE_WIFI:
        		return "TYPE_WIFI";
        		
        	case NETWORK_TYPE_WIMAX:
        		return "TYPE_WIMAX";
        		
        	case NETWORK_TYPE_UNKNOWN:
        		return "TYPE_UNKNOWN";
        		
        	default:
        		break;
        }
        
        return null;
    }

    /**
     * Subtype 0 maps to "SUBTYPE_UNKNOWN", while any value outside 0 to 15, such as 16, returns
     * null.
     */
    public static String getNetworkSubtypeDesc(int networkSubtype)
 	{
 		switch (networkSubtype)
 		{
 			case NETWORK_SUBTYPE_CDMA:
 				return "SUBTYPE_CDMA";
                 
     		case NETWORK_SUBTYPE_EDGE:
     			return "SUBTYPE_EDGE";
     			             
     		case NETWORK_SUBTYPE_EVDO_0:
     			return "SUBTYPE_EVDO_0";
                 
     		case NETWORK_SUBTYPE_EVDO_A:
                 return "SUBTYPE_EVDO_A";

     		case NETWORK_SUBTYPE_GPRS:
     			return "SUBTYPE_GPRS";
                 
     		case NETWORK_SUBTYPE_UMTS:
                 return "SUBTYPE_UMTS";

     		case NETWORK_SUBTYPE_1xRTT:
         		return "SUBTYPE_1xRTT";

     		case NETWORK_SUBTYPE_HSDPA:
         		return "SUBTYPE_HSDPA";

         	case NETWORK_SUBTYPE_HSUPA:
         		return "SUBTYPE_HSUPA";

         	case NETWORK_SUBTYPE_HSPA:
         		return "SUBTYPE_HSPA";

         	case NETWORK_SUBTYPE_IDEN:
         		return "SUBTYPE_IDEN";

         	case NETWORK_SUBTYPE_EVDO_B:
         		return "SUBTYPE_EVDO_B";

         	case NETWORK_SUBTYPE_LTE:
         		return "SUBTYPE_LTE";

         	case NETWORK_SUBTYPE_UNKNOWN:
         		return "SUBTYPE_UNKNOWN";

 			case NETWORK_SUBTYPE_EHRPD:
 				return "SUBTYPE_EHRPD";

 			case NETWORK_SUBTYPE_HSPAP:
 				return "SUBTYPE_HSPAP";

     		default:
     			break;
     	}
 		
 		return null;
 	}
    
    /**
     * Counts fast mobile subtypes except LTE. Since isNetworkFast treats the unknown subtype 0 as
     * fast, isNetworkMobile3G(0) is true, while EDGE (2) and LTE (13) both give false.
     */
    public static boolean isNetworkMobile3G(int networkSubtype)
    {
    	return (isNetworkFast(NETWORK_TYPE_MOBILE, networkSubtype) && !isNetworkMobile4G(networkSubtype));
    }

    /**
     * Only LTE qualifies, so EHRPD and HSPAP fall under isNetworkMobile3G instead.
     */
    public static boolean isNetworkMobile4G(int networkSubtype)
    {
    	return networkSubtype == NETWORK_SUBTYPE_LTE;
    }

	public static boolean isNetworkWiFi(int networkType)
	{
		// WiMAX is grouped with Wi-Fi here, while Ethernet and Bluetooth are not.
		return networkType == NETWORK_TYPE_WIFI || networkType == NETWORK_TYPE_WIMAX;
	}
	
	public static boolean isNetworkMobile(int networkType)
	{
		return networkType == NETWORK_TYPE_MOBILE || 
			   networkType == NETWORK_TYPE_MOBILE_DUN || 
			   networkType == NETWORK_TYPE_MOBILE_HIPRI || 
			   networkType == NETWORK_TYPE_MOBILE_MMS || 
			   networkType == NETWORK_TYPE_MOBILE_SUPL;
	}
    
	/**
	 * Ethernet, Wi-Fi and WiMAX are fast whatever the subtype, and the mobile types depend on it.
	 * Bluetooth, dummy, VPN, unknown (-1) and any other code return false.
	 */
	public static boolean isNetworkFast(int networkType, int networkSubtype)
 	{
		switch (networkType)
 		{
 			case NETWORK_TYPE_MOBILE:
 			case NETWORK_TYPE_MOBILE_DUN:
 			case NETWORK_TYPE_MOBILE_HIPRI:
 			case NETWORK_TYPE_MOBILE_MMS:
 			case NETWORK_TYPE_MOBILE_SUPL:
     		{
     			// The yes group, including the unknown subtype 0, returns true. The no group and
     			// any unlisted value drop to the break below, so (0, 1) for GPRS returns false.
     			switch (networkSubtype)
 		        {
         	        case NETWORK_SUBTYPE_UNKNOWN:       /* Si*/
         	        case NETWORK_SUBTYPE_EVDO_0:        /* Si*/
         	        case NETWORK_SUBTYPE_EVDO_B:        /* Si*/
         	        case NETWORK_SUBTYPE_UMTS:          /* Si*/
         	        case NETWORK_SUBTYPE_LTE:           /* Si*/
         	        case NETWORK_SUBTYPE_EHRPD:         /* Si*/
         	        case NETWORK_SUBTYPE_EVDO_A:        /* Si*/
         	        case NETWORK_SUBTYPE_HSDPA:         /* Si*/
         	        case NETWORK_SUBTYPE_HSPA:          /* Si*/
         	        case NETWORK_SUBTYPE_HSPAP:         /* Si*/
         	        case NETWORK_SUBTYPE_HSUPA:         /* Si*/
         	        {
         	        	return true;
         	        }
         	        case NETWORK_SUBTYPE_EDGE:          /* No*/
         	        case NETWORK_SUBTYPE_CDMA:          /* No*/
         	        case NETWORK_SUBTYPE_1xRTT:         /* No*/
     	            case NETWORK_SUBTYPE_IDEN:          /* No*/
     	            case NETWORK_SUBTYPE_GPRS:          /* No*/
     	            default:
     	                break;
     		    }
         	    // This break leaves the outer switch, so a slow mobile subtype reaches return
         	    // false. Without it, control would fall into the Ethernet/Wi-Fi cases and every
         	    // mobile link would count as fast.
         	    break;
 	    	}
         	
         	case NETWORK_TYPE_ETHERNET:
 	    	case NETWORK_TYPE_WIFI:
         	case NETWORK_TYPE_WIMAX:
         	{
         		return true;
         	}
 	    }
     	
     	return false;
 	}
}
