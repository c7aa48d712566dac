/*
 * Loads an Ethernet adapter's option ROM file and splits its NIC boot region into the chained PCI
 * expansion images it holds, keeping each PXE, FCode and EFI image in its own buffer next to the
 * MPI, MPI config and EDC regions. init drives the work: it builds an ILTImage from the raw bytes,
 * takes the boot, MPI, MPI config and EDC regions from it, and walks the image chain through
 * GetFileImageHeader. It then writes a metadata block, made of a dummy FLTDS image and the ILT
 * image, after the last image found. syncImages writes the per-image buffers back into the boot
 * region, reruns init, validates, and then drops the per-image state. pxeIndex and the slot arrays
 * are shared by these methods, and pxeIndex must be zero before each walk of the chain.
 */
package com.rennemex.QLUtils;

/**
 * The PXE slots 0 to 7 share one index: slot n of headerPXE, imagePXE and pxe, together with
 * realPXEDatan, are filled together for the same image.
 */
public class EthernetOptionROMFile extends OptionROMFile
{
    //==========================================================================
    //  Constants
    //==========================================================================
    public static final int FULL_1MB_IMAGE_SIZE = 0x100000;
    public static final int FW_START_OFFSET = 0x80000;
    static final int MPI_CONFIG_TO_FILE_NO_ERROR = 0;

    //==========================================================================
    //  Member Variables
    //==========================================================================
    Adapter m_Adapter = null;
    /**
     * Raw file bytes given to the constructor; init parses them from offset 0 each time it runs.
     */
    byte[] m_Data = null;
    private static boolean bTest = false;

    //==========================================================================
    //  Image Data
    //==========================================================================
    byte[] realBootcodeData;
    /**
     * Separate copy of each PXE image, one per slot, filled by GetFileImageHeader and written back
     * by syncImages at the header's raw offset.
     */
    byte[] realPXEData0;
    byte[] realPXEData1;
    byte[] realPXEData2;
    byte[] realPXEData3;
    byte[] realPXEData4;
    byte[] realPXEData5;
    byte[] realPXEData6;
    byte[] realPXEData7;
    byte[] realFcodeData;
    byte[] realEFIData;
    /**
     * The MPI, MPI config and EDC regions are taken whole from the ILTImage and are not part of
     * the PCI image chain.
     */
    byte[] realMPIData;
    byte[] realMPIConfigData;
    byte[] realEDCData;

    /**
     * Next free PXE slot; it advances only after a PXE image is copied, validated and updated, and
     * syncImages resets it to zero before init walks the chain again.
     */
    int pxeIndex = 0;
    /**
     * Parallel to pxe: entry n holds the header and data structure of the PXE image in slot n.
     */
    PCIHeader headerPXE[] = new PCIHeader[8];
    PCIData imagePXE[] = new PCIData[8];

    /**
     * Header and data structure of the last FCode and EFI images found; syncImages uses the
     * headers' raw offsets to write the buffers back.
     */
    PCIHeader headerFCode = null;
    PCIData imageFcode = null; 
    PCIHeader headerEFI = null;
    PCIData imageEFI = null;

    /**
     * Eight slots cap the PXE images per file, so a ninth PXE image makes GetFileImageHeader fail.
     */
    PXE[] pxe = new PXE[8];
    EFI efi = null;
    FCode fcode = null;
    MPI mpi = null;
    EDC edc = null;
    ILTImage	m_Image = null;
    /**
     * Singleton table used to decide, from the adapter's subsystem device and vendor IDs, whether
     * EDC data is exposed and validated.
     */
    private AdapterSubSystemIDs m_AdapterSubSystemIDs = AdapterSubSystemIDs.instance();
    private ErrorLogging m_ErrorLogging = ErrorLogging.instance();

    //==========================================================================
    //  Constructor
    //==========================================================================
    public EthernetOptionROMFile( Adapter adapter, byte[] data )
    {
        // Stores the file bytes without parsing them, so no image field is set until init runs.
        // data must not be null, because its length is read here.
        super( adapter );
        m_Adapter = adapter;
        m_Data = data;
        // iSize is inherited and records the whole file length.
        iSize = data.length;
        pxeIndex = 0;
    }

