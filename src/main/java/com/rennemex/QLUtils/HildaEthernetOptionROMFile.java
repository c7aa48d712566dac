/*
 * Splits a raw flash buffer into its firmware regions through a layout-table object, then walks
 * the chained PCI option ROM images inside the NIC bootcode region and copies each PXE, FCode and
 * EFI image into its own buffer wrapped by an editing object. init() must run first: it fills the
 * region arrays that the getters return, and it records the header offsets that syncImages() later
 * uses to copy the edited image buffers back into the NIC bootcode array before handing off to the
 * iSCSI and FCoE sub-files and validating. Fields such as pxe, headerPXE, pxeIndex, realFcodeData
 * and realBootcodeData come from the superclass and are shared with it. clearBuffers() drops every
 * region array and cascades to all three sub-files and the superclass.
 */
package com.rennemex.QLUtils;

public class HildaEthernetOptionROMFile extends EthernetOptionROMFile {
	/**
	 * When set to true, the constructor calls runTest(), which prints whether validateImages()
	 * passed.
	 */
	private static boolean bTest = false;

	byte[] realNicBootcodeData;
	byte[] realCRBInitData;
	byte[] realBootloaderData;
	byte[] realPEGTuneData;
	byte[] realFCPEGTuneData;
	byte[] realFCoEFWData;
	byte[] realFCFWData;
	byte[] realSignatureData;
	byte[] realFCMPIFWData;
	byte[] realFCExtendedMPIFWData;
	byte[] realFCPEPFWData;
	byte[] realFCTrunkingPEPFWData;
	byte[] realFcBootCodeExpData;
	byte[] realFcPepSoftRomData;
	byte[] realFcPepBoardConfigData;
	byte[] realFcFwaPreloadAreaData;
	byte[] realFcMpiSoftRomData;
	byte[] realFcPcieSerdesData;
	byte[] realFcSoftRomData;
	byte[] realFcBoardConfigData;

	/**
	 * The iSCSI and FCoE sub-files are built by init() from the same buffer and layout image,
	 * while the FC sub-file is handed in by the constructor's caller.
	 */
	HildaiSCSIOptionROMFile iSCSIOptFile = null;
	HildaFCoEOptionROMFile FCoEOptFile = null;
	HildaCNAOptionROMFile FCOptFile = null;
	HildaILTImage image;
		
	private ErrorLogging m_ErrorLogging = ErrorLogging.instance();

	/**
	 * Only stores the buffer and the FC sub-file; no parsing happens until init() is called.
	 */
	public HildaEthernetOptionROMFile(Adapter adapter, byte[] data,
			HildaCNAOptionROMFile fcOptFile) {
		super(adapter, data);
		FCOptFile = fcOptFile;

		if (bTest)
			runTest();
	}

