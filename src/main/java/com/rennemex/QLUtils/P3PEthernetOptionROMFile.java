package com.rennemex.QLUtils;

public class P3PEthernetOptionROMFile extends EthernetOptionROMFile {
	private static boolean bTest = false;
	private ErrorLogging m_ErrorLogging = ErrorLogging.instance();
	byte[] realNicBootcodeData;
	byte[] realCRBInitData;
	byte[] realBootloaderData;
	byte[] realPEGTuneData;
	P3PiSCSIOptionROMFile iSCSIOptFile = null;
	P3PCNAOptionROMFile   FCOptFile = null;		
	P3PILTImage image;
	
	/**
	 * The iSCSI file is built before init() runs, so the image field it receives is still null
	 * here; init() fills the field and m_Image.
	 */
	public P3PEthernetOptionROMFile(Adapter adapter, byte[] data, P3PCNAOptionROMFile fcOptFile) {
		super(adapter, data);

		iSCSIOptFile = new P3PiSCSIOptionROMFile(adapter, data, image);
		FCOptFile = fcOptFile;
	}
	
	/**
	 * Returns 0 on success and -1 only when the ILT image is invalid, its tracker update fails, or
	 * the boot loader image is missing. Missing NIC bootcode, CRB, PEG tune or iSCSI boot code data
	 * only records a last error and still returns 0.
	 */
	public int init(){
		
		
		image = new P3PILTImage(m_Adapter, m_Data, 0);
		m_Image = image;
		
		if(image.isValid()){
			
			FLTDS fltds = new FLTDS();
			
			if(image.updateImage()){
				// Built before the sub-images are parsed so it can be appended after the last of
				// them in populateMetaDataImages().
				byte[] iltdata = image.buildILTImage();	
				
				realBootloaderData = image.buildBootLoaderImage();
				if(realBootloaderData == null) {
					ErrorLogging.setLastError("P3PEthernetOptionROMFile: Invalid Boot Loader Image");
					return -1;
				}

				realNicBootcodeData = image.buildNicBootCodeImage();
				if(realNicBootcodeData == null) {
					ErrorLogging.setLastError("P3PEthernetOptionROMFile: Invalid NIC Boot Code Image");
				}

				realCRBInitData = image.buildCRBInitImage();
				if(realCRBInitData == null) {
					ErrorLogging.setLastError("P3PEthernetOptionROMFile: Invalid CRB Data");
				}

				realPEGTuneData = image.buildPEGTuneImage();
				if(realPEGTuneData == null) {
					ErrorLogging.setLastError("P3PEthernetOptionROMFile: Invalid PEG Tune Data");
				}

				// A file without iSCSI boot code keeps only the error its init logs.
				iSCSIOptFile.init();
				
				if(realNicBootcodeData != null) {
					/* Let's dump what we found in the NIC bootcode image */
					int iMode = 0;			// Currently, there's no other modes, but we do use it as an index
					int iStart = 0;
					boolean bValid;

					PCIHeader   pciheader = new PCIHeader();
					PCIData     pciimage  = new PCIData();

					// GetNicFileImageHeader() reads realNicBootcodeData, but
					// populateMetaDataImages() appends into realBootcodeData, so both must refer
					// to the same array.
					realBootcodeData = realNicBootcodeData;
					bValid = GetNicFileImageHeader(pciheader, pciimage, iStart);
					if (bValid == false)
						ErrorLogging.setLastError("P3PEthernetOptionROMFile: Invalid Nicd File Image Header");

					pciimage.PrintDataStructure(iMode);	// Just so you see we got it
					iMode++;
					
					// Each image starts where the previous one ends, e.g. images of length 0x8000
					// and 0x4000 start at 0, 0x8000 and 0xC000. The walk stops at the image
					// flagged as last, at a zero length or at the first header that fails to parse.
					while(!pciimage.IsLastImage()) {
						int iCombo = pciimage.GetImageLength();
						if (iCombo <= 0)
						{
							ErrorLogging.setLastError("P3PEthernetOptionROMFile: Invalid Nic Image length");
							break;
						}
						iStart += iCombo;
						
						pciheader   = new PCIHeader();
						pciimage    = new PCIData();

						bValid = GetNicFileImageHeader(pciheader, pciimage, iStart);	
						if (bValid == false)
						{
							ErrorLogging.setLastError("P3PEthernetOptionROMFile: Invalid Nic Image Header");
							break;
						}

						pciimage.PrintDataStructure(iMode);	// Just so you see we got it
						iMode++;
					}

						
				} else {
					ErrorLogging.setLastError("P3PEthernetOptionROMFile: Invalid Nic BootCode");
				}
				
				if (realNicBootcodeData != null)
				{
					// Only reached with parsed sub-images, since the append offset is computed
					// from their headers.
					populateMetaDataImages(iltdata, iltdata.length, fltds);
				}
						
			}else{
				ErrorLogging.setLastError("P3PEthernetOptionROMFile: Unable to update Tracker in ILM");
				return -1;
			}
		
 			
		}else{
			ErrorLogging.setLastError("P3PEthernetOptionROMFile: P3PILTImage Image is invalid");
			return -1;
		}
		
		return 0;
	}