    /**
     * Returns 0 once every region is extracted and the metadata block is placed, or -1 with
     * ErrorLogging's last error set at the first failure. The steps run in a fixed order: the ILT
     * image must be valid and updated before any region is built, and the image chain must parse
     * before MPI and EDC are read. The metadata is placed last, because populateMetaDataImages
     * needs the offsets and lengths found by the walk.
     */
    @Override
    public int init()
    {
        byte[] iltdata, fltdsdata, metadata;
        ILTImage image;
        FLTDS fltds;

        image = new ILTImage(m_Adapter, m_Data, 0);
        // Kept even when invalid, so getImage and getImageVersion see the last attempt.
        m_Image = image;
        if (image.isValid())
        {
            fltds = new FLTDS();
            // These FLTDS bytes form the first part of the metadata block assembled at the end.
            fltdsdata = fltds.buildDummySchultzImage();
            if (image.updateImage() == true)
            {
                iltdata = image.buildILTImage();
				
                realBootcodeData = image.buildNICBootImage();
                if (realBootcodeData != null)
                {
                	// iStart is the offset of the current image within realBootcodeData, and
                	// iCombo holds the length of the image just parsed.
                	int iMode = 0, iCombo = 0, iStart = 0;
					PCIHeader pciheader;
					PCIData pciimage;

					pciheader = new PCIHeader();
					pciimage = new PCIData();
					
					// The first image must sit at offset 0 of the boot region, and a bad header
					// there fails init.
					if(GetFileImageHeader( pciheader, pciimage, iStart ) == true)
					{
						// iMode is the number of images parsed before this one, so the first image
						// gets 0.
						pciimage.PrintDataStructure( iMode );
						iMode++;
					}
					else
					{
						ErrorLogging.setLastError("EthernetOptionROMFile: Invalid File header " );
						return -1;
					}

					// Images are chained. Each one starts where the previous one ends, and the
					// walk stops at the image flagged as last; an image that fails fails init.
					while(pciimage.IsLastImage() == false)
					{
						// A length of zero or less would leave iStart unchanged or move it
						// backwards, so the loop would revisit the same header; such a length is
						// rejected instead. Example: lengths 0x8000 then 0x4000 put the second
						// image at 0x8000 and the third at 0xC000.
						iCombo = pciimage.GetImageLength();
						if (iCombo <= 0)
						{
							ErrorLogging.setLastError("EthernetOptionROMFile: Invalid image length " );
							return -1;
						}
						iStart += iCombo;

						// New objects are made on each pass, because GetFileImageHeader keeps
						// references to them in the PXE, FCode and EFI fields.
						pciheader = new PCIHeader();
						pciimage = new PCIData();
						if( GetFileImageHeader( pciheader, pciimage, iStart ) == true)
						{
							pciimage.PrintDataStructure( iMode );
							iMode++;
						}
						else
						{
							ErrorLogging.setLastError("EthernetOptionROMFile: Invalid ILTImage header " );
							return -1;
						}

					}
					

					realMPIData = image.buildNICMPIImage();
                    if (realMPIData != null)
                    {
                        mpi = new MPI(m_Adapter, realMPIData);
												
						// The MPI config region is stored as returned, with no null check.
						realMPIConfigData = image.buildNICMPIConfigImage();
						
                        // EDC data is required for init to succeed, even for adapters whose
                        // subsystem does not support EDC update.
                        realEDCData = image.buildNICEDCImage();
                        if (realEDCData != null)
                        {
                            edc = new EDC(m_Adapter, realEDCData);
                        }
                        else
                        {
                            ErrorLogging.setLastError("EthernetOptionROMFile: Invalid EDC Image Data" );
                            return -1;
                        }
                    }
                    else
                    {
                        ErrorLogging.setLastError("EthernetOptionROMFile: Invalid NICMPIImage" );
                        return -1;
                    }
                    // realBootcodeData is already known to be non-null here, so only a missing
                    // FLTDS image takes the error branch.
                    if (realBootcodeData != null &&
                            fltdsdata != null)
                    {
                        // Metadata layout is the FLTDS bytes followed by the ILT image bytes.
                        // Example: 0x100 FLTDS bytes and 0x400 ILT bytes give a 0x500-byte block
                        // with the ILT part starting at 0x100.
                        metadata = new byte[fltdsdata.length + iltdata.length];
                        GeneralUtils.ArrayCopy(fltdsdata, 0, metadata, 0, fltdsdata.length);
                        GeneralUtils.ArrayCopy(iltdata, 0, metadata, fltdsdata.length, iltdata.length);
						populateMetaDataImages(metadata, fltdsdata.length + iltdata.length);
						return 0;
                    }
                    else
                    {
                        ErrorLogging.setLastError("Invalid Boot code Data" );
                        return -1;
                    }
                }
                else
                {
                    ErrorLogging.setLastError("EthernetOptionROMFile: Invalid Bootcode data" );
                    return -1;
                }
            }
            else
            {
                ErrorLogging.setLastError("EthernetOptionROMFile: Unable to update ILTImage" );
                return -1;
            }
        }
        else
        {
            ErrorLogging.setLastError("EthernetOptionROMFile: Invalid ILTImage data" );
            return -1;
        }
    }