	/**
	 * The result is 0 on every path, so a failed parse cannot be detected from it; it shows
	 * instead as region arrays left null.
	 */
	public int init() {
		int ret = 0;
		// The layout table is read from offset 0 of the whole buffer, and the image is also stored
		// in m_Image so the superclass works on the same object.
		image = new HildaILTImage(m_Adapter, m_Data, 0);
		m_Image = image;
		// Because of the short-circuit, updateImage() runs only on a valid table; on an invalid
		// one nothing is extracted and every region array stays null.
		if (image.isValid() && image.updateImage()) {
			iSCSIOptFile = new HildaiSCSIOptionROMFile(m_Adapter, m_Data, image);
			FCoEOptFile = new HildaFCoEOptionROMFile(m_Adapter, m_Data, image);
			realBootloaderData = image.buildBootLoaderImage();
			realNicBootcodeData = image.buildNicBootCodeImage();
			realCRBInitData = image.buildCRBInitImage();
			realPEGTuneData = image.buildPEGTuneImage();
			realFCoEFWData = image.buildFCoEFWImage();

			realFCFWData = image.buildFCFWImage();
			realSignatureData = image.buildSignatureImage();
			realFCMPIFWData = image.buildFCMPIFWImage();
			realFCExtendedMPIFWData = image.buildFCExtendedMPIFWImage();
			realFCPEPFWData = image.buildFCPEPFWImage();
			realFCTrunkingPEPFWData = image.buildFCTrunkingPEPFWImage();
			// These extra FC regions are built only for a fibre adapter that also passes the
			// subsystem-ID check; on other adapters their getters return null.
			if (m_Adapter.isFibreAdapter()) {
				if (AdapterSubSystemIDUtils.isAtleastMachFCAdapter(m_Adapter)) {
					realFcFwaPreloadAreaData = image.buildFwaPreloadAreaImage();
					realFcMpiSoftRomData = image.buildFcMpiSoftRomImage();
					realFcPcieSerdesData = image.buildFcPcieSerdesImage();
					realFcSoftRomData = image.buildFcSoftRomImage();
					realFcBoardConfigData = image.buildFCBoardConfigImage();
					realFcBootCodeExpData = image.buildFCBootCodeExpImage();
					realFcPepSoftRomData = image.buildFCPepSoftRomImage();
					realFcPepBoardConfigData = image.buildFCPepBoardConfigImage();
				}
			}
			if (realNicBootcodeData != null) {
				// Create PCIHeader based on newly found bootcode image

				int iMode = 0;
				int iStart = 0;
				
				PCIHeader pciheader = new PCIHeader();
				PCIData pciimage = new PCIData();
				
				// The superclass bootcode field becomes the same array as the NIC bootcode, not a
				// copy, so getRealBootCode0Data() and getFcFileImageHeader() see any write-back
				// made by syncImages().
				realBootcodeData = realNicBootcodeData;

				getNicFileImageHeader(pciheader, pciimage, iStart);
				// iMode counts the images walked, so each printed data structure gets its own
				// index: 0 for the first, 1 for the next.
				pciimage.PrintDataStructure(iMode++);

				// Walks the chained PCI option ROM images: each image starts where the previous
				// one ends, by the length from its data structure. For example, images of 0x8000
				// and 0x6000 bytes put the third header at 0xE000. The walk stops at the image
				// flagged as last, at a zero length, or at the first header that fails its signature
				// checks.
				while (pciimage.IsLastImage() == false) {
					int iCombo = pciimage.GetImageLength();
					// A zero or negative length would leave iStart unchanged and reread the same
					// header forever, so the walk ends here.
					if (iCombo <= 0)
						return ret;
					iStart += iCombo;

					// Get Next Header
					pciheader = new PCIHeader();
					pciimage = new PCIData();
					if (!getNicFileImageHeader(pciheader, pciimage, iStart))
						return ret;
					pciimage.PrintDataStructure(iMode++);
				}
			}
		}
		return ret;
	}

