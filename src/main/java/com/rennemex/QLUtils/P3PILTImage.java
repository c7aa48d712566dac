/*
 * Pulls typed regions out of an image layout table and checks whether the table fits a given
 * adapter. The inherited entryVector lists regions by type, offset, size, chip revision and
 * swap-and-card type. Each build method scans it for the first entry of its region type, and for
 * some methods also a matching chip revision. It then bounds-checks the entry and copies that
 * slice of m_Data into a zero-filled buffer, and some builds then run a validator on the result.
 * The two validate methods take a device ID from the adapter's subsystem ISP string and match it
 * against the card-type lists in ctEntryHeaderVector and ctEntryHashMap. validateEthernetAdapter
 * also stores the card type that buildCRBInitImage filters on, so it must run first for that build
 * to pick the intended entry.
 */
package com.rennemex.QLUtils;

import java.util.Vector;

/**
 * P3PILT - Image Layout Table used by Pegasus 3+ class of Adapters
 */
public class P3PILTImage extends ILTImage
{
   /**
    * Chip version of the adapter given to the constructor. In the builds that filter by revision,
    * an entry whose chip revision is 0 matches any chip; any other entry must equal this value.
    * The validate methods read the version again from the adapter they are passed instead of using
    * this field.
    */
   int m_ChipRevision = 0;
   /**
    * Stays 0 until validateEthernetAdapter finds a matching table entry for region type 0x70.
    * buildCRBInitImage selects its entry by this value. The superclass constructor sets it, so it
    * has no initialiser, which would run after that and reset it.
    */
   int iCRBInitCardType;
   /**
    * Shared error log from ErrorLogging.instance(). Several failure paths write a message with
    * setLastError before returning null or false, and that message is the only record of why.
    */
   private ErrorLogging m_ErrorLogging = null;

   //----------------------------------------------------------------------
   // FUNCTION: P3PILTImage
   //      Constructor that takes a pointer to the ILT data stream
   //----------------------------------------------------------------------
   public P3PILTImage(Adapter adapter, byte[] data, int iDataOffset)
   {
      // Java runs the superclass constructor before the assignments below, so nothing done there
      // can see m_ChipRevision or m_ErrorLogging set yet.
      super(adapter, data, iDataOffset);
      m_ChipRevision = adapter.getChipVersion();
      m_ErrorLogging = ErrorLogging.instance();
   }

   //----------------------------------------------------------------------
   // FUNCTION: isRegionInBounds
   //      Verifies that a region described by the ILT lies within the
   //    image data and fits into the destination buffer.
   //----------------------------------------------------------------------
   private boolean isRegionInBounds(int iOffset, int iLength, byte[] dest)
   {
      // Checks the source slice and the destination capacity together. The end test is written as
      // iOffset <= m_Data.length - iLength, not iOffset + iLength <= m_Data.length, so a large
      // offset cannot overflow int and wrap negative. Example: m_Data of 0x1500 bytes, offset
      // 0x1000 and length 0x800 gives 0x1000 <= 0xD00, which is false, so the caller returns null.
      // A zero length at offset m_Data.length passes.
      return m_Data != null && dest != null && iOffset >= 0 && iLength >= 0 &&
             iOffset <= m_Data.length - iLength && iLength <= dest.length;
   }

   //----------------------------------------------------------------------
   // FUNCTION: validateSupportedITLVersion
   //      Verifies that this class is capable of handling the version of
   //    the ILTHeader passed to this method.
   //
   // overriddden from ILTImage
   //----------------------------------------------------------------------
   @Override
   public boolean validateSupportedITLVersion(ILTHeader header)
   {
      // Accepts every table version up to 2, including 0; a version of 3 or higher makes this
      // class decline the table.
      if(header.getTableVersion() <= 2)
         return true;
      else
         return false;
   }

