/*
 * Splits an option-ROM file buffer into its PCI expansion-ROM images and a firmware region, and
 * writes edited images back into that buffer. init walks the image headers from offset 0 through
 * GetFileImageHeader, which copies each recognized image out of realData. BIOS images go into
 * biosVector and the three maps, while the FCode and EFI images go into their own fields; common
 * images are updated as they are parsed. The firmware region becomes an FW or P3PFW object.
 * syncImages copies the per-image arrays back into realData and then calls validateImages, and the
 * metadata methods place or read a block after the images. Problems are reported through the
 * ErrorLogging last-error message, not by exceptions, so realData must be set and init run before
 * the other methods.
 */
package com.rennemex.QLUtils;

import java.util.HashMap;
import java.util.Vector;

/**
 * This class reads in and updates both the BIOS and the
 * FCode images saved in a file
 */
public class OptionROMFile
{
  public final static int FULL_1MB_IMAGE_SIZE = 1048576;

  /**
   * Offset of the firmware region. For adapters outside the P3P, 16G, 32G and 64G families, init
   * copies the bytes from here onward into realFWData.
   */
  public final static int FW_START_OFFSET = 524288;

  /**
   * The whole file buffer. The per-image arrays below are copies of slices of it, and syncImages
   * and populateMetaDataImages write into it in place.
   */
  byte []realData = null;


  /**
   * Copies of the image regions; edits made through fcode, efi and fw change these arrays, not
   * realData, until syncImages copies them back. For P3P and 16G adapters realFWData is realData
   * itself.
   */
  byte []realFcodeData;
  byte []realEFIData;
  byte []realFWData;

  /**
   * The header's raw offset is where syncImages and the metadata methods locate the FCode image
   * inside realData.
   */
  PCIHeader headerFCode = null;
  PCIData   imageFcode = null;

  PCIHeader headerEFI = null;
  PCIData   imageEFI = null;

  /**
   * BIOS objects in the order the walk found them. Each map is keyed by the BIOS object and gives
   * that image's byte copy, PCI header or PCI data structure.
   */
  Vector biosVector = new Vector();
  HashMap biosDataHashMap = new HashMap();
  HashMap biosHeaderHashMap = new HashMap();
  HashMap biosImageHashMap = new HashMap();

  FCode fcode = null;
  EFI efi = null;
  FW fw = null;

  int iSize = 0;

  Adapter m_Adapter = null;

  private static boolean bTest = false;

  private AdapterSubSystemIDs m_AdapterSubSystemIDs =
      AdapterSubSystemIDs.instance();

  private ErrorLogging m_ErrorLogging = ErrorLogging.instance();

  /**
   * Leaves realData null, so init only logs an error until setRealData supplies a buffer.
   */
  public OptionROMFile(Adapter adapter)
  {
    m_Adapter = adapter;
  }

  public OptionROMFile(Adapter adapter, byte[] data)
  {
    m_Adapter = adapter;
    realData = data;
    iSize = data.length;

    init();
  }

  /**
   * Does not re-parse; call init afterwards or the parsed images still describe the previous
   * buffer.
   */
  public void setRealData(byte[] data)
  {
    this.realData = data;
    this.iSize = this.realData.length;
  }

  public byte[] getRealData()
  {
    return realData;
  }

