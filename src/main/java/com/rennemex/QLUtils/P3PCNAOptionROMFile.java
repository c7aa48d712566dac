package com.rennemex.QLUtils;

import java.util.Vector;

/**
 * P3PCNAOptionROMFile.
 *
 */
public class P3PCNAOptionROMFile extends CNAOptionROMFile {
	// Static Variables
	private static boolean bTest = false;
	byte[] realFCBootcodeData;
	private ErrorLogging m_ErrorLogging = ErrorLogging.instance();

	public P3PCNAOptionROMFile(final Adapter adapter, final byte[] data) {
		super(adapter, data);
	}

	/**
	 * Rebuilds the image lists from the FC bootcode. Returns 0 on success and -1 on any failure,
	 * with the reason in the last error. Later steps assume this order: update, build the images,
	 * replace the FW data, then walk the bootcode.
	 */
	public int init() {
		int iCombo = 0;
		int iOffset = 0;
		PCIHeader header;
		PCIData image;

		// Clear the lists left from an earlier init so that a second call does not add the same
		// images twice.
		if (biosVector != null) {
			biosVector.clear();
		}

		if (biosDataHashMap != null) {
			biosDataHashMap.clear();
		}

		if (biosHeaderHashMap != null) {
			biosHeaderHashMap.clear();
		}

		if (biosImageHashMap != null) {
			biosImageHashMap.clear();
		}

		// Build the P3P Specific Image
		P3PILTImage image1 = new P3PILTImage(m_Adapter, m_Data, 0);
		if (!image1.isValid()) {
			ErrorLogging.setLastError("Invalid Image");
			return -1;
		}

		// Build the ILTImage
		FLTDS fltds = new FLTDS();
		if (!image1.updateImage()) {
			ErrorLogging.setLastError("P3PCNAOptionROMFile: Unable to update Image");
			return -1;
		}

		byte[] iltdata = image1.buildILTImage();
		byte[] updateData = image1.buildFWImage();
		// The FC bootcode is kept apart from the FW image. The PCI image walk below and syncImages
		// both read and write this array.
		realFCBootcodeData = image1.buildFCBootCodeImage();

		if (updateData == null) {
			ErrorLogging.setLastError("P3PCNAOptionROMFile: Invalid FW Image Data");
			return -1;
		}

		// Populate the m_Data with this updated FW image
		this.setRealData(updateData);

		// Runs the parent setup on the FW data just set. The null bootcode check comes after it,
		// so the FW part is set up even when there is no bootcode.
		superInit();

		if (realFCBootcodeData == null) {
			ErrorLogging.setLastError("P3PCNAOptionROMFile: Invalid FC BootCode");
			return -1;
		}

		// CO-OPS IMAGE SECTION
		// Get the first header and PCIData of the FC bootcode
		iCombo = 0;
		iOffset = 0;
		header = new PCIHeader();
		image = new PCIData();

		// Add the header/imageData to the Vector
		biosVector = new Vector<BIOS>();

		if (!GetFileImageHeader(header, image, iOffset)) {
			ErrorLogging.setLastError("P3PCNAOptionROMFile: Invalid Image Header");
			return -1;
		}

		image.PrintDataStructure(iCombo);

		iCombo++;

		// Walks the chain of PCI images by adding each image's length to the offset. A length of
		// zero or less would loop forever on the same header, so it stops the walk.
		while (!image.IsLastImage()) {
			int iCoopsOffset = image.GetImageLength();
			if (iCoopsOffset <= 0) {
				ErrorLogging.setLastError("P3PCNAOptionROMFile: init: Invalid image length.");
				return -1;
			}
			iOffset += iCoopsOffset;
			header = new PCIHeader();
			image = new PCIData();

			if (GetFileImageHeader(header, image, iOffset)) {
				image.PrintDataStructure(iCombo);
			} else {
				ErrorLogging.setLastError("P3PCNAOptionROMFile: init: GetFileImageHeader failed.");
				return -1;
			}

			iCombo++;
		}

		// Now populate the meta data image that contains the iltdata
		if (realFCBootcodeData != null) {
			// The return value is ignored here, so a failed placement of the metadata still lets
			// init return 0.
			populateMetaDataImages(iltdata, iltdata.length, fltds);
		}

		return 0;
	}

