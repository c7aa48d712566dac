/*
 * Checks a firmware image, held as a byte array, against the adapter described by the
 * constructor's port, protocol, chip and sub-system IDs. The constructor builds an Adapter and
 * copies the bytes into the static m_Data buffer, which every instance shares. validateImage looks
 * up the sub-system IDs, picks an option-ROM parser family, and then initialises, syncs and
 * validates the parsers. It ends by merging the Ethernet and main results. getImageVersion reads a
 * three-part version from the Ethernet option ROM for two of those families. Every writeToFile
 * call replaces ErrorLogging's last error, so getLastError returns the latest logged line, error
 * or not.
 */
package com.rennemex.QLUtils;

import java.text.DateFormat;
import java.util.Date;

public class FlashValidation 
{
    Adapter m_Adapter = null;
    static byte []m_Data = null;
    private static AdapterSubSystemIDs m_AdapterSubSystemIDs = null;
    
    // Error Logging reference
    public ErrorLogging m_ErrorLogging = null;
    
    private FlashValidation(){}
    
    public FlashValidation(int iPortNumber, String HardwareType, int iProtocolType, int iSBus, int iChipVersion, int iSubSystemDeviceID, int iSubSystemVendorID, byte[] data)
    {
    	// writeToFile only calls the static ErrorLogging.setLastError, so logging works here even
    	// though m_ErrorLogging is not yet assigned.
    	writeToFile("Calling FlashValidation constructor!");
    	
        m_AdapterSubSystemIDs = AdapterSubSystemIDs.instance();
        m_ErrorLogging = ErrorLogging.instance();
        
        m_Adapter = new Adapter(iPortNumber, HardwareType, iProtocolType, iSBus, iChipVersion, iSubSystemDeviceID, iSubSystemVendorID);
        // m_Data is static, so this new array replaces the buffer for every existing instance as
        // well; a null data throws here before anything is copied.
        m_Data = new byte[data.length];
        writeToFile("FlashValidation data.length = " + data.length);
    	writeToFile("FlashValidation iProtocolType = " + iProtocolType);
    	writeToFile("FlashValidation iChipVersion = " + iChipVersion);
    	writeToFile("FlashValidation iSubSystemDeviceID = " + iSubSystemDeviceID);
    	writeToFile("FlashValidation iSubSystemVendorID = " + iSubSystemVendorID);
        // Copy the data directly into m_Data
        GeneralUtils.ArrayCopy(data, 0, m_Data, 0, data.length);        
    }
    
