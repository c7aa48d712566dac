/*
 * Extracts the iSCSI boot code from a P3P ILT image and splits it into its chain of PCI expansion
 * ROM images, so BIOS, FCode and EFI parts can be updated and written back. init builds the ILT
 * and boot code images and walks the chain through GetiSCSIFileImageHeader, which copies each
 * recognised image into inherited fields and maps. It then places the ILT data after the last
 * FCode or EFI image. syncImages copies those images back into realiSCSIBootcodeData at their
 * recorded offsets and validates them, so it depends on init having run.
 */
package com.rennemex.QLUtils;

public class P3PiSCSIOptionROMFile extends OptionROMFile
{

	private static boolean bTest = false;
	private ErrorLogging m_ErrorLogging = ErrorLogging.instance();
	byte[] realiSCSIBootcodeData;
	P3PILTImage image;
	byte[] m_Data;
	
	public P3PiSCSIOptionROMFile(Adapter adapter, byte[] data, P3PILTImage image)
    {
        super(adapter);
        this.image = image;
        m_Data = data;
    }

	public int init()
	{
		return(init(m_Data));
	}
	
	public int init(byte[] data)
	{
		// Parses from offset 0 of the given data, replacing the image passed to the constructor.
		image = new P3PILTImage(m_Adapter, data, 0);

		//First, check that the image is valid.
		if (image.isValid()) 
		{
			// Only the size of this FLTDS is used, to leave room between the last FCode or EFI
			// image and the ILT data.
			FLTDS fltds = new FLTDS();
			if (image.updateImage()) 
			{
				byte[] iltdata = image.buildILTImage();
				realiSCSIBootcodeData = image.buildiSCSIBootCodeImage();
				if(realiSCSIBootcodeData==null)
				{
					ErrorLogging.setLastError("Invalid iSCSI BootCode ");
					return -1 ;
				}	
				// iMode counts images and is only passed to PrintDataStructure as the image index.
				int iMode = 0;
				// iStart is the byte offset of the current image within realiSCSIBootcodeData; the
				// first image starts at 0.
				int iStart = 0;
			    PCIHeader headerPCI = new PCIHeader();
			    PCIData imagePCI = new PCIData();
				
				if(!GetiSCSIFileImageHeader(headerPCI, imagePCI, iStart, true))
				{
					ErrorLogging.setLastError("Invalid iSCSI Image Header ");
					return(-1);
				}
				
		        imagePCI.PrintDataStructure(iMode);   
		        //continue to retrieve all images
		        iMode++;
		        // Each image starts right after the previous one, at its length in 512-byte
		        // sectors. The chain stops only at the last-image flag, so a chain without that
		        // flag runs until a header check or a zero length fails.
		        while (!imagePCI.IsLastImage())
		        {
		        	//get next image
		        	int iCombo = imagePCI.GetImageLength();
		        	// A zero length would re-read the same header forever. A negative length comes
		        	// from an image length field of 0x8000 sectors or more, which PCIData holds as
		        	// a signed short.
		        	if (iCombo <= 0)
		        	{
						ErrorLogging.setLastError("Invalid iSCSI Image length ");
						return(-1);
		        	}
		        	// For example, an image of 0x40 sectors is 32768 bytes long, so the next
		        	// header is read at iStart plus 32768.
		        	iStart += iCombo;
					headerPCI = new PCIHeader();
					imagePCI = new PCIData();
		        	
					if(!GetiSCSIFileImageHeader(headerPCI, imagePCI, iStart, true))
					{
						ErrorLogging.setLastError("Invalid iSCSI Image Header ");
						return(-1);
					}
			        imagePCI.PrintDataStructure(iMode);  
			        iMode++;
		        }
				if (realiSCSIBootcodeData != null) 
				{
					//copy the metadata images into any empty spaces at the end of the controller images.
					populateMetaDataImages(iltdata, iltdata.length, fltds);
				}
				
				return 0;
			}
			else {
				ErrorLogging.setLastError("Unable to update iSCSI Image ");
				return -1;
			}
		}
		else {
			ErrorLogging.setLastError("Invalid P3PILTImage ");
			return -1;
		}
	}
	