  /**
   * Clears the BIOS collections and the fcode, efi and fw objects, then rebuilds them from
   * realData.
   */
  public int init()
  {
    int iMode, iStart, iCombo, i;


    boolean success = false;

    iMode = 0;
    iStart = 0;


    if (realData != null) {

      PCIHeader header = new PCIHeader();
      PCIData image = new PCIData();

      if(this.biosVector != null)
          this.biosVector.clear();
      if(this.biosDataHashMap != null)
          this.biosDataHashMap.clear();
      if(this.biosHeaderHashMap != null)
          this.biosHeaderHashMap.clear();
      if(this.biosImageHashMap != null)
          this.biosImageHashMap.clear();

      this.fcode = null;
      this.efi = null;
      this.fw = null;

       // The subsystem lookup decides the layout. Only a known adapter outside the P3P, 16G, 32G
       // and 64G families gets the PCI image walk; an unknown adapter skips the walk but still
       // gets the firmware copy.
       AdapterSubSystemID adapterSubSystemID =
          this.m_AdapterSubSystemIDs.findAdapterSubSystemID(
          this.m_Adapter.getSubSystemDeviceID(), this.m_Adapter.getSubSystemVendorID());

       if (adapterSubSystemID != null &&
              !adapterSubSystemID.isP3PFcOEHBA() &&

                 !adapterSubSystemID.is16GHBA() &&
                 !adapterSubSystemID.is32GHBA() &&
                 !adapterSubSystemID.is64GHBA())
          {
             success = GetFileImageHeader(header, image, iStart);

             // A failed first header does not stop the walk: the loop below still runs on whatever
             // the empty PCIData reports, and its zero length ends it.
             if (!success) {
               this.m_ErrorLogging.setLastError(
                         "Invalid File Image Header.");
             }

             // iMode counts parsed images and is passed to PrintDataStructure as the image index.
             image.PrintDataStructure(iMode);
          ++iMode;

          // The walk stops at the image whose data structure reports itself as the last image.
          while (!image.IsLastImage())

          {
            iCombo = image.GetImageLength();
            // Images sit back to back, so each next header starts where the previous image ends; a
            // zero length would reread the same header and never advance, so it ends the walk.
            if (iCombo <= 0) {
              this.m_ErrorLogging.setLastError("Invalid image length.");
              break;
            }
            // For example, with a reported length of 32768 for the image at offset 0, the next
            // header is read at offset 32768.
            iStart += iCombo;

            // Fresh objects are needed for each image because GetFileImageHeader stores the passed
            // references in the maps and fields; reusing them would overwrite entries already
            // stored.
            header = new PCIHeader();
            image = new PCIData();

            success = GetFileImageHeader(header, image, iStart);

            if (!success) {
              this.m_ErrorLogging.setLastError(
                  "Invalid File Image Header.");
              break;
            }
            else {
              image.PrintDataStructure(iMode);
              ++iMode;

            }
          }
        }

        // A firmware region exists only when the buffer extends past 512 KB; a smaller buffer
        // leaves fw null.
        if (this.realData != null && this.realData.length > FW_START_OFFSET) {
          // This local shadows the iSize field; the field keeps the full buffer length. A buffer
          // shorter than 1 MB gives only the bytes it holds past 512 KB.
          int iSize = Math.min(FW_START_OFFSET, this.realData.length - FW_START_OFFSET);

          // For P3P and 16G adapters the firmware is the whole buffer, shared rather than copied.
          if (adapterSubSystemID != null &&
              (adapterSubSystemID.isP3PFcOEHBA() ||
               adapterSubSystemID.is16GHBA())) {
            iSize = this.realData.length;
            this.realFWData = this.realData;
          }

          // For example, a 786432-byte buffer gives iSize = min(524288, 262144) = 262144, so
          // offsets 524288 to 786431 are copied.
          if (adapterSubSystemID == null ||
              (!adapterSubSystemID.isP3PFcOEHBA() &&
               !adapterSubSystemID.is16GHBA() &&
               !adapterSubSystemID.is32GHBA() &&
               !adapterSubSystemID.is64GHBA())) {
            // Copies up to 512 KB from offset 524288.
            this.realFWData = new byte[iSize];

            for (i = 0; i < iSize; ++i) {
              this.realFWData[i] = this.realData[FW_START_OFFSET + i];
            }
            this.fw = new FW(this.m_Adapter, this.realFWData);
          }
          else {
            this.fw = new P3PFW(this.m_Adapter, this.realFWData);
          }

          //A failed firmware validation is tolerated for 4G and 8G adapters
          if (this.fw.validate() != 0) {

            // For every other adapter, a failed validation drops fw and realFWData, which
            // validateImages then treats as "no firmware".
            if (!(adapterSubSystemID != null &&
                 (adapterSubSystemID.is4GHBA() ||
                  adapterSubSystemID.is8GHBA()) &&
                  !adapterSubSystemID.isP3PFcOEHBA() &&
                  !adapterSubSystemID.is16GHBA() &&
                  !adapterSubSystemID.is32GHBA() &&
                  !adapterSubSystemID.is64GHBA())) {
              this.fw = null;
              this.realFWData = null;
            }
          }
        }
      }
      else {

        this.m_ErrorLogging.setLastError(
            "OptionROMFile: real data is null .\n");
      }

    // Always returns 0; the outcome shows only in the last-error message and in which of fcode,
    // efi, fw and biosVector were filled.
    return 0;
    }


