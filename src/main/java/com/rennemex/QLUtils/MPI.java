/*
 * Option ROM subclass that keeps its own reference to the adapter it passes to the superclass.
 * Both updateImage and validate return 0 without looking at the image data.
 */
package com.rennemex.QLUtils;

public class MPI extends OptionRom
    {
    public static final int ISP_FCODE_PCI_MOST_SIG_OFFSET	= 35;
    public static final int ISP_FCODE_PCI_LEAST_SIG_OFFSET = 34;
    private Adapter m_Adapter = null;

    /*
     * Master ISPBoot data region.
     */
	public static final int ISP_DEFAULT_VALUE		= 0x30;
	public static final int ISP_LENGTH				= 4;
	public static final int ISP_STARTING_OFFSET		= 9;		/* offset where ISP boot region starts */
    
	/**
	 * Set once for each MPI instance from AdapterSubSystemIDs.instance().
	 */
	private AdapterSubSystemIDs m_AdapterSubSystemIDs = AdapterSubSystemIDs.instance();
	
	public MPI(
			Adapter theAdapter,
			byte[]	data )
    {
    	super(theAdapter, data);
    	m_Adapter = theAdapter;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }
    
    public int updateImage()
    {
    	int iChecked = 0;
    	return iChecked;
    }
    
	@Override
	public int validate()
	{
		int iChecked = 0;
		return iChecked;
	}
    
    
}
