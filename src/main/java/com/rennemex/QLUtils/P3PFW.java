/*
 * Wraps a firmware image whose header is parsed from offset 0. validate() first requires the
 * image's subsystem IDs to be known, then checks the word checksum, then the header signature. It
 * returns the code of the first check that fails, or 0 when all pass.
 */
package com.rennemex.QLUtils;

public class P3PFW extends FW {

  P3PImageHeader header = null;
  
  public P3PFW(Adapter adapter, byte[] data) {
    super(adapter, data);

    header = new P3PImageHeader(data, 0);
  }

  public P3PFW(String hardwareType, int subsystemVendorId,
      int subsystemDeviceId, byte[] data) {
    super(hardwareType, subsystemVendorId, subsystemDeviceId, data);

    header = new P3PImageHeader(data, 0);
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
  }

  protected void finalize() throws Throwable {
    super.finalize();
  }

  public int validate() {
    int iChecked = 0;

    AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.
        findAdapterSubSystemID(m_subsystemDeviceId, m_subsystemVendorId);

    // The checksum is checked before the signature, so a bad checksum hides a bad signature.
    if(adapterSubSystemID != null){
	    /*
	     * Check the checksum.
	     */
		if(!validateChecksum4(m_Data, m_Data.length))
	      iChecked = MISMATCH_CHECKSUM;
	
		else if(!header.Compare_FW_Signature())
			iChecked = MISMATCH_SIGNATURE;
 

    } else iChecked = INVALID_SUB_SYSTEM_ID;

    return iChecked;
  }
  
  /**
   * The sum of all little-endian 32-bit words must wrap to zero; a byteBufLen that is not a
   * multiple of 4 fails. Example: words 0x00000001 and 0xFFFFFFFF sum to 0 and pass.
   */
  public boolean validateChecksum4(byte[] data, int byteBufLen){
	  	if (byteBufLen % 4 != 0)
	  		return false;
	  	int checksum = 0;

	    for (int i = 0; i < byteBufLen; i+= 4) {
	        int iValue = (((data[i     ] & 0xff))
	                     |((data[i + 1 ] & 0xff) << 8) 
	                     |((data[i + 2 ] & 0xff) << 16) 
	                     |((data[i + 3 ] & 0xff) << 24));

	        // Overflow wraps in int arithmetic, which is what lets a sum like 1 + 0xFFFFFFFF end
	        // at 0.
	        checksum += iValue;
	        
	    }

	    // The widened value is zero only when the int sum is, so the test against zero still
	    // holds.
	    long realchecksum= (checksum & 0xffffffff) ;
	           
	    if (realchecksum != 0x00)
			return false;
	  
	   return true;
  }

  public static void main(String args[]) {
  }

}
