/*
 * Parses a Hilda-family combined image. init wraps the data in a HildaILTImage and hands the built
 * firmware image to the superclass. It also builds a separate FC boot-code buffer, normal or
 * expansion depending on the flag, and walks its chained PCI images. During the walk,
 * GetFileImageHeader copies each BIOS image, the first FCode image and each EFI image into arrays
 * of their own. syncImages later writes those arrays back into the boot-code buffer at their raw
 * offsets and then validates. Both constructors run init immediately, and init clears its
 * collections first, so calling it again rebuilds rather than appends.
 */
package com.rennemex.QLUtils;

import java.util.Vector;

//--- HildaCNAOptionROMFile ---------------------------------------------------
//-----------------------------------------------------------------------------

public class HildaCNAOptionROMFile extends CNAOptionROMFile                        
{
    
    // Static Variables
    private static boolean bTest = false;
        
    // Attributes
    private boolean isFcBootcodeExp = false;
    /**
     * Boot-code buffer that extracted images are copied from and synced back into by raw offset;
     * null until init builds it, and clearBuffers resets it.
     */
    byte[] realFCBootcodeData;
  
    // Constructors
    public HildaCNAOptionROMFile(Adapter adapter, byte[] data)
    {
        super(adapter, data, false);

        // isFcBootcodeExp is still false here, so this constructor always builds the normal
        // boot-code image.
        init();

        
        if (bTest)
        {
            runTest();
        }
    }
    

    
    public HildaCNAOptionROMFile(Adapter adapter, byte[] data, boolean isBootcodeExp)
    {
        super(adapter, data, false);
        // The flag must be set before init, because init uses it to choose which boot-code builder
        // to call.
        this.isFcBootcodeExp = isBootcodeExp;
        init();        
        if (bTest)
        {
            runTest();
        }        
    }    
    
    // Methods and Functions
    
	@Override
	public int init()
	{
	    byte[] updateData;
		PCIHeader header;
		PCIData pciimage;
	    int iMode;
		int iStart;
		int iCombo;
		
		// Reset the collected BIOS images
		if (biosVector != null)
        {
            // Clearing first lets init run again, as FlashValidation does after construction,
            // without duplicating BIOS entries.
            biosVector.clear();
        }

        if (biosDataHashMap != null)
        {
            biosDataHashMap.clear();
        }
		
        if (biosHeaderHashMap != null)
        {
            biosHeaderHashMap.clear();
        }
		
        if (biosImageHashMap != null)
        {
            biosImageHashMap.clear();
        }
		
		HildaILTImage image = new HildaILTImage(m_Adapter, m_Data, 0);
		
        // If the image is invalid or its update fails, init leaves the collections empty and still
        // returns 0.
        if (image.isValid())
        {
            // updateData -- processed version of the image
            if (image.updateImage())
            {
                updateData = image.buildFWImage();
                
				if (!isFcBootcodeExp)
				{
					realFCBootcodeData = image.buildFCBootCodeImage();
				}
				else
				{
					realFCBootcodeData = image.buildFCBootCodeExpImage();
				}
        
                // When buildFWImage returns null, the superclass data is not replaced and
                // superInit is not called.
                if (updateData != null)
                {
                    setRealData(updateData);
                    superInit();
                }
        
				if (realFCBootcodeData != null)
				{
				    iMode = 0;
				
					iStart = 0;
					header = 		new PCIHeader();
					pciimage = 		new PCIData();
					// A new vector replaces any earlier one, so only BIOS images found in this
					// boot-code walk are kept.
					biosVector = new Vector();
					GetFileImageHeader(header, pciimage, iStart);
					pciimage.PrintDataStructure(iMode);
					iMode++;
				
					
					// Walk the chained PCI images in the boot code
					while ( !(pciimage.IsLastImage()) ) 
					{
						// Each image's length advances the start offset; an image 0x8000 long at
						// offset 0 puts the next header at 0x8000. A zero or negative length stops
						// the walk, since the offset would otherwise never advance.
						iCombo = pciimage.GetImageLength();
						if (iCombo <= 0)
						{
							return 0;
						}
						iStart += iCombo;
					
						header = 		new PCIHeader();
						pciimage = 		new PCIData();
		        
						// An unrecognised header or an offset past the buffer ends the walk early,
						// keeping the images collected so far.
						if (!GetFileImageHeader(header, pciimage, iStart))
						{
							return 0;
						}
						pciimage.PrintDataStructure(iMode);			
						iMode++;
					}
				}
            }
        }
			// Every path, including an early stop of the walk, returns 0.
			return 0;  
	}
	

