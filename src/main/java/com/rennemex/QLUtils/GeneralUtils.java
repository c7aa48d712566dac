/*
 * Static helpers for cleaning strings and copying bytes. stripChars and replaceCharAt work
 * together: each unprintable character is rebuilt into a new String. ArrayCopy does a plain
 * forward loop copy and is used by the image classes.
 */
package com.rennemex.QLUtils;

public class GeneralUtils 
{    
    static byte []tempdest = null;
    static int counter = 0;
    
    static final int WORK_CHUNK = 10000;
    
    public static String stripChars(String oriString) {
        
        if (oriString != null) {
                
        for(int i = 0; i < oriString.length(); i++) {
                if((oriString.charAt(i) > 128) || (oriString.charAt(i) < 32)) {
                        oriString = replaceCharAt(oriString,i,' ');
                }
        }
        return oriString.trim();
        }
        return null;
}
    
    // removes leading zeros, if any, in the str
    public static String removeLeadingZeros(String str) {

        if(str == null) {
            return null;
        }
        int idx = 0;
        char []chArr = str.toCharArray();
        // An all-zero string such as "000" becomes empty, and "0070" becomes "70".
        while((idx < str.length()) && (chArr[idx] == '0')) {
            idx++;
        }
        return (idx == 0 ? str : str.substring(idx));
    }

    // builds a listing of each char in the string; the result is not output
    public static void printChars(String str) {

        if(str == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        char []chArr = str.toCharArray();
        for(int i = 0; i < str.length(); i++) {
                        sb.append("char["+i+"]"+" = "+chArr[i]+"\n");
        }
    }
        
        /**
         * A pos outside the string makes StringBuffer.setCharAt throw
         * StringIndexOutOfBoundsException.
         */
        public static String replaceCharAt(String s, int pos, char c) {

                StringBuffer buff = new StringBuffer( s );
                buff.setCharAt( pos, c );
                return buff.toString( );
        }
        
    public static void ArrayCopy(byte []src, int iSrcOffset, byte []dest, int iDestOffset, int iLength)
    {
        // Copies forward one byte at a time, so overlapping ranges in one array with iDestOffset
        // greater than iSrcOffset repeat bytes, unlike System.arraycopy.
        for(int i = 0; i < iLength; i++)
        {
            dest[iDestOffset+i] = src[iSrcOffset+i];
        }
    }
        
        /**
         * Implemented natively; calling it before its native library is loaded throws
         * UnsatisfiedLinkError.
         */
        public native static String getUserAgent();    
}
