/*
 * Keeps the most recent error message in a static field and prints each new one to standard output
 * with a timestamp; a singleton instance is also available on request.
 */
package com.rennemex.QLUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Purpose: Log all the event errors
 */
public  class ErrorLogging{
    private static ErrorLogging m_instance = null;
    private String[] line={"0x0000, NO ERROR ","0x0001, Invalid File Image Header"};
    private static String lastError = "NO ERROR";

    public static String getLastError()
    {
        return lastError;
    }
    
    public static void setLastError(String strErr)
    {
    	lastError = strErr;
    	Date date = new Date();
    	// Formats the timestamp with a SHORT date and a LONG time in the default locale.
    	String now = DateFormat.getDateTimeInstance(
    			DateFormat.SHORT, DateFormat.LONG).format(date);
    	System.out.println("$$$ From QLUtils: " + now + ": " + strErr + ".\n");
    }
    
    /**
     * constructor of the errorLogging
     */
    private ErrorLogging() {
    	Date date = new Date();
    	DateFormat.getDateTimeInstance(
    			DateFormat.SHORT, DateFormat.LONG).format(date);
	}
    
    /**
     * @return ErrorLogging
     */
    public static ErrorLogging instance() {
        // Created on the first call and reused on every later call.
        if (m_instance == null) {
            m_instance = new ErrorLogging();
        }
        return m_instance;
    }
    
}
