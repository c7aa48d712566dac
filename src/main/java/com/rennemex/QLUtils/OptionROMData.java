/*
 * Option ROM record that can be serialized by GWT RPC and by standard Java serialization; the next
 * field lets records be chained into a singly linked list.
 */
package com.rennemex.QLUtils;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class OptionROMData implements IsSerializable, Serializable
    {

    public final static int        REMOTE_DEFAULT_SIZE          = 64;
    public final static int        REMOTE_OPTIONROM_FILE_SIZE   = 64 * 1024;
    
    public int                     iType;
    public int                     iSize;
    public char[]                  acOptionROMName              = new char[REMOTE_DEFAULT_SIZE];
    /**
     * Every instance allocates 64 KiB (65536 bytes) up front, whatever the value of iSize.
     */
    public byte[]                  data                         = new byte[REMOTE_OPTIONROM_FILE_SIZE];
	public char[]                  acReserved                   = new char[REMOTE_DEFAULT_SIZE];
    public int                     iReserved;
    public OptionROMData           next;

}
