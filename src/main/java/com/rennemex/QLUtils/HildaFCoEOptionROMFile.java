/*
 * Builds the FCoE boot-code buffer from an ILT image, walks the chain of PCI option-ROM images
 * inside it, and loads each one as a BIOS, FCode or EFI object in the inherited fields and maps.
 * The constructor does all the parsing. syncImages later writes each loaded image back to its
 * recorded offset, validates them all and clears the parent's buffers. clearBuffers must not run
 * before syncImages, because a null boot-code buffer makes syncImages skip the write-back.
 */
package com.rennemex.QLUtils;

/**
 * The HildaFCoEOptionROMFile represents a binary file containing binary images for an FCoE
 * adapter.
 */
public class HildaFCoEOptionROMFile extends OptionROMFile {
	/**
	 * Only when this flag is true does the constructor run runTest.
	 */
	private static boolean bTest = false;
	
	/**
	 * Stays null when the ILT image is invalid, fails to update or builds nothing; every image
	 * offset indexes into this array.
	 */
	byte[] realFCoEBootcodeData;
	HildaILTImage image;
	
	/**
	 * Constructs the FCoE option ROM file from the ILT image.
	 * @param adapter the adapter the images belong to.
	 * @param data the raw data of the binary image.
	 * @param image the ILT image used to build the FCoE boot code.
	 */

	public HildaFCoEOptionROMFile (Adapter adapter, byte[] data, HildaILTImage image) {
		super(adapter);
		// This must be set before localInit runs, because localInit reads this.image.
		this.image = image;
		localInit(data);		
		if (bTest)
			runTest();
	}
	
	public void localInit(byte[] data) {
		// Images are parsed only if the ILT image is valid and updateImage succeeds; otherwise no
		// images are loaded.
		if (this.image.isValid()) {
			if (this.image.updateImage()) {
				realFCoEBootcodeData = this.image.buildFCoEBootCodeImage();
				if (realFCoEBootcodeData != null) {
					int iMode = 0;
					int iStart = 0;
					PCIHeader pciheader = new PCIHeader();
					PCIData pciimage = new PCIData();
					// The result for the first image is not tested; the loop below reads its data
					// structure to decide whether more images follow.
					getFCoEFileImageHeader(pciheader, pciimage, iStart, true);
					pciimage.PrintDataStructure(iMode);
					
					// iMode counts the images printed so far and is passed to PrintDataStructure
					// as the index of the next one.
					iMode = iMode + 1;
					
					// Stops at the image flagged as last, at a zero length, or at the first image
					// whose signatures fail, so later images after a bad one are never loaded.
					while(!pciimage.IsLastImage()) {
						int iCombo = pciimage.GetImageLength();
						if (iCombo <= 0)
							break;
						// Images sit back to back: if the first is 0x8000 bytes long, the second
						// is read at 0x8000, and the third at 0x8000 plus the second's length.
						iStart += iCombo;
						pciheader = new PCIHeader();
						pciimage = new PCIData();						
						if (getFCoEFileImageHeader(pciheader, pciimage, iStart, true)) {
							pciimage.PrintDataStructure(iMode);
							iMode = iMode + 1;
						}
						else {
							break;
						}						
					}
				}
			}
		}

	}
	
	/**
	 * Returns true only when both the header and the data-structure signatures match, and then
	 * also copies the image out and loads it by type. A recognised image of none of the three
	 * types still returns true, so the walk goes on past it.
	 */
	boolean getFCoEFileImageHeader(PCIHeader header, PCIData data, int start, boolean bFCoE) {

		boolean status = false; // assume failure

		// Get the header for this image
		header.populateData(realFCoEBootcodeData, start);
		if (header.CompareSignature()) {
			// Get the data from the header
			int offset = header.GetDataOffset();
			data.populateData(realFCoEBootcodeData, start+offset);
			if (data.CompareSignature()) {
				status = true;
			} else {
				System.out.println("Failed to recognize data signature\n");
			}
		} else {
			System.out.println("Failed to recognize header signature\n");
		}

		if (status) {
			if (data.IsBiosImage()) {
				PCIHeader headerBios = header;
				PCIData imageBios = data;				
				int iSize = data.GetImageLength();
				// Copies GetImageLength bytes from the header's raw offset; if the buffer is too
				// short, indexing throws.
				byte[] realBiosData = new byte[iSize];
				for (int i=0; i<iSize; i++) {
					realBiosData[i] = realFCoEBootcodeData[header.getRawOffset() + i];
				}				
				BIOS bios = new BIOS(m_Adapter, realBiosData);
				// Several BIOS images can be loaded, each keyed by its object in the three maps;
				// syncImages reads those maps to find where to write it back.
				biosVector.add(bios);
				biosDataHashMap.put(bios, realBiosData);
				biosHeaderHashMap.put(bios, headerBios);
				biosImageHashMap.put(bios, imageBios);
				if (bios.isCommonBIOSImage()) {
					if (bios.updateImage(false,bFCoE) == 0) {
						bios.computeChecksum(true);
					}
				}
				
				return status;
			}
			else if (data.IsFcodeImage()) {
				// Only one FCode image fits in these fields, so a later FCode image in the chain
				// replaces an earlier one; EFI below works the same way.
				headerFCode = header;
				imageFcode = data;
				
				int iSize = data.GetImageLength();
				realFcodeData = new byte[iSize];
				for (int i=0; i<iSize; i++) {
					realFcodeData[i] = realFCoEBootcodeData[header.getRawOffset() + i];
				}				
				
				fcode = new FCode(m_Adapter, realFcodeData, false, false, bFCoE);
				if (fcode.isCommonFcodeImage()) {
					if (fcode.validate() == 0) {
						fcode.updateImage();
					}
				}
				
				return status;
			}
			else if (data.IsEfiImage()) {
				headerEFI = header;
				imageEFI = data;
				
				int iSize = data.GetImageLength();
				realEFIData = new byte[iSize];
				for (int i=0; i<iSize; i++) {
					realEFIData[i] = realFCoEBootcodeData[header.getRawOffset() + i];
				}				
				efi = new EFI(m_Adapter, realEFIData, false, false, bFCoE);
				if (efi.isCommonEFIImage()) {
					if (efi.validate() == 0) {
						efi.updateImage();
					}
				}
				
				return status;
			}
		}
		
		return status;

	}