   //----------------------------------------------------------------------
   // FUNCTION: buildFWImage
   //      Builds and returns a P3Image when given the portion of the ILT
   //    Binary Data that contains the P3Image.
   //----------------------------------------------------------------------
   public byte[] buildFWImage()
   {
      byte[] data;
      // The subsystem lookup decides both the buffer size and the region type. A null result, for
      // an adapter not in the subsystem table, gives the default 0x200000 buffer and no
      // isHelgaFCoEHBA override.
      AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID(
    		  m_Adapter.getSubSystemDeviceID(), m_Adapter.getSubSystemVendorID());
      if(adapterSubSystemID != null && adapterSubSystemID.isHelgaFCoEHBA())
         data = new byte[0x280000];
      else
         data = new byte[0x200000];

      // Region type 0x74 is the default. It becomes 0x97 when the constructor-time chip version
      // exceeds 0x54 or when isHelgaFCoEHBA is true, and either condition alone is enough.
      // Example: chip version 0x55 on an unlisted adapter selects 0x97, while 0x54 keeps 0x74.
      int regions[] = new int[] {0x74};
      if(m_ChipRevision > 0x54)
         regions[0] = 0x97;
      if(adapterSubSystemID != null && adapterSubSystemID.isHelgaFCoEHBA())
         regions[0] = 0x97;
      // The loop is written for several region types, but the array holds one, so the single pass
      // copies to offset 0 of the buffer.
      for(int i = 0; i < regions.length; i++)
      {
         boolean bFound = false;
         int iOffset = 0;
         int iLength = 0;

         // Verify that the region is available
         for(int j = 0; j < entryVector.size(); j++)
         {
            ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
            // Takes the first entry of the wanted type whose chip revision is 0 or equals
            // m_ChipRevision. Later entries that would also qualify are ignored, so table order
            // decides which one wins.
            if(entry.getRegionType() == regions[i] &&
               (entry.getChipRevision() == 0 ||
                entry.getChipRevision() == m_ChipRevision))
            {
               bFound = true;
               iLength = entry.getRegionSize();
               iOffset = entry.getRegionOffset();
               break;
            }
         }
         
         if(!bFound)
         {
            return null;
         }
         // Rejects a region larger than the buffer or one that runs past m_Data, so the copy below
         // stays inside both arrays. Bytes past iLength stay zero in the returned buffer.
         if(!isRegionInBounds(iOffset, iLength, data))
         {
            return null;
         }
         GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
      }
      return data;
   }

   //----------------------------------------------------------------------
   // FUNCTION: buildCRBInitImage
   //      Builds and returns a CRB_INIT Image when given the portion of the ILT
   //    Binary Data that contains the P3Image.
   //----------------------------------------------------------------------
   public byte[] buildCRBInitImage()
   {
      // Fixed 0x4000-byte buffer; a CRB init region longer than that fails isRegionInBounds and
      // the method returns null.
      byte[] data = new byte[0x4000];

      int regions[] = new int[] {0x70};
      for(int i = 0; i < regions.length; i++)
      {
         boolean bFound = false;
         int iOffset = 0;
         int iLength = 0;

         // Verify that the region is available
         for(int j = 0; j < entryVector.size(); j++)
         {
            ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
            // Besides type and chip revision, the entry's swap-and-card type must equal
            // iCRBInitCardType exactly. There is no masking here, unlike the card-type header test
            // in validateEthernetAdapter.
            if(entry.getRegionType() == regions[i] &&
               (entry.getChipRevision() == 0 ||
                entry.getChipRevision() == m_ChipRevision) &&
               iCRBInitCardType == entry.getSwapAndCardType())
            {
               bFound = true;
               iLength = entry.getRegionSize();
               iOffset = entry.getRegionOffset();
               break;
            }
         }
         
         if(!bFound)
         {
            return null;
         }

         // Always true for the single type listed; it ties the copy to region 0x70.
         if(regions[i] == 0x70)
         {
           if(!isRegionInBounds(iOffset, iLength, data))
              return null;
           GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
         }
      }

      // The buffer, zero-padded past the region, goes to P3PCRBInit. Any nonzero result from
      // validate records a message and discards the image.
      P3PCRBInit crbInit = new P3PCRBInit(m_Adapter, data);
      if (crbInit.validate() != 0)
      {
         m_ErrorLogging.setLastError("Unable to validate CRBInit image ");
         data = null;
      }
      
      return data;
   }

