/*
 * Fixed-size regions read from a byte buffer, each keeping that buffer.
 */
package com.rennemex.QLUtils;

public interface ImagePart
{
	public int getSize();
	public void populateData( byte[] data, int offset );
	public byte[] getRawData();
	public int getRawOffset();
}