	/**
	 * Calls the parent's clearBuffers, not the override here, so this call does not null
	 * realFCoEBootcodeData.
	 */
	public boolean syncImages() {
		if (getRealFCoEBootCodeData() != null) {


			// BIOS
			if (biosVector.size() > 0) {
				for (int i=0; i<biosVector.size(); i++) {
					BIOS bios = (BIOS)biosVector.elementAt(i);
					PCIHeader headerBios = (PCIHeader)biosHeaderHashMap.get(bios);
					
					byte[] realBiosData = (byte[])biosDataHashMap.get(bios);					
					boolean bError = false;
					int iOffset = 0;
					int iLength = 0;					
					// A BIOS entry that has no header or no data in the maps is skipped instead of
					// being written at offset 0.
					if (headerBios != null) {
						iOffset = headerBios.getRawOffset();						
					}	
					else {
						bError = true;
					}	

					if (realBiosData != null) {
						iLength = realBiosData.length;
					}	
					else {
						bError = true;
					}	
					
					if (!bError) {
						GeneralUtils.ArrayCopy(realBiosData, 0, realFCoEBootcodeData, iOffset, iLength);					
					}	
				}
			}	
			
			// FCode
			if (fcode != null) {
				int iOffset = headerFCode.getRawOffset();						
				int iLength = realFcodeData.length;					
				GeneralUtils.ArrayCopy(realFcodeData, 0, realFCoEBootcodeData, iOffset, iLength);
			}

			// EFI
			if (efi != null) {
				int iOffset = headerEFI.getRawOffset();						
				int iLength = realEFIData.length;					
				GeneralUtils.ArrayCopy(realEFIData, 0, realFCoEBootcodeData, iOffset, iLength);
			}
			
		}

		boolean bStatus = this.validateImages();
		
		super.clearBuffers();
		
		return bStatus;
	}	

	/**
	 * Validates every image without stopping at the first failure. Returns false if any validate
	 * returns nonzero, and true when no images were loaded.
	 */
	public boolean validateImages() {
		boolean bValid = true;
		// invoke validate on each image (in order)
		if (biosVector.size() > 0) {
			for (int i=0; i<biosVector.size(); i++) {
				BIOS bios = (BIOS)biosVector.elementAt(i);
				if (bios.validate() != 0) {
					bValid = false;
				}
			}
		}	
		
		if (fcode != null) {
			if (fcode.validate() != 0) {
				bValid = false;
			}
		}
		
		if (efi != null) {
			if (efi.validate() != 0) {
				bValid = false;
			}
		}

		return bValid;
	}

	/**
	 * Returns null for data kinds that this file type does not carry.
	 */
	public byte[] getRealBootCode0Data(){return null;}
	public byte[] getRealFCoEBootCodeData(){return realFCoEBootcodeData;}
	public byte[] getRealMPIData(){return null;}
	public byte[] realEDCData(){return null;}
	
	/**
	 * After this call, syncImages skips the write-back because getRealFCoEBootCodeData returns
	 * null.
	 */
	public void clearBuffers() {
		
		realFCoEBootcodeData = null;
		
		// call parent
		super.clearBuffers();
	}		
	
	
	/**
	 * The constructor ignores the -1 or 0 that this returns; only the printed line shows the
	 * outcome.
	 */
	private int runTest() {
		
		if (!this.validateImages()) {
			System.out.println("The Image Validation Failed!");
			return -1;
		}
		else {
			System.out.println("The Image Validation Passed!");
		}
		
		return 0;		
	}	
}
