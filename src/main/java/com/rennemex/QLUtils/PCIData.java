/*
 * Parses the 32-byte PCI data structure of one expansion ROM image and answers questions about it:
 * signature, image length, code type, and whether it is the last image in the chain. populateData
 * must run first, since every other method reads the fields it fills. Multi-byte values are read
 * as little-endian through swapShort.
 */
package com.rennemex.QLUtils;

public class PCIData
{
	//here define all data fields
	public byte[] signature = new byte[4];
	public byte[] vid = new byte[2];
	public byte[] did = new byte[2];
	public byte[] reserved0  = new byte[2];
	public byte[] pcidatalen = new byte[2];
	public byte pcidatarev;
	public byte[] classcode = new byte[3];
	/**
	 * Held as a signed short count of 512-byte sectors; GetImageLength turns it into bytes.
	 */
	public short imagelength;
	public byte[] revisionlevel = new byte[2];
	public byte[] codetype = new byte[1];
	public byte[] indicator= new byte[1];
	public byte[] reserved1= new byte[2];
	public byte[] pad = new byte[8];
	public byte[] rawData = null;
	public int rawOffset = 0;
	

	
	public static final int CODE_X86PC = 0;
	public static final int CODE_FCODE = 1;
	public static final int CODE_HPPA = 2;
	public static final int CODE_EFI = 3;
	/**
	 * CODE_PXE shares the value of CODE_X86PC, so IsBiosImage also returns true for a PXE image.
	 */
	public static final int CODE_PXE = CODE_X86PC;
	public static final int SECTOR_SIZE=512;
	public static final String PCI_DATASTRUCT = "PCIR";
	public static final int INDICATOR_LAST_IMAGE  = 0x80;
	public void populateData(byte[] data, int iDataOffset)
	{
	    // Field order fixes the offsets from iDataOffset: image length at bytes 16 and 17, code
	    // type at byte 20, indicator at byte 21. The buffer needs 32 bytes from there, or an
	    // ArrayIndexOutOfBoundsException is thrown.
	    int iOffset = 0;
	    rawData = data;
	    rawOffset = iDataOffset;
	    for(int i=0;i<signature.length;i++) {
	        signature[i] = data[iDataOffset + iOffset];
	        iOffset++;
	    }

	    for(int i=0;i<vid.length;i++){
	        vid[i] = data[iDataOffset + iOffset];
	        iOffset++;
	    }
	    for(int i=0;i<did.length;i++){
	        did[i] = data[iDataOffset + iOffset];
	        iOffset++;
	    }
	    for(int i=0;i<reserved0.length;i++){
	        reserved0[i] = data[iDataOffset + iOffset];
	        iOffset++;
	    }
	    for(int i=0;i<pcidatalen.length;i++){
	        pcidatalen[i] = data[iDataOffset + iOffset];
	        iOffset++;
	    }
	    pcidatarev = data[iDataOffset + iOffset];
	    iOffset++;
	    for(int i=0;i<classcode.length;i++){
	        classcode[i] = data[iDataOffset + iOffset];
	        iOffset++;
	    }
	    // The image length goes through a temporary pair, so imagelength holds the swapped value
	    // rather than raw bytes.
	    byte[] cShort = new byte[2];
	    for(int i=0;i<2;i++) {
	        cShort[i] = data[iDataOffset + iOffset];
	        iOffset++;
	    }
	    imagelength = swapShort(cShort);

	    for(int i=0;i<revisionlevel.length;i++){
	        revisionlevel[i] = data[iDataOffset + iOffset];
	        iOffset++;
	    }

	    for(int i=0;i<codetype.length;i++){
	        codetype[i] = data[iDataOffset + iOffset];
	        iOffset++;
	    }
	    for(int i=0;i<indicator.length;i++){
	        indicator[i] = data[iDataOffset + iOffset];
	        iOffset++;
	    }
	    for(int i=0;i<reserved1.length;i++)
	    {
	        reserved1[i] = data[iDataOffset + iOffset];
	        iOffset++;
	    }
	    for(int i=0;i<pad.length;i++){
	        pad[i] = data[iDataOffset + iOffset];
	        iOffset++;
	    }
	   
	}
    public byte[] getRawData()
    {
        return rawData;
    }
    
