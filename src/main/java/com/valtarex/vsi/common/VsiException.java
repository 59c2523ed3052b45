package com.valtarex.vsi.common;

/**
 * Carries an application error code, -1 when none is given, and details that are "" unless set.
 */
public class VsiException extends Exception
{
	// the application level error code to associate with this exception
	private int m_ErrorCode = -1;
	
	// Additional error details for this exception
	private String m_ErrorDetails = "";
	
	/**
	 * No message, code -1 and no cause.
	 */
	public VsiException ()
	{
		// no message, default error code, no cause
		this ((String)null, -1, (Throwable)null);
	}
	
	public VsiException (String szMessage, int iError, Throwable exception)
	{
		super (szMessage, exception);
		m_ErrorCode = iError;
	}
	
	public VsiException (String szMessage, int iError, String szDetails, Throwable exception)
	{
		this (szMessage, iError, exception);
		// Details are assigned after construction; a null argument is stored as null.
		this.setErrorDetails (szDetails);
	}

	public VsiException (String szMessage, int iError)
	{
		this (szMessage, iError, (Throwable)null);
	}

	public VsiException (String szMessage, int iError, String szDetails)
	{
		this (szMessage, iError, szDetails, (Throwable)null);
	}

	public int getErrorCode ()
	{
		return m_ErrorCode;
	}
	
	/*
	 * set some additional details for the error
	 */
	public void setErrorDetails (String szDetails)
	{
		m_ErrorDetails = szDetails;
	}
	
	/*
	 * get the details for the error
	 */
	public String getErrorDetails ()
	{
		return m_ErrorDetails;
	}
}