	/**
	 * The ILT metadata goes after the sub-image with the highest raw offset plus an FLTDS-sized
	 * gap. iLength comes from the last non-null image checked, except that an EFI image before that
	 * offset leaves it as it is.
	 * Example: offset 0xC000, length 0x4000, FLTDS 0x20 and 0x100 bytes of metadata give a write
	 * at 0x10020 if the buffer holds at least 0x10120 bytes. Otherwise only an error is recorded.
	 * It returns true either way.
	 */
	public boolean populateMetaDataImages(byte[] metadata, int metaLength, FLTDS fltds){
		int iOffset = 0;
		int iLength = 0;
		if(pxe[0] != null){
		  if(iOffset < headerPXE[0].getRawOffset()) iOffset = headerPXE[0].getRawOffset();
		  iLength = realPXEData0.length;
		}
		if(pxe[1] != null){
		  if(iOffset < headerPXE[1].getRawOffset()) iOffset = headerPXE[1].getRawOffset();
		  iLength = realPXEData1.length;
		}
		if(pxe[2] != null){
		  if(iOffset < headerPXE[2].getRawOffset()) iOffset = headerPXE[2].getRawOffset();
		  iLength = realPXEData2.length;
		}
		if(pxe[3] != null){
		  if(iOffset < headerPXE[3].getRawOffset()) iOffset = headerPXE[3].getRawOffset();
		  iLength = realPXEData3.length;
		}
		if(pxe[4] != null){
		  if(iOffset < headerPXE[4].getRawOffset()) iOffset = headerPXE[4].getRawOffset();
		  iLength = realPXEData4.length;
		}
		if(pxe[5] != null){
		  if(iOffset < headerPXE[5].getRawOffset()) iOffset = headerPXE[5].getRawOffset();
		  iLength = realPXEData5.length;
		}	
		if(pxe[6] != null){
		  if(iOffset < headerPXE[6].getRawOffset()) iOffset = headerPXE[6].getRawOffset();
		  iLength = realPXEData6.length;
		}	
		if(pxe[7] != null){
		  if(iOffset < headerPXE[7].getRawOffset()) iOffset = headerPXE[7].getRawOffset();
		  iLength = realPXEData7.length;
		}
		if(fcode != null){
			  if(iOffset < headerFCode.getRawOffset()) iOffset = headerFCode.getRawOffset();
			  iLength = realFcodeData.length;
		}
		if(efi != null){
			  if(iOffset <= headerEFI.getRawOffset()){
				  iOffset = headerEFI.getRawOffset();
				  iLength = realEFIData.length;
			  }
			}
		
		if(realBootcodeData != null){

			if((iOffset + iLength + fltds.getSize() + metaLength) > realBootcodeData.length){
				ErrorLogging.setLastError("P3PEthernetOptionROMFile: Unable to add ILT at the end of Ethernet bootcode, too large.");
			}else{
				GeneralUtils.ArrayCopy(metadata, 0, realBootcodeData, iOffset + iLength + fltds.getSize(), metaLength);
			}
			
		}
		return true;
	}

