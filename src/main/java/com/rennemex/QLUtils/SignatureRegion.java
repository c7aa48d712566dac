package com.rennemex.QLUtils;

/**
 * The signature region of an image layout table, checked by the firmware rule.
 */
public class SignatureRegion extends FW
{
	/**
	 * Adds no check of its own. validate is FW's table lookup plus the zero word sum.
	 */
	public SignatureRegion(Adapter adapter, byte[] data)
	{
		super(adapter, data);
	}
}