	/**
	 * Writes the metadata after the furthest image plus an FLTDS-sized gap. For example, the
	 * largest offset 0x8000, the largest length 0x4000 and an FLTDS size of 16 place it at 0xC010.
	 * The largest offset and the largest length may come from different images, so the end is an
	 * upper bound. Returns false when an entry lacks a header or data. The copy still happens in
	 * that case.
	 */
	public boolean populateMetaDataImages(byte metadata[], int metaLength, FLTDS fltds) {
		boolean bError = false;
		int iMaxOffset = 0;
		int iMaxLength = 0;

		// finds the end of the images and tacks the metadata onto the end of
		// the bootcode
		if (biosVector.size() > 0) {
			for (int i = 0; i < biosVector.size(); i++) {
				BIOS bios = (BIOS) biosVector.elementAt(i);
				PCIHeader headerBios = (PCIHeader) biosHeaderHashMap.get(bios);
				byte realBiosData[] = (byte[]) biosDataHashMap.get(bios);

				// loop through them all and figure out where this image needs
				// to go into the realFCData array
				if (headerBios != null && iMaxOffset < headerBios.getRawOffset()) {
					iMaxOffset = headerBios.getRawOffset();
				} else if (headerBios == null) {
					bError = true;
				}

				if (realBiosData != null && iMaxLength < realBiosData.length) {
					iMaxLength = realBiosData.length;
				} else if (realBiosData == null) {
					bError = true;
				}

			} // for end
		}

		if (fcode != null) {
			// doublecheck the memory checks
			if (headerFCode != null && iMaxOffset < headerFCode.getRawOffset()) {
				iMaxOffset = headerFCode.getRawOffset();
			} else if (headerFCode == null) {
				bError = true;
			}

			if (realFcodeData != null && iMaxLength < realFcodeData.length) {
				iMaxLength = realFcodeData.length;
			} else if (realFcodeData == null) {
				bError = true;
			}
		}

		if (efi != null) {
			if (headerEFI != null && iMaxOffset < headerEFI.getRawOffset()) {
				iMaxOffset = headerEFI.getRawOffset();
			} else if (headerEFI == null) {
				bError = true;
			}

			if (realEFIData != null && iMaxLength < realEFIData.length) {
				iMaxLength = realEFIData.length;
			} else if (realEFIData == null) {
				bError = true;
			}
		}

		if (realFCBootcodeData == null) {
			ErrorLogging.setLastError("Unable to add ILT at the end of the FC bootcode, no bootcode.");
		}

		// check the message length against the total size of the bootcode
		else if (((iMaxOffset + iMaxLength + fltds.getSize() + metaLength) > realFCBootcodeData.length)) {
			ErrorLogging.setLastError("Unable to add ILT at the end of the FC bootcode, too large.");
		}

		// now do the array copy on the image of real bootcode to copy the ILT
		// image out to the end of the FC bootcode
		else {
			GeneralUtils.ArrayCopy(metadata, 0, realFCBootcodeData, iMaxOffset + iMaxLength + fltds.getSize(), metaLength);
		}

		return !bError;
	}

	/**
	 * Parses the PCI header at the given offset and the PCI data structure it points to. Each
	 * image is then filed by type: BIOS images go into the vector and maps, and FCode or EFI
	 * replaces the single fields. Offsets are checked against the bootcode before each read.
	 */
	boolean GetFileImageHeader(final PCIHeader header, final PCIData data, int offset) {
		boolean bRet = false;
		boolean bError = false;
		if (realFCBootcodeData != null) {
			if (offset < 0 || offset >= realFCBootcodeData.length) {
				ErrorLogging.setLastError("P3PCNAOptionROMFile: GetFileImageHeader: Invalid header offset");
				return false;
			}

			// Populate the Header from the Image Data
			header.populateData(realFCBootcodeData, offset);

			if (!header.CompareSignature()) {
				ErrorLogging.setLastError("P3PCNAOptionROMFile: GetFileImageHeader: Failed to recognize header signature");
				return false;
			}
			// The data offset is relative to the image header, so it is added to the header
			// offset.
			offset += header.GetDataOffset();

			if (offset < 0 || offset >= realFCBootcodeData.length) {
				ErrorLogging.setLastError("P3PCNAOptionROMFile: GetFileImageHeader: Invalid data offset");
				return false;
			}

			// Populate the Image from the Image Data
			data.populateData(realFCBootcodeData, offset);

			if (!data.CompareSignature()) {
				ErrorLogging.setLastError("P3PCNAOptionROMFile: GetFileImageHeader: Failed to recognize data signature");
				return false;
			}

			bRet = true;

			// Each image is copied below using the header offset and the declared length, so the
			// whole range must fit inside the bootcode.
			if (!isWithinBootcode(header.getRawOffset(), data.GetImageLength())) {
				ErrorLogging.setLastError("P3PCNAOptionROMFile: GetFileImageHeader: Invalid image length");
				return false;
			}

			if (bRet) {

				if (data.IsBiosImage() == true) {
					PCIHeader headerBios = header;
					PCIData imageBios = data;
					int iSize = data.GetImageLength();
					byte[] realBiosData = new byte[iSize];
					for (int i = 0; i < iSize; i++) {
						realBiosData[i] = realFCBootcodeData[header.getRawOffset() + i];
					}

					BIOS bios = new BIOS(m_Adapter, realBiosData);

					// Add the real data, header & Image Data to their Vectors
					biosVector.add(bios);
					biosDataHashMap.put(bios, realBiosData);
					biosHeaderHashMap.put(bios, headerBios);
					biosImageHashMap.put(bios, imageBios);

					// update the common image here
					if (bios.isCommonBIOSImage()) {
						if (bios.updateImage() != 0) {
							ErrorLogging.setLastError("Unable to update BIOS image");
							return false;
						}
						// The checksum is recomputed only after the update has succeeded.
						bios.computeChecksum(true);
					}
				}

				// See if the next image is the FCode image
				else if (data.IsFcodeImage() == true) {
					headerFCode = header;
					imageFcode = data;
					int iSize = data.GetImageLength();
					realFcodeData = new byte[iSize];
					for (int i = 0; i < iSize; i++) {
						realFcodeData[i] = realFCBootcodeData[header.getRawOffset() + i];
					}

					fcode = new FCode(m_Adapter, realFcodeData);

					// call the Validate function here
					if (fcode.isCommonFcodeImage()) {

						if (fcode.validate() != 0) {
							ErrorLogging.setLastError("Unable to validate FCode image");
							return false;
						}

						if (fcode.updateImage() != 0) {
							ErrorLogging.setLastError("Unable to update FCode image");
							return false;
						}
					}
				}

				// See if the next image is the EFI image
				else if (data.IsEfiImage() == true) {
					headerEFI = header;
					imageEFI = data;
					int iSize = data.GetImageLength();
					realEFIData = new byte[iSize];
					for (int i = 0; i < iSize; i++) {
						realEFIData[i] = realFCBootcodeData[header.getRawOffset() + i];
					}

					efi = new EFI(m_Adapter, realEFIData);
					// call the Validate function here
					if (efi.isCommonEFIImage()) {

						if (efi.validate() != 0) {
							ErrorLogging.setLastError("Unable to validate EFI image");
							return false;
						}

						if (efi.updateImage() != 0) {
							ErrorLogging.setLastError("Unable to update EFI image");
							return false;
						}
					}
				}
			}

		} else {
			ErrorLogging.setLastError("P3PCNAOptionROMFile: GetFileImageHeader: Invalid FC Bootcode Data");
			bError = true;
		}

		return !bError;
	}

