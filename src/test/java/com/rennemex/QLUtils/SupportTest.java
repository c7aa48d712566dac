/*
 * Unit tests for the QLUtils support classes: resource-string lookup in HBAConstants, last-error
 * tracking in ErrorLogging, string and byte-array helpers in GeneralUtils, the failure callback in
 * CallBackUtil, and Java serialisation of OptionROMData. ErrorLogging keeps its last error in
 * static state, so its test sets two values and checks only the second. The callback test
 * redirects System.err into memory and restores it before asserting.
 */
package com.rennemex.QLUtils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SupportTest
{
    @Test
    void resourceStringsComeFromResContents()
    {
        assertEquals("23", HBAConstants.getString("Adapter_Hardware_Type_23xx"));
        // An unknown key yields null rather than an exception.
        assertNull(HBAConstants.getString("no_such_key"));
        assertEquals("QLE210", HBAConstants.getString("Adapter_Hardware_Type_E_210"));
        assertEquals("node.last.host.connected", HBAConstants.LAST_CONNECTED_HOST);
    }

    @Test
    void lastErrorIsWhatWasSetLast()
    {
        ErrorLogging.setLastError("first");
        ErrorLogging.setLastError("second");
        assertEquals("second", ErrorLogging.getLastError());
    }

    @Test
    void stringAndArrayHelpers()
    {
        // Tab, the accented letter and newline are dropped while the inner space survives.
        assertEquals("ab c", GeneralUtils.stripChars("\tab\u00e9c \n"));
        assertNull(GeneralUtils.stripChars(null));
        assertEquals("120", GeneralUtils.removeLeadingZeros("00120"));
        assertEquals("", GeneralUtils.removeLeadingZeros("000"));
        byte[] dest = new byte[5];
        // Copies three bytes starting at source index 1 (2, 3, 4) into dest from index 2, leaving
        // dest[0] and dest[1] zero.
        GeneralUtils.ArrayCopy(new byte[] {1, 2, 3, 4}, 1, dest, 2, 3);
        assertArrayEquals(new byte[] {0, 0, 2, 3, 4}, dest);
    }

    @Test
    void failedCallPrintsItsStackTrace()
    {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try
        {
            CallBackUtil.callBackTrace.onFailure(new IllegalStateException("rpc failed"));
        }
        finally
        {
            // Restoring in finally keeps later tests printing to the real stream even if onFailure
            // throws.
            System.setErr(err);
        }
        assertTrue(out.toString().contains("IllegalStateException: rpc failed"));
        // The exception was created in this class, so its trace must name SupportTest.
        assertTrue(out.toString().contains("SupportTest"));
    }

    @Test
    void optionRomDataSurvivesSerialisation() throws Exception
    {
        OptionROMData first = new OptionROMData();
        first.iType = 2;
        first.iSize = 3;
        first.data[2] = 42;
        first.acOptionROMName[0] = 'E';
        first.next = new OptionROMData();
        first.next.iType = 7;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(first);
        out.close();
        OptionROMData copy = (OptionROMData) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(2, copy.iType);
        assertEquals(3, copy.iSize);
        assertEquals(42, copy.data[2]);
        // Confirms the data array comes back at its full fixed length, not just the one set byte.
        assertEquals(OptionROMData.REMOTE_OPTIONROM_FILE_SIZE, copy.data.length);
        assertEquals('E', copy.acOptionROMName[0]);
        assertEquals(7, copy.next.iType);
        assertNull(copy.next.next);
    }
}