   //----------------------------------------------------------------------
   // FUNCTION: buildPEGTuneImage
   //      Builds and returns a PegTune when given the portion of the ILT
   //    Binary Data that contains the P3PEGTune.
   //----------------------------------------------------------------------
   public byte[] buildPEGTuneImage()
   {
      byte[] data;
      AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID(
    		  m_Adapter.getSubSystemDeviceID(), m_Adapter.getSubSystemVendorID());
      // isHelgaFCoEHBA selects a 0x70000 buffer, otherwise 0x20000 is used. A 0x30000-byte region
      // therefore fits only on the first path and returns null on the second.
      if(adapterSubSystemID != null && adapterSubSystemID.isHelgaFCoEHBA())
         data = new byte[0x70000];
      else
         data = new byte[0x20000];

      int regions[] = new int[] {0x73};
      for(int i = 0; i < regions.length; i++)
      {
         boolean bFound = false;
         int iOffset = 0;
         int iLength = 0;

         // Verify that the region is available
         for(int j = 0; j < entryVector.size(); j++)
         {
            ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
            if(entry.getRegionType() == regions[i] &&
               (entry.getChipRevision() == 0 ||
                entry.getChipRevision() == m_ChipRevision))
            {
               bFound = true;
               iLength = entry.getRegionSize();
               iOffset = entry.getRegionOffset();
               break;
            }
         }
         
         if(!bFound)
         {
            return null;
         }

         if(regions[i] == 0x73)
         {
            if(!isRegionInBounds(iOffset, iLength, data))
               return null;
            GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
         }
      }

      // The validator follows the same test used for the buffer size: HildaPEGTune when
      // isHelgaFCoEHBA is true, P3PPEGTune otherwise. Only the second path records a message on
      // failure, so a null from the first leaves the last error as it was.
      if(adapterSubSystemID != null && adapterSubSystemID.isHelgaFCoEHBA())
      {
         HildaPEGTune pegTune = new HildaPEGTune(m_Adapter, data);
         if (pegTune.validate() != 0)
            data = null;
      }
      else
      {
         P3PPEGTune pegTune = new P3PPEGTune(m_Adapter, data);
         if (pegTune.validate() != 0)
         {
            m_ErrorLogging.setLastError("Unable to validate PegTune image ");
            data = null;
         }
      }
      return data;
   }

   //----------------------------------------------------------------------
   // FUNCTION: buildBootLoaderImage
   //      Builds and returns the BootLoader ISP
   //----------------------------------------------------------------------
   public byte[] buildBootLoaderImage()
   {
      byte[] data = null;
      int regions[] = new int[] {0x72};
      for(int i = 0; i < regions.length; i++)
      {
         boolean bFound = false;
         int iOffset = 0;
         int iLength = 0;

         // Verify that the region is available
         for(int j = 0; j < entryVector.size(); j++)
         {
            ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
            // Same first-match rule as the firmware build: region 0x72 with chip revision 0 or
            // equal to m_ChipRevision.
            if(entry.getRegionType() == regions[i] &&
               (entry.getChipRevision() == 0 ||
                entry.getChipRevision() == m_ChipRevision))
            {
               bFound = true;
               iLength = entry.getRegionSize();
               iOffset = entry.getRegionOffset();
      			break;
            }
         }  
         
         // The buffer takes the matched entry's own size, so for any non-negative iLength the
         // destination half of isRegionInBounds holds and only the source range is really tested.
         // A size-0 entry, or no entry at all, gets a 0x20000 buffer. The no-entry case returns
         // null just below, while a size-0 entry copies nothing and passes the empty buffer to the
         // validator.
         if(iLength > 0)
      		data = new byte[iLength];
         else
         	data = new byte[0x20000];

         if(!bFound)
         {
            return null;
         }

         if(regions[i] == 0x72)
         {
            if(!isRegionInBounds(iOffset, iLength, data))
               return null;
            GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
         }
      }

      P3PBootLoader pegBootLoader;
     	pegBootLoader = new P3PBootLoader(m_Adapter, data);

      // P3PBootLoader validation decides the result; a nonzero code records a message and returns
      // null instead of the copied bytes.
      if (pegBootLoader.validate() != 0)
      {
         m_ErrorLogging.setLastError("Unable to validate BootLoader image ");
         data = null;
      }  

      return data;
   }