	/**
	 * P3P uses fc bootcode data so therefore we need to make sure that the
	 * correct images are written out to the array copy
	 * 
	 */
	public boolean syncImages() {
		if (biosVector.size() > 0) {
			for (int i = 0; i < biosVector.size(); i++) {
				BIOS bios = (BIOS) biosVector.elementAt(i);
				PCIHeader headerBios = (PCIHeader) biosHeaderHashMap.get(bios);
				byte realBiosData[] = (byte[]) biosDataHashMap.get(bios);

				boolean bError = false;
				int iOffset = 0;
				int iLength = 0;

				// figure out where this image needs to go into the realFCData
				// array
				if (headerBios != null) {
					iOffset = headerBios.getRawOffset();
				} else {
					bError = true;
					ErrorLogging.setLastError("Invalid BIOS Header");
					return false;
				}

				if (realBiosData != null) {
					iLength = realBiosData.length;
				} else {
					bError = true;
					ErrorLogging.setLastError("Invalid BIOS Data");
					return false;
				}

				// now do the array copy on the image of real bootcode
				GeneralUtils.ArrayCopy(realBiosData, 0, realFCBootcodeData, iOffset, iLength);
			}
		}

		if (fcode != null) {
			boolean bError = false;
			int iOffset = 0;
			int iLength = 0;

			// figure out where this image needs to go into the realFCData array
			if (headerFCode != null) {
				iOffset = headerFCode.getRawOffset();
			} else {
				bError = true;
				ErrorLogging.setLastError("Invalid FCode Header");
				return false;
			}

			if (realFcodeData != null) {
				iLength = realFcodeData.length;
			} else {
				bError = true;
				ErrorLogging.setLastError("Invalid FCode Data");
				return false;
			}

			// now do the array copy on the image of real bootcode
			GeneralUtils.ArrayCopy(realFcodeData, 0, realFCBootcodeData, iOffset, iLength);
		}

		if (efi != null) {
			boolean bError = false;
			int iOffset = 0;
			int iLength = 0;

			// figure out where this image needs to go into the realFCData array
			if (headerEFI != null) {
				iOffset = headerEFI.getRawOffset();
			} else {
				bError = true;
				ErrorLogging.setLastError("Invalid EFI Header");
				return false;
			}

			if (realEFIData != null) {
				iLength = realEFIData.length;
			} else {
				bError = true;
				ErrorLogging.setLastError("Invalid EFI Data");
				return false;
			}

			// now do the array copy on the image of real bootcode
			GeneralUtils.ArrayCopy(realEFIData, 0, realFCBootcodeData, iOffset, iLength);
		}

		return validateImages();
	}

	public byte[] getRealFCBootCodeData() {
		return realFCBootcodeData;
	}

	private boolean isWithinBootcode(int offset, int length) {
		// Written as offset <= length of bootcode minus length, so that offset + length cannot
		// overflow int.
		return offset >= 0 && length >= 0 && offset <= realFCBootcodeData.length - length;
	}

	/**
	 * The bootcode is dropped before the parent clears its own buffers.
	 */
	public void clearBuffers() {
		realFCBootcodeData = null;
		super.clearBuffers();
	}

	private int runTest() {
		if (validateImages()) {
			System.out.println("The Image Validation Passed!");
			return 0;
		}

		System.out.println("The Image Validation Failed!");
		return -1;
	}
}
