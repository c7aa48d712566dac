/*
 * Abstract base for option-ROM image types. It holds the raw image bytes together with the
 * adapter's hardware type and subsystem IDs. Subclasses use these in validate, which returns
 * STATUS_GOOD or one of the error codes below.
 */
package com.rennemex.QLUtils;

public abstract class OptionRom {

    /**
     * validate results; callers compare against STATUS_GOOD (0).
     */
    public static final int STATUS_GOOD = 0;
    public static final int INVALID_SUB_SYSTEM_ID = 100;
    public static final int MISMATCH_SUB_SYSTEM_ID   = 101;
    public static final int MISMATCH_CHECKSUM   = 102;
    public static final int MISMATCH_SIGNATURE   = 103;

    public static final int INVALID_OPTION_ROM   = 999;

    public static final int OPTION_ROM_TYPE_FLASH   = 0;
    public static final int OPTION_ROM_TYPE_FCODE   = 1;
    public static final int OPTION_ROM_TYPE_EFI   = 2;
    public static final int OPTION_ROM_TYPE_FW   = 3;

    protected int m_subsystemVendorId;
    protected int m_subsystemDeviceId;
    protected String m_hwTypeString;

    protected static final int P3P = 1;
    protected static final int HILDA = 2;
    protected static final int HELGA = 3;


    protected byte[] m_Data = null;

  private AdapterSubSystemIDs m_AdapterSubSystemIDs =
      AdapterSubSystemIDs.instance();

  /**
   * Keeps a reference to the data array; subclasses read and change it in place.
   */
  public OptionRom(String hardwareType, int subsystemVendorId,
                    int subsystemDeviceId, byte[] data)
    {
      m_hwTypeString = hardwareType;
      m_subsystemVendorId = subsystemVendorId;
      m_subsystemDeviceId = subsystemDeviceId;
    m_Data = data;
      try
      {
        jbInit();
      } catch (Exception e)
      {
            e.printStackTrace();
      }
    }

    public OptionRom(Adapter adapter, byte[] data)
    {
       // Passes vendor ID before device ID, matching the other constructor's order.
       this(
         adapter.getHardwareType(),
         adapter.getSubSystemVendorID(),
         adapter.getSubSystemDeviceID(),
         data);
    }

    private void jbInit() {
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    abstract public int validate();

    /**
     * Returns all four types, whatever the adapter and osType.
     */
    public static int[] getPermittedOptionROMTypes(Adapter adapter, String osType) {
        int[] retVal = new int[4];
        retVal[0] = OPTION_ROM_TYPE_FLASH;
        retVal[1] = OPTION_ROM_TYPE_FCODE;
        retVal[2] = OPTION_ROM_TYPE_EFI;
        retVal[3] = OPTION_ROM_TYPE_FW;


        return retVal;
    }


}
