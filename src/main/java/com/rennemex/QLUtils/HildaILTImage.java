/*
 * Pulls firmware component images out of a loaded image table and checks whether that table suits
 * a given adapter. Each build method allocates a zero-filled buffer of fixed size. It finds the
 * first table entry of one region type whose chip revision is 0 or equals the adapter's, and
 * copies that entry's bytes from the shared image data to the start of the buffer. Some builders
 * then run a validator, and a builder returns null when its region is absent or validation fails.
 * The two validate methods read a device ID from the adapter's ISP string, choose region types by
 * HBA kind, and match entries against card-type lists and subsystem IDs. On a match they store
 * entry card types in shared fields; several builders then require those card types, so the
 * matching validation must run before those builders.
 */
package com.rennemex.QLUtils;

import java.util.Vector;

public class HildaILTImage extends ILTImage
{
	/**
	 * Chip revision the build methods compare against each entry's revision, where an entry
	 * revision of 0 matches any chip. It is assigned only after the superclass constructor
	 * returns, so code running inside that constructor reads 0 here. The validate methods read the
	 * revision from their adapter argument instead.
	 */
	int m_ChipRevision = 0;
	// Set by validateEthernetAdapter in the superclass constructor; an initialiser would reset it.
	int iCRBInitCardType;

	/**
	 * The superclass constructor runs first, and only then is the chip version copied from the
	 * adapter. Every revision-checking builder compares against that copied value.
	 */
	public HildaILTImage(Adapter adapter,byte[] data,int iDataOffset)
	{
		super(adapter,data,iDataOffset);
		m_ChipRevision = adapter.getChipVersion();
	}

	/**
	 * Accepts any table version of 4 or less, with no lower bound, and rejects 5 and above.
	 */
	@Override
	public boolean validateSupportedITLVersion(ILTHeader header)
	{
		// Table versions up to 4 are supported
		if (header.getTableVersion() <= 4)
			return true;
		return false;
	}

