/*
 * Parses the 32-byte header at the start of one PCI expansion ROM image and gives the offset from
 * that header to its PCI data structure. populateData must run first, and CompareSignature checks
 * the two leading bytes against PCI_HEADER.
 */
package com.rennemex.QLUtils;

public class PCIHeader
{  
    public static final byte[] PCI_HEADER = {(byte)0x55, (byte)0xaa};
    public byte[] signature = new byte[2];
    public byte[] reserved = new byte[22];
    public short dataoffset;
    public byte[] pad = new byte[6];
    
    public byte[] rawData = null;
    public int rawOffset = 0;
    private ErrorLogging m_ErrorLogging = ErrorLogging.instance(); 
 
	public void populateData(byte[] data, int iDataOffset)
	{
        // The data offset is read little-endian from bytes 24 and 25, so the buffer needs 32 bytes
        // from iDataOffset.
        int iOffset = 0;
        rawData = data;
        rawOffset = iDataOffset;
        for(int i=0;i<signature.length;i++) {
            signature[i] = data[iDataOffset + iOffset];
            iOffset++;
        }
        
        for(int i=0;i<reserved.length;i++) {
            reserved[i] = data[iDataOffset + iOffset];
            iOffset++;
        }
        byte[] cShort = new byte[2];
        for(int i=0;i<2;i++) {
            cShort[i] = data[iDataOffset + iOffset];
            iOffset++;
        }
        dataoffset = swapShort(cShort);
        for(int i=0;i<pad.length;i++) {
            pad[i] = data[iDataOffset + iOffset];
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
    
	public boolean CompareSignature()
	{
		boolean bMatch = true;
	    for(int i=0;i<signature.length;i++) {
	        if(signature[i] != PCI_HEADER[i]) {
	            bMatch = false;
	            // A mismatch also records the last error through m_ErrorLogging.
	            m_ErrorLogging.setLastError("PCIHeader: CompareSignature failed.");
	            break;
	        }
	    }

	    return bMatch;
	}
	
	public int GetDataOffset()
	{
	    // Widened from a signed short: bytes 0x1C, 0x00 give 28, so the data structure is read at
	    // start plus 28, while values of 0x8000 or more come back negative.
	    return dataoffset;
	}

   private short swapShort(byte [] data){
        short value = 0;

        value = (short)(((data[1]&0xff)<<8 ) |( data[0]&0xff)  );
        return value;
   }	
 

}
