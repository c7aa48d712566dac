/*
 * Parses a firmware image table out of a byte array, checks that its regions suit a given adapter,
 * and cuts single region images out of that same array. The constructor walks the layout in order:
 * header, region entries, tracker, card-type header, and then, for each card-type entry header,
 * its list of card-type entries, moving one offset forward by each record's getSize. The parsed
 * entries and the card-type map are shared state that the validate methods and the build methods
 * read. validateEthernetAdapter also stores the MPI card types that buildNICMPIImage and
 * buildNICMPIConfigImage later select by, so those builders depend on that check having run.
 * updateImage rewrites the checksum and timestamp in place in the same array that buildILTImage
 * copies out.
 */
package com.rennemex.QLUtils;

import java.util.HashMap;
import java.util.Vector;

public class ILTImage
{
    ILTHeader header             = null;
    /**
     * Holds the ILTEntry records in table order; the build and validate methods scan it linearly
     * and mostly take the first entry of the wanted region type.
     */
    Vector entryVector           = new Vector();
    ILTTracker tracker           = null;
    ILTCTHeader ctHeader         = null;
    /**
     * Left pointing at the last card-type entry header the constructor parsed.
     */
    ILTCTEntryHeader ctEntryHeader = null;
    /**
     * Card-type entry headers in table order; these same objects are the keys of ctEntryHashMap,
     * so looking one of them up always finds a list.
     */
    Vector ctEntryHeaderVector   = new Vector();
    /**
     * Maps each card-type entry header object to the Vector of ILTCTEntry records that followed it
     * in the data.
     */
    HashMap ctEntryHashMap       = new HashMap();
    
    /**
     * Each failing constructor check sets this false; once it is false, the constructor does not
     * set it back.
     */
    boolean             m_bValid             = true;
    
    /**
     * Card type chosen by validateEthernetAdapter for region 64; it stays 0 if that check never
     * finds a match for region 64, and buildNICMPIImage then selects entries whose swap and card
     * type is 0.
     */
    int iMPICardType = 0;    
    /**
     * Same as iMPICardType but for region 65, and read by buildNICMPIConfigImage.
     */
    int iMPIConfigCardType = 0;    
    
    int iFCBootCardType = 0;    
    /**
     * Compared with each entry's swap and card type in buildFCPEPFWImage; at its initial 0, only
     * card type 0 entries of region 209 qualify.
     */
    int iPepCardType = 0;
    int iPEPBoardCFGCardType = 0;
    int iFCBoardCFGCardType = 0;

    int iFWAreaCardType = 0;    
    int iPCISerdesCardType = 0;
    
    /**
     * The caller's array itself, kept by reference; region offsets, buildILTImage and updateImage
     * all index into it.
     */
    byte[] m_Data = null;
    /**
     * Lookup used to find the adapter's subsystem record by subsystem device ID and vendor ID.
     */
    AdapterSubSystemIDs m_AdapterSubSystemIDs = AdapterSubSystemIDs.instance();
    Adapter m_Adapter = null;
    