	/**
	 * Returns a 2 MiB buffer holding region type 151 copied to offset 0. Returns null when no
	 * entry of that type fits the chip revision. Bytes past the region stay zero, and no validator
	 * runs on the result.
	 */
	public byte[] buildFWImage()
	{
		byte[] data = new byte[2097152];

		int[] regions = new int[1];

		regions[0] = 151;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			// Takes the first entry of the wanted type whose revision is 0 or equal to
			// m_ChipRevision. Later matching entries are ignored, so table order decides between
			// duplicates.
			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision))
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			// Copies iLength bytes starting at the entry's offset in the table's image data. The
			// length comes from the entry and is not compared with the buffer size in this method.
			GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		return data;
	}

	/**
	 * Same lookup as buildFWImage, for region type 164 into a 512 KiB buffer, followed by an FW
	 * check. A non-zero validate result discards the buffer and returns null.
	 */
	public byte[] buildFCoEFWImage()
	{
		byte[] data = new byte[524288];

		int[] regions = new int[1];

		regions[0] = 164;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision))
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		// Validate the image
		FW fw = new FW(m_Adapter,data);
		if (fw.validate() != 0)
		{
			data = null;
		}

		return data;
	}

	/**
	 * Builds the image for region type 1 and checks it with FW. Returns null if the region is
	 * missing or validation returns non-zero.
	 */
	public byte[] buildFCFWImage()
	{
		byte[] data = null;

		// Chooses the buffer size from the adapter's subsystem entry. It is 2.5 MiB (2621440
		// bytes) for the 32G-on-64G or 64G FC-only kinds, otherwise 512 KiB. A null lookup result
		// also takes the 512 KiB path.
		AdapterSubSystemID adapterSubSystemID =
			m_AdapterSubSystemIDs.findAdapterSubSystemID(m_Adapter.getSubSystemDeviceID(),m_Adapter.getSubSystemVendorID());
		if (adapterSubSystemID != null && (adapterSubSystemID.isOnly32Gon64GFCOnlyHBA() || adapterSubSystemID.is64GFCOnlyHBA()))
		{
			// Larger image for 64G FC-only HBAs
			data = new byte[2621440];
		}
		else
		{
			data = new byte[524288];
		}

		int[] regions = new int[1];

		regions[0] = 1;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision))
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
			{
				return null;
			}

			GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		// Validate the image
		FW fw = new FW(m_Adapter,data);
		if (fw.validate() != 0)
		{
			data = null;
		}

		return data;
	}

	/**
	 * Builds the 16 KiB image for region type 112 and checks it with P3PCRBInit. Returns null on a
	 * missing region or a non-zero validate result.
	 */
	public byte[] buildCRBInitImage()
	{
		byte[] data = new byte[16384];

		int[] regions = new int[1];

		regions[0] = 112;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				// Unlike most builders, the entry must also carry the card type that
				// foundMatchEthernet stored in iCRBInitCardType. So validateEthernetAdapter must
				// have passed region 112 first, or the comparison uses whatever value the field
				// holds.
				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision) &&
					iCRBInitCardType == entry.getSwapAndCardType())
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			if (regions[i] == 112)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		// Validate the CRBInit
		P3PCRBInit crbInit = new P3PCRBInit(m_Adapter,data);
		if (crbInit.validate() != 0)
		{
			data = null;
		}

		return data;
	}

	/**
	 * Builds a 448 KiB (458752-byte) buffer for region type 115 and checks it with HildaPEGTune.
	 * Returns null if the region is missing or validation returns non-zero.
	 */
	public byte[] buildPEGTuneImage()
	{
		byte[] data = new byte[458752];

		int[] regions = new int[1];

		regions[0] = 115;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision))
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			if (regions[i] == 115)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		// Validate the PEG Tune
		HildaPEGTune pegTune = new HildaPEGTune(m_Adapter,data);
		if (pegTune.validate() != 0)
		{
			data = null;
		}

		return data;
	}

	/**
	 * Builds a 128 KiB image from region type 114, matched on type and chip revision, and checks
	 * it with P3PBootLoader.
	 */
	public byte[] buildBootLoaderImage()
	{
		byte[] data = new byte[131072];

		int[] regions = new int[1];

		regions[0] = 114;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision))
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			if (regions[i] == 114)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		// Validate the boot loader image
		P3PBootLoader pegBootLoader = new P3PBootLoader(m_Adapter,data);
		if (pegBootLoader.validate() != 0)
		{
			data = null;
		}

		return data;
	}

	/**
	 * Region 162 is matched on type alone, with no chip revision or card type test, so the first
	 * entry of that type in the table serves any chip. No validator runs on the 256 KiB result.
	 */
	public byte[] buildFCoEBootCodeImage()
	{
		byte[] data = new byte[262144];

		int[] regions = new int[1];

		regions[0] = 162;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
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

			if (!bFound)
				return null;

			if (regions[i] == 162)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		return data;
	}

	/**
	 * Region 7 is matched on type and on the card type that foundMatchFC stored in
	 * iFCBootCardType, but not on chip revision. Run validateFCAdapter first with region 7 in its
	 * list; only the 32G and the 32G-on-64G or 64G FC-only lists include it.
	 */
	public byte[] buildFCBootCodeImage()
	{
		byte[] data = new byte[262144];

		int[] regions = new int[1];

		regions[0] = 7;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					iFCBootCardType == entry.getSwapAndCardType())
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			if (regions[i] == 7)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		return data;
	}

	/**
	 * Region 79 is matched on type alone, ignoring chip revision, and copied into a 256 KiB buffer
	 * without validation.
	 */
	public byte[] buildiSCSIBootCodeImage()
	{
		byte[] data = new byte[262144];

		int[] regions = new int[1];

		regions[0] = 79;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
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

			if (!bFound)
				return null;

			if (regions[i] == 79)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		return data;
	}

	/**
	 * Region 46 is matched on type alone, ignoring chip revision, and copied into a 256 KiB buffer
	 * without validation.
	 */
	public byte[] buildNicBootCodeImage()
	{
		byte[] data = new byte[262144];

		int[] regions = new int[1];

		regions[0] = 46;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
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

			if (!bFound)
				return null;

			if (regions[i] == 46)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		return data;
	}

	/**
	 * Builds a 128 KiB image from region 158, matched on type and chip revision, and checks it
	 * with SignatureRegion. Returns null on a missing region or a non-zero validate result.
	 */
	public byte[] buildSignatureImage()
	{
		byte[] data = new byte[131072];

		int[] regions = new int[1];

		regions[0] = 158;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision))
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			if (regions[i] == 158)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		// Validate the signature
		SignatureRegion signature = new SignatureRegion(m_Adapter,data);
		if (signature.validate() != 0)
		{
			data = null;
		}

		return data;
	}

	/**
	 * Builds a 512 KiB image from region 225, matched on type and chip revision, and checks it
	 * with FW like the other firmware builders.
	 */
	public byte[] buildFCExtendedMPIFWImage()
	{
		byte[] data = new byte[524288];

		int[] regions = new int[1];

		regions[0] = 225;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision))
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		// Validate the image
		FW fw = new FW(m_Adapter,data);
		if (fw.validate() != 0)
		{
			data = null;
		}

		return data;
	}

	/**
	 * Region types 223 and 137 are looked up in turn, and either one missing returns null before
	 * any validation. The 64 KiB result is then checked with FW.
	 */
	public byte[] buildFCFlashMemoBlockImage()
	{
		byte [] data = new byte[65536];

		int[] regions = new int[2];

		regions[0] = 223;
		regions[1] = 137;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision))
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		// Validate the image
		FW fw = new FW(m_Adapter,data);
		if (fw.validate() != 0)
		{
			data = null;
		}

		return data;
	}

	/**
	 * Checks the card-type list of the header that checkAllRegionsFC last stored in the shared
	 * ctEntryHeader field, so it must be called right after that field is set. With no list, or an
	 * empty list, for that header it returns true without recording anything. Otherwise it returns
	 * true at the first list entry that matches, and false if none does.
	 */
	private boolean foundMatchFC(
		int region,
		int iDid,
		int iETHDid,
		int iSCSIDid,
		int adapterSSVID,
		int adapterSSDID,
		int iSwapCardType)
	{
		boolean bFoundMatch = true;

		Vector ctEntryVector = (Vector)ctEntryHashMap.get(ctEntryHeader);

		if (ctEntryVector != null)
		{
			for (int j=0;ctEntryVector != null && j<ctEntryVector.size();j++)
			{
				bFoundMatch = false;

				ILTCTEntry ctEntry = (ILTCTEntry)ctEntryVector.elementAt(j);

				// A device ID match on any of the three IDs is enough. IDs the caller did not find
				// stay 0, so they match only list entries whose device ID is 0.
				if (iDid == ctEntry.getDeviceID())
				{
					bFoundMatch = true;
				}
				else if (iETHDid == ctEntry.getDeviceID())
				{
					bFoundMatch = true;
				}
				else if (iSCSIDid == ctEntry.getDeviceID())
				{
					bFoundMatch = true;
				}

				// The subsystem IDs must then agree unless the list entry holds 0xffff, which
				// accepts any value. For example, adapter vendor ID 0x1234 passes an entry of
				// 0x1234 or 0xffff but fails 0x5678, even after a device ID match.
				if (adapterSSVID != ctEntry.getSubSystemVendorID() &&
					ctEntry.getSubSystemVendorID() != 0xffff)
				{
					bFoundMatch = false;
				}

				if (adapterSSDID != ctEntry.getSubSystemDeviceID() &&
					ctEntry.getSubSystemDeviceID() != 0xffff)
				{
					bFoundMatch = false;
				}

				// On a match, the table entry's card type is stored in the field for that region,
				// so the matching builder can later select the same entry. Regions 1 and 259 have
				// no such field and record nothing.
				if (bFoundMatch)
				{
					if (region == 7)
					{
						iFCBootCardType = iSwapCardType;
					}

					if (region == 209)
					{
						iPepCardType = iSwapCardType;
					}

					if(region == 207)
					{
						iPEPBoardCFGCardType = iSwapCardType;
					}

					if (region == 186)
					{
						iFCBoardCFGCardType = iSwapCardType;
					}

					if (region == 19)
					{
						iFWAreaCardType = iSwapCardType;
					}

					if (region == 258)
					{
						iPCISerdesCardType = iSwapCardType;
					}

					return bFoundMatch;
				}
			}

			// Reached only when no list entry matched. The flag is cleared at the start of each
			// pass, so this returns false.
			return bFoundMatch;
		}

		return bFoundMatch;
	}

	/**
	 * Walks each requested region type and each table entry of that type and chip revision. For
	 * each entry it looks for a card-type header whose list covers the entry's card type, then has
	 * foundMatchFC check that list. The return value is the result of the last foundMatchFC call
	 * made, or true if no entry of any region reached a header.
	 */
	private boolean checkAllRegionsFC(
		int[] regions,
		int chipRevision,
		int iDid,
		int iETHDid,
		int iSCSIDid,
		int adapterSSVID,
		int adapterSSDID)
	{
		boolean bFoundMatch = true;

		for (int i=0;i<regions.length;i++)
		{
			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == chipRevision))
				{
					int iSwapCardType = entry.getSwapAndCardType();
					boolean bFoundCTHeader = false;

					for (int k=0;k<ctEntryHeaderVector.size();k++)
					{
						// Assigns the shared ctEntryHeader field that foundMatchFC reads. When no
						// header fits, the field is left holding the last header scanned.
						ctEntryHeader = (ILTCTEntryHeader)ctEntryHeaderVector.elementAt(k);

						if (ctEntryHeader != null)
						{
							// A header fits when both card types are 0 or when they share any bit.
							// For example, card type 0x5 fits a list for 0x4 (0x5 & 0x4 = 0x4),
							// while card type 0 fits only a list for 0.
							if ((iSwapCardType == 0 && ctEntryHeader.getListForCardType() == 0) ||
								(iSwapCardType & ctEntryHeader.getListForCardType()) != 0)
							{
								bFoundCTHeader = true;
								break;
							}
						}
					}

					if (bFoundCTHeader)
					{
						bFoundMatch = foundMatchFC(regions[i],iDid,iETHDid,iSCSIDid,adapterSSVID,adapterSSDID,iSwapCardType);
						// A failed list check moves on to the next table entry of the same region,
						// and a successful one stops the scan for this region.
						if (!bFoundMatch)
						{
							continue;
						}

						break;
					}
				}
			}
		}

		return bFoundMatch;
	}

	/**
	 * Returns true only when three things hold: the adapter has a known subsystem entry, a device
	 * ID can be read from its ISP string, and checkAllRegionsFC accepts the region list chosen for
	 * its HBA kind. Matching passes also record the card types that the FC board config, PCIe
	 * serdes, FW area, PEP board config and FC boot builders need.
	 */
	@Override
	public boolean validateFCAdapter(Adapter adapter)
	{
		int adapterSSVID = adapter.getSubSystemVendorID();
		int adapterSSDID = adapter.getSubSystemDeviceID();
		int iDid = 0;
		int iETHDid = 0;
		int iSCSIDid = 0;
		boolean bFoundDid = false;
		int chipRevision = 0;
		int[] regions;

		AdapterSubSystemID adapterSubSystemID =
			m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),adapter.getSubSystemVendorID());
		regions = new int[2];

		// 16G FC-only adapters check region 1 alone, and 32G FC-only adds regions 7 and 209. The
		// 32G-on-64G or 64G FC-only kinds check eight regions. Other and unknown adapters check
		// regions 151 and 1, using the two-element array allocated above.
		if (adapterSubSystemID != null && adapterSubSystemID.is16GFCOnlyHBA())
		{
			regions = new int[1];

			regions[0] = 1;
		}
		else if (adapterSubSystemID != null && adapterSubSystemID.is32GFCOnlyHBA())
		{
			regions = new int[3];

			regions[0] = 1;
			regions[1] = 7;
			regions[2] = 209;
		}
		else if (adapterSubSystemID != null &&
				 (adapterSubSystemID.isOnly32Gon64GFCOnlyHBA() || adapterSubSystemID.is64GFCOnlyHBA()))
		{
			regions = new int[8];

			regions[0] = 1;
			regions[1] = 7;
			regions[2] = 209;
			regions[3] = 186;
			regions[4] = 259;
			regions[5] = 19;
			regions[6] = 258;
			regions[7] = 207;
		}
		else
		{
			regions[0] = 151;
			regions[1] = 1;
		}

		chipRevision = adapter.getChipVersion();

		// Determine the device IDs
		if (adapterSubSystemID != null)
		{
			// Each pattern is tried in turn until one is present. The text from its first
			// occurrence to the end of the ISP string is parsed as hexadecimal, so "XY2071" yields
			// 0x2071 (8305). Any non-hex character after the pattern makes Integer.parseInt throw
			// NumberFormatException.
			String ISPString = adapterSubSystemID.getISP();

			if (ISPString.indexOf("8031") != -1)
			{
				int iStartIndex = ISPString.indexOf("8031");

				String DIDString = ISPString.substring(iStartIndex,ISPString.length());

				iDid = Integer.parseInt(DIDString,16);

				bFoundDid = true;
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				// The 8030, 8032 and first 2031 patterns fill the Ethernet and iSCSI slots rather
				// than iDid. foundMatchFC treats all three slots alike when comparing device IDs.
				if (ISPString.indexOf("8030") != -1)
				{
					int iStartIndex = ISPString.indexOf("8030");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iETHDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("8032") != -1)
				{
					int iStartIndex = ISPString.indexOf("8032");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iSCSIDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2031") != -1)
				{
					int iStartIndex = ISPString.indexOf("2031");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iETHDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2031") != -1)
				{
					int iStartIndex = ISPString.indexOf("2031");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				// The remaining patterns all set iDid. The first one present in the ISP string
				// wins, so check order matters when a string contains more than one.
				if (ISPString.indexOf("2071") != -1)
				{
					int iStartIndex = ISPString.indexOf("2071");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2171") != -1)
				{
					int iStartIndex = ISPString.indexOf("2171");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2261") != -1)
				{
					int iStartIndex = ISPString.indexOf("2261");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2271") != -1)
				{
					int iStartIndex = ISPString.indexOf("2271");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2371") != -1)
				{
					int iStartIndex = ISPString.indexOf("2371");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2871") != -1)
				{
					int iStartIndex = ISPString.indexOf("2871");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2A61") != -1)
				{
					int iStartIndex = ISPString.indexOf("2A61");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2089") != -1)
				{
					int iStartIndex = ISPString.indexOf("2089");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2189") != -1)
				{
					int iStartIndex = ISPString.indexOf("2189");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2289") != -1)
				{
					int iStartIndex = ISPString.indexOf("2289");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2389") != -1)
				{
					int iStartIndex = ISPString.indexOf("2389");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2081") != -1)
				{
					int iStartIndex = ISPString.indexOf("2081");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2181") != -1)
				{
					int iStartIndex = ISPString.indexOf("2181");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2281") != -1)
				{
					int iStartIndex = ISPString.indexOf("2281");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2381") != -1)
				{
					int iStartIndex = ISPString.indexOf("2381");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}
		}

		// Validate the regions
		if (bFoundDid)
		{
			// Reached only with a parsed device ID. An adapter with no subsystem entry or no
			// recognised pattern returns false without any region check.
			boolean valid = checkAllRegionsFC(regions,chipRevision,iDid,iETHDid,iSCSIDid,adapterSSVID,adapterSSDID);

			if (!valid)
			{
				return valid;
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Tries the card-type lists of the paired headers in order, with cardtypeVector holding at the
	 * same index the entry card type that paired with each header. It stops at the first list
	 * entry that passes the device ID and subsystem ID rules also used by foundMatchFC.
	 */
	private boolean foundMatchEthernet(
		int region,
		int iFCDid,
		int iETHDid,
		int iSCSIDid,
		int adapterSSVID,
		int adapterSSDID,
		Vector cardtypeHeaderVector,
		Vector cardtypeVector)
	{
		boolean bFoundMatch = true;

		for (int k=0;k<cardtypeHeaderVector.size();k++)
		{
			ILTCTEntryHeader ctEntryHeader = (ILTCTEntryHeader)cardtypeHeaderVector.elementAt(k);
			Integer swapCardTypeInteger = (Integer)cardtypeVector.elementAt(k);
			Vector ctEntryVector = (Vector)ctEntryHashMap.get(ctEntryHeader);

			if (ctEntryVector != null)
			{
				for (int j=0;j < ctEntryVector.size();j++)
				{
					bFoundMatch = false;

					ILTCTEntry ctEntry = (ILTCTEntry)ctEntryVector.elementAt(j);

					if (iFCDid == ctEntry.getDeviceID())
					{
						bFoundMatch = true;
					}
					else if (iETHDid == ctEntry.getDeviceID())
					{
						bFoundMatch = true;
					}
					else if (iSCSIDid == ctEntry.getDeviceID())
					{
						bFoundMatch = true;
					}

					if (adapterSSVID != ctEntry.getSubSystemVendorID() &&
						ctEntry.getSubSystemVendorID() != 0xffff)
					{
						bFoundMatch = false;
					}

					if (adapterSSDID != ctEntry.getSubSystemDeviceID() &&
						ctEntry.getSubSystemDeviceID() != 0xffff)
					{
						bFoundMatch = false;
					}

					if (bFoundMatch)
					{
						// Only region 112 records its card type, and buildCRBInitImage needs that
						// value to pick its entry.
						if (region == 112)
							iCRBInitCardType = swapCardTypeInteger.intValue();

						break;
					}
				}
			}

			// The flag starts true and is reset only inside a non-empty list, so a header with no
			// list ends the search as a match. A header whose list has no match leaves the flag
			// false, and the next header is tried.
			if (bFoundMatch)
				break;
		}

		return bFoundMatch;
	}

	/**
	 * Every requested region needs at least one table entry for the chip revision, a header
	 * covering one of those entries' card types, and a passing foundMatchEthernet call; the first
	 * failure ends the method with false. The parameter order puts iSCSIDid last, unlike
	 * foundMatchEthernet, and the caller passes arguments in this order.
	 */
	private boolean checkAllRegionsEthernet(
		int[] regions,
		int chipRevision,
		int iFCDid,
		int iETHDid,
		int adapterSSVID,
		int adapterSSDID,
		int iSCSIDid)
	{
		boolean bFoundMatch = true;

		for (int i=0;i<regions.length;i++)
		{
			// Holds the card types of every entry found for this region. More than 32 matching
			// entries would index past the array and throw ArrayIndexOutOfBoundsException.
			int[] iSwapCardTypeArray = new int[32];
			int iSwapCardTypeIndex = 0;
			boolean bFound = false;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == chipRevision))
				{
					bFound = true;

					iSwapCardTypeArray[iSwapCardTypeIndex] = entry.getSwapAndCardType();
					iSwapCardTypeIndex++;
				}
			}

			if (bFound)
			{
				boolean bFoundCTHeader = false;
				Vector cardtypeHeaderVector = new Vector();
				Vector cardtypeVector = new Vector();

				for (int j=0;j<ctEntryHeaderVector.size();j++)
				{
					ILTCTEntryHeader ctEntryHeader = (ILTCTEntryHeader)ctEntryHeaderVector.elementAt(j);

					for (int n=0;n<iSwapCardTypeIndex;n++)
					{
						int iSwapCardType = iSwapCardTypeArray[n];

						// Exact match, or any shared bit among the low three card type bits
						if (iSwapCardType == ctEntryHeader.getListForCardType() ||
							(iSwapCardType & (ctEntryHeader.getListForCardType() & 7)) > 0)
						{
							// Each fitting pair is kept, so one header can appear several times,
							// once per card type. For example, card type 6 fits a list value of
							// 0x12, because 0x12 & 7 = 2 and 6 & 2 = 2.
							bFoundCTHeader = true;
							cardtypeHeaderVector.add(ctEntryHeader);
							cardtypeVector.add(new Integer(iSwapCardType));
						}
					}
				}

				if (bFoundCTHeader)
				{
					bFoundMatch = foundMatchEthernet(regions[i],iFCDid,iETHDid,iSCSIDid,adapterSSVID,adapterSSDID,cardtypeHeaderVector,cardtypeVector);
					if (!bFoundMatch)
					{
						break;
					}
				}
				else
					return false;
			}
			else
				return false;
		}

		return bFoundMatch;
	}

	/**
	 * Follows the same flow as validateFCAdapter but recognises only four ISP patterns and uses
	 * two region lists. It checks region 1 for 16G FC-only adapters, or regions 114, 115, 112, 162
	 * and 164 otherwise. Passing region 112 is what sets iCRBInitCardType for buildCRBInitImage.
	 */
	@Override
	public boolean validateEthernetAdapter(Adapter adapter)
	{
		int adapterSSVID = adapter.getSubSystemVendorID();
		int adapterSSDID = adapter.getSubSystemDeviceID();
		int iFCDid = 0;
		int iETHDid = 0;
		int iSCSIDid = 0;
		boolean bFoundDid = false;
		// Stays null when there is no subsystem entry. In that case no ID is found and the method
		// returns false before the array is used.
		int[] regions = null;
		int chipRevision = 0;

		AdapterSubSystemID adapterSubSystemID =
			m_AdapterSubSystemIDs.findAdapterSubSystemID(adapter.getSubSystemDeviceID(),adapter.getSubSystemVendorID());
		chipRevision = adapter.getChipVersion();

		if (adapterSubSystemID != null)
		{
			if (adapterSubSystemID.is16GFCOnlyHBA())
			{
				regions = new int[1];
				regions[0] = 1;
			}
			else
			{
				regions = new int[5];
				regions[0] = 114;
				regions[1] = 115;
				regions[2] = 112;
				regions[3] = 162;
				regions[4] = 164;
			}

			String ISPString = adapterSubSystemID.getISP();

			// Both 8031 and 2031 go to the FC slot, and parsing takes the text from the pattern to
			// the end of the string as hexadecimal, as in validateFCAdapter.
			if (ISPString.indexOf("8031") != -1)
			{
				int iStartIndex = ISPString.indexOf("8031");

				String DIDString = ISPString.substring(iStartIndex,ISPString.length());

				iFCDid = Integer.parseInt(DIDString,16);

				bFoundDid = true;
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("8030") != -1)
				{
					int iStartIndex = ISPString.indexOf("8030");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iETHDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("8032") != -1)
				{
					int iStartIndex = ISPString.indexOf("8032");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iSCSIDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}

			if (!bFoundDid)
			{
				ISPString = adapterSubSystemID.getISP();

				if (ISPString.indexOf("2031") != -1)
				{
					int iStartIndex = ISPString.indexOf("2031");

					String DIDString = ISPString.substring(iStartIndex,ISPString.length());

					iFCDid = Integer.parseInt(DIDString,16);

					bFoundDid = true;
				}
			}
		}

		// Validate the regions
		if (bFoundDid)
		{
			boolean valid = checkAllRegionsEthernet(regions,chipRevision,iFCDid,iETHDid,adapterSSVID,adapterSSDID,iSCSIDid);

			if (!valid)
			{
				return false;
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Builds a 256 KiB image from region 17, matched on type and chip revision only, with no
	 * validator.
	 */
	public byte[] buildFCBootCodeExpImage()
	{
		byte[] data = new byte[262144];

		int[] regions = new int[1];

		regions[0] = 17;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision))
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			if (regions[i] == 17)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		return data;
	}

	/**
	 * The region 186 entry must also carry the card type that foundMatchFC stored in
	 * iFCBoardCFGCardType. Only the eight-region list used for 32G-on-64G or 64G FC-only adapters
	 * includes region 186.
	 */
	public byte[] buildFCBoardConfigImage()
	{
		byte[] data = new byte[131072];

		int[] regions = new int[1];

		regions[0] = 186;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision)&&
						iFCBoardCFGCardType == entry.getSwapAndCardType())
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			if (regions[i] == 186)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		return data;
	}

	/**
	 * Builds a 64 KiB image from region 259, matched on type and chip revision; no card type is
	 * checked and no validator runs.
	 */
	public byte[] buildFcSoftRomImage()
	{
		byte[] data = new byte[65536];

		int[] regions = new int[1];

		regions[0] = 259;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision))
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			if (regions[i] == 259)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		return data;
	}

	/**
	 * The region 258 entry must match the card type stored in iPCISerdesCardType, which only the
	 * eight-region FC list sets.
	 */
	public byte[] buildFcPcieSerdesImage()
	{
		byte[] data = new byte[65536];

		int[] regions = new int[1];

		regions[0] = 258;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision) &&
						iPCISerdesCardType == entry.getSwapAndCardType())
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			if (regions[i] == 258)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		return data;
	}

	/**
	 * Builds a 64 KiB image from region 257, which neither validate method checks, so the entry is
	 * chosen on type and chip revision alone.
	 */
	public byte[] buildFcMpiSoftRomImage()
	{
		byte[] data = new byte[65536];

		int[] regions = new int[1];

		regions[0] = 257;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision))
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			if (regions[i] == 257)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		return data;
	}

	/**
	 * The region 19 entry must match iFWAreaCardType, which foundMatchFC sets only when region 19
	 * is in the eight-region FC list.
	 */
	public byte[] buildFwaPreloadAreaImage()
	{
		byte[] data = new byte[131072];

		int[] regions = new int[1];

		regions[0] = 19;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision) &&
						iFWAreaCardType == entry.getSwapAndCardType())
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			if (regions[i] == 19)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		return data;
	}

	/**
	 * Builds a 128 KiB image from region 210, matched on type and chip revision only, with no
	 * validator.
	 */
	public byte[] buildFCPepSoftRomImage()
	{
		byte[] data = new byte[131072];

		int[] regions = new int[1];

		regions[0] = 210;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision))
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();

					break;
				}
			}

			if (!bFound)
				return null;

			if (regions[i] == 210)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		return data;
	}

	/**
	 * The region 207 entry must match iPEPBoardCFGCardType, which is set only when
	 * validateFCAdapter runs the eight-region list for 32G-on-64G or 64G FC-only adapters.
	 */
	public byte[] buildFCPepBoardConfigImage()
	{
		byte[] data = new byte[131072];

		int[] regions = new int[1];

		regions[0] = 207;

		for (int i=0;i<regions.length;i++)
		{
			boolean bFound = false;
			int iOffset = 0;
			int iLength = 0;

			for (int j=0;j<entryVector.size();j++)
			{
				ILTEntry entry = (ILTEntry)entryVector.elementAt(j);

				if (entry.getRegionType() == regions[i] &&
					(entry.getChipRevision() == 0 || entry.getChipRevision() == m_ChipRevision)&&
						iPEPBoardCFGCardType	 == entry.getSwapAndCardType())
				{
					bFound = true;
					iLength = entry.getRegionSize();
					iOffset = entry.getRegionOffset();
					break;
				}
			}

			if (!bFound)
				return null;

			if (regions[i] == 207)
				GeneralUtils.ArrayCopy(m_Data,iOffset,data,0,iLength);
		}

		return data;
	}
}