    public byte[] getRealBootcodeData()
    {
        return realBootcodeData;
    }

    public byte[] getRealMPIData()
    {
        return realMPIData;
    }

    public byte[] getRealMPIConfigData()
    {
        return realMPIConfigData;
    }

    /**
     * Returns the EDC region only when the adapter's subsystem ID pair is found in the table and
     * marks EDC update as supported. An unknown subsystem gives null, and so does an EDC region
     * that init never set.
     */
    public byte[] realEDCData()
    {
        AdapterSubSystemID  adapterSubSystemID;
        adapterSubSystemID = m_AdapterSubSystemIDs.
                findAdapterSubSystemID(m_Adapter.getSubSystemDeviceID(),
                m_Adapter.getSubSystemVendorID());
        if (adapterSubSystemID != null && adapterSubSystemID.isEDCUpdateSupported() == true)
        {
            return realEDCData;
        }
        return null;
    }

    /**
     * Parses one PCI expansion image at start in realBootcodeData. It checks the header signature
     * at start, then the data structure at start plus the header's data offset, and then copies
     * the image out by type. It returns false with the last error set on any range, signature,
     * slot or validation failure. An image that is not PXE, FCode or EFI is accepted and stored
     * nowhere, and a later FCode or EFI image replaces an earlier one of the same type.
     */
    @Override
    boolean GetFileImageHeader( PCIHeader header, PCIData data, int start )
    {
            boolean status = false;
            int offset, iSize;

            // realBootcodeData must be set before this is called; init sets it before the walk.
            if (realBootcodeData == null || start < 0 || start >= realBootcodeData.length)
            {
                ErrorLogging.setLastError("EthernetOptionROMFile: Image offset out of range" );
                return false;
            }

            header.populateData(realBootcodeData, start);
            if (header.CompareSignature() == true)
            {
                offset = header.GetDataOffset();
                // The data structure must start inside the buffer. Example: start 0x8000 in a
                // 0x10000-byte buffer allows offsets 0 to 0x7FFF.
                if (offset < 0 || offset >= realBootcodeData.length - start)
                {
                    ErrorLogging.setLastError("EthernetOptionROMFile: Data structure offset out of range" );
                    return false;
                }
                data.populateData(realBootcodeData, start + offset);
                if (data.CompareSignature() == true)
                {
                    status = true;
                }
                else
                {
                    ErrorLogging.setLastError("EthernetOptionROMFile: Failed to recognize data signature" );
                    return false;
                }
            }
            else
            {
                ErrorLogging.setLastError("EthernetOptionROMFile: Failed to recognize header signature" );
                return false;
            }
            
            if (status == true)
            {
                 if (data.IsPXEImage() == true)
                {
                    // A pxeIndex of 8 means every slot is already used.
                    if (pxeIndex < 0 || pxeIndex >= pxe.length)
                    {
                        ErrorLogging.setLastError("EthernetOptionROMFile: Too many PXE images" );
                        return false;
                    }
                    headerPXE[pxeIndex] = header;
                    imagePXE[pxeIndex] = data;
                    int i;

                    // The copy starts at the header's raw offset, not at start, and its length
                    // comes from the data structure; both are checked against the buffer before
                    // copying.
                    iSize = data.GetImageLength();
                    if (!isImageInBounds(header.getRawOffset(), iSize))
                    {
                        ErrorLogging.setLastError("EthernetOptionROMFile: PXE image length out of range" );
                        return false;
                    }

                    // copy the image into the buffer for this PXE slot
                    if (pxeIndex == 0)
                    {
                        // Each slot has its own buffer field. Changing the slot count means adding
                        // a field and a branch here, in populateMetaDataImages, in syncImages and
                        // in both clear methods.
                        realPXEData0 = new byte[iSize];
                        for (i = 0; i < iSize; i++)
                        {
                            realPXEData0[i] = realBootcodeData[header.getRawOffset() + i];
                        }
                        // The data offset is relative to the image start, so it stays usable
                        // inside the copy, which begins at the header.
                        pxe[pxeIndex] = new PXE(m_Adapter, realPXEData0, headerPXE[pxeIndex].GetDataOffset());
                    }
                    else if (pxeIndex == 1)
                    {
                        realPXEData1 = new byte[iSize];
                        for (i = 0; i < iSize; i++)
                        {
                            realPXEData1[i] = realBootcodeData[header.getRawOffset() + i];
                        }
                        pxe[pxeIndex] = new PXE(m_Adapter, realPXEData1, headerPXE[pxeIndex].GetDataOffset());
                    }
                    else if (pxeIndex == 2)
                    {
                        realPXEData2 = new byte[iSize];
                        for (i = 0; i < iSize; i++)
                        {
                            realPXEData2[i] = realBootcodeData[header.getRawOffset() + i];
                        }
                        pxe[pxeIndex] = new PXE(m_Adapter, realPXEData2, headerPXE[pxeIndex].GetDataOffset());
                    }
                    else if (pxeIndex == 3)
                    {
                        realPXEData3 = new byte[iSize];
                        for (i = 0; i < iSize; i++)
                        {
                            realPXEData3[i] = realBootcodeData[header.getRawOffset() + i];
                        }
                        pxe[pxeIndex] = new PXE(m_Adapter, realPXEData3, headerPXE[pxeIndex].GetDataOffset());
                    }
                    else if (pxeIndex == 4)
                    {
                        realPXEData4 = new byte[iSize];
                        for (i = 0; i < iSize; i++)
                        {
                            realPXEData4[i] = realBootcodeData[header.getRawOffset() + i];
                        }
                        pxe[pxeIndex] = new PXE(m_Adapter, realPXEData4, headerPXE[pxeIndex].GetDataOffset());
                    }
                    else if (pxeIndex == 5)
                    {
                        realPXEData5 = new byte[iSize];
                        for (i = 0; i < iSize; i++)
                        {
                            realPXEData5[i] = realBootcodeData[header.getRawOffset() + i];
                        }
                        pxe[pxeIndex] = new PXE(m_Adapter, realPXEData5, headerPXE[pxeIndex].GetDataOffset());
                    }
                    else if (pxeIndex == 6)
                    {
                        realPXEData6 = new byte[iSize];
                        for (i = 0; i < iSize; i++)
                        {
                            realPXEData6[i] = realBootcodeData[header.getRawOffset() + i];
                        }
                        pxe[pxeIndex] = new PXE(m_Adapter, realPXEData6, headerPXE[pxeIndex].GetDataOffset());
                    }
                    else if (pxeIndex == 7)
                    {
                        realPXEData7 = new byte[iSize];
                        for (i = 0; i < iSize; i++)
                        {
                            realPXEData7[i] = realBootcodeData[header.getRawOffset() + i];
                        }
                        pxe[pxeIndex] = new PXE(m_Adapter, realPXEData7, headerPXE[pxeIndex].GetDataOffset());
                    }

                    // A PXE image is kept only if both validate and updateImage return 0. pxeIndex
                    // advances only then, so after a failure the slot's header and data entries
                    // are already filled but the index does not move.
                    if (pxe[pxeIndex].validate() == 0)
                    {
                        if (pxe[pxeIndex].updateImage() != 0)
                        {
                            ErrorLogging.setLastError("EthernetOptionROMFile: Unable to update PXE image" );
                            return false;
                        }
                    }
                    else
                    {
                        ErrorLogging.setLastError("EthernetOptionROMFile: Unable to validate PXE image" );
                        return false;
                    }
                    ++pxeIndex;


                 }
                else if (data.IsFcodeImage() == true)
                {
                    headerFCode = header;
                    imageFcode = data;
                    int i;

                    iSize = data.GetImageLength();
                    if (!isImageInBounds(header.getRawOffset(), iSize))
                    {
                        ErrorLogging.setLastError("EthernetOptionROMFile: FCode image length out of range" );
                        return false;
                    }
                    realFcodeData = new byte[iSize];
                    for (i = 0; i < iSize; i++)
                    {
                        realFcodeData[i] = realBootcodeData[header.getRawOffset() + i];
                    }
                    
                    // Only an FCode image that the FCode class reports as common is validated and
                    // updated. Any other FCode image is kept as parsed without those checks, and
                    // the walk still succeeds.
                    fcode = new FCode(m_Adapter, realFcodeData, true);
                    if (fcode.isCommonFcodeImage())
                    {
                    	if (fcode.validate() == 0)
                    	{
                    		if (fcode.updateImage() != 0)
                    		{
                    			ErrorLogging.setLastError("EthernetOptionROMFile: Unable to update FCode image" );
                    			return false;
                    		}
                    	}
                    	else
                    	{
                    		ErrorLogging.setLastError("EthernetOptionROMFile: Unable to validate FCode image" );
                    		return false;
                    	}
                    }
                }
                else if (data.IsEfiImage() == true)
                {
                    headerEFI = header;
                    imageEFI = data;
                    int i;

                    iSize = data.GetImageLength();
                    if (!isImageInBounds(header.getRawOffset(), iSize))
                    {
                        ErrorLogging.setLastError("EthernetOptionROMFile: EFI image length out of range" );
                        return false;
                    }
                    realEFIData = new byte[iSize];
                    for (i = 0; i < iSize; i++)
                    {
                        realEFIData[i] = realBootcodeData[header.getRawOffset() + i];
                    }

                    // Same rule as for FCode: only a common EFI image is validated and updated.
                    efi = new EFI(m_Adapter, realEFIData, true);
                    if (efi.isCommonEFIImage())
                    {
                    	if (efi.validate() == 0)
                    	{
                    		if (efi.updateImage() !=0)
                    		{
                    			ErrorLogging.setLastError("EthernetOptionROMFile: Unable to update EFI image" );
                    			return false;
                    		}
                    	}
                    	else
                    	{
                    		ErrorLogging.setLastError("EthernetOptionROMFile: Unable to validate EFI image" );
                    		return false;
                    	}
                    }
                }

            }

        return status;
    }