    public ILTImage(Adapter adapter,byte[] data, int iDataOffset)
    {
        // The adapter is stored before parsing because the final validation steps, updateImage and
        // several builders read it.
        m_Adapter = adapter;
        //Read ILTHeader
        m_Data = data;
        // A single running cursor; each record below starts where the previous one ended, so a
        // wrong getSize shifts every later record.
        int iCurrentOffset = iDataOffset;
        header = new ILTHeader(data, iCurrentOffset);
        // A bad signature stops parsing at once, leaving entryVector empty and tracker null for
        // this image.
        if (header.CompareSignature() == false)
        {
            m_bValid = false;
            return;
        }
        
        // The code currently does not handle tableVersion greater then 1.
        if(!validateSupportedITLVersion(header))
        {
            m_bValid = false;
            return;
        }
            
        // Read before the offset moves on; iLength later bounds the checksum pass and
        // buildILTImage.
        int iNoEntries = header.getNumberOfEntries();
        int iLength = header.getLength();
        
        // Read ILTEntry
        iCurrentOffset += header.getSize();
        // One fewer ILTEntry is read than the header count; for example, a count of 5 reads 4
        // entries before the tracker.
        iNoEntries--;
        for (int i = 0; i < iNoEntries; i++)
        {
            ILTEntry entry = new ILTEntry(data, iCurrentOffset);
            entryVector.add(entry);
            iCurrentOffset += entry.getSize();
        }
        
        // Read ILTTracker
        tracker = new ILTTracker(data, iCurrentOffset);
        iCurrentOffset += tracker.getSize();

        // Read ILTCTHeader
        ILTCTHeader ctHeader = new ILTCTHeader(data, iCurrentOffset);
        iCurrentOffset += ctHeader.getSize();
        // Number of card-type entry headers, each one followed directly by its own entries.
        int iCTNoEntries = ctHeader.getNumberOfEntries();
        
        // Read ILTCTEntryHeader
        // Read ILTCTEntry
        for (int i = 0; i < iCTNoEntries; i++)
        {
            ctEntryHeader = new ILTCTEntryHeader(data, iCurrentOffset);
            iCurrentOffset += ctEntryHeader.getSize();
            // A header with a count of 0 gets an empty Vector, so the map still holds a key for
            // it.
            int iCTNoHeaderEntries = ctEntryHeader.getNumberOfEntries();
            
            Vector ctEntryVector = new Vector();
            
            for (int j = 0; j < iCTNoHeaderEntries; j++)
            {
                ILTCTEntry ctEntry = new ILTCTEntry(data, iCurrentOffset);
                iCurrentOffset += ctEntry.getSize();
                ctEntryVector.add(ctEntry);
            }
            // The header object is the key, so later lookups succeed with this same object taken
            // from ctEntryHeaderVector.
            ctEntryHashMap.put(ctEntryHeader, ctEntryVector);
            ctEntryHeaderVector.add(ctEntryHeader);
        }

        // The checks run in this order and the first failure marks the image invalid, so later
        // branches do not run; validateEthernetAdapter, which records the MPI card types, runs
        // only when the checksum, signature and FC checks pass and the adapter is not one of the
        // skipped kinds.
        if (validateChecksum(data, iLength) == false)
        {
            m_bValid = false;
        }
        else if (header.CompareSignature() == false)
        {
            m_bValid = false;
        }
        else if (validateFCAdapter(m_Adapter) == false)
        {
            m_bValid = false;
        }
        // Baker and Mach FC adapters skip the ethernet checks
        else if (AdapterSubSystemIDUtils.isBakerFCAdapter(m_Adapter) || AdapterSubSystemIDUtils.isAtleastMachFCAdapter(m_Adapter))
        {
            // skip these checks
        }
        // Now validate ethernet portion
        else if (validateEthernetAdapter(m_Adapter) == false)
        {
            m_bValid = false;
        }
        // Ethernet validation is Done.
    }
    
    /**
     * validateSupportedITLVersion verifies current table version is supported.
     *
     * @param header ILTheader of the firmware image
     * @returns boolean status of the function.
     */
    public boolean validateSupportedITLVersion(ILTHeader header)
    {
        // Table versions 0 and 1 pass; version 2, for example, fails, and the constructor stops
        // before reading any entries.
        if (header.getTableVersion() <= 1)
            return true;
        else
            return false;
    }

    public ILTTracker getTracker()
    {
        return tracker;
    }
    
    /**
     * Returns the internal Vector itself, so changes a caller makes alter what the build and
     * validate methods see.
     */
    public Vector getITLEntries()
    {
        return entryVector;
    }
    
    public Vector getITLCardTypeEntryHeaders()
    {
        return ctEntryHeaderVector;
    }
    
    public Vector getITLCardTypeEntries(ILTCTEntryHeader ctHeader)
    {
        // Returns null for a header that is not one of the objects from
        // getITLCardTypeEntryHeaders.
        return (Vector)ctEntryHashMap.get(ctHeader);
    }

    public byte[] getImageVersion()
    {
        return header.getImageVersion();
    }

    public boolean isValid()
    {
        // False if the signature, table version, checksum or adapter checks failed during
        // construction.
        return m_bValid;
    }
    
    /**
     * Works in place on m_Data: the checksum is reset and the tracker timestamp updated before
     * calculateChecksum runs, so the sum is taken after both changes.
     */
    public boolean updateImage()
    {
        // Clear Checksum
        header.updateChecksum(0);
        
        // update tracker
        tracker.updateTimeStamp(m_Adapter);
        
        // calculate checksum
        int iLength = header.getLength();
        header.updateChecksum(calculateChecksum(m_Data, iLength));
        
        // The result comes from validateChecksum over the same length.
        return validateChecksum(m_Data, iLength);
    }
    
