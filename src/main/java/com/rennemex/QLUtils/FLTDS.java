package com.rennemex.QLUtils;

/**
 * The flash layout table's data structure. On these cards the library writes a dummy one: 16 bytes
 * of erased flash (0xFF) that hold no layout.
 */
public class FLTDS
{
	public static final int FLTDS_SIZE = 16;

	public int getSize()
	{
		return FLTDS_SIZE;
	}

	public byte[] buildDummySchultzImage()
	{
		// Every byte is 0xFF, the erased-flash value. A new array is built on each call, so a
		// caller may change it freely.
		byte[] data = new byte[FLTDS_SIZE];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) 0xFF;
		}
		return data;
	}
}
