/*
 * Parses an 8-byte record from a byte buffer: a two-byte count followed by six reserved bytes. The
 * constructor allocates the field arrays and then calls populateData, which copies the bytes in
 * order and keeps the source buffer and start offset for getRawData and getRawOffset.
 */
package com.rennemex.QLUtils;

public class ILTCTHeader implements ImagePart  {
	public byte[] nocardtypelist;
	public byte[] reserved1;
	
	public byte [] rawData;
	public int rawOffset;
	
	public ILTCTHeader(byte [] data, int iDataOffset) {
		nocardtypelist = new byte[2];
		reserved1 = new byte[6];
		
		rawData = null;
		rawOffset = 0;
		
		populateData(data, iDataOffset);
	}

	public int getNumberOfEntries() {
		// Low byte first, both masked: {0x05, 0x01} gives 0x0105 = 261, so the result stays in
		// 0..65535.
		int iValue = (nocardtypelist[0] & 0xFF) | (nocardtypelist[1] & 0xFF) << 8;
		
		return iValue;
	}
	
//----------------------------------------------------------------------------
	
	public int getSize() {
		int iSize = 0;
		iSize += nocardtypelist.length;
		iSize += reserved1.length;
		
		return iSize;
	}

//----------------------------------------------------------------------------

	public void populateData(byte[] data, int iDataOffset) {
		int iOffset = 0;
		
		rawData = data;
		rawOffset = iDataOffset;
		
		for (int i = 0; i < nocardtypelist.length; i++) {
			nocardtypelist[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < reserved1.length; i++) {
			reserved1[i] = data[iDataOffset+iOffset];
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
}