	/**
	 * Reads a PCI ROM header at start in the NIC bootcode, follows its data offset to the PCI data
	 * structure, and requires both signatures to match before the image is classified. For
	 * example, a header at 0x8000 whose data offset is 0x1C has its data structure read at 0x801C.
	 * It returns false on either signature failure, which makes init() stop walking.
	 */
	boolean getNicFileImageHeader(PCIHeader header, PCIData data, int start) {
		boolean status = false;
		int offset;
		header.populateData(realNicBootcodeData, start);
		if (header.CompareSignature()) {
			offset = header.GetDataOffset();
			data.populateData(realNicBootcodeData, start + offset);
			if (data.CompareSignature()) {
				status = true;
			} else {
				System.out
						.println("Failed to recognize data signature\n");
			}
		} else {
			System.out.println("Failed to recognize header signature\n");
		}

		if (status) {
			if (data.IsPXEImage()) {
				// Each PXE image fills the next slot given by pxeIndex and has its own buffer
				// field for slots 0 to 7.
				headerPXE[pxeIndex] = header;
				imagePXE[pxeIndex] = data;
				// The copy starts at the header's raw offset and takes the length from the data
				// structure, so an image at 0x8000 with length 0x6000 copies bytes 0x8000 to
				// 0xDFFF.
				int iSize = data.GetImageLength();
				if (pxeIndex == 0) {
					realPXEData0 = new byte[iSize];
					for (int i = 0; i < iSize; i++) {
						realPXEData0[i] = realNicBootcodeData[header
								.getRawOffset()
								+ i];
					}
					// The wrapper gets the copied buffer plus the header's data offset, so it can
					// locate the data structure inside its own copy.
					pxe[pxeIndex] = new HildaPXE(m_Adapter, realPXEData0,
							headerPXE[pxeIndex].GetDataOffset());
				} else if (pxeIndex == 1) {
					realPXEData1 = new byte[iSize];
					for (int i = 0; i < iSize; i++) {
						realPXEData1[i] = realNicBootcodeData[header
								.getRawOffset()
								+ i];
					}
					pxe[pxeIndex] = new HildaPXE(m_Adapter, realPXEData1,
							headerPXE[pxeIndex].GetDataOffset());
				} else if (pxeIndex == 2) {
					realPXEData2 = new byte[iSize];
					for (int i = 0; i < iSize; i++) {
						realPXEData2[i] = realNicBootcodeData[header
								.getRawOffset()
								+ i];
					}
					pxe[pxeIndex] = new HildaPXE(m_Adapter, realPXEData2,
							headerPXE[pxeIndex].GetDataOffset());
				} else if (pxeIndex == 3) {
					realPXEData3 = new byte[iSize];
					for (int i = 0; i < iSize; i++) {
						realPXEData3[i] = realNicBootcodeData[header
								.getRawOffset()
								+ i];
					}
					pxe[pxeIndex] = new HildaPXE(m_Adapter, realPXEData3,
							headerPXE[pxeIndex].GetDataOffset());
				} else if (pxeIndex == 4) {
					realPXEData4 = new byte[iSize];
					for (int i = 0; i < iSize; i++) {
						realPXEData4[i] = realNicBootcodeData[header
								.getRawOffset()
								+ i];
					}
					pxe[pxeIndex] = new HildaPXE(m_Adapter, realPXEData4,
							headerPXE[pxeIndex].GetDataOffset());
				} else if (pxeIndex == 5) {
					realPXEData5 = new byte[iSize];
					for (int i = 0; i < iSize; i++) {
						realPXEData5[i] = realNicBootcodeData[header
								.getRawOffset()
								+ i];
					}
					pxe[pxeIndex] = new HildaPXE(m_Adapter, realPXEData5,
							headerPXE[pxeIndex].GetDataOffset());
				} else if (pxeIndex == 6) {
					realPXEData6 = new byte[iSize];
					for (int i = 0; i < iSize; i++) {
						realPXEData6[i] = realNicBootcodeData[header
								.getRawOffset()
								+ i];
					}
					pxe[pxeIndex] = new HildaPXE(m_Adapter, realPXEData6,
							headerPXE[pxeIndex].GetDataOffset());
				} else if (pxeIndex == 7) {
					realPXEData7 = new byte[iSize];
					for (int i = 0; i < iSize; i++) {
						realPXEData7[i] = realNicBootcodeData[header
								.getRawOffset()
								+ i];
					}
					pxe[pxeIndex] = new HildaPXE(m_Adapter, realPXEData7,
							headerPXE[pxeIndex].GetDataOffset());
				}

				// Only an image that validates with 0 is updated; either way the slot is used and
				// pxeIndex moves on.
				if (pxe[pxeIndex].validate() == 0) {
					pxe[pxeIndex].updateImage();
				}
				pxeIndex++;
			} else if (data.IsFcodeImage() && realFcodeData == null) {
				headerFCode = header;
				imageFcode = data;
				int iSize = data.GetImageLength();
				realFcodeData = new byte[iSize];
				for (int i = 0; i < iSize; i++) {
					realFcodeData[i] = realNicBootcodeData[header.getRawOffset() + i];
				}
				// The FCode wrapper is given true here, whereas the FC variant below passes false
				// for the same argument.
				fcode = new FCode(m_Adapter, realFcodeData, true);
				if (fcode.isCommonFcodeImage() && fcode.validate() == 0) {
					fcode.updateImage();
				}
			} else if (data.IsEfiImage()) {
				headerEFI = header;
				imageEFI = data;
				int iSize = data.GetImageLength();
				realEFIData = new byte[iSize];
				for (int i = 0; i < iSize; i++) {
					realEFIData[i] = realNicBootcodeData[header.getRawOffset() + i];
				}
				efi = new EFI(m_Adapter, realEFIData, true);
				if (efi.isCommonEFIImage() && efi.validate() == 0) {
					efi.updateImage();
				}
			}
		}
		return status;
	}

