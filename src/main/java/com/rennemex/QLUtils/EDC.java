/*
 * Option ROM wrapper for an adapter image whose updateImage and validate both return 0 without
 * reading any data. Construction passes the adapter and bytes to OptionRom, then runs an empty
 * jbInit.
 */
package com.rennemex.QLUtils;

public class EDC
    extends OptionRom
{
	public static final int ISP_FCODE_PCI_MOST_SIG_OFFSET = 0x23;
	public static final int ISP_FCODE_PCI_LEAST_SIG_OFFSET = 0x22;
	private Adapter m_Adapter = null;
	public static final int ISP_DEFAULT_VALUE = 0x30;
	public static final int ISP_LENGTH = 4;
	public static final int ISP_STARTING_OFFSET = 9;
	private AdapterSubSystemIDs m_AdapterSubSystemIDs =  AdapterSubSystemIDs.instance();	

	public EDC( Adapter Adapter,
				byte[] data )
	{
		super( Adapter, data );
		m_Adapter = Adapter;
		try
		{
			// Exceptions are caught and printed, so construction still finishes.
			jbInit();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}

	private void jbInit()
	throws Exception
	{
	}

	protected void finalize()
	throws Throwable
	{
		super.finalize();
	}

	public int updateImage()
	{

		int iChecked = 0;

		return iChecked;
	}

	public int validate()
	{
		int iChecked = 0;
		return iChecked;
	}

}