    private boolean isImageInBounds(int rawOffset, int length)
    {
        // Checks that length bytes from rawOffset fit in realBootcodeData. It compares rawOffset
        // with the buffer size minus length rather than adding rawOffset and length, so a large
        // pair cannot overflow int. Example: in a 0x10000-byte buffer, offset 0xF000 allows
        // lengths up to 0x1000.
        return length >= 0 && rawOffset >= 0
                && rawOffset <= realBootcodeData.length - length;
    }



    //==========================================================================
    //  functions
    //==========================================================================
    @Override
    public boolean populateMetaDataImages(byte[] metadata, int metaLength)
    {
    	// iOffset ends as the largest raw offset among the images present. iLength ends as the
    	// length of the last present image in the fixed order PXE 0..7, FCode, EFI, except that an
    	// EFI image before that offset leaves it as it is.
    	int iOffset = 0; 
        // Example: PXE slot 0 at 0 with 0x8000 bytes and an EFI image at 0x8000 with 0x6000 bytes
        // give iOffset 0x8000 and iLength 0x6000, so the block is written at 0xE000.
        int iLength = 0; 
        
        if (pxe[0] != null)
                {
                        if (iOffset < headerPXE[0].getRawOffset())
                        {
                                iOffset = headerPXE[0].getRawOffset();
                        }
                        iLength = realPXEData0.length;
                }
                if (pxe[1] != null)
                {
                        if (iOffset < headerPXE[1].getRawOffset())
                        {
                                iOffset = headerPXE[1].getRawOffset();
                        }
                        iLength = realPXEData1.length;
                }
                if (pxe[2] != null)
                {
                        if (iOffset < headerPXE[2].getRawOffset())
                        {
                                iOffset = headerPXE[2].getRawOffset();
                        }
                        iLength = realPXEData2.length;
                }
                if (pxe[3] != null)
                {
                        if (iOffset < headerPXE[3].getRawOffset())
                        {
                                iOffset = headerPXE[3].getRawOffset();
                        }
                        iLength = realPXEData3.length;
                }
                if (pxe[4] != null)
                {
                        if (iOffset < headerPXE[4].getRawOffset())
                        {
                                iOffset = headerPXE[4].getRawOffset();
                        }
                        iLength = realPXEData4.length;
                }
                if (pxe[5] != null)
                {
                        if (iOffset < headerPXE[5].getRawOffset())
                        {
				iOffset = headerPXE[5].getRawOffset();
                        }
                        iLength = realPXEData5.length;
                }
                if (pxe[6] != null)
                {
                        if (iOffset < headerPXE[6].getRawOffset())
                        {
				iOffset = headerPXE[6].getRawOffset();
                        }
                        iLength = realPXEData6.length;
                }
                if (pxe[7] != null)
                {
                        if (iOffset < headerPXE[7].getRawOffset())
                        {
				iOffset = headerPXE[7].getRawOffset();
                        }
                        iLength = realPXEData7.length;
                }
                if (fcode != null)
                {
                        if (iOffset < headerFCode.getRawOffset())
                        {
				iOffset = headerFCode.getRawOffset();
                        }
                        iLength = realFcodeData.length;
                }
                if (efi != null)
                {
                        // The EFI test uses <= where the others use <, so an EFI image at the same
                        // offset as the largest so far also supplies the length.
                        if (iOffset <= headerEFI.getRawOffset())
                        {
				iOffset = headerEFI.getRawOffset();
                        iLength = realEFIData.length;
                        }
                }
                
        // metaLength bytes are copied, and true is returned without checking that they fit; init
        // passes the full block length.
        GeneralUtils.ArrayCopy(metadata, 0,	realBootcodeData, iOffset + iLength, metaLength);
		
        return true;
    }