	/**
	 * Performs the same signature checks and copying as getNicFileImageHeader(), but reads the
	 * superclass bootcode array and passes false to the wrappers. PXE images are recognized here
	 * and then skipped without being stored.
	 */
	boolean getFcFileImageHeader(PCIHeader header, PCIData data, int start) {
		boolean status = false;
		int offset;
		header.populateData(realBootcodeData, start);
		if (header.CompareSignature()) {
			offset = header.GetDataOffset();
			data.populateData(realBootcodeData, start + offset);
			if (data.CompareSignature()) {
				status = true;
			} else {
				System.out
						.println("Failed to recognize data signature\n");
			}
		} else {
			System.out.println("Failed to recognize header signature\n");
		}

		if (status) {
			if (data.IsPXEImage()) {
			} else if (data.IsFcodeImage() && realFcodeData == null) {
				headerFCode = header;
				imageFcode = data;
				int iSize = data.GetImageLength();
				realFcodeData = new byte[iSize];
				for (int i = 0; i < iSize; i++) {
					realFcodeData[i] = realBootcodeData[header.getRawOffset() + i];
				}
				fcode = new FCode(m_Adapter, realFcodeData, false);
				if (fcode.isCommonFcodeImage() && fcode.validate() == 0) {
					fcode.updateImage();
				}
			} else if (data.IsEfiImage()) {
				headerEFI = header;
				imageEFI = data;
				int iSize = data.GetImageLength();
				realEFIData = new byte[iSize];
				for (int i = 0; i < iSize; i++) {
					realEFIData[i] = realBootcodeData[header.getRawOffset() + i];
				}
				efi = new EFI(m_Adapter, realEFIData, false);
				if (efi.isCommonEFIImage() && efi.validate() == 0) {
					efi.updateImage();
				}
			}
		}
		return status;
	}