   //----------------------------------------------------------------------
   // FUNCTION: buildBootCode0Image
   //      Builds and returns the BootCode0 ISP. Used to initialize the PCI
   //    hardware only.
   //----------------------------------------------------------------------
   public byte[] buildBootCode0Image()
   {
      // 0x10000-byte buffer; a region 0x78 entry longer than that yields null.
      byte[] data = new byte[0x10000];

      int regions[] = new int[] {0x78};
      for(int i = 0; i < regions.length; i++)
      {
         boolean bFound = false;
         int iOffset = 0;
         int iLength = 0;

         // Verify that the region is available
         for(int j = 0; j < entryVector.size(); j++)
         {
            ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
            // Matches on region type alone and never consults the chip revision, so the first 0x78
            // entry in table order is used whatever chip the adapter has.
            if(entry.getRegionType() == regions[i])
            {
               bFound = true;
               iLength = entry.getRegionSize();
               iOffset = entry.getRegionOffset();
               break;
            }
         }
         
         if(!bFound)
         {
            return null;
         }

         if(regions[i] == 0x78)
         {
           if(!isRegionInBounds(iOffset, iLength, data))
              return null;
           GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
         }
      }

      // Returned with no content validation, unlike the CRB init, PEG tune and boot loader images.
      return data;
   }

   //----------------------------------------------------------------------
   // FUNCTION: buildFCBootCodeImage
   //      Builds and returns the BootCode region that contains the entire
   //    FC boot code
   //----------------------------------------------------------------------
   public byte[] buildFCBootCodeImage()
   {
      byte[] data = new byte[0x40000];

      int regions[] = new int[1];
      // iRegion is given the same value as regions[0] in both branches below, so the copy test
      // inside the loop always succeeds once an entry is found.
      int iRegion = 0x07;
      AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID(m_Adapter.getSubSystemDeviceID(),
                                                      m_Adapter.getSubSystemVendorID());
      // isHelgaFCoEHBA switches the region type from 0x07 to 0xA2. An adapter absent from the
      // subsystem table keeps 0x07.
      if(adapterSubSystemID != null && adapterSubSystemID.isHelgaFCoEHBA())
      {
         //ADDR_FCOE_BOOT_CODE in Helga 
         regions[0] = 0xA2;
         iRegion = 0xA2;
      }
      else
         regions[0] = 0x07;
      for(int i = 0; i < regions.length; i++)
      {
         boolean bFound = false;
         int iOffset = 0;
         int iLength = 0;

         // Verify that the region is available
         for(int j = 0; j < entryVector.size(); j++)
         {
            ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
            // As in the boot code 0 build, only the region type is matched and the first entry in
            // table order wins.
            if(entry.getRegionType() == regions[i])
            {
               bFound = true;
               iLength = entry.getRegionSize();
               iOffset = entry.getRegionOffset();
               break;
            }
         }
         
         if(!bFound)
         {
            return null;
         }

         if(regions[i] == iRegion)
         {
           if(!isRegionInBounds(iOffset, iLength, data))
              return null;
           GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
         }
      }

      return data;
   }

   //----------------------------------------------------------------------
   // FUNCTION: buildiSCSIBootCodeImage
   //      Builds and returns the BootCode region that contains the entire
   //    iSCSI boot code
   //----------------------------------------------------------------------
   public byte[] buildiSCSIBootCodeImage()
   {
      // Same 0x40000 buffer and first-match, revision-blind lookup as the FC boot code build, for
      // region type 0x4F. A region over 0x40000 bytes or outside m_Data yields null.
      byte[] data = new byte[0x40000];

      int regions[] = new int[1];
      regions[0] = 0x4F;
      for(int i = 0; i < regions.length; i++)
      {
         boolean bFound = false;
         int iOffset = 0;
         int iLength = 0;

         // Verify that the region is available
         for(int j = 0; j < entryVector.size(); j++)
         {
            ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
            if(entry.getRegionType() == regions[i])
            {
               bFound = true;
               iLength = entry.getRegionSize();
               iOffset = entry.getRegionOffset();
               break;
            }
         }
         
         if(!bFound)
         {
            return null;
         }

         if(regions[i] == 0x4F)
         {
           if(!isRegionInBounds(iOffset, iLength, data))
              return null;
           GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
         }
      }

      return data;
   }