    public byte[] buildILTImage()
    {
        int iLength = header.getLength();
        // Copies exactly header.getLength() bytes, starting at index 0 of m_Data; a length larger
        // than m_Data throws ArrayIndexOutOfBoundsException.
        byte[] data = new byte[iLength];
        for (int i = 0; i < iLength; i++)
        {
            data[i] = m_Data[i];
        }
        
        return data;
    }

    /**
     * build FC Image
     * 
     * return .  FC Flash Image
     */
    public byte[] buildFCImage()
    {
        // A fixed buffer of 1048576 bytes; bytes that neither region covers stay 0.
        byte[] data = new byte[1024*1024];
        int iOffset  = 0;
        int iLength = 0;
        boolean    bFound = false;
        
        // region 7 goes at the start of the image, region 1 after the first 512 KB
        int[] regions = {7, 1};
        
        // Both regions must exist; if either one is missing, the method returns null even when the
        // other was found.
        for (int i = 0; i < regions.length; i++)
        {
            bFound = false;
            iOffset = 0;
            iLength = 0;

            // Find the region image, if exists
            for (int j = 0; j < entryVector.size(); j++)
            {
                ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
                // The break makes the first entry of the region win.
                if (entry.getRegionType() == regions[i])
                {
                    bFound = true;
                    iLength = entry.getRegionSize();
                    iOffset = entry.getRegionOffset();
                    break;
                }
            }
    
            // If exists, copy to the big FC Firmware image buffer
            if (bFound == false)
                return null;
            
            // Region 7 goes to offset 0 and region 1 to offset 524288, so a region 7 longer than
            // 524288 bytes would overlap region 1, which is copied second.
            if (regions[i] == 7)
                GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
            else
                GeneralUtils.ArrayCopy(m_Data, iOffset, data, 512*1024, iLength);

        }
        return data;
    }
    
    public byte[] buildNICBootImage()
    {
        int iOffset  = 0;
        int iLength = 0;
        boolean    bFound = false;
        byte[] data = null;
        
        int[] regions = {46};
        
        for (int i = 0; i < regions.length; i++)
        {
            bFound = false;
            iOffset = 0;
            iLength = 0;

            // Find the region image, if exists
            for (int j = 0; j < entryVector.size(); j++)
            {
                ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
                if (entry.getRegionType() == regions[i])
                {
                    bFound = true;
                    iLength = entry.getRegionSize();
                    iOffset = entry.getRegionOffset();
                    break;
                }
            }
    
            // If exists, copy to the image buffer
            if (bFound == false)
                return null;
            
            if (regions[i] == 46)
            {
                // The 524288-byte buffer is allocated only after region 46 is found; a missing
                // region returns null.
                data = new byte[512*1024];
                GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
            }
        }
        return data;
    }
    
    public byte[] buildNICMPIImage()
    {
        Vector images = new Vector();        
        int iOffset  = 0;
        int iLength = 0;
        byte[] data = null;
        
        int[] regions = {64};
        
        for (int i = 0; i < regions.length; i++)
        {
            boolean    bFound = false;
            iOffset = 0;
            iLength = 0;

            // Find the region image, if exists
            for (int j = 0; j < entryVector.size(); j++)
            {
                ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
                if (entry.getRegionType() == regions[i])
                {
                    images.add(entry);
                    // There is no break here, unlike most builders, so the last region 64 entry
                    // whose swap and card type equals iMPICardType supplies the offset and size.
                    if (iMPICardType == entry.getSwapAndCardType())
                    {
                        bFound = true;
                        iLength = entry.getRegionSize();
                        iOffset = entry.getRegionOffset();
                    }
                }
            }
    
            // If exists, copy to the image buffer
            if (bFound == false)
                return null;
            if (regions[i] == 64)
            {
                // A 65536-byte buffer, allocated only once a matching entry exists.
                data = new byte[64*1024];
                GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
            }
        }
        return data;
    }
    