	/**
	 * Places the ILT data after the furthest FCode or EFI image plus room for an FLTDS. When both
	 * exist, EFI sets the offset and length if it is not before FCode. Always returns true; a size
	 * failure only sets the last error.
	 */
	public boolean populateMetaDataImages(byte[] iltdata, int ilthexLength, FLTDS fltds) 
	{
		int iOffset = 0;
		int iLength = 0;
		// fcode, efi and their headers and data are filled in by GetiSCSIFileImageHeader during
		// init.
		if (fcode != null) 
		{
			if (iOffset < headerFCode.getRawOffset()) 
			{
				iOffset = headerFCode.getRawOffset();
			}
			iLength = this.realFcodeData.length;
		}
		if (efi != null) 
		{
			if (iOffset <= headerEFI.getRawOffset()) 
			{
				iOffset = headerEFI.getRawOffset();
				iLength = this.realEFIData.length;
			}
		}

		// Worked case: take EFI at offset 0x10000 with 0x8000 bytes, an FLTDS of s bytes and an
		// ilthexLength of L. The ILT goes at 0x18000 + s, and 0x18000 + s + L must fit in the boot
		// code. With neither FCode nor EFI, both terms are 0 and the ILT follows the FLTDS space
		// at the start.
		if ((iOffset + iLength + fltds.getSize() + ilthexLength) > realiSCSIBootcodeData.length)
		{
			ErrorLogging.setLastError("Unable to add ILT at the end of the iSCSI bootcode, too large.");
		} 
		else if (realiSCSIBootcodeData != null) 
		{
			GeneralUtils.ArrayCopy(iltdata, 0, realiSCSIBootcodeData, (iOffset + iLength + fltds.getSize()), ilthexLength);
		}
		
		return true;
	}
	
	//Every Image contains the File Image Header
	//followed by different ROM data
	//First, let's read the header
	//Second, let's read the PCI Expansion ROM data
	//Third, let's read out the different ROM data
	
	boolean GetiSCSIFileImageHeader(PCIHeader header, PCIData data,int start,boolean biSCSI)
	{
	    // Reads the PCI header at start, then the PCI data structure at start plus the header's
	    // data offset. Both signatures must match before the code type is examined. Code types
	    // other than BIOS, FCode and EFI pass with nothing extracted.
	    boolean status = false;

	    if(realiSCSIBootcodeData == null)
	    {
	    	ErrorLogging.setLastError("Invalid iSCSI BootCode ");
	    	return false;
	    }
	    header.populateData(realiSCSIBootcodeData,start);

	    if (header.CompareSignature())
	    {
	        int offset = header.GetDataOffset();

	        data.populateData(realiSCSIBootcodeData, start+offset);

	        if(data.CompareSignature()) 
	        {
	            status= true;
	        } else {
	            System.out.println("Failed to recognize data signature\n");
	            ErrorLogging.setLastError("Failed to recognize iSCSI data signature ");
	            return false;
	        }
	    } else {
	        System.out.println("Failed to recognize header signature\n");
	    	ErrorLogging.setLastError("Failed to recognize iSCSI header signature ");
	        return false;
	    }

	    if (status) 
	    {
	        // Each branch copies GetImageLength bytes, starting at the header's raw offset (which
	        // equals start), into a new array. An image whose length runs past the boot code
	        // throws ArrayIndexOutOfBoundsException.
	        if (data.IsBiosImage()) 
	        {	        	
	        	//so we've found the BIOS header, we need to retrieve the BIOS Image
	        	PCIHeader headerBios = header;
	        	PCIData imageBios = data;
	            int iSize = data.GetImageLength();
	            byte[] realBiosData = new byte[iSize];
	            
	            for(int i=0;i<iSize;i++){
        			realBiosData[i] = this.realiSCSIBootcodeData[header.getRawOffset()+i];
        		}
	            BIOS bios = new BIOS(m_Adapter, realBiosData);
	            // BIOS images accumulate in biosVector. The three maps are keyed by the same BIOS
	            // object, so syncImages can find each copy's header and data.
	            this.biosVector.add(bios);
	            this.biosDataHashMap.put(bios, realBiosData);
	            this.biosHeaderHashMap.put(bios, headerBios);
	            this.biosImageHashMap.put(bios, imageBios);
	            
	        	if(bios.isCommonBIOSImage())
	        	{
					// Only a common BIOS image is updated. A nonzero result from updateImage fails
					// the whole walk; on success the copy's checksum is recomputed.
					if (bios.updateImage(biSCSI) == 0) {
						bios.computeChecksum(true);
					}
					else {
						ErrorLogging.setLastError("Unable to update BIOS image ");
						return false;
					}
				}
	            return status;
	        } else if (data.IsFcodeImage()) {
	            // FCode and EFI each have a single slot, so a later image of the same type
	            // replaces the earlier one, and only the last is written back.
	            headerFCode = header;
	            imageFcode = data;
	            int iSize = data.GetImageLength();
	            realFcodeData = new byte[iSize];
	            
	            for(int i=0;i<iSize;i++){
        			realFcodeData[i] = this.realiSCSIBootcodeData[header.getRawOffset()+i];
        		}
	        	fcode = new FCode(m_Adapter, realFcodeData, false, biSCSI);
	        	
	        	if(fcode.isCommonFcodeImage())
	        	{
					// A common FCode image must validate before it is updated, and either failure
					// aborts the walk; the EFI branch below follows the same rule.
					if (fcode.validate() == 0) {
						if (fcode.updateImage() != 0) {
							ErrorLogging.setLastError("Unable to update FCode image ");
							return false;
						}
					}
					else {
						ErrorLogging.setLastError("Unable to validate FCode image ");
						return false;
					}
				}
	            return status;
	        } else if (data.IsEfiImage()) {

	            headerEFI = header;
	            imageEFI = data;
	            int iSize = data.GetImageLength();
	            realEFIData = new byte[iSize];
	            
	            for(int i=0;i<iSize;i++){
        			realEFIData[i] = this.realiSCSIBootcodeData[header.getRawOffset()+i];
        		}
	        	efi = new EFI(m_Adapter, realEFIData, false, biSCSI);
	        	
	        	if(efi.isCommonEFIImage())
	        	{
					if (efi.validate() == 0) {
						if (efi.updateImage() != 0) {
							ErrorLogging.setLastError("Unable to update EFI image ");
							return false;
						}
					}
					else {
						ErrorLogging.setLastError("Unable to validate EFI image ");
						return false;
					}
				}
	            return status;
	        }

	        }
	    return status;
	}
	
