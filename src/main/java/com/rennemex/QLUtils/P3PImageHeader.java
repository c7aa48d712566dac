/*
 * Parses the fixed 32-byte header of a P3P image out of a byte buffer and tells which of four
 * image kinds its signature marks. The constructor calls populateData, which copies eight 4-byte
 * fields in order and keeps the buffer and offset. getLength then decodes the length field, and
 * the Compare methods test the signature. The parsed fields are public arrays, so callers read
 * them directly.
 */
package com.rennemex.QLUtils;

public class P3PImageHeader
    implements ImagePart
{	
	public byte[] signature = new byte[4];
	public byte[] version = new byte[4];
	public byte[] attributes = new byte[4];
	public byte[] length = new byte[4];
	public byte[] reserved1 = new byte[4];
	public byte[] reserved2 = new byte[4];
	public byte[] reserved3 = new byte[4];
	public byte[] checksum = new byte[4];
  
    /**
     * Each Compare method below matches the four signature bytes against exactly one of these
     * constants, byte by byte.
     */
    public static final byte[] P3P_CRBINIT_HEADER =  {(byte)0x00, (byte)0x00, (byte)0x40, (byte)0x40 };
    public static final byte[] P3P_PEGTUNE_HEADER =  {(byte)0x01, (byte)0x00, (byte)0x40, (byte)0x40 };
    public static final byte[] P3P_BOOTLOADER_HEADER =  {(byte)0x02, (byte)0x00, (byte)0x40, (byte)0x40 };  
    public static final byte[] P3P_FW_HEADER =  {(byte)0x03, (byte)0x00, (byte)0x40, (byte)0x40 };  
 
    
    public byte[] rawData = null;
    public int rawOffset = 0;

	public P3PImageHeader(byte[] data, int iDataOffset)
	{
		populateData(data, iDataOffset);
	}

	/**
	 * Sums the eight field lengths, giving 32 bytes, which is the span populateData consumes.
	 */
	public int getSize()
	{
		int iSize = signature.length + 
			version.length +
			attributes.length +
			length.length +
			reserved1.length +
			reserved2.length +
			reserved3.length +
			checksum.length;
	
		return iSize;
	}
	public int getLength(){
		
		// Decodes the four bytes as little-endian: bytes 0x10, 0x00, 0x02, 0x00 give 0x00020010,
		// that is 131088. A set top bit in the last byte makes the result negative.
		int iValue = length[0]&0xff|
			(length[1]&0xff)<<8|
			(length[2]&0xff)<<16|
			(length[3]&0xff)<<24;
		
		return iValue;
	}
	public byte[] getVersion(){
		
		return version;
	}
	


	
public void populateData(byte[] data, int iDataOffset)
{
	// iOffset walks through the header in field order, so reordering these loops changes which
	// bytes each field receives. The buffer needs 32 bytes from iDataOffset, or an
	// ArrayIndexOutOfBoundsException is thrown partway, with the earlier fields already
	// overwritten.
	int iOffset = 0;
	// The buffer reference itself is stored, not a copy, so later changes to it show through
	// getRawData.
	rawData = data;
	rawOffset = iDataOffset;
	for(int i=0;i<signature.length;i++) {
	    signature[i] = data[iDataOffset + iOffset];
	    iOffset++;
	}

	for(int i=0;i<version.length;i++) 
	{
	    version[i] = data[iDataOffset + iOffset];
	    iOffset++;
	}
	
	for(int i=0;i<attributes.length;i++) {
	    attributes[i] = data[iDataOffset + iOffset];
	    iOffset++;
	}
	
	for(int i=0;i<length.length;i++) {
	    length[i] = data[iDataOffset + iOffset];
	    iOffset++;
	}
	for(int i=0;i<reserved1.length;i++) {
	    reserved1[i] = data[iDataOffset + iOffset];
	    iOffset++;
	}
	for(int i=0;i<reserved2.length;i++) {
	    reserved2[i] = data[iDataOffset + iOffset];
	    iOffset++;
	}
	for(int i=0;i<reserved3.length;i++) {
	    reserved3[i] = data[iDataOffset + iOffset];
	    iOffset++;
	}
	for(int i=0;i<checksum.length;i++) {
	    checksum[i] = data[iDataOffset + iOffset];
	    iOffset++;
	}	
}
    
    public byte[] getRawData()
    {
        return rawData;
    }
    	
    public int getRawOffset()
    {
        return rawOffset;
    }
    
    
	public boolean CompareCRBInitSignature()
	{
		boolean bMatch = true;
	    for(int i=0;i<4;i++) {
	        if(signature[i] != P3P_CRBINIT_HEADER[i]) {
	            bMatch = false;
	            break;
	        }
	    }

	    return bMatch;
		}
	
	public boolean ComparePEGTuneSignature()
	{
		boolean bMatch = true;
	    for(int i=0;i<4;i++) {
	        if(signature[i] != P3P_PEGTUNE_HEADER[i]) {
	            bMatch = false;
	            break;
	        }
	    }

	    return bMatch;
		}
	public boolean Compare_BOOTLOADER_Signature()
	{
		boolean bMatch = true;
	    for(int i=0;i<4;i++) {
	        if(signature[i] != P3P_BOOTLOADER_HEADER[i]) {
	            bMatch = false;
	            break;
	        }
	    }

	    return bMatch;
		}
	public boolean Compare_FW_Signature()
	{
		boolean bMatch = true;
	    for(int i=0;i<4;i++) {
	        if(signature[i] != P3P_FW_HEADER[i]) {
	            bMatch = false;
	            break;
	        }
	    }

	    return bMatch;
		}

}
