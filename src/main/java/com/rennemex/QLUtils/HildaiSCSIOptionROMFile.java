/*
 * Builds the iSCSI boot-code buffer from an ILT image and splits the chained PCI option-ROM images
 * inside it into BIOS, FCode and EFI objects held in the inherited fields and maps. The
 * constructor does this through init. syncImages copies the loaded images back into the boot-code
 * buffer, validates them all and clears the parent's buffers. Calling clearBuffers first nulls the
 * boot-code buffer, which makes syncImages skip the copy-back.
 */
package com.rennemex.QLUtils;

/**
 * The HildaiSCSIOptionROMFile class represents a binary file containing binary images for an iSCSI adapter.
 */
public class HildaiSCSIOptionROMFile extends OptionROMFile {
	/**
	 * When true, the constructor prints the result of validating every loaded image.
	 */
	private static boolean bTest = false;
	
	/**
	 * Stays null unless the ILT image is valid, updates and builds a buffer;
	 * GetiSCSIFileImageHeader copies every image out of this array.
	 */
	byte[] realiSCSIBootcodeData;
	HildaILTImage image;
	
	/**
	 * Constructs the iSCSI option ROM file from the ILT image.
	 * @param adapter the adapter the images belong to.
	 * @param data the raw data of the binary image.
	 * @param image the ILT image used to build the iSCSI boot code.
	 */

	public HildaiSCSIOptionROMFile(Adapter adapter, byte[] data, HildaILTImage image) {
		super(adapter);
		// This is assigned before init because init reads this.image.
		this.image = image;		
		init(data);
		
		if (bTest)
			runTest();
	}
	
	public void init(byte[] data) {
		if (this.image.isValid()) {
			if (this.image.updateImage()) {
				realiSCSIBootcodeData = this.image.buildiSCSIBootCodeImage();
				if (realiSCSIBootcodeData != null) {
					int iMode = 0;
					int iStart = 0;
					PCIHeader pciheader = new PCIHeader();
					PCIData pciimage = new PCIData();
					// The result for the first image is not checked, and its data structure alone
					// decides whether the loop below runs.
					GetiSCSIFileImageHeader(pciheader, pciimage, iStart, true);
					pciimage.PrintDataStructure(iMode);
					
					iMode = iMode + 1;
					
					// Stops at the last-image flag, at a zero length or at the first image whose
					// signatures fail.
					while(!pciimage.IsLastImage()) {
						int iCombo = pciimage.GetImageLength();
						if (iCombo <= 0)
							break;
						// Each next image starts where the previous one ends; for example, lengths
						// of 0x6000 and then 0x4000 put the third image at 0xA000.
						iStart += iCombo;
						pciheader = new PCIHeader();
						pciimage = new PCIData();
						if (GetiSCSIFileImageHeader(pciheader, pciimage, iStart, true)) {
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
	 * Matches the PCI header signature at start, then the data-structure signature at start plus
	 * the header's data offset, and returns true only if both match. A matched image of an unknown
	 * type still returns true. biSCSI is passed to the BIOS update and to the FCode and EFI
	 * constructors.
	 */
	boolean GetiSCSIFileImageHeader(PCIHeader header, PCIData data, int start, boolean biSCSI) {

		boolean status = false; // assume failure

		// Get the header for this image
		header.populateData(realiSCSIBootcodeData, start);
		if (header.CompareSignature()) {
			// Get the data from the header
			int offset = header.GetDataOffset();
			data.populateData(realiSCSIBootcodeData, start+offset);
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
				byte[] realBiosData = new byte[iSize];
				for (int i=0; i<iSize; i++) {
					// GetImageLength bytes are read from the header's raw offset; a buffer too
					// short for that throws an index exception.
					realBiosData[i] = realiSCSIBootcodeData[header.getRawOffset() + i];
				}				
				BIOS bios = new BIOS(m_Adapter, realBiosData);
				// The vector keeps the order in which images were found, and the three maps tie
				// each BIOS object to its bytes, header and data structure for syncImages.
				biosVector.add(bios);
				biosDataHashMap.put(bios, realBiosData);
				biosHeaderHashMap.put(bios, headerBios);
				biosImageHashMap.put(bios, imageBios);
				if (bios.isCommonBIOSImage()) {
					// The checksum is rewritten only when the common image's update returns 0.
					if (bios.updateImage(biSCSI) == 0) {
						bios.computeChecksum(true);
					}
				}
								
				return status;
			}
			else if (data.IsFcodeImage()) {
				// A single FCode slot: a second FCode image overwrites these fields, as a second
				// EFI image does below.
				headerFCode = header;
				imageFcode = data;
				
				int iSize = data.GetImageLength();
				realFcodeData = new byte[iSize];
				for (int i=0; i<iSize; i++) {
					realFcodeData[i] = realiSCSIBootcodeData[header.getRawOffset() + i];
				}				
				
				fcode = new FCode(m_Adapter, realFcodeData, false, biSCSI);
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
					realEFIData[i] = realiSCSIBootcodeData[header.getRawOffset() + i];
				}				
				efi = new EFI(m_Adapter, realEFIData, false, biSCSI);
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
	 * Writes the BIOS, FCode and EFI buffers back at their raw offsets, then validates. Only the
	 * parent's clearBuffers is called, so realiSCSIBootcodeData itself survives this call.
	 */
	public boolean syncImages() {
		if (getRealiSCSIBootCodeData() != null) {

			// BIOS
			if (biosVector.size() > 0) {
				for (int i=0; i<biosVector.size(); i++) {
					BIOS bios = (BIOS)biosVector.elementAt(i);
					PCIHeader headerBios = (PCIHeader)biosHeaderHashMap.get(bios);
					
					byte[] realBiosData = (byte[])biosDataHashMap.get(bios);
					boolean bError = false;
					int iOffset = 0;
					int iLength = 0;					
					// If a BIOS has no entry in either map, its copy is skipped instead of being
					// written at offset 0 or with a zero length.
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
						GeneralUtils.ArrayCopy(realBiosData, 0, realiSCSIBootcodeData, iOffset, iLength);					
					}	
				}
			}	
			
			// FCode
			if (fcode != null) {
				int iOffset = headerFCode.getRawOffset();						
				int iLength = realFcodeData.length;					
				GeneralUtils.ArrayCopy(realFcodeData, 0, realiSCSIBootcodeData, iOffset, iLength);
			}

			// EFI
			if (efi != null) {
				int iOffset = headerEFI.getRawOffset();						
				int iLength = realEFIData.length;					
				GeneralUtils.ArrayCopy(realEFIData, 0, realiSCSIBootcodeData, iOffset, iLength);
			}
		}

		boolean bStatus = this.validateImages();
		
		super.clearBuffers();
		
		return bStatus;
	}	

	/**
	 * Every image is validated, even after one fails; the result is false if any returns nonzero,
	 * and true when no images are loaded.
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

	public byte[] getRealBootCode0Data(){return null;}
	public byte[] getRealiSCSIBootCodeData(){return realiSCSIBootcodeData;}
	public byte[] getRealMPIData(){return null;}
	public byte[] realEDCData(){return null;}
	
	/**
	 * Once this runs, getRealiSCSIBootCodeData returns null and syncImages no longer copies
	 * anything back.
	 */
	public void clearBuffers() {
		
		realiSCSIBootcodeData = null;
		
		// call parent
		super.clearBuffers();
	}	
	
	/**
	 * The -1 or 0 returned here is discarded by the constructor.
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