  /**
   * Nothing recreates the collections or the adapter afterwards, so methods that read them need a
   * new OptionROMFile.
   */
  public void clearBuffers()
    {
      this.realData = null;
      this.realFcodeData = null;
      this.realEFIData = null;
      this.realFWData = null;

      if(this.biosVector != null)
          this.biosVector.clear();
      this.biosVector = null;
      if(this.biosDataHashMap != null)
          this.biosDataHashMap.clear();
      this.biosDataHashMap = null;
      if(this.biosHeaderHashMap != null)
          this.biosHeaderHashMap.clear();
      this.biosHeaderHashMap = null;
      if(this.biosImageHashMap != null)
          this.biosImageHashMap.clear();
      this.biosImageHashMap = null;

      this.fcode = null;
      this.efi = null;
      this.fw = null;

      this.m_Adapter = null;
    }

  /**
   * Returns true only when both the header and the data signature match. On success it also copies
   * the image bytes from the header's raw offset, for the reported length, and files the copy by
   * image type. Update or validation failures are only logged and do not change the result. A
   * recognized image that is neither BIOS, FCode nor EFI is not stored.
   */
  boolean GetFileImageHeader(PCIHeader header, PCIData data, int start)
  {
    int iSize, i, offset;
    boolean status = false;

    header.populateData(this.realData, start);

    if (header.CompareSignature())
    {
      // The data-structure offset is relative to the start of this image's header.
      offset = header.GetDataOffset();
      data.populateData(this.realData, start + offset);

      if (data.CompareSignature())
      {
        status = true;
      } else
      {
        this.m_ErrorLogging.setLastError("Failed to recognize data signature");
      }
    } else
    {
      this.m_ErrorLogging.setLastError("Failed to recognize header signature");
    }

    if (status)
    {

      byte[] realBiosData;
      BIOS bios;

      if (data.IsBiosImage())
      {
        // These references are kept in biosHeaderHashMap and biosImageHashMap, which is why the
        // caller passes new objects for each image.
        PCIHeader headerBios = header;
        PCIData imageBios = data;

        iSize = data.GetImageLength();
        realBiosData = new byte[iSize];

        for (i = 0; i < iSize; ++i)
        {
          realBiosData[i] = this.realData[header.getRawOffset() + i];
        }

        bios = new BIOS(this.m_Adapter, realBiosData);


        if (this.biosVector != null)
        {
          this.biosVector.add(bios);
        }

        if (this.biosDataHashMap != null)
        {
          this.biosDataHashMap.put(bios, realBiosData);
        }

        if (this.biosHeaderHashMap != null)
        {
          this.biosHeaderHashMap.put(bios, headerBios);
        }

        if (this.biosImageHashMap != null)
        {
          this.biosImageHashMap.put(bios, imageBios);
        }

        // Only common BIOS images are updated. The checksum is recomputed after the update because
        // the update changes the bytes the checksum covers.
        if (bios.isCommonBIOSImage())
        {
          if (bios.updateImage() == 0)
          {
            //Set Checksum byte

            bios.computeChecksum(true);

          } else
          {
            this.m_ErrorLogging.setLastError(
                "Unable to update BIOS image");
          }
        }

        return status;

      } else if (data.IsFcodeImage())
      {
        // BIOS images accumulate, but a later FCode image replaces an earlier one in these fields,
        // so only the last FCode image is kept.
        this.headerFCode = header;
        this.imageFcode = data;

        iSize = data.GetImageLength();
        this.realFcodeData = new byte[iSize];

        for (i = 0; i < iSize; ++i)
        {
          this.realFcodeData[i] = this.realData[header.getRawOffset() + i];
        }

        this.fcode = new FCode(this.m_Adapter, this.realFcodeData);

        // A common FCode image is updated only if it first validates.
        if (this.fcode.isCommonFcodeImage())
        {
          if (this.fcode.validate() == 0)
          {
            if (this.fcode.updateImage() == 0)
            {
               // Success messages also go through setLastError, so the last error text does not by
               // itself mean a failure.
               m_ErrorLogging.setLastError("Update Common FCode image successful.");
            } else
            {
              this.m_ErrorLogging.setLastError(
                  "Unable to update FCode image");
            }
          } else
          {
            this.m_ErrorLogging.setLastError(
                "Unable to validate FCode image");
          }
        }

        return status;

      } else if (data.IsEfiImage())
      {
        this.headerEFI = header;
        this.imageEFI = data;

        iSize = data.GetImageLength();
        this.realEFIData = new byte[iSize];

        for (i = 0; i < iSize; ++i)
        {
          this.realEFIData[i] = this.realData[header.getRawOffset() + i];
        }

        this.efi = new EFI(this.m_Adapter, this.realEFIData);

        if (this.efi.isCommonEFIImage())
        {
          if (this.efi.validate() == 0)
          {
            this.m_ErrorLogging.setLastError("Validate EFI image successful.");
            if (this.efi.updateImage() != 0)
            {
              this.m_ErrorLogging.setLastError(
                  "Unable to update EFI image");
            }
          } else
          {
            this.m_ErrorLogging.setLastError("Unable to validate EFI image");
          }
        }

        return status;
      }

    }

    return status;
  }