    public int getRawOffset()
    {
        return rawOffset;
    }
    
    public int GetDataLength()
    {
        // Returned as a signed short widened to int, so values of 0x8000 and above come back
        // negative.
        return swapShort(pcidatalen);
    }
    public byte[] getBytes(String s)
    {
            // Each char is narrowed to its low 8 bits, which for the ASCII string PCI_DATASTRUCT
            // gives its four bytes.
            byte [] ret = new byte[s.length()];
            char [] chars = s.toCharArray();
            for (int i =0; i< chars.length;i++)
            {
               ret[i] = (byte)chars[i];
            }
            return ret;
    }
    public boolean CompareSignature()
    {
        boolean bMatch = true;
        byte[] orisig =getBytes(PCI_DATASTRUCT);
        // Loops over the 4-byte signature, so orisig must be at least 4 bytes long, which holds
        // for PCI_DATASTRUCT.
        for(int i=0;i<signature.length;i++) {
          if(orisig[i] != signature[i]) {
              bMatch = false;
              break;
          }
      }
       return bMatch;
    }

    public int GetImageLength()
    {
        // For example, 0x20 sectors give 16384 bytes. Lengths of 0x8000 sectors or more are
        // negative because imagelength is signed.
        return imagelength * SECTOR_SIZE;
    }

    public boolean IsVendorImage()
    {
        short nvid = swapShort(vid);
        if (nvid ==0x1077)
        { 
            return true;
        }
        else {
            return false;
        }
    }
    public boolean IsDriverImage()
    {
        short ndid = swapShort(did);
       
        // Device IDs 1 to 3 are the ones IdentityString labels; any other ID, including 0, counts
        // as a driver image.
        if ((ndid==0x1) ||(ndid ==0x2)||(ndid == 0x3))
        {
            return false;
            
        }
        else {
            return true;
        }
        
    }

     public boolean IsBiosImage()
    {
        if (codetype[0] == CODE_X86PC)
        {
            return true;
        }
        else {
            return false;
        }
    }

     public boolean IsFcodeImage()
    {
        if (codetype[0] == CODE_FCODE)
        {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean IsPXEImage()
    {
        // Because CODE_PXE equals CODE_X86PC, this accepts both BIOS images and code type 2.
        if ((codetype[0] == CODE_X86PC)||(codetype[0] == CODE_HPPA))
        {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean IsEfiImage()
    {
		if (codetype[0] == CODE_EFI)
		{
           return true;

		}
		else {
           return false;
		}
    }

    public boolean IsLastImage()
    {
        // Only bit 7 of the indicator byte marks the last image; the other bits are ignored.
        if ((indicator[0] & INDICATOR_LAST_IMAGE) !=0)
        {
            return true;
        }
        else {
            return false;
        }
    }

   private short swapShort(byte [] data){
        int value = 0;

        // Byte 0 is the low byte: {0x34, 0x12} gives 0x1234.
        value = ((data[1]&0xff) << 8) |( (data[0]&0xff)  );
        return (short)value;
   }
   
   public String IdentityString(short did) 
   { 
       String[] identity = {  "", "(VPD data)", "(2200 firmware)", "(2300 firmware)", "" };
       // Masking to unsigned keeps a negative short from indexing below zero: -1 becomes 65535 and
       // maps to the empty entry.
       return ((did & 0xffff) < 4) ? identity[did & 0xffff] : identity[4]; 
   }

   public String TypeString(byte code) 
   { 
       String[] type = { "(BIOS/PXE:  Intel X86 PC compatible)", "(FCode:  PCI Open firmware)", "(HP PA RISC)", "(EFI driver)", "" };
       // Codes are masked to unsigned, and anything 4 or above maps to the empty entry.
       return ((code & 0xff) < 4) ? type[code & 0xff] : type[4]; 
   }

   public void PrintDataStructure(int iImage)
   { 
       short vendor = swapShort(vid);
       short device = swapShort(did);
       String ImageStatus;
       if (IsLastImage()) 
       {
           ImageStatus = "(Last)";
       } else {
           ImageStatus = "(More)";
       }

   }
 

}