	/*
	 * Overridden to read the images from realFCBootcodeData.
	 */
	@Override
	boolean GetFileImageHeader(PCIHeader header, PCIData data, int start)
    {
	    // The header is read at start and the PCI data at start plus the header's data offset;
	    // both signatures must match for status to become true.
	    boolean status = false;
	    
	    if (realFCBootcodeData != null && start >= 0 && start < realFCBootcodeData.length)
        {
		    header.populateData(realFCBootcodeData, start);
        
		    if (header.CompareSignature()) 
		    {
			    int offset = header.GetDataOffset();
			    // Reading the data block only when its position lies inside the buffer; the same
			    // range test is repeated below so that an out-of-range offset yields false.
			    if (offset >= 0 && offset < realFCBootcodeData.length - start)
			    {
			        data.populateData(realFCBootcodeData, start + offset);
			    }
			    if (offset >= 0 && offset < realFCBootcodeData.length - start && data.CompareSignature()) 
			    {
			    status = true;
			    } 
			    else 
			    {
				    System.out.println("Failed to recognize data signature\n");
			    }
		    } 
		    else 
		    {
			    System.out.println("Failed to recognize header signature\n");
		    }
        }

	   if ( status ) 
	   {
		   if (data.IsBiosImage()) 
		   {
                        PCIHeader headerBios = header;
                        PCIData imageBios = data;
			
                        int iSize = data.GetImageLength();
                        // The copy uses the header's raw offset and the PCI image length, and the
                        // image is rejected if that span runs past the boot-code buffer.
                        if (!isWithinBootcode(header.getRawOffset(), iSize))
                        {
                            return false;
                        }
                        byte[] realBiosData = new byte[iSize];

                        for (int i=0; i < iSize; i++)            
                        {
                            realBiosData[i] = realFCBootcodeData[header.getRawOffset() + i];
                        }
                        
			// Each BIOS object is the key for its bytes, header and PCI data in the three maps
			// that syncImages reads later.
			BIOS bios = new BIOS(m_Adapter, realBiosData);
	 
			biosVector.add(bios);

                        if (biosDataHashMap != null)
                        {
                            biosDataHashMap.put(bios, realBiosData);
                        }
                        
			if (biosHeaderHashMap != null)
			{
				biosHeaderHashMap.put(bios, headerBios);
		    }
			
			if (biosImageHashMap != null)
			{
				biosImageHashMap.put(bios, imageBios);
			}
			
            if ((bios.isCommonBIOSImage()))
            {
                // The checksum is recomputed only when the update of a common BIOS image returns
                // 0.
                if (bios.updateImage(false, false) == 0)
                {
                    bios.computeChecksum(true);
                }
            }
            
		   }
		   // To avoid generating more than one FCode object, only the first
		   // FCode will be added to the collection
		   else if ( data.IsFcodeImage() && realFcodeData == null ) 
		   {
			       // Updating class attributes from superclass
				   headerFCode = header;
				   imageFcode = data;
		   
				   // Only the first FCode image is kept because realFcodeData stays non-null
				   // afterwards.
				   int iSize = data.GetImageLength();
				   if (!isWithinBootcode(header.getRawOffset(), iSize))
				   {
				       return false;
				   }
				   realFcodeData = new byte[iSize];
		   
				   for (int i=0; i < iSize; i++)            
				   {
				   realFcodeData[i] = realFCBootcodeData[header.getRawOffset() + i];
			   }
			
				   fcode = new FCode(m_Adapter, realFcodeData); 
			   
                   if (fcode.isCommonFcodeImage())
			   {
					if (fcode.validate() == 0)
			   {
					   // The FCode image is updated only if it is common and validate returns 0.
					   fcode.updateImage();
			   }
			   }
		   }
		   else if (data.IsEfiImage())
		   {
			   // Unlike FCode, each EFI image found overwrites the previous one, so the last EFI
			   // image in the chain wins.
			   headerEFI = header;
			   imageEFI = data;

			   int iSize = data.GetImageLength();
			   if (!isWithinBootcode(header.getRawOffset(), iSize))
			   {
			       return false;
			   }
			   realEFIData = new byte[iSize];

			   for (int i=0; i < iSize; i++)
			   {
			       realEFIData[i] = realFCBootcodeData[header.getRawOffset() + i];
			   }            
			    
			   efi = new EFI(m_Adapter, realEFIData); 

			if (efi.isCommonEFIImage())            
			{
			    if (efi.validate() == 0)
			    {
				    efi.updateImage();
			    }
			   }
			
		   }
	   }             
	   // status stays true for a recognised image of any other kind, so the walk continues past
	   // it.
	   return status;
    }
    