	/**
	 * Writes every extracted image buffer back over its original bytes in the NIC bootcode array.
	 * Each copy uses the length of the buffer taken out by getNicFileImageHeader(), so the region
	 * layout does not change. The iSCSI and FCoE sub-files and the final validation run only while
	 * every earlier step has succeeded.
	 */
	public boolean syncImages() {
		boolean bStatus = true;
		int iOffset;
		int iLength;

		// These last-error messages mark progress, so the last one recorded shows which copy was
		// under way if a step throws.
		ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages called");
		
			
		if (getRealNicBootCodeData() != null) {
			// A non-null pxe slot means getNicFileImageHeader() filled the matching header and
			// buffer together, so both can be read here.
			if (pxe[0] != null) {
				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[0] begin");

				iOffset = headerPXE[0].getRawOffset();
				iLength = realPXEData0.length;
				GeneralUtils.ArrayCopy(realPXEData0, 0, realNicBootcodeData,
						iOffset, iLength);

				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[0] end");
			}
			if (pxe[1] != null) {
				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[1] begin");

				iOffset = headerPXE[1].getRawOffset();
				iLength = realPXEData1.length;
				GeneralUtils.ArrayCopy(realPXEData1, 0, realNicBootcodeData,
						iOffset, iLength);

				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[1] end");
			}
			if (pxe[2] != null) {
				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[2] begin");

				iOffset = headerPXE[2].getRawOffset();
				iLength = realPXEData2.length;
				GeneralUtils.ArrayCopy(realPXEData2, 0, realNicBootcodeData,
						iOffset, iLength);

				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[2] end");
			}
			if (pxe[3] != null) {
				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[3] begin");

				iOffset = headerPXE[3].getRawOffset();
				iLength = realPXEData3.length;
				GeneralUtils.ArrayCopy(realPXEData3, 0, realNicBootcodeData,
						iOffset, iLength);

				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[3] end");
			}
			if (pxe[4] != null) {
				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[4] begin");

				iOffset = headerPXE[4].getRawOffset();
				iLength = realPXEData4.length;
				GeneralUtils.ArrayCopy(realPXEData4, 0, realNicBootcodeData,
						iOffset, iLength);

				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[4] end");
			}
			if (pxe[5] != null) {
				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[5] begin");

				iOffset = headerPXE[5].getRawOffset();
				iLength = realPXEData5.length;
				GeneralUtils.ArrayCopy(realPXEData5, 0, realNicBootcodeData,
						iOffset, iLength);

				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[5] end");
			}
			if (pxe[6] != null) {
				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[6] begin");

				iOffset = headerPXE[6].getRawOffset();
				iLength = realPXEData6.length;
				GeneralUtils.ArrayCopy(realPXEData6, 0, realNicBootcodeData,
						iOffset, iLength);

				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[6] end");
			}
			if (pxe[7] != null) {
				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[7] begin");

				iOffset = headerPXE[7].getRawOffset();
				iLength = realPXEData7.length;
				GeneralUtils.ArrayCopy(realPXEData7, 0, realNicBootcodeData,
						iOffset, iLength);

				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages pxe[7] end");
			}
			// The FCode and EFI images are copied after the PXE images, each back to its own
			// header offset.
			if (fcode != null) {
				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages FCode begin");

				iOffset = headerFCode.getRawOffset();
				iLength = realFcodeData.length;
				GeneralUtils.ArrayCopy(realFcodeData, 0, realNicBootcodeData,
						iOffset, iLength);

				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages FCode end");
			}
			if (efi != null) {
				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages EFI begin");

				iOffset = headerEFI.getRawOffset();
				iLength = realEFIData.length;
				GeneralUtils.ArrayCopy(realEFIData, 0, realNicBootcodeData,
						iOffset, iLength);

				ErrorLogging.setLastError("HildaEthernetOptionROMFile: syncImages EFI end");
			}
			// Resetting the slot counter lets a later parse fill PXE slots from 0 again rather
			// than continuing past the ones already used.
			pxeIndex = 0;
		}

		if (iSCSIOptFile != null)
			bStatus = iSCSIOptFile.syncImages();
		if (bStatus) {
			if (FCoEOptFile != null)
				bStatus = FCoEOptFile.syncImages();
			if (bStatus) {
				// When a layout image exists, it must also still report itself valid after
				// validateImages() passes.
				if (image != null)
					bStatus = validateImages() && image.isValid();
				else
					bStatus = validateImages();
			}
		}
		// Buffers are released whether or not the sync succeeded.
		syncClearBuffers();
		return bStatus;
	}

	public byte[] getRealCRBInitData() {
		return realCRBInitData;
	}

	public byte[] getRealBootLoaderData() {
		return realBootloaderData;
	}

	public byte[] getRealPEGTuneData() {
		return realPEGTuneData;
	}

	public byte[] getRealFCoEFWData() {
		return realFCoEFWData;
	}

	public byte[] getRealFCFWData() {
		return realFCFWData;
	}

	// unified image functions
	public byte[] getRealBootCode0Data() {
		// This is the same array as the NIC bootcode data once init() has found bootcode.
		return realBootcodeData;
	}

	public byte[] getRealNicBootCodeData() {
		return realNicBootcodeData;
	}

