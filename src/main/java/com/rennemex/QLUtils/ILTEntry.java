/*
 * Parses one 32-byte table entry from a byte buffer and decodes its little-endian fields on
 * demand. The constructor sizes each field array and then calls populateData, which walks the
 * buffer in field order, so the array lengths fix both the parse layout and getSize. The getters
 * rebuild their values from the stored bytes on each call, and the source buffer and start offset
 * are kept for getRawData and getRawOffset.
 */
package com.rennemex.QLUtils;

public class ILTEntry implements ImagePart {
	public byte[] regiontype;
	public byte[] regionversionlen;
	public byte[] regionversion;
	public byte[] offsetlo;
	public byte[] offsethi;
	public byte[] sizelo;
	public byte[] sizehi;
	public byte[] swapandcardtype;
	public byte[] chiprevision;
	public byte[] reserved1;

	
	public byte [] rawData;
	public int rawOffset;
	public ILTEntry(byte [] data, int iDataOffset) {
		regiontype = new byte[2];
		regionversionlen = new byte[1];
		regionversion = new byte[3];
		offsetlo = new byte[2];
		offsethi = new byte[2];
		sizelo = new byte[2];
		sizehi = new byte[2];
		swapandcardtype = new byte[2];
		chiprevision = new byte[1];
		reserved1 = new byte[15];
		
		rawData = null;
		rawOffset = 0;
		
		// Must run after the arrays are allocated, because each copy loop takes its bound from an
		// array length.
		populateData(data, iDataOffset);
	}

//----------------------------------------------------------------------------
	
	public int getSize() {
		// 2+1+3+2+2+2+2+2+1+15 = 32 bytes, exactly the span populateData reads.
		int iSize = 0;

		iSize += regiontype.length;
		iSize += regionversionlen.length;
		iSize += regionversion.length;
		iSize += offsetlo.length;
		iSize += offsethi.length;
		iSize += sizelo.length;
		iSize += sizehi.length;
		iSize += swapandcardtype.length;
		iSize += chiprevision.length;
		iSize += reserved1.length;
		
		return iSize;
	}

//----------------------------------------------------------------------------
		
	public int getRegionSize() {
		// Joins the two low bytes and two high bytes low-first: sizelo {0x00, 0x10} with sizehi
		// {0x02, 0x00} gives 0x00021000 = 135168.
		int iValue = (sizelo[0] & 0xFF) | (sizelo[1] & 0xFF) << 8 | 
			(sizehi[0] & 0xFF) << 16 | (sizehi[1] & 0xFF) << 24;
		
		return iValue;
	}

	public int getRegionOffset() {
		// Same layout as the size: offsetlo supplies bits 0-15 and offsethi bits 16-31.
		int iValue = (offsetlo[0] & 0xFF) | (offsetlo[1] & 0xFF) << 8 | 
			(offsethi[0] & 0xFF) << 16 | (offsethi[1] & 0xFF) << 24;
		
		return iValue;
	}

	public String getRegionVersion() {
		StringBuffer sb =  new StringBuffer();
		// The single length byte decides how many version bytes are joined with dots; length 3
		// with bytes {1, 2, 0} yields "1.2.0".
		int iLength = regionversionlen[0];
		
		for (int i=0; i<iLength; i++) {
			sb.append(new Integer(regionversion[i]).toString());
				
			if (i+1 < iLength)
				sb.append(".");
		}
		
		return sb.toString();
	}

	public int getRegionType() {
		int iValue = (regiontype[0] & 0xFF) | (regiontype[1] & 0xFF)<<8;
		
		return iValue;
	}

	public int getSwapAndCardType() {
		int iValue = (swapandcardtype[0] & 0xFF) | (swapandcardtype[1] & 0xFF)<<8;
		
		return iValue;
	}

	public int getChipRevision() {
		int iValue = (chiprevision[0]);
			
		return iValue;
	}

//----------------------------------------------------------------------------

	public void populateData(byte[] data, int iDataOffset) {
		int iOffset = 0;
		
		// Stores a reference to the caller's array, not a copy.
		rawData = data;
		rawOffset = iDataOffset;
		
		// Fields are read in declaration order; data needs at least iDataOffset + 32 bytes,
		// otherwise an ArrayIndexOutOfBoundsException is thrown part way through.
		for (int i = 0; i < regiontype.length; i++) {
			regiontype[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < regionversionlen.length; i++) {
			regionversionlen[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < regionversion.length; i++) {
			regionversion[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < offsetlo.length; i++) {
			offsetlo[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < offsethi.length; i++) {
			offsethi[i] = data[iDataOffset+iOffset];
			iOffset++;
		}

		for (int i = 0; i < sizelo.length; i++) {
			sizelo[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < sizehi.length; i++) {
			sizehi[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < swapandcardtype.length; i++) {
			swapandcardtype[i] = data[iDataOffset+iOffset];
			iOffset++;
		}
		
		for (int i = 0; i < chiprevision.length; i++) {
			chiprevision[i] = data[iDataOffset+iOffset];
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