  private int runTest()
  {
    if (!validateImages())
    {
      System.out.println("The Image Validation Failed!");
      return -1;
    } else
    {
      System.out.println("The Image Validation Passed!");
    }

    return 0;
  }

  /**
   * Writes metaLength bytes of metadata into realData at the largest header raw offset plus the
   * largest image length, each taken over all BIOS, FCode and EFI images. For example, a BIOS at 0
   * with length 65536 and an FCode at 65536 with length 32768 give position 65536 + 65536 =
   * 131072. With no images the position stays 0. Returns false, writing nothing, when any found
   * image lacks its header or data or realData is null.
   */
  public boolean populateMetaDataImages(byte[]metadata, int metaLength)
  {
      int i, iOffset, iLength;

      boolean bError = false;

      iOffset = 0;
      iLength = 0;

      if (this.biosVector.size() > 0)
      {

        for (i = 0; i < this.biosVector.size(); ++i)
        {
          BIOS bios = (BIOS) this.biosVector.elementAt(i);

          PCIHeader headerBios = (PCIHeader) this.biosHeaderHashMap.get(bios);

          byte[] realBiosData = (byte[]) this.biosDataHashMap.get(bios);

          // Only a missing header or data is an error; a smaller offset or length leaves the
          // maximum as it is.
          if (headerBios != null && iOffset < headerBios.getRawOffset())
          {
            iOffset = headerBios.getRawOffset();
          }
          else if (headerBios == null)
          {
             bError = true;
             m_ErrorLogging.setLastError("Invalid header BIOS");
          }

          if (realBiosData != null && iLength < realBiosData.length)
          {
            iLength = realBiosData.length;
          }
          else if (realBiosData == null)
          {
             bError = true;
             m_ErrorLogging.setLastError("Invalid BIOS data");
          }

        }

      }

      if (this.fcode != null)
      {
        if (this.headerFCode != null && iOffset < this.headerFCode.getRawOffset())
        {
          iOffset = this.headerFCode.getRawOffset();
        }
        else if (this.headerFCode == null)
        {
           bError = true;
           m_ErrorLogging.setLastError("Invalid FCode Header");
        }

        if (this.realFcodeData != null && iLength < this.realFcodeData.length)
        {
            iLength = this.realFcodeData.length;
        }
        else if (this.realFcodeData == null)
        {
           bError = true;
           m_ErrorLogging.setLastError("Invalid FCode Data");
        }
      }

      if (this.efi != null)
      {
        if (this.headerEFI != null && iOffset < this.headerEFI.getRawOffset())
        {
          iOffset = this.headerEFI.getRawOffset();
        }
        else if (this.headerEFI == null)
        {
           bError = true;
           m_ErrorLogging.setLastError("Invalid EFI Header");
        }

        if (this.realEFIData != null && iLength < this.realEFIData.length)
        {
          iLength = this.realEFIData.length;
        }
        else if (this.realEFIData == null)
        {
           bError = true;
           m_ErrorLogging.setLastError("Invalid EFI Data");
        }

      }

      //Let copy to the option rom file

      if (bError == false && this.realData != null)
      {
         // The argument order is source, source offset, destination, destination offset and
         // length, as in syncImages.
         GeneralUtils.ArrayCopy(metadata, 0, this.realData, iOffset + iLength, metaLength);
      }
      else
      {
        bError = true;
      }

      return (bError == false);
  }