    /**
     * buildNICMPIConfigImage
     * builds the NIC MPI config image for the MPI config card type;
     * return .  the image, or null if no matching region exists
     */
    public byte[] buildNICMPIConfigImage()
    {
        Vector images = new Vector();
        int iOffset  = 0;
        int iLength = 0;
        byte[] data = null;
        
        int[] regions = {65};
        
        for (int i = 0; i < regions.length; i++)
        {
            boolean    bFound = false;
            iOffset = 0;
            iLength = 0;

            // Find the region image, if exists
            for (int j = 0; j < entryVector.size(); j++)
            {
                ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
                if (entry.getRegionType() == regions[i])
                {
                    images.add(entry);
                    // Same selection rule as buildNICMPIImage but compared with
                    // iMPIConfigCardType; the last matching region 65 entry wins.
                    if (iMPIConfigCardType == entry.getSwapAndCardType())
                    {
                        bFound = true;
                        iLength = entry.getRegionSize();
                        iOffset = entry.getRegionOffset();
                    }
                }
            }
    
            // If exists, copy to the image buffer
            if (bFound == false)
                return null;
            if (regions[i] == 65)
            {
                data = new byte[64*1024];
                GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
            }
        }
        return data;
    }
    
    public byte[] buildNICEDCImage()
    {
        int iOffset  = 0;
        int iLength = 0;
        boolean    bFound = false;
        byte[] data = null;
        
        int[] regions = {69};
        
        for (int i = 0; i < regions.length; i++)
        {
            bFound = false;
            iOffset = 0;
            iLength = 0;

            // Find the region image, if exists
            for (int j = 0; j < entryVector.size(); j++)
            {
                ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
                if (entry.getRegionType() == regions[i])
                {
                    bFound = true;
                    iLength = entry.getRegionSize();
                    iOffset = entry.getRegionOffset();
                    break;
                }
            }
    
            // If exists, copy to the image buffer
            if (bFound == false)
                return null;
            
            if (regions[i] == 69)
            {
                // A 131072-byte buffer, allocated only after region 69 is found.
                data = new byte[128*1024];
                GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
            }
        }
        return data;
    }
    
    public byte[] buildFCTrunkingPEPFWImage()
    {
        // 1024*1024/8 is 131072 bytes, allocated before the search.
        byte[] data = new byte[1024*1024/8];
        int iOffset  = 0;
        int iLength = 0;
        boolean    bFound = false;
        FW fw;
        
        int[] regions = {103};
        
        for (int i = 0; i < regions.length; i++)
        {
            bFound = false;
            iOffset = 0;
            iLength = 0;

            // Find the region image, if exists
            for (int j = 0; j < entryVector.size(); j++)
            {
                ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
                if (entry.getRegionType() == regions[i])
                {
                    bFound = true;
                    iLength = entry.getRegionSize();
                    iOffset = entry.getRegionOffset();
                    break;
                }
            }
    
            // If exists, copy to the image buffer
            if (bFound == false)
                return null;
            
            if (regions[i] == 103)
            {
                GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
                // The copied buffer is then checked by FW.validate; any nonzero status makes the
                // method return null, the same result as a missing region.
                fw = new FW(m_Adapter, data);
                int FWValidateRetStatus  = fw.validate();
                if(FWValidateRetStatus != 0)
                {
                    data = null;// mark that we have no good Trunking PEP firmware
                }
            }
        }
        return data;
    }
    
    
    public byte[] buildFCPEPFWImage()
    {
        byte[] data = new byte[1024*1024/8];
        int iOffset  = 0;
        int iLength = 0;
        boolean    bFound = false;
                
        int[] regions = {209};
        
        for (int i = 0; i < regions.length; i++)
        {
            bFound = false;
            iOffset = 0;
            iLength = 0;

            // Find the region image, if exists
            for (int j = 0; j < entryVector.size(); j++)
            {
                ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
                // Both the region type and the card type must match, so a region 209 entry of
                // another card type is passed over.
                if (entry.getRegionType() == regions[i] && iPepCardType == entry.getSwapAndCardType()) // use PEP card type
                {
                    bFound = true;
                    iLength = entry.getRegionSize();
                    iOffset = entry.getRegionOffset();
                    break;
                }
            }
    
            // If exists, copy to the image buffer
            if (bFound == false)
                return null;
            
            if (regions[i] == 209)
            {
                GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
            }
        }
        return data;
    }
    
