/*
 * Copies a 32-byte tracker region from an image buffer into fixed-size byte fields. It can then
 * stamp the current date, time, adapter port and a fixed originator ID back into that same buffer,
 * and it can format the stored values as text. populateData, or the two-argument constructor, must
 * run before updateTimeStamp, because it records the source array and offset that the write-back
 * uses; rawData starts null. The order of the fields matches the byte layout that populateData
 * reads, and updateTimeStamp depends on that layout when it writes at fixed offsets.
 */
package com.rennemex.QLUtils;

import java.util.Date;

public class ILTTracker implements ImagePart
{
	public byte[]	regiontype = new byte[2];
	public byte[]	regionversionlen = new byte[1];
	public byte[]	regionversion    = new byte[3];
	public byte[]	year             = new byte[2];
	public byte[]	month            = new byte[1];
	public byte[]	day              = new byte[1];
	public byte[]	hour             = new byte[1];
	public byte[]	minute           = new byte[1];
	public byte[]	functionnumber   = new byte[1];
	public byte[]	oriid            = new byte[1];
	public byte[]	reserved1        = new byte[2];
	public byte[]	reserved2        = new byte[16];
	
	/**
	 * Holds the caller's own array, not a copy, so updateTimeStamp changes the caller's image in
	 * place.
	 */
	public byte[]	rawData = null;
	public int      rawOffset = 0;
	
	public ILTTracker( byte[] data, int iDataOffset )
	{
		populateData( data, iDataOffset );
	}
    
    /**
     * Leaves rawData null, so populateData must be called before updateTimeStamp.
     */
    public ILTTracker()
    {
    }