  /**
   * Reads metaLength bytes from the position populateMetaDataImages writes to, computed the same
   * way, so the two match only while the parsed image set is unchanged. Returns false, copying
   * nothing, when any image lacks its header or data.
   */
  public boolean extractMetaDataImages(byte[]metadata, int metaLength)
  {
      int i, iOffset, iLength;

      boolean bError = false;

      iOffset = 0;
      iLength = 0;

      if (this.biosVector.size() > 0)
      {

        for (i = 0; i < this.biosVector.size(); ++i)
        {
          BIOS bios = (BIOS) this.biosVector.elementAt(i);

          PCIHeader headerBios = (PCIHeader) this.biosHeaderHashMap.get(bios);

          byte[] realBiosData = (byte[]) this.biosDataHashMap.get(bios);

          if (headerBios != null && iOffset < headerBios.getRawOffset())
          {
            iOffset = headerBios.getRawOffset();
          }
          else if (headerBios == null)
          {
             bError = true;
             m_ErrorLogging.setLastError("Invalid BIOS Header");
          }

          if (realBiosData != null && iLength < realBiosData.length)
          {
            iLength = realBiosData.length;
          }
          else if (realBiosData == null)
          {
             bError = true;
             System.out.println("OptionROMFile: Null realBiosData extractMetaDataImages failed.\n");
             m_ErrorLogging.setLastError("Invalid BIOS Data");
          }

        }

      }

      if (this.fcode != null)
      {
        if (this.headerFCode != null && iOffset < this.headerFCode.getRawOffset())
        {
          iOffset = this.headerFCode.getRawOffset();
        }
        else if (this.headerFCode == null)
        {
           bError = true;
           m_ErrorLogging.setLastError("Invalid FCode Header");
        }

        if (this.realFcodeData != null && iLength < this.realFcodeData.length)
        {
            iLength = this.realFcodeData.length;
        }
        else if (this.realFcodeData == null)
        {
           bError = true;
           m_ErrorLogging.setLastError("Invalid FCode Data");
        }
      }

      if (this.efi != null)
      {
        if (this.headerEFI != null && iOffset < this.headerEFI.getRawOffset())
        {
          iOffset = this.headerEFI.getRawOffset();
        }
        else if (this.headerEFI == null)
        {
           bError = true;
           m_ErrorLogging.setLastError("Invalid EFI Header");
        }

        if (this.realEFIData != null && iLength < this.realEFIData.length)
        {
          iLength = this.realEFIData.length;
        }
        else if (this.realEFIData == null)
        {
           bError = true;
           m_ErrorLogging.setLastError("Invalid EFI Data");
        }

      }

      //Let copy from the option rom file

      if (bError == false)
      {
         GeneralUtils.ArrayCopy(this.realData, iOffset + iLength, metadata, 0, metaLength);
      }

      return (bError == false);
  }