    public byte[] buildFCMPIFWImage()
    {
        byte[] data = null;
        
        AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID(
                                                                        m_Adapter.getSubSystemDeviceID(),
                                                                        m_Adapter.getSubSystemVendorID());
        // The buffer size depends on the subsystem record: 2*1024*1024/8 = 262144 bytes when
        // isOnly32Gon64GFCOnlyHBA or is64GFCOnlyHBA is true, otherwise 512*1024/8 = 65536 bytes,
        // which includes the case where no record is found.
        if (adapterSubSystemID != null &&
            (adapterSubSystemID.isOnly32Gon64GFCOnlyHBA() || adapterSubSystemID.is64GFCOnlyHBA()))
            data = new byte[2 * 1024 * 1024 / 8];            
        else
            data = new byte[512 * 1024 / 8];
        
        int iOffset  = 0;
        int iLength = 0;
        boolean    bFound = false;
                
        int[] regions = {211};
        
        for (int i = 0; i < regions.length; i++)
        {
            bFound = false;
            iOffset = 0;
            iLength = 0;

            // Find the region image, if exists
            for (int j = 0; j < entryVector.size(); j++)
            {
                ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
                if (entry.getRegionType() == regions[i])
                {
                    bFound = true;
                    iLength = entry.getRegionSize();
                    iOffset = entry.getRegionOffset();
                    break;
                }
            }
    
            // If exists, copy to the image buffer
            if (bFound == false)
                return null;
            
            if (regions[i] == 211)
            {
                GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
                // Same rule as the trunking PEP builder: a nonzero FW.validate status returns
                // null.
                FW fw = new FW(m_Adapter, data);
                int FWValidateRetStatus  = fw.validate();
                if(FWValidateRetStatus != 0)
                {
                    data = null;// mark that we have no good MPI firmware
                }
            }
        }
        return data;
    }

