/*
 * Parses a 32-byte header from a byte buffer, decodes its little-endian counts and its one-byte
 * date and version fields, and checks its four-byte signature against two accepted values. The
 * constructor sizes each field array and calls populateData, which copies bytes in field order and
 * keeps the source buffer and offset. updateChecksum is the one method that writes back: it
 * changes both the parsed checksum and the matching two bytes in that shared buffer, so it relies
 * on populateData having set rawData and rawOffset.
 */
package com.rennemex.QLUtils;

public class ILTHeader implements ImagePart {

	/**
	 * CompareSignature accepts either of these two four-byte values.
	 */
	public static final byte[] ILT_HEADER = {0x51, 0x46, 0x49, 0x4D};
	public static final byte[] ILT_HEADER_2 = {0x51, 0x49, 0x4C, 0x54};

	public byte[] signature;
	public byte[] tableversion;
	public byte[] length;
	public byte[] checksum;
	public byte[] noentries;
	public byte[] cardtypeexists;
	public byte[] imageversion;
	public byte[] month;
	public byte[] day;
	public byte[] year;
	public byte[] options;
	public byte[] ffvMajor;
	public byte[] ffvMinor;
	public byte[] ffvSubminor;
	public byte[] ffvBuild;
	public byte[] reserved2;
	
	public short dataoffset;

	public byte [] rawData;
	public int rawOffset;
	
	public ILTHeader(byte [] data, int iDataOffset) {
		signature = new byte[4];
		tableversion = new byte[2];
		length = new byte[2];
		checksum = new byte[2];
		noentries = new byte[2];
		cardtypeexists = new byte[1];
		imageversion = new byte[3];
		month = new byte[1];
		day = new byte[1];
		year = new byte[2];
		options = new byte[1];
		ffvMajor = new byte [1];
		ffvMinor = new byte [1];
		ffvSubminor = new byte[1];
		ffvBuild = new byte[1];
		reserved2 = new byte[7];
		
		rawData = null;
		rawOffset = 0;
		
		populateData(data, iDataOffset);
	}
	
//----------------------------------------------------------------------------

	public int getSize() {
		// Totals 32 bytes; checksum is added before length here, unlike the read order, but only
		// the sum is used.
		int iSize = 0;
		iSize += signature.length;
		iSize += tableversion.length;
		iSize += checksum.length;
		iSize += length.length;
		iSize += noentries.length;
		iSize += cardtypeexists.length;
		iSize += imageversion.length;
		iSize += month.length;
		iSize += day.length;
		iSize += year.length;
		iSize += options.length;
		iSize += ffvMajor.length;
		iSize += ffvMinor.length;
		iSize += ffvSubminor.length;
		iSize += ffvBuild.length;
		iSize += reserved2.length;
	
		return iSize;
	}

	
//----------------------------------------------------------------------------

	public int getLength() {
		// Each two-byte getter reads low byte first: {0x20, 0x00} gives 32 and {0x00, 0x01} gives
		// 256.
		int iValue = (length[0] & 0xFF) | (length[1] & 0xFF) << 8;
		
		return iValue;
	}

	public int getNumberOfEntries() {
		int iValue = (noentries[0] & 0xFF) | (noentries[1] & 0xFF) << 8;
		
		return iValue;
	}

	public int getTableVersion() {
		int iValue = (tableversion[0] & 0xFF) | (tableversion[1] & 0xFF) << 8;
		
		return iValue;
	}

	public byte[] getImageVersion() {
		// Returns the field array itself, so a caller that changes it changes this header's
		// version bytes.
		return imageversion;
	}

	public int getMonth() {
		// One-byte fields are masked with 0xFF so a stored 0xC8 reads as 200 rather than -56.
		int iValue = month[0] & 0xFF;
		
		return iValue;
	}

	public int getDay() {
		int iValue = day[0] & 0xFF;
		
		return iValue;
	}

	public int getYear() {
		// Two bytes low first: {0x34, 0x12} gives 0x1234 = 4660.
		int iValue = (year[0] & 0xFF) | ((year[1]& 0xFF) << 8);
		
		return iValue;
	}

