/*
 * Decodes one fixed 8-byte entry made of four little-endian 16-bit IDs, read in field order from a
 * given offset. The entry keeps a reference to the source array and the offset.
 */
package com.rennemex.QLUtils;

public class ILTCTEntry implements ImagePart 
{
	/**
	 * Each field is two bytes, low byte first.
	 */
	public byte vendorid[] = new byte[2];
	public byte deviceid[] = new byte[2];
	public byte subvendorid[] = new byte[2];
	public byte subdeviceid[] = new byte[2];

	// Raw data from which this entry came from
	public byte []rawData = null;
	public int rawOffset = 0;

	public ILTCTEntry(byte[] data, int iDataOffset)
    {
        populateData(data, iDataOffset);
    }
    
    public int getVendorID() 
    { 	
        // Bytes 0x34 then 0x12 give 0x1234; the 0xFF mask keeps bytes above 0x7F from
        // sign-extending.
        int iValue = (vendorid[0] & 0xFF)|
                       ((vendorid[1] & 0xFF) << 8);
        return iValue; 
    }
    
    public int getDeviceID() 
    { 	
        int iValue = (deviceid[0] & 0xFF)|
                       ((deviceid[1] & 0xFF) << 8);
        return iValue; 
    }    
    
    public int getSubSystemVendorID() 
    { 	
        int iValue = (subvendorid[0] & 0xFF)|
                       ((subvendorid[1] & 0xFF) << 8);
        return iValue; 
    }
    
    public int getSubSystemDeviceID() 
    { 	
        int iValue = (subdeviceid[0] & 0xFF)|
                       ((subdeviceid[1] & 0xFF) << 8);
        return iValue; 
    }     

    /**
     * Always 8, the sum of the fixed field array lengths, whatever data was read.
     */
    public int getSize()
    { 
        // determine size
        int iSize = (vendorid.length + 
                     deviceid.length+
                     subvendorid.length+
                     subdeviceid.length);
        
        return iSize; 
    }
    
    public void populateData(byte[] data, int iDataOffset)
    {
        int iOffset = 0;
        // Keeps the caller's array itself rather than a copy.
        rawData = data;
        rawOffset = iDataOffset;
        	
        // read in fields    
        for (int i = 0; i < vendorid.length; i++)
        {
            // data needs iDataOffset plus 8 bytes; otherwise an ArrayIndexOutOfBoundsException
            // stops the read partway, leaving the earlier fields already filled.
            vendorid[i] = data[iDataOffset+iOffset];
            iOffset++;
        }            

        for (int i = 0; i < deviceid.length; i++)
        {
            deviceid[i] = data[iDataOffset+iOffset];
            iOffset++;
        }  

        for (int i = 0; i < subvendorid.length; i++)
        {
        	subvendorid[i] = data[iDataOffset+iOffset];
            iOffset++;
        }

        for (int i = 0; i < subdeviceid.length; i++)
        {
        	subdeviceid[i] = data[iDataOffset+iOffset];
            iOffset++;
        }        
    }
    
    // byte getters
    public byte[] getRawData() { return rawData; }
    public int getRawOffset() { return rawOffset; }  

}