    /**
     * validateFCAdapter verifies that the subsystemid of the adapter is supported by this image.
     * 
     * @param adapter  Qlapi Adapter
     * 
     * @returns boolean  true if adapter is supported or false if not supported
     */
    public boolean validateFCAdapter(Adapter adapter)
    {
        int adapterSSVID = adapter.getSubSystemVendorID();
        int adapterSSDID = adapter.getSubSystemDeviceID();
        int iDid = 0;
        int iSwapCardType = 0;
        boolean bFoundDid = false;
        boolean bFoundMatch = true; 
        boolean bFound = false;        
        // Index of the matched substring in the ISP string; it stays -1 only when no pattern
        // matches, and then the substring step below is not reached.
        int iStartIndex = -1;                
        
        int[] regions = {7, 1};
        
        AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID( 
                                                                        adapter.getSubSystemDeviceID(),
                                                                        adapter.getSubSystemVendorID());
        if (adapterSubSystemID != null)
        {
            String ISPString = adapterSubSystemID.getISP();
            // Any of these patterns anywhere in the ISP string enables the check; with none of
            // them, or with no subsystem record, the method returns false.
            if( ISPString.indexOf("8001") != -1 || 
                ISPString.indexOf("2071") != -1 ||
                ISPString.indexOf("2171") != -1 ||
                ISPString.indexOf("2261") != -1 ||
                ISPString.indexOf("2271") != -1 ||
                ISPString.indexOf("2371") != -1 ||
                ISPString.indexOf("2871") != -1 ||
                ISPString.indexOf("2A61") != -1 ||
                ISPString.indexOf("2089") != -1 ||
                ISPString.indexOf("2189") != -1 ||
                ISPString.indexOf("2289") != -1 ||
                ISPString.indexOf("2389") != -1 ||
                ISPString.indexOf("2081") != -1 ||
                ISPString.indexOf("2181") != -1 ||
                ISPString.indexOf("2281") != -1 ||
                ISPString.indexOf("2381") != -1)
            {
                // The tests repeat in the same order, so when several patterns occur, the first
                // one in this list is chosen, not the first one in the string.
                if(ISPString.indexOf("8001") != -1)    
                    iStartIndex = ISPString.indexOf("8001");
                else if( ISPString.indexOf("2071") != -1 )
                     iStartIndex = ISPString.indexOf("2071");
                else if( ISPString.indexOf("2171") != -1 )
                     iStartIndex = ISPString.indexOf("2171");
                else if( ISPString.indexOf("2261") != -1 )
                     iStartIndex = ISPString.indexOf("2261");
                else if( ISPString.indexOf("2271") != -1 )
                     iStartIndex = ISPString.indexOf("2271");
                else if( ISPString.indexOf("2371") != -1 )
                     iStartIndex = ISPString.indexOf("2371");
                else if( ISPString.indexOf("2871") != -1 )
                     iStartIndex = ISPString.indexOf("2871");
                else if( ISPString.indexOf("2A61") != -1 )
                     iStartIndex = ISPString.indexOf("2A61");
                else if( ISPString.indexOf("2089") != -1 )
                     iStartIndex = ISPString.indexOf("2089");
                else if( ISPString.indexOf("2189") != -1 )
                     iStartIndex = ISPString.indexOf("2189");
                else if( ISPString.indexOf("2289") != -1 )
                     iStartIndex = ISPString.indexOf("2289");
                else if( ISPString.indexOf("2389") != -1 )
                     iStartIndex = ISPString.indexOf("2389");
                else if( ISPString.indexOf("2081") != -1 )
                     iStartIndex = ISPString.indexOf("2081");
                else if( ISPString.indexOf("2181") != -1 )
                     iStartIndex = ISPString.indexOf("2181");
                else if( ISPString.indexOf("2281") != -1 )
                     iStartIndex = ISPString.indexOf("2281");
                else if( ISPString.indexOf("2381") != -1 )
                     iStartIndex = ISPString.indexOf("2381");                
                
                // Everything from the match to the end of the string is parsed as hex; for
                // example, an ISP string ending in "2071" gives 0x2071 = 8305, and trailing
                // non-hex characters throw NumberFormatException.
                String DIDString = ISPString.substring(iStartIndex,ISPString.length());
                iDid = Integer.parseInt(DIDString,16);
                bFoundDid = true;
            }
        }// finish getting iDid        
        if (bFoundDid)
        {
            // Region 7 and region 1 must both pass; the method returns true only after every
            // region finds a matching card-type entry.
            for (int i = 0; i < regions.length; i++)
            {
                bFound = false;
    
                // Find the region swap and card type of the image, if exists
                for (int j = 0; j < entryVector.size(); j++)
                {
                    ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
                    // Only the first entry of each region supplies the card type.
                    if (entry.getRegionType() == regions[i])
                    {
                        bFound = true;
                        iSwapCardType = entry.getSwapAndCardType();
                        break;
                    }
                }
                if (bFound == false)
                    return false;
                                        
                ILTCTEntryHeader ctEntryHeader = null;                                                
                boolean bFoundCTHeader = false;
                for (int j = 0; j < ctEntryHeaderVector.size(); j++)
                {
                    ctEntryHeader = (ILTCTEntryHeader)ctEntryHeaderVector.elementAt(j);
                    // Card type 0 matches only a header whose list is 0; any other card type
                    // matches on a shared bit, so 0x05 against list 0x04 gives 0x04, a match,
                    // while 0x05 against 0x02 gives 0.
                    if(iSwapCardType == 0 && ctEntryHeader.getListForCardType() == 0)
                    {
                        bFoundCTHeader = true;
                        break;
                    }
                    else if ((iSwapCardType & ctEntryHeader.getListForCardType()) != 0)
                    {
                        bFoundCTHeader = true;
                        break;
                    }
                }
                if (bFoundCTHeader == false)
                    return false;
    
                // The first matching header is used even if a later header would also match.
                Vector ctEntryVector = (Vector)ctEntryHashMap.get(ctEntryHeader);
            
                // When the list is missing or empty, bFoundMatch keeps its value from the previous
                // region, which is true for the first region.
                if (ctEntryVector != null)
                {
                    for (int j = 0; j < ctEntryVector.size(); j++)
                    {
                        bFoundMatch = true; 
                        ILTCTEntry ctEntry = (ILTCTEntry)ctEntryVector.elementAt(j);
                        // The device ID must equal iDid exactly, while 0xFFFF in either subsystem
                        // field of an entry matches any adapter value.
                        if (iDid != ctEntry.getDeviceID())
                            bFoundMatch = false;
    
                        if (adapterSSVID != ctEntry.getSubSystemVendorID() && 
                            ctEntry.getSubSystemVendorID() != 0xFFFF)
                            bFoundMatch = false;
    
                        if (adapterSSDID != ctEntry.getSubSystemDeviceID() &&
                            ctEntry.getSubSystemDeviceID() != 0xFFFF)
                            bFoundMatch = false;
                        
                        if(bFoundMatch)
                        {
                            break;
                        }
                    }
                }            
                
                if(bFoundMatch == false)
                    return false;
                
            }
            return true;
        }// finish true bFoundDid
        else
            return false;
    }
    