    @Override
    public int getSize()
    {
    	// Adds up the fixed field lengths, 2+1+3+2+1+1+1+1+1+1+2+16, for a constant 32 bytes.
    	int iSize = regiontype.length
		    	+ regionversionlen.length
				+ regionversion.length
				+ year.length
				+ month.length
				+ day.length
				+ hour.length
				+ minute.length
				+ functionnumber.length
				+ oriid.length
				+ reserved1.length
				+ reserved2.length;
	    return iSize;
    }
    
    
    /**
     * Updates the timestamp fields on this object and also in rawData, so the shared image buffer
     * carries the change.
     */
    public void updateTimeStamp( Adapter adapter )
    {
        Date    currentDate = new Date();
        // getYear from java.util.Date returns years since 1900, and getMonth counts from zero (0
        // to 11); both values are stored unchanged.
        int     iYear = currentDate.getYear();
        int     iMonth = currentDate.getMonth();
        int     iDay = currentDate.getDate();
        int     iHour = currentDate.getHours();
        int     iMinute = currentDate.getMinutes();

        // The year is stored little-endian: for example, 300 (0x012C) gives year[0]=0x2C and
        // year[1]=0x01.
        year[0] = (byte)(iYear & 0x00FF);
        year[1] = (byte)((iYear & 0xFF00) >> 8);
        month[0] = (byte)(iMonth & 0x00FF);
        day[0] = (byte)(iDay & 0x00FF);
        hour[0] = (byte)(iHour & 0x00FF);
        minute[0] = (byte)(iMinute & 0x00FF);
        
        int iPort = adapter.getPortNumber();
        // Only the low four bits of the port are kept, so port 18 becomes 2.
        functionnumber[0] = (byte)(iPort & 0x000F);
        
        // Fixed originator ID written into the tracker region
        oriid[0] = 20;
    	// Offset 6 skips regiontype (2 bytes), regionversionlen (1) and regionversion (3), which
    	// lands on year[0]; the eight writes fill bytes 6 through 13 of the region.
    	int dataoffset = 6;
    	rawData[rawOffset + dataoffset] = year[0];
    	dataoffset++;
    	rawData[rawOffset + dataoffset] = year[1];
    	dataoffset++;
    	rawData[rawOffset + dataoffset] = month[0];
    	dataoffset++;
    	rawData[rawOffset + dataoffset] = day[0];
    	dataoffset++;
    	rawData[rawOffset + dataoffset] = hour[0];
    	dataoffset++;
    	rawData[rawOffset + dataoffset] = minute[0];
    	dataoffset++;
    	rawData[rawOffset + dataoffset] = functionnumber[0];
    	dataoffset++;
    	rawData[rawOffset + dataoffset] = oriid[0];
    }
     
    
    public StringBuffer printTracker()
    {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append( "The last flash edit was on:  " );
    	// Each value prints as the signed byte it was stored as, so the month stays zero-based and
    	// minutes get no leading zero; the year is rebuilt from its two little-endian bytes.
    	sb.append( ((month[0]) + "/" + (day[0]) + "/" + (((year[1] & 0x00FF) << 8) | (year[0] & 0x00FF)) + " " + hour[0] + ":" + minute[0] + ".\n\n") );
    	sb.append( "Function:    " + functionnumber[0] + ".\n" );
    	// With the value 20 (0x14) that updateTimeStamp writes, this prints "FC QL App".
    	sb.append( "Originator:  " + getOriginatorID( oriid[0] ) + "\n" );
    	return sb;
    }
    
    
    private String getOriginatorID( int iValue )
    {
        String nameString   = "UNKNOWN";
        String interfaceString = "NIC ";
        
        // The high nibble is compared unshifted, so any non-zero high nibble gives "FC "; a high
        // nibble of 0 keeps "NIC ".
        if( (iValue & 0x00F0) > 1 )
        	interfaceString = "FC ";

        int iOriIDValue = iValue & 0x000F;
        
        switch( iOriIDValue )
        {
            case 0:
                nameString = interfaceString + "Driver" ;
                break;

            case 1:
                nameString = interfaceString + "FW";
                break;
                        
            case 2:
                nameString = interfaceString + "MPI";
                break;

            case 3:
                nameString = interfaceString + "Driver App";
                break;
                        
            case 4:
                nameString = interfaceString + "QL App";
                break;

            case 5:
                nameString = interfaceString + "QL MFG";
                break;
                 
            case 6:
                nameString = interfaceString + "Other App";
                break;
                        
            // Low nibbles 7 to 15 give the prefix followed by UNKNOWN.
            default:
            	nameString = interfaceString + nameString;
        }
        return nameString;
    }
    
    
    @Override
    public void populateData( byte[] data, int iDataOffset )
    {
    	// iOffset moves through the region in field order, and each loop copies exactly its
    	// field's length, so the buffer must hold 32 bytes starting at iDataOffset.
    	int	iOffset = 0;
    	/* Keep a reference to the source buffer so the timestamp can be written back.
    	 */
    	rawData = data;
    	rawOffset = iDataOffset;

    	for( int i = 0; i < regiontype.length; i++ )
    	{
    		regiontype[i] = data[iDataOffset + iOffset];
    		iOffset++;
    	}
    	for( int i = 0; i < regionversionlen.length; i++ )
    	{
    		regionversionlen[i] = data[iDataOffset + iOffset];
    		iOffset++;
    	}
    	for( int i = 0; i < regionversion.length; i++ )
    	{
    		regionversion[i] = data[iDataOffset + iOffset];
    		iOffset++;
    	}
    	for( int i = 0; i < year.length; i++ )
    	{
    		year[i] = data[iDataOffset + iOffset];
    		iOffset++;
    	}
    	for( int i = 0; i < month.length; i++ )
    	{
    		month[i] = data[iDataOffset + iOffset];
    		iOffset++;
    	}
    	for( int i = 0; i < day.length; i++ )
    	{
    		day[i] = data[iDataOffset + iOffset];
    		iOffset++;
    	}
    	for( int i = 0; i < hour.length; i++ )
    	{
    		hour[i] = data[iDataOffset + iOffset];
    		iOffset++;
    	}
    	for( int i = 0; i < minute.length; i++ )
    	{
    		minute[i] = data[iDataOffset + iOffset];
    		iOffset++;
    	}
    	for( int i = 0; i < functionnumber.length; i++ )
    	{
    		functionnumber[i] = data[iDataOffset + iOffset];
    		iOffset++;
    	}
    	for( int i = 0; i < oriid.length; i++ )
    	{
    		oriid[i] = data[iDataOffset + iOffset];
    		iOffset++;
    	}
    	for( int i = 0; i < reserved1.length; i++ )
    	{
    		reserved1[i] = data[iDataOffset + iOffset];
    		iOffset++;
    	}
    	for( int i = 0; i < reserved2.length; i++ )
    	{
    		reserved2[i] = data[iDataOffset + iOffset];
    		iOffset++;
    	}
    }


	@Override
	public byte[] getRawData()
	{
		return rawData;
	}


	@Override
	public int getRawOffset()
	{
		return rawOffset;
	}
}