	/**
	 * Parses one PCI option ROM header at start and its data structure at start plus the header's
	 * data offset. Both signatures must match. Matching PXE, FCode or EFI images are copied out of
	 * the bootcode, validated and updated.
	 */
	boolean GetNicFileImageHeader(PCIHeader header, PCIData data, int start){
		int offset;
		int iSize;
		boolean status = false;
		
		if(realNicBootcodeData == null){
			ErrorLogging.setLastError("P3PEthernetOptionROMFile: Invalid NIC Boot Code Data");
			return false;
		}
	
		header.populateData(realNicBootcodeData, start);
		if(header.CompareSignature()) {
			offset = header.GetDataOffset();
			data.populateData(realNicBootcodeData, start + offset);
			if(data.CompareSignature()) {
				status = true;		// We found both signatures, see if they have anything useful
			}
			else {
				System.out.println("Failed to recognize data signature\n");
				ErrorLogging.setLastError("P3PEthernetOptionROMFile: Failed to recognize NIC image data signature");
				return false;
			}
		}
		else {
			System.out.println("Failed to recognize header signature\n");
			ErrorLogging.setLastError("P3PEthernetOptionROMFile: Failed to recognize NIC image header signature");
			return false;
		}

		if(status){	
			if(data.IsPXEImage()){
				// pxeIndex counts PXE images across calls and is only reset in syncImages(). Only
				// indexes 0 to 7 get a buffer, so a ninth PXE image fails.
				if (pxeIndex >= pxe.length) {
					ErrorLogging.setLastError("P3PEthernetOptionROMFile: Too many PXE images");
					return false;
				}
				headerPXE[pxeIndex] = header;
				imagePXE[pxeIndex] = data;
				
				iSize = data.GetImageLength();
				
				if(pxeIndex == 0){
					realPXEData0 = new byte[iSize];
					for(int i = 0; i < iSize; i++){
						// The copy starts at the header's raw offset and not at start, so the two
						// must agree for the copied bytes to be this image.
						realPXEData0[i] = realNicBootcodeData[header.getRawOffset() + i];
					}

					pxe[pxeIndex] = new PXE(m_Adapter, realPXEData0, headerPXE[pxeIndex].GetDataOffset());					
				}else if(pxeIndex == 1){
					realPXEData1 = new byte[iSize];
					for(int i = 0; i < iSize; i++){
						realPXEData1[i] = realNicBootcodeData[header.getRawOffset() + i];
					}

					pxe[pxeIndex] = new PXE(m_Adapter, realPXEData1, headerPXE[pxeIndex].GetDataOffset());
				}else if(pxeIndex == 2){
					realPXEData2 = new byte[iSize];
					for(int i = 0; i < iSize; i++){
						realPXEData2[i] = realNicBootcodeData[header.getRawOffset() + i];
					}
					pxe[pxeIndex] = new PXE(m_Adapter, realPXEData2, headerPXE[pxeIndex].GetDataOffset());
				}else if(pxeIndex == 3){
					realPXEData3 = new byte[iSize];
					for(int i = 0; i < iSize; i++){
						realPXEData3[i] = realNicBootcodeData[header.getRawOffset() + i];
					}
					pxe[pxeIndex] = new PXE(m_Adapter, realPXEData3, headerPXE[pxeIndex].GetDataOffset());
				}else if(pxeIndex == 4){
					realPXEData4 = new byte[iSize];
					for(int i = 0; i < iSize; i++){
						realPXEData4[i] = realNicBootcodeData[header.getRawOffset() + i];
					}
					pxe[pxeIndex] = new PXE(m_Adapter, realPXEData4, headerPXE[pxeIndex].GetDataOffset());			
				}else if(pxeIndex == 5){
					realPXEData5 = new byte[iSize];
					for(int i = 0; i < iSize; i++){
						realPXEData5[i] = realNicBootcodeData[header.getRawOffset() + i];
					}
					pxe[pxeIndex] = new PXE(m_Adapter, realPXEData5, headerPXE[pxeIndex].GetDataOffset());
				}else if(pxeIndex == 6){
					realPXEData6 = new byte[iSize];
					for(int i = 0; i < iSize; i++){
						realPXEData6[i] = realNicBootcodeData[header.getRawOffset() + i];
					}
					pxe[pxeIndex] = new PXE(m_Adapter, realPXEData6, headerPXE[pxeIndex].GetDataOffset());
				}else if(pxeIndex == 7){
					realPXEData7 = new byte[iSize];
					for(int i = 0; i < iSize; i++){
						realPXEData7[i] = realNicBootcodeData[header.getRawOffset() + i];
					}
					pxe[pxeIndex] = new PXE(m_Adapter, realPXEData7, headerPXE[pxeIndex].GetDataOffset());
				}
				

				
				if(pxe[pxeIndex].validate() != 0){
					ErrorLogging.setLastError( "P3PEthernetOptionROMFile: Failed to validate PXE image ");
					return false;
				}else{
					if(pxe[pxeIndex].updateImage() != 0){
						ErrorLogging.setLastError( "P3PEthernetOptionROMFile: Failed to update PXE image ");							
						return false;
					}	
				}
				pxeIndex++;
			}
			else if(data.IsFcodeImage()){

				headerFCode = header;
				imageFcode = data;

				iSize = data.GetImageLength();
				
				realFcodeData = new byte[iSize];
				for(int i = 0; i < iSize; i++){
					realFcodeData[i] = realNicBootcodeData[header.getRawOffset() + i];
				}
				
				fcode = new FCode(m_Adapter, realFcodeData, true);
																			 								
				// Only common FCode images are validated and updated; any other FCode image is
				// kept without checks.
				if(fcode.isCommonFcodeImage()){
					if(fcode.validate() == 0){
						if(fcode.updateImage() != 0){
							ErrorLogging.setLastError( "P3PEthernetOptionROMFile: Failed to update FCode image ");
							return false;
						}								
					}else{
						ErrorLogging.setLastError( "P3PEthernetOptionROMFile: Failed to validate FCode image ");
						return false;
					}
				}
			}
			else if (data.IsEfiImage()) {
				headerEFI = header;
				imageEFI = data;
				iSize = data.GetImageLength();
				realEFIData = new byte[iSize];
				for(int i = 0; i < iSize; i++){
					realEFIData[i] = realNicBootcodeData[header.getRawOffset() + i];
				}
				efi = new EFI(m_Adapter, realEFIData, true);
				// Same rule as FCode: only common EFI images are validated and updated.
				if (efi.isCommonEFIImage()) {
					if (efi.validate() == 0) {
						if (efi.updateImage() != 0) {
							ErrorLogging.setLastError( "P3PEthernetOptionROMFile: Failed to update EFI image ");
							return false;
						}
					}
					else {
						ErrorLogging.setLastError( "P3PEthernetOptionROMFile: Failed to validate EFI image ");
						return false;
					}
				}
			}
		}
		
		return status;
	}
	