	/**
	 * These three delegates throw if the sub-file is null. The iSCSI and FCoE sub-files are created
	 * by init() once the image layout table is valid.
	 */
	public byte[] getRealFCoEBootCodeData() {
		return FCoEOptFile.getRealFCoEBootCodeData();
	}

	public byte[] getRealiSCSIBootCodeData() {
		return iSCSIOptFile.getRealiSCSIBootCodeData();
	}

	public byte[] getRealFCBootCodeData() {
		return FCOptFile.getRealFCBootCodeData();
	}

	public byte[] getRealMPIData() {
		// This class always returns null for the MPI and EDC regions.
		return null;
	}

	public byte[] realEDCData() {
		return null;
	}

	public byte[] getRealSignatureData() {
		return realSignatureData;
	}

	public byte[] getRealFCMPIFWData() {
		return realFCMPIFWData;
	}

	public byte[] getRealFCExtendedMPIFWData() {
		return realFCExtendedMPIFWData;
	}

	public byte[] getRealFCPEPFWData() {
		return realFCPEPFWData;
	}

	public byte[] getRealFCTrunkingPEPFWData() {
		return realFCTrunkingPEPFWData;
	}
	
	public byte[] getRealFcFwaPreloadAreaData() {
		return realFcFwaPreloadAreaData;
	}
	
	public byte[] getRealFcMpiSoftRomData() {
		return realFcMpiSoftRomData;
	}
	
	public byte[] getRealFcPcieSerdesData() {
		return realFcPcieSerdesData;
	}
	
	public byte[] getRealFcSoftRomData() {
		return realFcSoftRomData;
	}
	
	public byte[] getRealFcBoardConfigData() {
		return realFcBoardConfigData;
	}
	
	public byte [] getRealFcBootCodeExpData()
	{
		return realFcBootCodeExpData;
	}
	public byte [] getRealFcPepSoftRomData()
	{
		return realFcPepSoftRomData;
	}
	public byte [] getRealFcPepBoardConfigData()
	{
		return realFcPepBoardConfigData;
	}

	/**
	 * Drops every region array built by init(). The FC sub-file was passed in by the caller, so
	 * its buffers are cleared too even though this object did not create it.
	 */
	public void clearBuffers() {
		realNicBootcodeData = null;
		realCRBInitData = null;
		realBootloaderData = null;
		realPEGTuneData = null;
		realFCPEGTuneData = null;
		realFCoEFWData = null;
		realFCFWData = null;
		realSignatureData = null;
		realFCMPIFWData = null;
		realFCExtendedMPIFWData = null;
		realFCPEPFWData = null;
		realFCTrunkingPEPFWData = null;
		realFcFwaPreloadAreaData = null;
		realFcMpiSoftRomData = null;
		realFcPcieSerdesData = null;
		realFcSoftRomData = null;
		realFcBoardConfigData = null;
		realFcBootCodeExpData = null;
		realFcPepSoftRomData = null;
		realFcPepBoardConfigData = null;

		if (iSCSIOptFile != null)
			iSCSIOptFile.clearBuffers();
		if (FCoEOptFile != null)
			FCoEOptFile.clearBuffers();
		if (FCOptFile != null)
			FCOptFile.clearBuffers();
		// The superclass clear runs last, after the sub-files.
		super.clearBuffers();
	}

	/**
	 * Clears only the iSCSI sub-file, leaving this object's region arrays in place.
	 */
	public void cleariSCSIBuffers() {
		if (iSCSIOptFile != null)
			iSCSIOptFile.clearBuffers();

	}

	/**
	 * Clears only the FCoE sub-file, leaving this object's region arrays in place.
	 */
	public void clearFCoEBuffers() {
		if (FCoEOptFile != null)
			FCoEOptFile.clearBuffers();
	}

	/**
	 * Called from the constructor, which discards the -1 or 0 result, so it runs before init() has
	 * extracted any region.
	 */
	private int runTest() {
		if (!validateImages()) {
			System.out.println("The Image Validation Failed!");
			return -1;
		}
		System.out.println("The Image Validation Passed!");
		return 0;
	}
}
