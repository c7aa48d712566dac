package com.rennemex.QLUtils;

/**
 * An FCode image. It is a PCI option ROM image whose device ID is found, checked and patched as
 * an EFI image's is, with the same network, iSCSI and FCoE flags.
 */
public class FCode extends EFI
{
	/**
	 * Every constructor passes its flags straight to EFI. Those left out are whatever EFI's
	 * matching constructor sets.
	 */
	public FCode(Adapter adapter, byte[] data)
	{
		super(adapter, data);
	}

	public FCode(Adapter adapter, byte[] data, boolean bNetwork)
	{
		super(adapter, data, bNetwork);
	}

	public FCode(Adapter adapter, byte[] data, boolean bNetwork, boolean biSCSI)
	{
		super(adapter, data, bNetwork, biSCSI);
	}

	public FCode(Adapter adapter, byte[] data, boolean bNetwork, boolean biSCSI, boolean bFCoE)
	{
		super(adapter, data, bNetwork, biSCSI, bFCoE);
	}

	/**
	 * Gives the same answer as isCommonEFIImage. FCode adds no rule of its own.
	 */
	public boolean isCommonFcodeImage()
	{
		return isCommonEFIImage();
	}
}