	/* Copies the PXE, FCode and EFI sub-images back into the NIC bootcode image at
	 * their original offsets, then syncs the iSCSI images and validates.
	 */
	public boolean syncImages(){
		int iLength, iOffset;

		// Sub-images go back to the raw offsets they were copied from. Their lengths are
		// unchanged, so the copies overwrite exactly the bytes that were read.
		if(getRealNicBootCodeData() != null) {
			if(pxe[0] != null){
				iOffset = headerPXE[0].getRawOffset();
				iLength = realPXEData0.length;
				GeneralUtils.ArrayCopy(realPXEData0, 0, realNicBootcodeData, iOffset, iLength); 
			}
			if(pxe[1] != null){
				iOffset = headerPXE[1].getRawOffset();
				iLength = realPXEData1.length;
				GeneralUtils.ArrayCopy(realPXEData1, 0, realNicBootcodeData, iOffset, iLength); 
			}
			if(pxe[2] != null){
				iOffset  = headerPXE[2].getRawOffset();
				iLength = realPXEData2.length;
				GeneralUtils.ArrayCopy(realPXEData2, 0, realNicBootcodeData, iOffset, iLength); 
			}
			if(pxe[3] != null){
				iOffset  = headerPXE[3].getRawOffset();
				iLength = realPXEData3.length;
				GeneralUtils.ArrayCopy(realPXEData3, 0, realNicBootcodeData, iOffset, iLength); 
			}
			if(pxe[4] != null){
				iOffset  = headerPXE[4].getRawOffset();
				iLength = realPXEData4.length;
				GeneralUtils.ArrayCopy(realPXEData4, 0, realNicBootcodeData, iOffset, iLength); 
			}
			if(pxe[5] != null){
				iOffset  = headerPXE[5].getRawOffset();
				iLength = realPXEData5.length;
				GeneralUtils.ArrayCopy(realPXEData5, 0, realNicBootcodeData, iOffset, iLength); 
			}
			if(pxe[6] != null){
				iOffset  = headerPXE[6].getRawOffset();
				iLength = realPXEData6.length;
				GeneralUtils.ArrayCopy(realPXEData6, 0, realNicBootcodeData, iOffset, iLength); 
			}
			if(pxe[7] != null){
				iOffset  = headerPXE[7].getRawOffset();
				iLength = realPXEData7.length;
				GeneralUtils.ArrayCopy(realPXEData7, 0, realNicBootcodeData, iOffset, iLength); 
			}

			if(fcode != null){
				iOffset = headerFCode.getRawOffset();
				iLength = realFcodeData.length;
				GeneralUtils.ArrayCopy(realFcodeData, 0, realNicBootcodeData, iOffset, iLength); 
			}
			if(efi != null){
				iOffset = headerEFI.getRawOffset();
				iLength = realEFIData.length;
				GeneralUtils.ArrayCopy(realEFIData, 0, realNicBootcodeData, iOffset, iLength); 
			}
			
			/* Reset for subsequent image updates as we've updated the data */
			pxeIndex = 0;
		}

		// Validation only runs after the iSCSI sync succeeds. The buffers are cleared whatever the
		// outcome, so getters return stale or null data after this call.
		boolean bStatus = iSCSIOptFile.syncImages();
		if (bStatus) {
			if(image != null){
				bStatus = (validateImages() && image.isValid()) ? true : false;
			}else{
				bStatus = validateImages() ? true : false;
			}
		}
		
		syncClearBuffers();

		return bStatus;
	}
	