    //==========================================================================
    //  syncImages
    //==========================================================================
	@Override
	public boolean syncImages()
    {
        // Writes each image buffer back into realBootcodeData at its header's raw offset, so
        // changes held in those buffers reach the boot region. It then reruns init to rebuild
        // every parsed structure, validates, and releases the per-image state. The result of init
        // is not checked; only validateImages decides the return value.
        int iOffset, iLength;
        boolean bStatus;
        
        if (getRealBootcodeData() != null)
        {
            if (pxe[0] != null)
            {
                iOffset = headerPXE[0].getRawOffset();
                iLength = realPXEData0.length;
                GeneralUtils.ArrayCopy(realPXEData0, 0, realBootcodeData, iOffset, iLength);
            }
            if (pxe[1] != null)
            {
                iOffset = headerPXE[1].getRawOffset();
                iLength = realPXEData1.length;
                GeneralUtils.ArrayCopy(realPXEData1, 0, realBootcodeData, iOffset, iLength);
            }
            if (pxe[2] != null)
            {
                iOffset = headerPXE[2].getRawOffset();
                iLength = realPXEData2.length;
                GeneralUtils.ArrayCopy(realPXEData2, 0, realBootcodeData, iOffset, iLength);
            }
            if (pxe[3] != null)
            {
                iOffset = headerPXE[3].getRawOffset();
                iLength = realPXEData3.length;
                GeneralUtils.ArrayCopy(realPXEData3, 0, realBootcodeData, iOffset, iLength);
            }
            if (pxe[4] != null)
            {
                iOffset = headerPXE[4].getRawOffset();
                iLength = realPXEData4.length;
                GeneralUtils.ArrayCopy(realPXEData4, 0, realBootcodeData, iOffset, iLength);
            }
            if (pxe[5] != null)
            {
                iOffset = headerPXE[5].getRawOffset();
                iLength = realPXEData5.length;
                GeneralUtils.ArrayCopy(realPXEData5, 0, realBootcodeData, iOffset, iLength);
            }
            if (pxe[6] != null)
            {
                iOffset = headerPXE[6].getRawOffset();
                iLength = realPXEData6.length;
                GeneralUtils.ArrayCopy(realPXEData6, 0, realBootcodeData, iOffset, iLength);
            }
            if (pxe[7] != null)
            {
                iOffset = headerPXE[7].getRawOffset();
                iLength = realPXEData7.length;
                GeneralUtils.ArrayCopy(realPXEData7, 0, realBootcodeData, iOffset, iLength);
            }
            if (fcode != null)
            {
                iOffset = headerFCode.getRawOffset();
                iLength = realFcodeData.length;
                GeneralUtils.ArrayCopy(realFcodeData, 0, realBootcodeData, iOffset, iLength);
            }
            if (efi != null)
            {
                iOffset = headerEFI.getRawOffset();
                iLength = realEFIData.length;
                GeneralUtils.ArrayCopy(realEFIData, 0, realBootcodeData, iOffset, iLength);
            }

            // init fills PXE slots starting at pxeIndex, so it must be zero here. Otherwise the
            // rebuilt images would land after the old ones, and a file with eight PXE images would
            // fail.
            pxeIndex = 0; 

            // Rebuild internal data structures now...
            init();
        }

        bStatus = validateImages();
        // Per-image state is cleared after validation, so a later syncImages call copies no images
        // back but still reruns init.
        syncClearBuffers();
        return(bStatus);
    }

