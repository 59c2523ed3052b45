/*
 * Holds the outcome of a connection attempt as an integer state, an error code, an error message
 * and free-form details, all of which can be changed after construction. The three- and
 * four-argument constructors route their values through the setters, and setErrorCode traces the
 * old and new code on every call.
 */
package com.valtarex.vsi.common;

import com.valtarex.lib.debug.Trace;

public class ConnectionState {
	private int state = 0;
	private int errorCode = 0;
	private String errorMsg = "";
	private String szDetails = "";
	private final static String TRACE_CONTEXT = "ConnectionState::";
	
	/**
	 * Defaults match the field initializers: state and code 0, message and details empty strings.
	 */
	public ConnectionState()
	{
		state = 0;
		errorCode = 0;
		szDetails = "";
		errorMsg = "";
	}


	public ConnectionState (int state, int iErrorCode, String errorMsg)
	{
		Trace.logInfo(TRACE_CONTEXT+"Constructor", "State="+state+" Code="+iErrorCode+" Message="+errorMsg);
		this.setState(state);
		this.setErrorCode(iErrorCode);
		this.setErrorMessage(errorMsg);
		Trace.logInfo(TRACE_CONTEXT+"Constructor", "ErrorCode="+errorCode);
	}
	
	public ConnectionState (int state, int iErrorCode, String szErrorMsg, String szDetails)
	{
		// Chains to the three-argument constructor first, so its trace lines come before the
		// details trace.
		this(state, iErrorCode, szErrorMsg);
		this.setDetails(szDetails);
		Trace.logInfo(TRACE_CONTEXT+"Constructor", "Details="+this.szDetails);
	}
	
	public int getState()
	{
		return this.state;
	}
	
	public int getErrorCode()
	{
		return this.errorCode;
	}
	
	public String getErrorMessage()
	{
		return this.errorMsg;
	}
	
	public void setState(int intValue)
	{
		this.state = intValue;
	}
	
	public void setErrorCode(int iErrorCode)
	{
		Trace.logInfo(TRACE_CONTEXT+"setErrorCode", "Current: "+this.errorCode+" Input: "+iErrorCode);
		this.errorCode=iErrorCode;
		Trace.logInfo(TRACE_CONTEXT+"setErrorCode", "Updated Error Code:"+this.errorCode);
	}
	
	public void setErrorMessage(String szErrorMsg)
	{
		this.errorMsg = szErrorMsg;
	}
	
	public void setDetails (String detailsIN)
	{
		this.szDetails=detailsIN;
	}

	public String getDetails ()
	{
		return (this.szDetails);
	}
}