	public byte[] getRealCRBInitData(){
		return realCRBInitData;
	}
	
	public byte[] getRealBootLoaderData(){
		return realBootloaderData;
	}
	
	public byte[] getRealPEGTuneData(){
		return realPEGTuneData;
	}
	
	public byte[] getRealBootCode0Data(){
		return realBootcodeData;
	}
	public byte[] getRealNicBootCodeData(){
		return realNicBootcodeData;
	}
	public byte[] getRealiSCSIBootCodeData(){
		return iSCSIOptFile.getRealiSCSIBootCodeData();
	}
	public byte[] getRealFCBootCodeData(){
		return FCOptFile.getRealFCBootCodeData();
	}
	/**
	 * This file type has no MPI or EDC data, so both getters always return null.
	 */
	public byte[] getRealMPIData(){
		return null;		
	}
	
	public byte[] realEDCData(){
		return null;		
	}
	
	/**
	 * Also clears the iSCSI and FC files' buffers, so those getters here return whatever those
	 * files hold after their own clear.
	 */
	public void clearBuffers(){
		realNicBootcodeData = null;
		realCRBInitData = null;
		realBootloaderData = null;
		realPEGTuneData = null;	

		if(iSCSIOptFile != null)
			iSCSIOptFile.clearBuffers();
		
		if(FCOptFile != null) 
			FCOptFile.clearBuffers();
		
		super.clearBuffers();
	}

	public void cleariSCSIBuffers(){
		if(iSCSIOptFile != null)
			iSCSIOptFile.clearBuffers();
	}
	
   private int runTest(){
		if (!validateImages()){
			System.out.println("The Image Validation Failed!");
			return -1;
		}
		
		System.out.println("The Image Validation Passed!");
		return 0;
	}
}