    //==========================================================================
    //  validateImages
    //==========================================================================
    @Override
    public boolean validateImages()
    {
        // Checks each present image in order PXE 0 to 7, FCode, EFI, then MPI, then EDC, and
        // returns false at the first nonzero validate result, with the last error naming that
        // image. Images that were never parsed are skipped. With no boot region, all boot images
        // are skipped, but MPI and EDC are still checked.
        boolean bValid = true;
        AdapterSubSystemID adapterSubSystemID;

        System.out.println("EthernetOptionROM: validateImages start.");
        if (getRealBootcodeData() != null)
        {
            if (pxe[0] != null && pxe[0].validate() != 0)
            {
                bValid = false;
                System.out.println("EthernetOptionROM: The PXE 0 image is invalid.");
                m_ErrorLogging.setLastError("The PXE 0 image is invalid");
                return false;
            }
            if (pxe[1] != null && pxe[1].validate() != 0)
            {
                System.out.println("EthernetOptionROM: The PXE 1 image is invalid.");
                bValid = false;
                m_ErrorLogging.setLastError("The PXE 1 image is invalid");
                return false;
            }
            if (pxe[2] != null && pxe[2].validate() != 0)
            {
                System.out.println("EthernetOptionROM: The PXE 2 image is invalid.");
                bValid = false;
                m_ErrorLogging.setLastError("The PXE 2 image is invalid");
                return false;
            }
            if (pxe[3] != null && pxe[3].validate() != 0)
            {
                System.out.println("EthernetOptionROM: The PXE 3 image is invalid.");
                bValid = false;
                m_ErrorLogging.setLastError("The PXE 3 image is invalid");
                return false;
            }
            if (pxe[4] != null && pxe[4].validate() != 0)
            {
                System.out.println("EthernetOptionROM: The PXE 4 image is invalid.");
                bValid = false;
                m_ErrorLogging.setLastError("The PXE 4 image is invalid");
                return false;
            }
            if (pxe[5] != null && pxe[5].validate() != 0)
            {
                System.out.println("EthernetOptionROM: The PXE 5 image is invalid.");
                bValid = false;
                m_ErrorLogging.setLastError("The PXE 5 image is invalid");
                return false;
            }
            if (pxe[6] != null && pxe[6].validate() != 0)
            {
                System.out.println("EthernetOptionROM: The PXE 6 image is invalid.");
                bValid = false;
                m_ErrorLogging.setLastError("The PXE 6 image is invalid");
                return false;
            }
            if (pxe[7] != null && pxe[7].validate() != 0)
            {
                System.out.println("EthernetOptionROM: The PXE 7 image is invalid.");
                bValid = false;
                m_ErrorLogging.setLastError("The PXE 7 image is invalid");
                return false;
            }
            if (fcode != null && fcode.validate() != 0)
            {
                System.out.println("EthernetOptionROM: FCode image is invalid.");
                bValid = false;
                m_ErrorLogging.setLastError("The FCode image is invalid");
                return false;
            }
            if (efi !=null && efi.validate() != 0)
            {
                bValid = false;
                m_ErrorLogging.setLastError("The EFI image is invalid");
                return false;
            }
         }
        else
        {
            System.out.println("EthernetOptionROMFile: NIC BootCode validation skipped.");
        }
        
        if (mpi !=null && mpi.validate() != 0)
        {
            bValid = false;
            m_ErrorLogging.setLastError("EthernetOptionROMFile: The mpi image is invalid");
            return false;
        }

        // EDC is validated only when the adapter's subsystem supports EDC update, which is the
        // same test realEDCData uses.
        adapterSubSystemID = m_AdapterSubSystemIDs.
                findAdapterSubSystemID(m_Adapter.getSubSystemDeviceID(),
                m_Adapter.getSubSystemVendorID());
        if (edc != null && adapterSubSystemID != null && adapterSubSystemID.isEDCUpdateSupported() == true)
        {
            if (edc.validate() != 0)
            {
                bValid = false;
                m_ErrorLogging.setLastError("EthernetOptionROMFile: The EDC image is invalid");
                return false;
            }
        }
        
        return bValid;
    }