  /**
   * Copies each image's array back into realData at its header's raw offset, so edits made through
   * the BIOS, FCode and EFI objects reach the file buffer; realFWData is not copied here. A BIOS
   * entry without a header returns false at once, skipping the remaining copies and validation.
   * Missing FCode or EFI pieces are only logged. Otherwise the result is that of validateImages,
   * not of the copies.
   */
  public boolean syncImages()
  {
      int i;

      boolean bError = false;

      if (this.biosVector.size() > 0)
      {

        for (i = 0; i < this.biosVector.size(); ++i)
        {
          BIOS bios = (BIOS) this.biosVector.elementAt(i);

          PCIHeader headerBios = (PCIHeader) this.biosHeaderHashMap.get(bios);

          byte[] realBiosData = (byte[]) this.biosDataHashMap.get(bios);

          if (headerBios != null)
          {
            bError = false;
          }
          else
          {
             bError = true;
             m_ErrorLogging.setLastError("Invalid BIOS Header");
             return false;
          }

          int iOffset = headerBios.getRawOffset();

          int iLength = 0;

          if (realBiosData != null)
          {
            iLength = realBiosData.length;
          }
          else
          {
             bError = true;
             m_ErrorLogging.setLastError("Invalid BIOS Data");
          }

          //let copy back to the filebuffer

          if (bError == false && this.realData != null)
          {
             GeneralUtils.ArrayCopy(realBiosData, 0, this.realData, iOffset, iLength);
          }

        }

      }

      if (this.fcode != null)
      {
        // bError is reset here so that a BIOS data problem does not block the FCode copy; the EFI
        // block does the same.
        bError = false;
        int iOffset = 0;
        int iLength = 0;

        if (this.headerFCode != null)
        {
          iOffset = this.headerFCode.getRawOffset();
        }
        else
        {
           bError = true;
           m_ErrorLogging.setLastError("Invalid FCode Header");
        }

        if (this.realFcodeData != null)
        {
            iLength = this.realFcodeData.length;
        }
        else
        {
           bError = true;
           m_ErrorLogging.setLastError("Invalid FCode Data");
        }

        //let copy back to the filebuffer

        if (bError == false && this.realData != null)
        {
           GeneralUtils.ArrayCopy(this.realFcodeData, 0, this.realData, iOffset, iLength);
        }
        else
        {
           m_ErrorLogging.setLastError("Unable to copy FCode data.");
        }

      }

      if (this.efi != null)
      {
        bError = false;
        int iOffset = 0;
        int iLength = 0;

        if (this.headerEFI != null)
        {
          iOffset = this.headerEFI.getRawOffset();
        }
        else
        {
           bError = true;
           m_ErrorLogging.setLastError("Invalid EFI Header");
        }

        if (this.realEFIData != null)
        {
          iLength = this.realEFIData.length;
        }
        else
        {
           bError = true;
           m_ErrorLogging.setLastError("Invalid EFI Data");
        }

        //let copy back to the filebuffer

        if (bError == false && this.realData != null)
        {
           GeneralUtils.ArrayCopy(this.realEFIData, 0, this.realData, iOffset, iLength);
        }
        else
        {
           m_ErrorLogging.setLastError("Unable to copy EFI Data");
        }

      }

      return validateImages();

  }

