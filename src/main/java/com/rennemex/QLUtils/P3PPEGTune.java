/*
 * Wraps a PEG tune option ROM image and checks it in two ways: by checksum, and by the signature
 * in a P3P header parsed at byte offset 131040 of the same data. The data must therefore hold at
 * least 131072 bytes when constructed.
 */
package com.rennemex.QLUtils;

public class P3PPEGTune extends OptionRom 
{
	P3PImageHeader header = null;

	public P3PPEGTune(Adapter adapter, byte data[])
	{
		super(adapter, data);
		header = new P3PImageHeader(data, 131040);
		
	}
	
	public P3PPEGTune(String hardwareType, int subsystemVendorId, int subsystemDeviceId, byte data[])
	{
		super(hardwareType, subsystemVendorId, subsystemDeviceId, data);
		header = new P3PImageHeader(data, 131040);
		try 
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void jbInit() throws Exception 
	{
	}
	
	protected void finalize() throws Throwable 
	{
		super.finalize();
	}
	
	
	public int validate() 
	{
		int iChecked = 0;
		// The checksum test runs first, so an image failing both reports MISMATCH_CHECKSUM. Zero
		// means both passed.
		if (!validateChecksum4(m_Data, m_Data.length)) 
		{
			iChecked = MISMATCH_CHECKSUM;
		}
		else if(!header.ComparePEGTuneSignature())
		{
			iChecked = MISMATCH_SIGNATURE;
		}
		return iChecked;
	}
	
	/**
	 * The image is valid when the 32-bit little-endian words sum to zero, with overflow wrapping.
	 * A byteBufLen that is not a multiple of 4 fails.
	 */
	public boolean validateChecksum4(byte data[], int byteBufLen) 
	{
		if (byteBufLen % 4 != 0)
			return false;
		int checksum = 0x00000000;
		int i;
		int iValue;
		for (i = 0; i < byteBufLen; i += 4) 
		{
			// Bytes 0x01, 0x02, 0x03, 0x04 form the word 0x04030201.
			iValue = (data[i] & 0x000000FF) | ((data[i + 1]&0x000000ff) << 8) | ((data[i + 2]&0x000000ff)  << 16) | ((data[i + 3]&0x000000ff)  << 24);
			checksum += iValue;
		}
		
		// The mask is applied to an int, so realchecksum is the wrapped int sum widened to long.
		long realchecksum = checksum&0xFFFFFFFF;
		if (realchecksum != 0)
		{
			return false;
		}
		return true;
	}
	
	
	public static void main(String[] args)
	{
	}
}