    //==========================================================================
    //  getImageVersion
    //==========================================================================
    public byte[] getImageVersion()
    {
        // m_Image is set at the start of init, so this needs init to have run.
        return m_Image.getImageVersion();
    }

    //==========================================================================
    //  getImage
    //==========================================================================
    public ILTImage getImage()
    {
        return m_Image;
    }

    //==========================================================================
    //  syncClearBuffers
    //==========================================================================
    public void syncClearBuffers()
    {
        // Drops the per-image buffers, headers and image objects, plus mpi and edc, but keeps the
        // slot arrays, m_Data and the byte regions, so init can run again. pxeIndex is not reset
        // here; syncImages resets it before init.
        realPXEData0 = null;
        realPXEData1 = null;
        realPXEData2 = null;
        realPXEData3 = null;
        realPXEData4 = null;
        realPXEData6 = null;
        realPXEData7 = null;
        realFcodeData = null;
        realEFIData = null;
        headerPXE[0] = null;
        headerPXE[1] = null;
        headerPXE[2] = null;
        headerPXE[3] = null;
        headerPXE[4] = null;
        headerPXE[5] = null;
        headerPXE[6] = null;
        headerPXE[7] = null;
        imagePXE[0] = null; 
        imagePXE[1] = null;
        imagePXE[2] = null;
        imagePXE[3] = null;
        imagePXE[4] = null;
        imagePXE[5] = null;
        imagePXE[6] = null;
        imagePXE[7] = null;
        headerFCode = null;
        imageFcode = null;
        headerEFI = null;
        imageEFI = null;
        pxe[0] = null;
        pxe[1] = null;
        pxe[2] = null;
        pxe[3] = null;
        pxe[4] = null;
        pxe[5] = null;
        pxe[6] = null;
        pxe[7] = null;
        efi = null;
        fcode = null;
        mpi = null;
        edc = null;
    }

    //==========================================================================
    //  clearBuffers
    //==========================================================================
    @Override
    public void clearBuffers()
    {
        // Unlike syncClearBuffers, also drops the file bytes, the byte regions and the slot arrays
        // themselves. GetFileImageHeader, populateMetaDataImages and syncImages index those
        // arrays, so they cannot run on this object afterwards.
        m_Data = null;
        realBootcodeData = null;
        realPXEData0 = null;
        realPXEData1 = null;
        realPXEData2 = null;
        realPXEData3 = null;
        realPXEData4 = null;
        realPXEData6 = null;
        realPXEData7 = null;
        realFcodeData = null;
        realEFIData = null;
        realMPIData = null;
        realMPIConfigData = null;
        realEDCData = null;
        headerPXE = null;
        imagePXE = null; 
        headerFCode = null;
        imageFcode = null;
        headerEFI = null;
        imageEFI = null;
        pxe = null;
        efi = null;
        fcode = null;
        mpi = null;
        edc = null;
        super.clearBuffers();
    }
}
