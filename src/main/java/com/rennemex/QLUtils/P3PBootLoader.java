package com.rennemex.QLUtils;

public class P3PBootLoader extends FW {
    P3PImageHeader header = null;
    public P3PBootLoader(Adapter adapter, byte[] data)
    {
        super(adapter,data);
        // the image header occupies the last 32 bytes
        header = new P3PImageHeader(data,data.length - 32);
    }
   public P3PBootLoader(String hardwareType, int subsystemVendorId,
                   int subsystemDeviceId, byte[] data) {
    super(hardwareType, subsystemVendorId, subsystemDeviceId, data);
    header = new P3PImageHeader(data,data.length - 32);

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

  protected void finalize() throws Throwable {
        super.finalize();
    }

    public int validate() {
      int iChecked = STATUS_GOOD;

    // check against the list of known Adapter Sub System IDs

    AdapterSubSystemID adapterSubSystemID = m_AdapterSubSystemIDs.
 findAdapterSubSystemID(m_subsystemDeviceId, m_subsystemVendorId);

    if(adapterSubSystemID != null)
    {
      // The checksum is checked before the signature, so a corrupt image reports MISMATCH_CHECKSUM
      // even when its signature is also bad.
      if(!validateChecksum4(m_Data,m_Data.length))
      {
        iChecked = MISMATCH_CHECKSUM;
      }
      else if(header.Compare_BOOTLOADER_Signature() != true)
      {
        iChecked = MISMATCH_SIGNATURE;
      }
    }
    else
    {
      iChecked = INVALID_SUB_SYSTEM_ID;
    }
    return iChecked;
    }

     /**
      * Sums little-endian 32-bit words, wrapping at 32 bits, and passes when the total is 0.
      * A byteBufLen that is not a multiple of 4 fails. For example, bytes 01 00 00 00 FF FF FF FF
      * sum to 1 + 0xFFFFFFFF, which wraps to 0 and passes.
      */
     public boolean validateChecksum4(byte []data, int byteBufLen)
    {
      if (byteBufLen % 4 != 0)
        return false;
      int checksum = 0;
      int indx = 0;

       while (indx < byteBufLen)
       {
        // assemble a little-endian 32-bit word
        int iValue = (data[indx] & 0x000000FF) |
         ((data[indx+1] << 8) & 0x0000FF00) |
         ((data[indx+2] << 16) & 0x00FF0000) |
         ((data[indx+3] << 24) & 0xFF000000) ;

         checksum  += iValue;
          indx += 4;
       }

       //the 32-bit sum of all words must be zero
       long realchecksum = (checksum & 0xFFFFFFFF);

       if (realchecksum  != 0x0)
       {
            return false;
       }
       else
       {
           return true;
       }
    }

    public static void main(String args[])
    {
    }

}
