/*
 * Turns a raw CNA flash image into the option ROM view that the superclass parses. When init runs,
 * it reads the bytes as an ILT image and builds a dummy FLT/DS block. It then rebuilds an FC
 * image, hands it to setRealData and runs the superclass init. Finally it joins the FLT/DS and ILT
 * data into one metadata buffer for populateMetaDataImages. The version getters then read fields
 * that this parsing fills in.
 */
package com.rennemex.QLUtils;

public class CNAOptionROMFile extends OptionROMFile 
{
	public static final int FW_START_OFFSET = 0x80000;
	public static final int FULL_1MB_IMAGE_SIZE = 0x100000;

	byte[] m_Data = null;
	/**
	 * When true, the two-argument constructor validates the images after init and prints the
	 * outcome.
	 */
	private static boolean bTest = false;
	private AdapterSubSystemIDs m_AdapterSubSystemIDs = null;
	/**
	 * Constructor 
	 * @param Adapter
	 * @param data
	 * @param bInit
	 */
	public CNAOptionROMFile( Adapter Adapter, byte[] data, boolean bInit )
	{
		// bInit is not read here, so this constructor leaves parsing to a later call to init or
		// superInit; a null data array throws on data.length.
		super( Adapter );
		m_AdapterSubSystemIDs = AdapterSubSystemIDs.instance();
		m_Adapter = Adapter;
		m_Data = data;
		iSize = data.length;
	}

	/**
	 * Constructor 
	 * @param Adapter
	 * @param data
	 */
	public CNAOptionROMFile( Adapter Adapter, byte[] data )
	{
		super( Adapter );
		m_AdapterSubSystemIDs = AdapterSubSystemIDs.instance();
		m_Adapter = Adapter;
		m_Data = data;
		iSize = data.length;
		init();
		if( bTest )
		{
			runTest();
		}
	}

	/**
	 * Parses the current data with the superclass only, without rebuilding it from the CNA image.
	 */
	public void superInit()
	{
		super.init();
	}

	public int init()
	{

		//Rebuild the FC image from the CNA image and attach the dummy
		//FLT/DS and ILT metadata images to it

		byte[] iltdata = null;
		byte[] fltdsdata = null;
		// The ILT image covers the whole buffer from offset 0. If it is invalid or updateImage
		// fails, nothing is rebuilt and the superclass init is skipped, yet 0 is still returned.
		ILTImage image = new ILTImage( m_Adapter, m_Data, 0 );
		if( image.isValid() )
		{
			FLTDS flt = new FLTDS();
			fltdsdata = flt.buildDummySchultzImage();
			if( image.updateImage() )
			{
				iltdata = image.buildILTImage();
				byte[] updateData = image.buildFCImage();
				// If no FC image is built, the superclass init still runs on whatever data it
				// already holds.
				if( updateData != null )
				{
					setRealData( updateData );
				}

				super.init();

				if( ( fltdsdata != null ) && ( iltdata != null ) )
				{
					// FLT/DS bytes come first, then ILT; with 100 and 200 bytes, ILT starts at
					// offset 100 and the buffer is 300 bytes.
					byte[] metadata = new byte[ fltdsdata.length + iltdata.length ];

					GeneralUtils.ArrayCopy( fltdsdata, 0, metadata, 0, fltdsdata.length );

					GeneralUtils.ArrayCopy( iltdata, 0, metadata, fltdsdata.length,
												iltdata.length );
					populateMetaDataImages( metadata, fltdsdata.length +
														iltdata.length );
				}
			}
		}
		return 0;
	}

	public void clearBuffers()
	{
		m_Data = null;
		super.clearBuffers();
	}

	private int runTest()
	{
		if( !validateImages() )
		{
			System.out.println( "The Image Validation Failed!" );
			return -1;
		}
		System.out.println( "The Image Validation Passed!" );
		return 0;
	}

	public byte[] getFWVersion()
	{
		byte[] version = new byte[ 3 ];
		if( realFWData != null )
		{
			// The byte cast keeps only the low 8 bits, which come from realFWData[19] alone, so
			// version[0] equals that byte; in the same way, version[1] and version[2] equal bytes
			// 23 and 27.
			version[ 0 ] = ( byte ) ( ( realFWData[ 22 ] ) << 24 |
										( realFWData[ 21 ] ) << 16 | ( realFWData[ 20 ] ) << 8 |
										( realFWData[ 19 ] ) );
			version[ 1 ] = ( byte ) ( ( realFWData[ 26 ] ) << 24 |
										( realFWData[ 25 ] ) << 16 | ( realFWData[ 24 ] ) << 8 |
										( realFWData[ 23 ] ) );
			version[ 2 ] = ( byte ) ( ( realFWData[ 30 ] ) << 24 |
										( realFWData[ 29 ] ) << 16 | ( realFWData[ 28 ] ) << 8 |
										( realFWData[ 27 ] ) );
		}
		return version;
	}

	public byte[] getBIOSVersion()
	{
		byte[] version = new byte[ 2 ];
		BIOS bios = null;
		PCIData imageBIOS = null;

		// Only the first BIOS entry is read; an empty vector makes elementAt throw
		// ArrayIndexOutOfBoundsException.
		bios = ( BIOS ) biosVector.elementAt( 0 );
		if( bios != null )
		{
			imageBIOS = ( PCIData ) biosImageHashMap.get( bios );
			if( imageBIOS != null )
			{
				// The bytes are swapped, so a revisionlevel of {0x05, 0x02} yields {0x02, 0x05}.
				version[ 0 ] = imageBIOS.revisionlevel[ 1 ];
				version[ 1 ] = imageBIOS.revisionlevel[ 0 ];
			}
		}
		return version;
	}

	/**
	 * Returns two zero bytes when no EFI image was found; getFCODEVersion does the same for FCode.
	 */
	public byte[] getEFIVersion()
	{
		byte[] version = new byte[ 2 ];
		if( imageEFI != null )
		{
			version[ 0 ] = imageEFI.revisionlevel[ 1 ];
			version[ 1 ] = imageEFI.revisionlevel[ 0 ];
		}
		return version;
	}

	public byte[] getFCODEVersion()
	{
		byte[] version = new byte[ 2 ];
		if( imageFcode != null )
		{
			version[ 0 ] = imageFcode.revisionlevel[ 1 ];
			version[ 1 ] = imageFcode.revisionlevel[ 0 ];
		}
		return version;
	}


}
