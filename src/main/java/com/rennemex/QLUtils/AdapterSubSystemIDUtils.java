package com.rennemex.QLUtils;

/**
 * Model checks keyed on the adapter's PCI subsystem device and vendor IDs. Every method looks the
 * pair up in the shared AdapterSubSystemIDs table on each call, and an unknown pair gives false
 * rather than an error. The adapter passed in must not be null.
 */
public class AdapterSubSystemIDUtils {

	/**
	 * Fetched once when the class loads and shared by every check.
	 */
	private static AdapterSubSystemIDs m_AdapterSubSystemIDs = AdapterSubSystemIDs.instance();	

	//To determine whether it is a 4G adapter
	public static boolean is4GAdapter(Adapter adapter)
        {
               // The speed checks are independent of each other; whether more than one is true for
               // the same adapter depends on the table entry, not on this code.
               boolean b4G = false;
               AdapterSubSystemID adapterSubSystemID =
                       m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),adapter.getSubSystemVendorID());
               if(adapterSubSystemID != null && adapterSubSystemID.is4GHBA()){
                       b4G = true;
               }
               return b4G;
        }


        //To determine whether it is a 8G adapter
        public static boolean is8GAdapter(Adapter adapter)
        {
               boolean b8G = false;
               AdapterSubSystemID adapterSubSystemID =
                     m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),adapter.getSubSystemVendorID());
               if(adapterSubSystemID != null && adapterSubSystemID.is8GHBA()){
                       b8G = true;
               }
               return b8G;
        }

        //To determine whether it is a 16G adapter
        public static boolean is16GAdapter(Adapter adapter)
        {
                boolean b16G = false;
                AdapterSubSystemID adapterSubSystemID =
                        m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),adapter.getSubSystemVendorID());
                if(adapterSubSystemID != null && adapterSubSystemID.is16GHBA()){
                        b16G = true;
                }
                return b16G;
        }  

        //To determine whether it is a 64G adapter
        public static boolean is64GAdapter(Adapter adapter)
        {
               boolean b64G = false;
               AdapterSubSystemID adapterSubSystemID =
                       m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),adapter.getSubSystemVendorID());
               if(adapterSubSystemID != null && adapterSubSystemID.is64GHBA()){
                       b64G = true;
               }
               return b64G;
        }

        // To determine whether it is a 32G adapter
        public static boolean is32GAdapter(Adapter adapter)
        {
               boolean b32G = false;
               AdapterSubSystemID adapterSubSystemID =
                       m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),adapter.getSubSystemVendorID());
               if(adapterSubSystemID != null && adapterSubSystemID.is32GHBA()){
                       b32G = true;
               }
               return b32G;
        }


	

	//To determine whether it is a 16G point-to-point only HBA
	public static boolean is16GP2POnlyHBA (Adapter adapter)
	
	{
		boolean b16GP2POnlySupport = false;
                AdapterSubSystemID adapterSubSystemID =
                   m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),adapter.getSubSystemVendorID());
                if(adapterSubSystemID != null && adapterSubSystemID.is16GP2POnlyHBA()){
                     b16GP2POnlySupport = true;
                }
		return b16GP2POnlySupport;
	}
		


	//To determine whether it is a 16G N4 FC only HBA
        public static boolean is16GN4FCOnlyHBA (Adapter adapter)
        {
                boolean b16GFCN4Support = false;
                AdapterSubSystemID  adapterSubSystemID =
                       m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(), adapter.getSubSystemVendorID());
                if(adapterSubSystemID != null && adapterSubSystemID.is16GN4FCOnlyHBA()){
                     b16GFCN4Support = true;
                }
                return b16GFCN4Support;
        }


	//To determine whether it is a 32G N8 FC only HBA
        public static boolean is32GN8FCOnlyHBA (Adapter adapter)
        {
                boolean b32GFCN8Support = false;
                AdapterSubSystemID  adapterSubSystemID =
                       m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(), adapter.getSubSystemVendorID());
                if(adapterSubSystemID != null && adapterSubSystemID.is32GN8FCOnlyHBA()){
                     b32GFCN8Support = true;
                }
                return b32GFCN8Support;
        }




	//To determine whether it is a Selectable Data Rate Adapter (FibreLite)
	public static boolean isFibreLiteSelectableDataRateAdapter(Adapter adapter)
	{
           boolean bFibreLiteSelectableDataRate = false;
		
	   AdapterSubSystemID adapterSubSystemID = 
           m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),adapter.getSubSystemVendorID());
	   if(adapterSubSystemID != null && adapterSubSystemID.isFibreLiteSelectableDataRateAdapter()){
               bFibreLiteSelectableDataRate = true;
	   }
	   return bFibreLiteSelectableDataRate;		
	}	



	//To determine whether it is a Dell QEM 4G Adapter with Non Selectable Data Rate
        public static boolean isDellQEM4GNonSelecableDataRateAdapter(Adapter adapter)
	{
		boolean bDellQEM4GNonSelectableDataRate = false;

           AdapterSubSystemID adapterSubSystemID =
					m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),adapter.getSubSystemVendorID());
		if(adapterSubSystemID != null && adapterSubSystemID.isDellQEM4G()){
			bDellQEM4GNonSelectableDataRate = true;
	   	}
		return bDellQEM4GNonSelectableDataRate;
	}

	//To determine whether a given adapter is a FCoE adapter
	public static boolean isFCoEAdapter( Adapter adapter )
	{
		boolean bFCoE = false;
		AdapterSubSystemID adapterSubSystemID =
		  m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),
								adapter.getSubSystemVendorID() );
		// Broadest CNA test: true for basic FCoE, Schultz, P3P and 16G CNA entries. isHelgaFCoEHBA
		// is not among the tested flags, so a Helga entry counts here only if it also carries one
		// of these.
		if( adapterSubSystemID != null &&
		    ( adapterSubSystemID.isFcOEHBA() ||
		      adapterSubSystemID.isSchultzFcOEHBA() ||
		      adapterSubSystemID.isP3PFcOEHBA() ||
		      adapterSubSystemID.is16GCNAOnlyHBA()))
		{
		  bFCoE = true;
		}
		return bFCoE;
	}

	//To determine whether a given adapter is a Schultz CNA adapter
	//NOT the 'basic' FCoE adapter
	public static boolean isSchultzCNAAdapter( Adapter adapter )
	{
		boolean bSchultzFCoE = false;
		AdapterSubSystemID adapterSubSystemID =
		  m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),
								adapter.getSubSystemVendorID() );
		// Narrower than isFCoEAdapter: the basic FCoE flag or the 16G CNA flag alone is not enough
		// here.
		if( adapterSubSystemID != null &&
		    ( adapterSubSystemID.isSchultzFcOEHBA() ||
		      adapterSubSystemID.isP3PFcOEHBA() ) )
		{
		  bSchultzFCoE = true;
		}
		return bSchultzFCoE;
	}

	//To determine whether a current adapter is a Hilda CNA adapter
	public static boolean isHildaCNAAdapter( Adapter adapter )
	{
		boolean bHildaFCoE = false;
		AdapterSubSystemID adapterSubSystemID =
		  m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),
								adapter.getSubSystemVendorID() );
		// Every adapter that is true here is also true for isFCoEAdapter.
		if( adapterSubSystemID != null && adapterSubSystemID.is16GCNAOnlyHBA() )
		{
		  bHildaFCoE = true;
		}
		return bHildaFCoE;
	}

        //To determine whether a current adapter is a Helga FCoE adapter
        public static boolean isHelgaCNAAdapter( Adapter adapter )
        {
                boolean bHelgaFCoE = false;
                AdapterSubSystemID adapterSubSystemID =
                  m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),
                                                                adapter.getSubSystemVendorID() );
                if( adapterSubSystemID != null && adapterSubSystemID.isHelgaFCoEHBA() )
                {
                  bHelgaFCoE = true;
                }
                return bHelgaFCoE;
        }

	

	//To determine whether a current adapter is a Hilda FC adapter
	public static boolean isHildaFCAdapter( Adapter adapter )
        {
                boolean bHildaFC = false;
                AdapterSubSystemID adapterSubSystemID =
                  m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),
                                                                adapter.getSubSystemVendorID() );
                if( adapterSubSystemID != null && adapterSubSystemID.is16GFCOnlyHBA() )
                {
                  bHildaFC = true;
                }
                return bHildaFC;
        }

        //To determine whether a current adapter is a Baker FC adapter
        public static boolean isBakerFCAdapter( Adapter adapter )
        {
            boolean bBakerFC = false;
            AdapterSubSystemID adapterSubSystemID =
              m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),
                                                           adapter.getSubSystemVendorID() );
            // Only the full 32G flag is tested; the variant limited to 16G is reported by
            // is16GOnlyBakerFCAdapter and is false here unless its entry also has this flag.
            if( adapterSubSystemID != null && adapterSubSystemID.is32GFCOnlyHBA() )
            {
                bBakerFC = true;
            }
            return bBakerFC;
        }

	/* To determine whether it is a 16G FC DR only HBA */
	public static boolean is16GFCDROnlyHBA (Adapter adapter)

        {
                boolean b16GFCSupport = false;
                AdapterSubSystemID  adapterSubSystemID =
                       m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(), adapter.getSubSystemVendorID());
                if(adapterSubSystemID != null && adapterSubSystemID.is16GFCDROnlyHBA()){
                     b16GFCSupport = true;
                }
                return b16GFCSupport;
        }


        /* Baker adapter limited to 16G on a 32G FC only HBA */
        public static boolean is16GOnlyBakerFCAdapter(Adapter adapter)
        {
                boolean b16GOnlyBakerFC = false;
                AdapterSubSystemID  adapterSubSystemID =
                       m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(), adapter.getSubSystemVendorID());
                if(adapterSubSystemID != null && adapterSubSystemID.isOnly16Gon32GFCOnlyHBA()){
                     b16GOnlyBakerFC = true;
                }
                return b16GOnlyBakerFC;
        }


        //To determine whether a current adapter is a Mach FC adapter
        public static boolean isMachFCAdapter( Adapter adapter )
        {
            boolean bMachFC = false;
            AdapterSubSystemID adapterSubSystemID =
              m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),
                                                           adapter.getSubSystemVendorID() );
            // Excludes the variant limited to 32G; isAtleastMachFCAdapter accepts both.
            if( adapterSubSystemID != null && adapterSubSystemID.is64GFCOnlyHBA() )
            {
		bMachFC = true;
            }
            return bMachFC;
        }

	/* Mach adapter limited to 32G on a 64G FC only HBA */
	public static boolean is32GOnlyMachFCAdapter(Adapter adapter)
	{
		boolean b32GOnlyMachFC = false;
		AdapterSubSystemID  adapterSubSystemID =
		       m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(), adapter.getSubSystemVendorID());
		if(adapterSubSystemID != null && adapterSubSystemID.isOnly32Gon64GFCOnlyHBA()){
		     b32GOnlyMachFC = true; 
		}
		return b32GOnlyMachFC;
	}
	
	//To determine whether a current adapter is a Mach FC adapter, including the 32G only variant
    public static boolean isAtleastMachFCAdapter( Adapter adapter )
    {
        boolean bMachFC = false;
        AdapterSubSystemID adapterSubSystemID =
          m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),
                                                       adapter.getSubSystemVendorID() );
        // Same result as isMachFCAdapter or is32GOnlyMachFCAdapter, with one lookup instead of
        // two.
        if( adapterSubSystemID != null && (adapterSubSystemID.is64GFCOnlyHBA() || adapterSubSystemID.isOnly32Gon64GFCOnlyHBA()) )
        {
    		bMachFC = true;
        }
        return bMachFC;
    }
}