   //----------------------------------------------------------------------
   // FUNCTION: buildNicBootCodeImage
   //      Builds and returns the BootCode region that contains the entire
   //    Nic boot code
   //----------------------------------------------------------------------
   public byte[] buildNicBootCodeImage()
   {
      // Region type 0x2E, otherwise the same as the iSCSI build: first entry of that type, no chip
      // filter and no validator.
      byte[] data = new byte[0x40000];

      int regions[] = new int[1];
      regions[0] = 0x2E;
      for(int i = 0; i < regions.length; i++)
      {
         boolean bFound = false;
         int iOffset = 0;
         int iLength = 0;

         // Verify that the region is available
         for(int j = 0; j < entryVector.size(); j++)
         {
            ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
            if(entry.getRegionType() == regions[i])
            {
               bFound = true;
               iLength = entry.getRegionSize();
               iOffset = entry.getRegionOffset();
               break;
            }
         }
         
         if(!bFound)
         {
            return null;
         }

         if(regions[i] == 0x2E)
         {
           if(!isRegionInBounds(iOffset, iLength, data))
              return null;
           GeneralUtils.ArrayCopy(m_Data, iOffset, data, 0, iLength);
         }
      }

      return data;
   }

   //----------------------------------------------------------------------
   // FUNCTION: validateFCAdapter
   //      Function to validate compatible adapter.
   //----------------------------------------------------------------------
   @Override
   public boolean validateFCAdapter(Adapter adapter)
   {
      // These subsystem IDs are compared later with each card-type entry, where 0xFFFF in the
      // entry's field accepts any adapter value.
      int adapterSSVID = adapter.getSubSystemVendorID();
      int adapterSSDID = adapter.getSubSystemDeviceID();
      int iDid = 0;
      int iETHDid = 0;
      int iSwapCardType = 0;
      boolean bFoundDid = false;
      boolean bFoundMatch = true;   
      /*------------------------------------------------------------------
       * Check for a compatible Fibre Chanel adapter
       *------------------------------------------------------------------*/
      int regions[] = new int[1];
      // The firmware region is chosen as in buildFWImage, but from the chip version of the adapter
      // passed in rather than m_ChipRevision.
      regions[0] = 0x74;
      int chipRevision = 0;
      chipRevision = adapter.getChipVersion();
      if (chipRevision > 0x54)
         regions[0] = 0x97;
      AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),
                                                     adapter.getSubSystemVendorID());
   		if(adapterSubSystemID != null && adapterSubSystemID.isHelgaFCoEHBA())
      	regions[0] = 0x97;
        //ISP string contains 3 types of part#. FC&NIC, FC, NIC
        if (adapterSubSystemID != null)
        {
            String ISPString = adapterSubSystemID.getISP();
            // Each pattern takes the text from its first occurrence to the end of the string and
            // parses it as hexadecimal. The pattern must therefore end the ISP string or be
            // followed only by hex digits, or parseInt throws NumberFormatException. Example:
            // "ISP8041" yields 0x8041.
            if (ISPString.indexOf("8021") != -1)
            {
                int iStartIndex = ISPString.indexOf("8021");
                String DIDString = ISPString.substring(iStartIndex, ISPString.length());
                iDid = Integer.parseInt(DIDString, 16);
                bFoundDid = true;
            }
            // The three patterns are tested in turn and each hit overwrites iDid. If several
            // appear, the last one tested that is present decides the value, in the order 8044,
            // then 8041, then 8021.
            if (ISPString.indexOf("8041") != -1)
            {
                int iStartIndex = ISPString.indexOf("8041");
                String DIDString = ISPString.substring(iStartIndex, ISPString.length());
                iDid = Integer.parseInt(DIDString, 16);
                bFoundDid = true;
            }
            if (ISPString.indexOf("8044") != -1)
            {
                int iStartIndex = ISPString.indexOf("8044");
                String DIDString = ISPString.substring(iStartIndex, ISPString.length());
                iDid = Integer.parseInt(DIDString, 16);
                bFoundDid = true;
            }
            // The Ethernet patterns are tried only when no earlier pattern matched, and 8040 only
            // when 8020 did not. Their result goes to iETHDid and leaves iDid at 0.
            if(!bFoundDid){
                ISPString = adapterSubSystemID.getISP();
                if ( ISPString.indexOf("8020") != -1)
                {
                    int iStartIndex = ISPString.indexOf("8020");
                    String DIDString = ISPString.substring(iStartIndex, ISPString.length());
                    iETHDid = Integer.parseInt(DIDString, 16);
                    bFoundDid = true;
                }   
            }
            if(!bFoundDid){
                ISPString = adapterSubSystemID.getISP();
                if ( ISPString.indexOf("8040") != -1)
                {
                    int iStartIndex = ISPString.indexOf("8040");
                    String DIDString = ISPString.substring(iStartIndex, ISPString.length());
                    iETHDid = Integer.parseInt(DIDString, 16);
                    bFoundDid = true;
                }   
            }
        }
        // With no recognised pattern, including an adapter absent from the subsystem table,
        // control reaches the final else and returns false without recording a message.
        if(bFoundDid)
        {
            for(int i = 0; i < regions.length; i++)
            {
                boolean bFound = false;
                
                // Verify that the region is available
                for(int j = 0; j < entryVector.size(); j++)
                {
                    ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
                    // Only the first entry of the firmware region for this chip supplies the card
                    // type; other entries of that region are not considered.
                    if(entry.getRegionType() == regions[i] &&
                       (entry.getChipRevision() == 0 ||
                       entry.getChipRevision() == chipRevision))
                    {
                        bFound = true;
                        iSwapCardType = entry.getSwapAndCardType();
                        break;
                    }
                }
                
                if(!bFound)
                {
                    m_ErrorLogging.setLastError("P3PILTImage:validateFCAdapter: could not find the specified region to check ");
                    return false;
                }
                
                boolean bFoundCTHeader = false;
                ILTCTEntryHeader ctEntryHeader = null;
                for(int j = 0; j < ctEntryHeaderVector.size(); j++)
                {
                    ctEntryHeader = (ILTCTEntryHeader)ctEntryHeaderVector.elementAt(j);
                
                    // This check needs an exact card-type match, whereas validateEthernetAdapter
                    // also accepts a header whose low three bits overlap the card type.
                    if(iSwapCardType == ctEntryHeader.getListForCardType())
                    {
                        bFoundCTHeader = true;
                        break;
                    }
                }
                
                if(!bFoundCTHeader)
                {
                    m_ErrorLogging.setLastError("P3PILTImage:validateFCAdapter: could not find the specified card type header to check ");
                    return false;
                }
                else
                {
                    // The matched header object is the key into ctEntryHashMap, which gives its
                    // list of device and subsystem entries.
                    Vector ctEntryVector = (Vector)ctEntryHashMap.get(ctEntryHeader);
                    if (ctEntryVector != null)
                    {
                        for(int j = 0; j < ctEntryVector.size(); j++)
                        {
                            // Each entry starts as a match, and any failed field clears it; the
                            // first entry that passes all three tests ends the search. Example:
                            // adapter SSVID 0x1234 against entry SSVID 0xFFFF, with equal SSDID
                            // and a device ID equal to iDid or iETHDid, is a match.
                            bFoundMatch = true;
                            ILTCTEntry ctEntry = (ILTCTEntry)ctEntryVector.elementAt(j);
                        
                            // Check this adapters Device Id
                            if(iDid != ctEntry.getDeviceID()&& iETHDid != ctEntry.getDeviceID())
                                bFoundMatch = false;

                            // Check this adapters subsystem vendor Id
                            if(adapterSSVID != ctEntry.getSubSystemVendorID() &&
                               ctEntry.getSubSystemVendorID() != 0xFFFF )
                                bFoundMatch = false;

                            // Check this adapters subsystem device Id
                            if(adapterSSDID != ctEntry.getSubSystemDeviceID() &&
                               ctEntry.getSubSystemDeviceID() != 0xFFFF)
                                bFoundMatch = false;

                            if (bFoundMatch)
                            {
                                break;
                            }
                        }
                    }

                    // A break always leaves bFoundMatch true, so a false value here means the last
                    // entry examined failed a test.
                    if (!bFoundMatch)
                    {
                        m_ErrorLogging.setLastError("P3PILTImage:validateFCAdapter: Could not find DID or SubDID or SubVID. ");
                        return false;
                    }
                }
            
            }
            return true;
        }
        else
            return false;
    }   

   //----------------------------------------------------------------------
   // FUNCTION: validateEthernetAdapter
   //      Function to validate compatible adapter.
   //----------------------------------------------------------------------
   @Override
   public boolean validateEthernetAdapter(Adapter adapter)
   {
      int adapterSSVID = adapter.getSubSystemVendorID();
      int adapterSSDID = adapter.getSubSystemDeviceID();
      int iFCDid = 0;
      int iETHDid = 0;
      boolean bFoundDid = false;
      boolean bFoundMatch = true;
      // regions stays null when the adapter is not in the subsystem table. It is then never read,
      // because bFoundDid also stays false and control goes straight to the final error.
      int regions[] = null;
      int chipRevision = 0;
      AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),
                                                     adapter.getSubSystemVendorID());

      chipRevision = adapter.getChipVersion();
      if(adapterSubSystemID != null)
      {
         // Boot loader, firmware, PEG tune and CRB init regions
         regions = new int[4];
         // Each region must pass in turn, and a failure returns at once. Region 0x70 is therefore
         // reached, and the card type stored, only after the other three succeed.
         regions[0] = 0x72;
         regions[1] = 0x74;
         regions[2] = 0x73;
         regions[3] = 0x70;
         // The firmware region is chosen as in buildFWImage, using the passed adapter's chip
         // version.
         if (chipRevision > 0x54)
            regions[1] = 0x97;
         if(adapterSubSystemID != null && adapterSubSystemID.isHelgaFCoEHBA())
            regions[1] = 0x97;
        String ISPString = adapterSubSystemID.getISP();
        // Same pattern search as validateFCAdapter, with the same last-hit-wins order and hex
        // parsing, but the FC result goes to iFCDid.
        if (ISPString.indexOf("8021") != -1)
        {
            int iStartIndex = ISPString.indexOf("8021");
            String DIDString = ISPString.substring(iStartIndex, ISPString.length());
            iFCDid = Integer.parseInt(DIDString, 16);
            bFoundDid = true;
        }
        if (ISPString.indexOf("8041") != -1)
        {
            int iStartIndex = ISPString.indexOf("8041");
            String DIDString = ISPString.substring(iStartIndex, ISPString.length());
            iFCDid = Integer.parseInt(DIDString, 16);
            bFoundDid = true;
        }
        if (ISPString.indexOf("8044") != -1)
        {
            int iStartIndex = ISPString.indexOf("8044");
            String DIDString = ISPString.substring(iStartIndex, ISPString.length());
            iFCDid = Integer.parseInt(DIDString, 16);
            bFoundDid = true;
        }
        if(!bFoundDid){
                ISPString = adapterSubSystemID.getISP();
                if ( ISPString.indexOf("8020") != -1)
                {
                    int iStartIndex = ISPString.indexOf("8020");
                    String DIDString = ISPString.substring(iStartIndex, ISPString.length());
                    iETHDid = Integer.parseInt(DIDString, 16);
                    bFoundDid = true;
                }   
            }
        if(!bFoundDid){
               ISPString = adapterSubSystemID.getISP();
               if ( ISPString.indexOf("8040") != -1)
               {
                   int iStartIndex = ISPString.indexOf("8040");
                   String DIDString = ISPString.substring(iStartIndex, ISPString.length());
                   iETHDid = Integer.parseInt(DIDString, 16);
                   bFoundDid = true;
               }   
           }
      }
      
        if(bFoundDid)
        {
            for(int i = 0; i < regions.length; i++)
            {
                // Unlike validateFCAdapter, every entry of the region for this chip adds its
                // swap-and-card type, up to the 32 slots this array holds. The list is rebuilt for
                // each region.
                int[] iSwapCardTypeArray = new int[32];
                int iSwapCardTypeIndex = 0;
                boolean bFound = false;
                
                // Verify that the region is available
                for(int j = 0; j < entryVector.size(); j++)
                {
                    ILTEntry entry = (ILTEntry)entryVector.elementAt(j);
                    if(entry.getRegionType() == regions[i] &&
                       (entry.getChipRevision() == 0 ||
                       entry.getChipRevision() == chipRevision))
                    {
                        bFound = true;
                        iSwapCardTypeArray[iSwapCardTypeIndex] = entry.getSwapAndCardType();
                        iSwapCardTypeIndex++;
                    }
                }

                if(bFound)
                {
                    boolean bFoundCTHeader = false;
                    Vector cardtypeHeaderVector = new Vector();
                    Vector cardtypeVector = new Vector();
                    ILTCTEntryHeader ctEntryHeader = null;
                    for(int j = 0; j < ctEntryHeaderVector.size(); j++)
                    {
                        ctEntryHeader = (ILTCTEntryHeader)ctEntryHeaderVector.elementAt(j);

                        for(int n=0; n<iSwapCardTypeIndex; n++)
                        {
                            int iSwapCardType = iSwapCardTypeArray[n];
                            // A header fits a card type when they are equal, or when the card type
                            // shares a bit with the header's low three bits. Example: card type
                            // 0x5 and header list 0x13 give 0x13 & 0x7 = 0x3, then 0x5 & 0x3 =
                            // 0x1, so they fit. One header can be added once for each card type
                            // that fits it.
                            if(iSwapCardType == ctEntryHeader.getListForCardType() || 
                               (iSwapCardType & (ctEntryHeader.getListForCardType()&0x7)) > 0)
                            {
                                bFoundCTHeader = true;
                                // The two vectors stay parallel, so index k pairs a header with
                                // the card type that selected it.
                                cardtypeHeaderVector.add(ctEntryHeader);
                                cardtypeVector.add(new Integer(iSwapCardType));
                            }
                        }
                    }
                    if(bFoundCTHeader)
                    {
                        Vector ctEntryVector;
                        // Pairs are tried in the order collected, and the first pair with a
                        // matching entry ends both loops.
                        for(int k=0; k<cardtypeHeaderVector.size(); k++)
                        {
                            ctEntryHeader = (ILTCTEntryHeader)cardtypeHeaderVector.elementAt(k);
                            Integer swapCardTypeInteger = (Integer)cardtypeVector.elementAt(k);
                            ctEntryVector = (Vector)ctEntryHashMap.get(ctEntryHeader);
                            for(int j = 0; j < ctEntryVector.size(); j++)
                            {
                                // Same three tests as validateFCAdapter. The device ID may equal
                                // either iFCDid or iETHDid, and 0xFFFF in an entry's subsystem
                                // field accepts any adapter value.
                                bFoundMatch = true;
                                ILTCTEntry ctEntry = (ILTCTEntry)ctEntryVector.elementAt(j);
                                
                                // Check this adapters Device Id
                                if(iFCDid != ctEntry.getDeviceID() && iETHDid != ctEntry.getDeviceID())
                                    bFoundMatch = false;
                                
                                // Check this adapters subsystem vendor Id
                                if(adapterSSVID != ctEntry.getSubSystemVendorID() &&
                                   ctEntry.getSubSystemVendorID() != 0xFFFF)
                                    bFoundMatch = false;
                                
                                // Check this adapters subsystem device Id
                                if(adapterSSDID != ctEntry.getSubSystemDeviceID() &&
                                   ctEntry.getSubSystemDeviceID() != 0xFFFF)
                                    bFoundMatch = false;
                                
                                // For region 0x70, the card type kept is the one paired with the
                                // header that matched, and buildCRBInitImage later compares
                                // against it exactly. Breaking leaves bFoundMatch true, which the
                                // check after this loop uses to stop the outer loop as well.
                                if(bFoundMatch)
                                {
                                    // Remember the card type used later to pick the CRB init image
                                    if(regions[i] == 0x70)
                                        iCRBInitCardType = swapCardTypeInteger.intValue();
                                    break;
                                }
                            }
                            if(bFoundMatch)
                                break;
                        }
                        // bFoundMatch reflects only the last entry tested, so false means no pair
                        // produced a matching device entry.
                        if(!bFoundMatch)
                        {
                            m_ErrorLogging.setLastError("P3PILTImage:validateEthernetAdapter: Could not find DID or SubDID or SubVID. ");
                            return false;
                        }
                    }
                    else
                    {
                        m_ErrorLogging.setLastError("P3PILTImage:validateEthernetAdapter: could not find the specified card type header to check ");
                        return false;
                    }
                    
                }
                else
                {
                    m_ErrorLogging.setLastError("P3PILTImage:validateEthernetAdapter: could not find the specified region to check ");
                    return false;
                }
            }
            // Reached only after all four regions found entries, a fitting header and a matching
            // device entry.
            return true;
        }
        // Reached when the ISP string held none of the patterns, or when the adapter is not in the
        // subsystem table.
        m_ErrorLogging.setLastError("P3PILTImage:validateEthernetAdapter: could not find Device ID. ");
        return false;
    }  
}