	public boolean syncImages()
	{
		// Without boot code data nothing is copied back, but the images are still validated and
		// the inherited buffers cleared.
		if (this.getRealiSCSIBootCodeData() != null) 
		{
			if (this.biosVector.size() > 0) 
			{
				int i = 0;
				while (i < biosVector.size()) 
				{
					BIOS bios = (BIOS)biosVector.elementAt(i);
					PCIHeader headerBios = (PCIHeader)this.biosHeaderHashMap.get(bios);
					byte[] realBiosData = (byte[])this.biosDataHashMap.get(bios);
					int iOffset = 0;
					int iLength = 0;
					if (headerBios != null) 
					{
						iOffset = headerBios.getRawOffset();
						if (realBiosData != null) 
						{
							iLength = realBiosData.length;
							// Writes the possibly updated BIOS copy back over its original bytes
							// at the header's raw offset.
							GeneralUtils.ArrayCopy(realBiosData, 0, realiSCSIBootcodeData, iOffset, iLength);
						}
						else 
						{
							ErrorLogging.setLastError("Invalid BIOS data ");
							return false;
						}
					}
					else 
					{
						ErrorLogging.setLastError("Invalid BIOS header ");
						return false;
					}
					i++;
				}
			}
			if (fcode != null) 
			{
				int iOffset = headerFCode.getRawOffset();
				int iLength = realFcodeData.length;
				GeneralUtils.ArrayCopy(realFcodeData, 0, realiSCSIBootcodeData, iOffset, iLength);
			}
			if (efi != null) 
			{
				int iOffset = headerEFI.getRawOffset();
				int iLength = realEFIData.length;
				GeneralUtils.ArrayCopy(realEFIData, 0, realiSCSIBootcodeData, iOffset, iLength);
			}
		}
		boolean bStatus = validateImages();
		// Only the inherited buffers are cleared here, so realiSCSIBootcodeData stays available
		// through getRealiSCSIBootCodeData.
		super.clearBuffers();
		return bStatus;
	}
	
	public boolean validateImages() 
	{
		// Every image is validated even after one fails. Each result overwrites the last error, so
		// afterwards it holds the message for the last image checked.
		boolean bValid = true;
		if (this.biosVector.size() > 0) 
		{
			for (int i = 0; i < biosVector.size(); i++)
			{
				BIOS bios = (BIOS) biosVector.elementAt(i);
				if (bios.validate() != 0) 
				{
					ErrorLogging.setLastError("The BIOS image " + i + " is invalid");
					bValid = false;
				}
				else 
				{
					ErrorLogging.setLastError("The BIOS image " + i + " is valid");
				}
			}
		}
			
		if (fcode != null) 
		{
			if (fcode.validate() != 0) 
			{
				ErrorLogging.setLastError("The FCode image is invalid");
				bValid = false;
			}
			else 
			{
				ErrorLogging.setLastError("The FCode image is valid");
			}
		}
		if (efi != null) 
		{
			if (efi.validate() != 0) 
			{
				ErrorLogging.setLastError("The EFI image is invalid");
				bValid = false;
			}
			else 
			{
				ErrorLogging.setLastError("The EFI image is valid");
			}
		}

		return bValid;
	}
	
	public byte[] getRealBootCode0Data()
	{
		// This class holds only iSCSI boot code, so this getter and the other data getters below
		// except getRealiSCSIBootCodeData return null.
		return null;
	}
	
	public byte[] getRealiSCSIBootCodeData() 
	{
		return realiSCSIBootcodeData;
	}
	
	public byte[] getRealMPIData()
	{
		return null;
	}
	
	public byte[] realEDCData()
	{
		return null;
	}

	public void clearBuffers(){
	    // Drops this class's boot code reference before the inherited buffers are cleared.
	    realiSCSIBootcodeData = null;
	    super.clearBuffers();
	}

	private int runTest() 
	{
		if (!this.validateImages()) 
		{
			System.out.println("The Image Validation Failed!");
			return -1;
		}
		System.out.println("The Image Validation Passed!");
		
		return 0;
	}

}