    /**
     * Writes each BIOS image, then the FCode and EFI images, back into the boot-code buffer at
     * their headers' raw offsets. Any entry missing its header or data is skipped. The result is
     * whatever validateImages returns.
     */
    @Override
    public boolean syncImages()
    {
        PCIHeader headerBios;
        byte[] realBiosData;
        
	    int iOffset;
        int iLength;
	    boolean bError;
        
         if (biosVector.size() > 0)
         {
		     for (int i = 0; i < biosVector.size(); i++)
		     {
		         BIOS bios = (BIOS)biosVector.elementAt(i);
	     
		         headerBios = (PCIHeader)biosHeaderHashMap.get(bios);        
		         realBiosData = (byte[])biosDataHashMap.get(bios);

                 bError = false;

                 iOffset = 0;
                 iLength = 0;
                
		         if (headerBios != null)
		         {		         
		             iOffset = headerBios.getRawOffset();
		         }
		         else
		         {
                     bError = true;
		         }
		    
			 if (realBiosData != null)
			 {
			     iLength = realBiosData.length;
			 }
			 else
			 {
                     bError = true;
			 }
		    
			 if (!bError)
			 {
                 // The copy target is realFCBootcodeData, so edits made to the extracted BIOS
                 // bytes reach the boot-code buffer only through this step.
                 GeneralUtils.ArrayCopy(realBiosData, 0, realFCBootcodeData, iOffset, iLength); 
            }
		     }
		 }
     
	 // Synchronize the FCode image, if it exists
	 
	 if (fcode != null)
	 {
	     bError = false;
         iOffset = 0;
         iLength = 0;

	     if (headerFCode != null)
	     {		         
	         iOffset = headerFCode.getRawOffset();
	     }
	     else
	     {
             bError = true;
	     }
	    
		 if (realFcodeData != null)
		 {
		     iLength = realFcodeData.length;
		 }
		else
		{
             bError = true;
		}
	
		 if (!bError)
		 {
             GeneralUtils.ArrayCopy(realFcodeData, 0, realFCBootcodeData, iOffset, iLength); 		
		 }
	    }
	 
	 // Synchronize the EFI image, if it exists
	 
	 if (efi != null)
	 {
		 bError = false;
	     iOffset = 0;
	     iLength = 0;
	
	     if (headerEFI != null)
	     {		         
	         iOffset = headerEFI.getRawOffset();
	     }
	     else
	     {
             bError = true;
	     }

		 if (realEFIData != null)
		 {
		     iLength = realEFIData.length;
		 }
		 else
		 {
            bError = true;
		 }

		 if (!bError)
		 {
            GeneralUtils.ArrayCopy(realEFIData, 0, realFCBootcodeData, iOffset, iLength); 		
		 }
	    }
	    
	    // Validation runs after all copies, so it sees the re-synced boot-code contents.
	    return validateImages();
}
	
    public byte[] getRealFCBootCodeData()
	{
	    // Returns the buffer itself, not a copy, so callers that write into it change this
	    // object's boot code.
	    return realFCBootcodeData;
	}
    
    private boolean isWithinBootcode(int offset, int length)
    {
        // The subtraction form avoids int overflow of offset plus length; with a 4096-byte buffer
        // and length 200, offsets 0 through 3896 pass.
        return realFCBootcodeData != null && offset >= 0 && length >= 0
            && offset <= realFCBootcodeData.length - length;
    }
    
    @Override
    public void clearBuffers()
	{
	    // Dropping the boot-code buffer before the superclass clears its own buffers means a later
	    // syncImages would need init to run again.
	    realFCBootcodeData = null;
	    super.clearBuffers();
    }
    
    private int runTest()
    {
    	// Do Image Validation
        if (!validateImages())
        {
            System.out.println("The Image Validation Failed!");
            return -1;
        }
      
        System.out.println("The Image Validation Passed!");
        return 0;
        
    }
}