	public int getOptions() {
		int iValue = options[0] & 0xFF;
		
		return iValue;
	}

	public int getFfvMajor() {
		int iValue = ffvMajor[0] & 0xFF;
		
		return iValue;
	}

	public int getFfvMinor() {
		int iValue = ffvMinor[0] & 0xFF;
		
		return iValue;
	}

	public int getFfvSubminor() {
		int iValue = ffvSubminor[0] & 0xFF;
		
		return iValue;
	}

	public int getFfvBuild() {
		int iValue = ffvBuild[0] & 0xFF;
		
		return iValue;
	}

//----------------------------------------------------------------------------

	public void updateChecksum(int iNewChecksum) {
		// Only the low 16 bits are kept: 0x1ABCD stores 0xCD then 0xAB.
		checksum[0] = (byte)(iNewChecksum & 0xFF);
		checksum[1] = (byte)((iNewChecksum & 0xFF00) >> 8);
		
		// the checksum sits at byte 8 of the header
		int dataoffset = 8;
		// Copying into the shared buffer makes the new checksum visible to anyone holding that
		// array; the post-increment moves the write from offset 8 to 9.
		rawData[rawOffset+dataoffset++] = checksum[0];
		rawData[rawOffset+dataoffset] = checksum[1];
	}

//----------------------------------------------------------------------------

	public void populateData(byte[] data, int iDataOffset) {
		int iOffset = 0;
		
		// Kept by reference, which is what lets updateChecksum write back into the caller's buffer
		// later.
		rawData = data;
		rawOffset = iDataOffset;
		
		// Read order fixes the layout: signature 0-3, table version 4-5, length 6-7, checksum 8-9,
		// entry count 10-11, then single bytes and the year up to the seven reserved bytes at
		// 25-31; data must hold iDataOffset + 32 bytes.
		for (int i = 0; i < signature.length; i++) {
			signature[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < tableversion.length; i++) {
			tableversion[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < length.length; i++) {
			length[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < checksum.length; i++) {
			checksum[i] = data[iDataOffset+iOffset];
			iOffset++;
		}

		for (int i = 0; i < noentries.length; i++) {
			noentries[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < cardtypeexists.length; i++) {
			cardtypeexists[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < imageversion.length; i++) {
			imageversion[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < month.length; i++) {
			month[i] = data[iDataOffset+iOffset];
			iOffset++;
		}

		for (int i = 0; i < day.length; i++) {
			day[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < year.length; i++) {
			year[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < options.length; i++) {
			options[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < ffvMajor.length; i++) {
			ffvMajor[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < ffvMinor.length; i++) {
			ffvMinor[i] = data[iDataOffset+iOffset];
			iOffset++;
		}

		for (int i = 0; i < ffvSubminor.length; i++) {
			ffvSubminor[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < ffvBuild.length; i++) {
			ffvBuild[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < reserved2.length; i++) {
			reserved2[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
	}

//----------------------------------------------------------------------------

	public byte[] getRawData() {
		return rawData;
	}

	public int getRawOffset() {
		return rawOffset;
	}
	
	public boolean CompareSignature() {
		// Compares byte by byte against the first constant, then the second; any other four bytes,
		// including a partial match, leave the result false.
		boolean bMatch = false;
		//check for the first signature
		if (    signature[0] == ILT_HEADER[0] &&
				signature[1] == ILT_HEADER[1] &&
				signature[2] == ILT_HEADER[2] &&
				signature[3] == ILT_HEADER[3])
			bMatch = true;
		//check for the second signature
		else if (    signature[0] == ILT_HEADER_2[0] &&
				signature[1] == ILT_HEADER_2[1] &&
				signature[2] == ILT_HEADER_2[2] &&
				signature[3] == ILT_HEADER_2[3])
			bMatch = true;
		return bMatch;
	}
	
	public int GetDataOffset() {
		return dataoffset;
	}
	
	
}