    public boolean validateImage()
    {
        byte[] fullBuffer = null;
        boolean bValidImage = true;
        boolean bValidImageEthernet = true;
        OptionROMFile optionRom = null;
        OptionROMFile optionRomEthernet = null;
        
        boolean bSchultz = false;
        boolean bP3P = false;
        boolean bHilda = false;
        boolean bHelga = false;
        boolean bBaker = false;
        boolean bMach = false;
        
        // Check if Data length is 0
        if(m_Data.length <= 0)
        {
            // Both here and at the sub-system check, the error is set after any writeToFile call,
            // so getLastError returns this message after a false return; later failure paths rely
            // on the writeToFile text instead.
            ErrorLogging.setLastError("FlashValidation: validateImage: Invalid Data length");
            return false;
        }
        
        // Check if its valid HABA or SKU_HBA Image. 
        AdapterSubSystemID adapterSubSystemID = AdapterSubSystemIDs.instance().findAdapterSubSystemID(m_Adapter.getSubSystemDeviceID(), m_Adapter.getSubSystemVendorID());
        if(adapterSubSystemID == null)
        {
            writeToFile("Invalid Sub System IDs. ");
            ErrorLogging.setLastError("FlashValidation: validateImage: Invalid Sub System IDs.");
            return false;
        }
        
        // More than one family flag may be set; the branch order below then decides which applies,
        // with Schultz first, then P3P, then Hilda/Baker/Mach, then the generic parser.
        if ((adapterSubSystemID != null) && (adapterSubSystemID.isSchultzFcOEHBA()))
        {
            bSchultz = true;
            writeToFile("FlashValidation: validateImage: bSchultz = true ");
        }
        
        if ((adapterSubSystemID != null) && (adapterSubSystemID.isP3PFcOEHBA()))
        {
            bP3P = true;
            writeToFile("FlashValidation: validateImage: bP3P = true ");
        }
        if ((adapterSubSystemID != null) && (adapterSubSystemID.isHildaFcOEHBA()))
        {
            bHilda = true;
            writeToFile("FlashValidation: validateImage: isHildaFcOEHBA = true ");
        }
        
        if ((adapterSubSystemID != null) && (adapterSubSystemID.isHelgaFCoEHBA()))
        {
            bHelga = true;
            writeToFile("FlashValidation: validateImage: isHelgaFcOEHBA = true ");
        }
        
        if ((adapterSubSystemID != null) && (adapterSubSystemID.is16GFCOnlyHBA()))
        {
            // A 16G FC-only adapter sets bHilda rather than a flag of its own, so it takes the
            // same Hilda parser path.
            bHilda = true;
            writeToFile("FlashValidation: validateImage: is16GFCOnlyHBA Hilda = true ");
        }
        
        if ((adapterSubSystemID != null) && (adapterSubSystemID.is32GFCOnlyHBA()))
        {
            bBaker = true;
            writeToFile("FlashValidation: validateImage: is32GFCOnlyHBA Baker = true ");
        }
        
        if ((adapterSubSystemID != null) && (adapterSubSystemID.is64GFCOnlyHBA()))
        {
            bMach = true;
            writeToFile("FlashValidation: validateImage: is64GFCOnlyHBA Mach = true ");
        }
        
        if (bSchultz)
        {
            // fullBuffer is the same array as m_Data, so the CNA and Ethernet parsers both read
            // one shared buffer.
            fullBuffer = m_Data;
            writeToFile("Calling CNAOptionROMFile ");

            optionRom = new CNAOptionROMFile(m_Adapter, m_Data);
            if (optionRom.init() != 0)
            {
                writeToFile("FlashValidation: validateImage: CNAOptionROMFile failed: Invalid Schultz file. ");
                return false;
            }            
            optionRomEthernet = new EthernetOptionROMFile(m_Adapter, fullBuffer);
            if(optionRomEthernet.init() != 0)
            {
                writeToFile("FlashValidation: validateImage: EthernetOptionROMFile failed: Invalid Schultz file. ");
                return false;
            }
        }
        else if (bP3P)
        {
            fullBuffer = m_Data;
            
            optionRom = new P3PCNAOptionROMFile(m_Adapter, m_Data);
            if(optionRom.init() != 0)
            {
                writeToFile("FlashValidation: validateImage: P3PCNAOptionROMFile failed: Invalid P3P file. ");
                return false;
            }  
            // The Ethernet parser is given the CNA parser, so it is built only after the CNA init
            // succeeds; the cast holds because optionRom was just created as that type.
            optionRomEthernet = new P3PEthernetOptionROMFile(m_Adapter, fullBuffer, (P3PCNAOptionROMFile)optionRom);
            if(optionRomEthernet.init() != 0)
            {
                writeToFile("FlashValidation: validateImage: P3PEthernetOptionROMFile failed: invalid P3P file. ");
                return false;
            }

        }
        else if (bHilda || bBaker || bMach)
        {
            fullBuffer = m_Data;
            
            // The Hilda constructor already runs init once; the explicit init below clears its
            // collections before rebuilding, so running it twice does not duplicate entries.
            optionRom = new HildaCNAOptionROMFile(m_Adapter, m_Data);
            writeToFile("FlashValidation: validateImage: After HildaCNAOptionROMFile construction. ");

            if(optionRom.init() != 0)
            {
                writeToFile("FlashValidation: validateImage: HildaCNAOptionROMFile init failed. Invalid Hilda file. ");
                return false;
            }
            writeToFile("FlashValidation: validateImage: After HildaCNAOptionROMFile init. ");

            // Baker and Mach adapters reuse the Hilda parsers, and the Ethernet parser again
            // receives the initialised CNA parser.
            optionRomEthernet = new HildaEthernetOptionROMFile(m_Adapter, fullBuffer, (HildaCNAOptionROMFile)optionRom);
            writeToFile("FlashValidation: validateImage: After HildaEthernetOptionROMFile construction. ");

            if(optionRomEthernet.init() != 0)
            {
                writeToFile("FlashValidation: validateImage: HildaEthernetOptionROMFile init failed. Invalid Hilda file. ");
                return false;
            }
            writeToFile("FlashValidation: validateImage: After HildaEthernetOptionROMFile init. ");

        }
        else
        {
            writeToFile("FlashValidation: validateImage: generic CNA = true ");
            // The generic path has no Ethernet parser, so bValidImageEthernet stays true and only
            // the main validation decides the result.
            optionRom = new OptionROMFile(m_Adapter, m_Data);
            if(optionRom.init() != 0)
            {
                writeToFile("FlashValidation: validateImage: OptionROMFile init failed: Invalid file. ");
                return false;
            }
        }

        // The Ethernet sync runs before the main sync, and its result is held until the end, where
        // it is merged with the main result.
        if (bSchultz || bP3P || bHilda || bBaker || bMach )
        {
            writeToFile("FlashValidation: validateImage: Before optionRomEthernet syncImages. ");
            
            // need to check NULL pointer
			if(optionRomEthernet!=null)
            	bValidImageEthernet = optionRomEthernet.syncImages();
			else
            {
	            writeToFile("FlashValidation: validateImage: optionRomEthernet is null. ");
			}

            writeToFile("FlashValidation: validateImage: After optionRomEthernet syncImages. ");
            
            // check the valid ethernet option rom image
            if (bValidImageEthernet)
            {
                writeToFile("FlashValidation: validateImage: optionRomEthernet syncImages: valid ");
            }
            else
            {
                writeToFile("FlashValidation: validateImage: optionRomEthernet syncImages: Invalid ");
            }
        }

        try
        {
            writeToFile("FlashValidation: validateImage: Before optionRom syncImages. ");
            // The sync result is only logged, because bValidImage is overwritten by validateImages
            // a few steps below.
            bValidImage = optionRom.syncImages();
            writeToFile("FlashValidation: validateImage: After optionRom syncImages. ");

            // check the valid multiple images
            if (bValidImage)
            {
                writeToFile("syncImages: valid ");
            }
            else
            {
                writeToFile("syncImages: Invalid ");
            }

            writeToFile("FlashValidation: validateImage: Before optionRom validateImages. ");        
            bValidImage = optionRom.validateImages();
            writeToFile("FlashValidation: validateImage: After optionRom validateImages. ");        

            // check the valid multiple images
            if (bValidImage)
            {
                writeToFile("validateImage: valid ");
            }
            else
            {
                writeToFile("validateImage: Invalid ");
            }

        }
        catch (Exception e)
        {
            writeToFile("catch exception Invalid optionRom.validateImages " + e.getMessage());
            // Any exception from sync or validation marks the image invalid instead of propagating
            // to the caller.
            bValidImage = false;
            }
        // compose the check
        if (bSchultz || bP3P || bHilda || bBaker || bMach )
        {
            // For the special families both checks must pass: if validateImages returns true but
            // the Ethernet sync returned false, the method returns false.
            if (!bValidImageEthernet)
            {
                bValidImage = false;
            }
        }
        
        return bValidImage;
    }
    
