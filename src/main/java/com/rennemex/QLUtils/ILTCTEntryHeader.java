/*
 * Decodes an 8-byte list header: a 16-bit card type and a 16-bit entry count, both low byte first,
 * then four reserved bytes that are stored but never interpreted.
 */
package com.rennemex.QLUtils;

public class ILTCTEntryHeader implements ImagePart 
{
	public byte listforcardtype[] = new byte[2];
	public byte noentriesinlist[] = new byte[2];
	public byte reserved1[] = new byte[4];

	// Raw data from which this header came from
	public byte []rawData = null;
	public int rawOffset = 0;

	public ILTCTEntryHeader(byte[] data, int iDataOffset)
    {
        populateData(data, iDataOffset);
    }

    public int getNumberOfEntries() 
    { 	
        // Bytes 0x03 then 0x00 give 3 entries; masking keeps the count in the range 0 to 65535.
        int iValue = (noentriesinlist[0] & 0xFF)|
                       ((noentriesinlist[1] & 0xFF) << 8);
        return iValue; 
    }
    
    public int getListForCardType() 
    { 	
        int iValue = (listforcardtype[0] & 0xFF)|
                       ((listforcardtype[1] & 0xFF) << 8);
        return iValue; 
    }      

    /**
     * Always 8, the sum of the three fixed field arrays.
     */
    public int getSize()
    { 
        // determine size
        int iSize = (listforcardtype.length + 
                     noentriesinlist.length+
                     reserved1.length);
        
        return iSize; 
    }
    
    public void populateData(byte[] data, int iDataOffset)
    {
        int iOffset = 0;
        // This stores a reference to the caller's array, not a copy.
        rawData = data;
        rawOffset = iDataOffset;
        	
        // read in fields    
        for (int i = 0; i < listforcardtype.length; i++)
        {
            // Reads 8 bytes from iDataOffset; an array shorter than that throws
            // ArrayIndexOutOfBoundsException.
            listforcardtype[i] = data[iDataOffset+iOffset];
            iOffset++;
        }            
          
        for (int i = 0; i < noentriesinlist.length; i++)
        {
        	noentriesinlist[i] = data[iDataOffset+iOffset];
            iOffset++;
        }  
          
        for (int i = 0; i < reserved1.length; i++)
        {
        	reserved1[i] = data[iDataOffset+iOffset];
            iOffset++;
        }        
    }
    
    // byte getters
    public byte[] getRawData() { return rawData; }
    public int getRawOffset() { return rawOffset; } 
}