    /**
     * validateEthernetAdapter verifies that the subsystemid of the adapter is supported by this image.
     * 
     * @param adapter  Qlapi Adapter
     * 
     * @returns boolean  true if adapter is supported or false if not supported
     */
    public boolean validateEthernetAdapter(Adapter adapter)
    {
        int adapterSSVID = adapter.getSubSystemVendorID();
        int adapterSSDID = adapter.getSubSystemDeviceID();
        int iFCDid = 0;
        int iETHDid = 0;
        int iSwapCardType = 0;
        boolean bFoundDid = false;
        boolean bFoundMatch = true; 
        boolean bFound = false;        
        
        // Stays null only when no subsystem record is found; in that case bFoundDid is false, so
        // the region loop never reads it.
        int[] regions = null;
        
        AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID( 
                                                                        adapter.getSubSystemDeviceID(),
                                                                        adapter.getSubSystemVendorID());
        if (adapterSubSystemID != null)
        {
            // Region 69 joins the list only for adapters whose record reports EDC update support.
            if (adapterSubSystemID.isEDCUpdateSupported())
            {
                int[] tmpRegions = {46, 64, 65, 69};
                regions = tmpRegions;
            }
            else
            {
                int[] tmpRegions = {46, 64, 65};
                regions = tmpRegions;
            }
            
            String ISPString = adapterSubSystemID.getISP();
            {
                // Either ID may be found on its own; either one sets bFoundDid, and the one not
                // found stays 0.
                if(ISPString.indexOf("8001") != -1)    
                {
                    int iStartIndex = ISPString.indexOf("8001");
                    String DIDString = ISPString.substring(iStartIndex,ISPString.length());
                    // Parsed the same way as in validateFCAdapter: the text from the match to the
                    // end of the string is read as hex.
                    iFCDid = Integer.parseInt(DIDString,16);
                    bFoundDid = true;
                }
            }
            
            ISPString = adapterSubSystemID.getISP();
            {
                if(ISPString.indexOf("8000") != -1)    
                {
                    int iStartIndex = ISPString.indexOf("8000");
                    String DIDString = ISPString.substring(iStartIndex,ISPString.length());
                    iETHDid = Integer.parseInt(DIDString,16);
                    bFoundDid = true;
                }
            }            
        }
        
        if (bFoundDid)
        {
            for (int i = 0; i < regions.length; i++)
            {
                int iSwapCardTypeIndex = 0;
                // Room for 32 card types per region; a region with more entries throws
                // ArrayIndexOutOfBoundsException.
                int iSwapCardTypeArray[] = new int[32]; 
                bFound = false;
    
                // Collect the swap and card types of every entry of this region
                for (int j = 0; j < entryVector.size(); j++)
                {
                    ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
                    if (entry.getRegionType() == regions[i])
                    {
                        bFound = true;
                        iSwapCardTypeArray[iSwapCardTypeIndex] = entry.getSwapAndCardType();
                        iSwapCardTypeIndex++;
                    }
                }
                if (bFound == false)
                {
                    // Regions 46 and 65 may be absent and are skipped; a missing region 64 or 69
                    // fails the whole check.
                    if(regions[i] == 46 || 
                       regions[i] == 65)
                    {
                        continue;
                    }
                    else
                    {
                        return false;//Cannot find the corresponding flash region in the ILT
                    }
                }
                
                boolean bFoundCTHeader = false;
                Vector ctEntryHeaderVectorAux = new Vector(); 
                Vector ctEntryHeaderVectorAuxCardType = new Vector(); 
                
                for (int j = 0; j < ctEntryHeaderVector.size(); j++)
                {
                    ILTCTEntryHeader ctEntryHeader = (ILTCTEntryHeader)ctEntryHeaderVector.elementAt(j);
                    // A header is paired with each collected card type it matches, so one header
                    // can appear several times in the two parallel vectors, once per card type.
                    for(int j1 = 0; j1 < iSwapCardTypeIndex; j1++)
                    {
                        iSwapCardType = iSwapCardTypeArray[j1];
                        if(iSwapCardType == ctEntryHeader.getListForCardType())
                        {
                            bFoundCTHeader = true;
                            ctEntryHeaderVectorAux.add(ctEntryHeader);
                            ctEntryHeaderVectorAuxCardType.add(new Integer(iSwapCardType));
                            continue;
                        }
                        else if ((iSwapCardType & (ctEntryHeader.getListForCardType() & 0x07)) > 0)
                        {
                            bFoundCTHeader = true;
                            ctEntryHeaderVectorAux.add(ctEntryHeader);
                            ctEntryHeaderVectorAuxCardType.add(new Integer(iSwapCardType));
                            continue;
                        }
                    }
                }
                
                if (bFoundCTHeader == false)
                    return false;                
    
                // Pairs are tried in the order they were collected; the first pair whose list
                // holds a matching entry decides, and the outer loop stops there.
                for (int k = 0; k < ctEntryHeaderVectorAux.size(); k++)
                {
                    ILTCTEntryHeader ctEntryHeader = (ILTCTEntryHeader)ctEntryHeaderVectorAux.elementAt(k);
                    Integer swapCardTypeInteger = (Integer)ctEntryHeaderVectorAuxCardType.elementAt(k);

                    // Never null here, because every header in the aux vector came from
                    // ctEntryHeaderVector and the constructor put each of those into the map.
                    Vector ctEntryVector = (Vector)ctEntryHashMap.get(ctEntryHeader);
                
                    for (int j2 = 0; j2 < ctEntryVector.size(); j2++)
                    {
                        bFoundMatch = true; 
                        ILTCTEntry ctEntry = (ILTCTEntry)ctEntryVector.elementAt(j2);
                        // An entry matches if its device ID equals either the FC ID or the
                        // Ethernet ID.
                        if (iFCDid != ctEntry.getDeviceID() &&
                            iETHDid != ctEntry.getDeviceID())
                            bFoundMatch = false;

                        if (adapterSSVID != ctEntry.getSubSystemVendorID() && 
                            ctEntry.getSubSystemVendorID() != 0xFFFF)
                            bFoundMatch = false;

                        if (adapterSSDID != ctEntry.getSubSystemDeviceID() &&
                            ctEntry.getSubSystemDeviceID() != 0xFFFF)
                            bFoundMatch = false;
                        
                        if(bFoundMatch)
                        {
                            // For regions 64 and 65, the card type of the matching pair is stored
                            // for the NIC MPI builders to select by; the assignment unboxes the
                            // Integer.
                            if(regions[i] == 64)
                            {
                                iMPICardType  = swapCardTypeInteger;
                            } 
                            if(regions[i] == 65)
                            {
                                iMPIConfigCardType  = swapCardTypeInteger;
                            }
                            break;
                        }
                    }// for j2
                    if(bFoundMatch )
                        break;
                }
                
                if(bFoundMatch == false)
                    return false;
                
            }
            return true;
        }// finish true bFoundDid
        else
            return false;
    }
    