	/**
	 * Returns null for empty data, for adapters that are neither Schultz nor P3P, or when the
	 * Ethernet parser fails init; otherwise it returns "a.b.c" built from the parser's version
	 * bytes.
	 */
	public String getImageVersion()
	{
		byte[] fullBuffer = null;
		
		
		String strVersion = null;
		
		
		boolean bSchultz = false;
		boolean bP3P = false;
		OptionROMFile optionRom = null;
		OptionROMFile optionRomEthernet = null;
	
		// Check if Data length is 0
        if(m_Data.length <= 0)
        {
            return null;
        }
        
		// Check if its valid HABA or SKU_HBA Image. 
		AdapterSubSystemID adapterSubSystemID = AdapterSubSystemIDs.instance().findAdapterSubSystemID(m_Adapter.getSubSystemDeviceID(), m_Adapter.getSubSystemVendorID());
		if ((adapterSubSystemID != null) && (adapterSubSystemID.isSchultzFcOEHBA()))
		{
			bSchultz = true;
			writeToFile("bSchultz = true ");
		}
        
        if ((adapterSubSystemID != null) && (adapterSubSystemID.isP3PFcOEHBA()))
		{
			bP3P = true;
			writeToFile("bP3P = true ");
		}
		
        if (bSchultz)
        {
            fullBuffer = m_Data;
            optionRomEthernet = new EthernetOptionROMFile(m_Adapter, fullBuffer);
            if(optionRomEthernet.init() != 0)
            {
                writeToFile("Invalid Schultz file. ");
                return null;
            }
        }
        else if (bP3P)
        {
            fullBuffer = m_Data;
            optionRomEthernet = new P3PEthernetOptionROMFile(m_Adapter, fullBuffer, (P3PCNAOptionROMFile)optionRom);
            if(optionRomEthernet.init() != 0)
            {
                writeToFile("Invalid P3P file. ");
                return null;
            }
            
        }

		// we have already check the image, now, we can get the version number directly
        if ((bSchultz) || (bP3P))
        {
    		// With version bytes 3, 1 and 0xC8, the string below becomes "3.1.200".
    		byte[] imageversion = ((EthernetOptionROMFile)optionRomEthernet).getImageVersion();
            // Each byte is read unsigned, so a component of 128 or more prints as such.
            strVersion = (imageversion[0] & 0xFF) + "." + (imageversion[1] & 0xFF) + "." + (imageversion[2] & 0xFF);
            System.out.println("version  " + strVersion);
        }					
		
		return strVersion;		
	}    
    
    /**
     * Because writeToFile also records into the last error, this may return the most recent log
     * line rather than a failure message.
     */
    public String getLastError()
    {
        return (ErrorLogging.getLastError());
    }
    
    // Records the message as the last error.
    public void writeToFile(String str)
    {
        // Get Date, Time Stamp
        Date date = new Date();
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(date);
        
        // Log Error
        ErrorLogging.setLastError(str);
    }
    
    /**
     * Stores the caller's array reference without copying, so later changes to that array, or
     * another setData call, change what every instance validates.
     */
    public static void setData(byte[] data)
    {
        m_Data = data;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }
    
}