  /**
   * Runs every check even after one fails, logging each result. The "PASSED" markers are written
   * unconditionally, so they mark progress, not results.
   */
  public boolean validateImages()
  {
    int i;

    boolean bValid = true;

    this.m_ErrorLogging.setLastError("OptionROMFile: validateImages START.");


    if (this.biosVector.size() > 0)
    {

      for (i = 0; i < this.biosVector.size(); ++i)
      {
        BIOS bios = (BIOS) this.biosVector.elementAt(i);

        //Validate data
        if (bios.validate() != 0)
        {
          m_ErrorLogging.setLastError("BIOS validation FAILED");
          bValid = false;
        }
      }
    }
    this.m_ErrorLogging.setLastError("OptionROMFile: validateImages BIOS validation PASSED .");

    if (this.fcode != null)
    {
      if (this.fcode.validate() != 0)
      {
        this.m_ErrorLogging.setLastError(
            "The FCode image is invalid");
        bValid = false;
      } else
      {
        this.m_ErrorLogging.setLastError("The FCode image is valid");
      }
    }

    this.m_ErrorLogging.setLastError("OptionROMFile: validateImages FCode validation PASSED .");

    if (this.efi != null)
    {
      if (this.efi.validate() != 0)
      {
        this.m_ErrorLogging.setLastError("EFI validation FAILED");
        bValid = false;
      } else
      {
        this.m_ErrorLogging.setLastError("The EFI image is valid");
      }
    }

    this.m_ErrorLogging.setLastError("OptionROMFile: validateImages EFI validation PASSED .");

      // The subsystem lookup repeats here because firmware rules depend on the adapter family.
      AdapterSubSystemID adapterSubSystemID =
        this.m_AdapterSubSystemIDs.findAdapterSubSystemID(
          this.m_Adapter.getSubSystemDeviceID(), this.m_Adapter.getSubSystemVendorID());
    if (this.fw != null)
    {
      if (adapterSubSystemID != null)
      {
        // A firmware image is accepted only for a known adapter without 2G1MB support, and only if
        // it validates.
        if (!adapterSubSystemID.is2G1MBSupported())
       {
          if (this.fw.validate() != 0)
            {
            this.m_ErrorLogging.setLastError("FW validation FAILED");
            bValid = false;
          } else
          {
            this.m_ErrorLogging.setLastError("The FW image is valid!");
          }
        } else
        {
          this.m_ErrorLogging.setLastError(
              "Should not have FW Firmware on 236x/210 cards!");
          bValid = false;
        }
      }
      else
      {

        this.m_ErrorLogging.setLastError(
                "Cannot find a good Adapter SSID object for adapter");

        bValid = false;
      }
    }
    else
    {

        // Without fw, a known adapter that is not a 16G, 32G or 64G FC-only HBA fails. A FC-only
        // one passes, and an unknown adapter keeps the result so far.
        this.m_ErrorLogging.setLastError("OptionROMFile: fw is null here.\n");

        if(adapterSubSystemID != null)
        {
          if(!adapterSubSystemID.is16GFCOnlyHBA() && !adapterSubSystemID.is32GFCOnlyHBA()&&
             !adapterSubSystemID.is64GFCOnlyHBA())
          {
            this.m_ErrorLogging.setLastError("OptionROMFile: is not a 16GFCOnlyHBA.\n");
            bValid = false ;
          }
          else
          {
             this.m_ErrorLogging.setLastError(
                 "OptionROMFile: is NOT a 16GFCOnlyHBA. The FW image is invalid, null"  +
                 adapterSubSystemID.getISP());
             // FC-only adapters carry no FW image, so a missing one is valid
             bValid = true;
        }
     }
    }

      return bValid;
  }

}