    /** 
     * This method calculates a 16-bit checksum on the buffer
     * 
     * @param  byte[] buffer to be checksum on
     * 
     * @return 16-bit checksum on the buffer
     */
    public int calculateChecksum(byte[] buffer, int byteBufLen)
    {
        int iValue;
        int checksum = 0;
        int realchecksum = 0;

        // Reads little-endian 16-bit words and stops before the last two bytes; for example, bytes
        // 01 02 03 04 with length 6 sum to 0x0201 + 0x0403 = 0x0604.
        for (int i = 0; i < byteBufLen - 2; i = i + 2)
        {
            iValue = (buffer[i]  & 0xff) |
                     ((buffer[i+1]  & 0xff) << 8) ;
            checksum = checksum + (iValue & 0xFFFF);
        }
        realchecksum = (checksum & 0xFFFF);
        // Two's complement negation kept to 16 bits: 0x0604 becomes 0x10000 - 0x0604 = 0xF9FC, and
        // a sum of 0 stays 0.
        realchecksum = (~realchecksum) + 1;
        realchecksum = (realchecksum & 0xFFFF);
        return realchecksum;
    }
    
    /** 
     * This method sums the 16-bit words of the buffer; the sum is not
     * checked, so it always returns true
     * 
     * @param byte[]   buffer to be checksum on
     *        int      length of the buffer in bytes
     */
    public boolean validateChecksum(byte[] buffer, int byteBufLen)
    {
        int iValue;
        int checksum = 0;
        // Unlike calculateChecksum, this sum includes the final two bytes within byteBufLen.
        for (int i = 0; i < byteBufLen; i = i + 2)
        {
            iValue = (buffer[i]  & 0xff) |
                     ((buffer[i+1]  & 0xff) << 8) ;
            if ((i + 2) < byteBufLen)
                 checksum = checksum + (iValue & 0xFFFF);
            else
                 checksum = checksum + (iValue & 0xFFFF);
        }
        // The constructor's checksum step passes whenever this loop completes; a byteBufLen past
        // the end of the buffer throws ArrayIndexOutOfBoundsException instead.
        return true;
    }
    
}
