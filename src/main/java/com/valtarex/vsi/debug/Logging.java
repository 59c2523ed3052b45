package com.valtarex.vsi.debug;

import com.valtarex.lib.debug.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Logging can be used to turn on logging.  A default properties file can be
 * generated with enableTrace().  The properties file is named 'trace.properties' by default.
 */
public class Logging {

	public final static String	TRACE_PROPERTIES_FILE = "trace.properties";
	
	private static Properties	m_propertiesTrace = new Properties();
	private String[]	m_aszBooleanProperties = { "LogToConsole", "LogToFile", "AppendLogFile", "LogInfo", "LogError", "LogStack" };
	private String		m_OutFile = "vsi.log";

	/**
	 * Set the name of the log file to use.  If the file already exists, it can then be appended to
	 * @param     outfile     Name of files you want the log file written to.
	 */
	public void setLoggingOutFile(String outfile)
	{
		// A null name is ignored and the previous name, "vsi.log" by default, is kept.
		if (outfile != null)
		{
			m_OutFile = outfile;
		}
	}
	
	/**
	 * Create the trace.properties file in the current working directory.
	 * @param     bOverwrite     If a trace.properties file already exists, indicate if you want to overwrite the properties file
	 */
	public void enableTrace(boolean bOverwrite)
	{
		enableTrace(TRACE_PROPERTIES_FILE, bOverwrite);
	}
	
	/**
	 * Create the given properties file with default trace settings.
	 * @param     szPropertyFile			The name of the properties file to create
	 * @param     bOverwrite			If true, and the szPropertyFile exists, it will be overwritten.  If false, the file will not be overwritten
	 */
	public void enableTrace(String szPropertyFile, boolean bOverwrite)
	{
		File		fileProperties = new File(szPropertyFile);
		
		if (fileProperties.exists())
		{
			// An existing file is left untouched, so any settings it already holds are kept.
			if (!bOverwrite)
			{
				// just return if we can't overwrite the file
				return;
			}
		}
		
		Properties	props = new Properties();
		
		for (int i = 0; i < m_aszBooleanProperties.length; i++)
		{
			props.setProperty(m_aszBooleanProperties[i], "true");
		}
		props.setProperty("ContextWidth", "45");
		props.setProperty("FilterType", "none");
		props.setProperty("OutputFields", "DATE TIME CONTEXT");
		// This overrides the loop above, so the defaults are five flags true and console output
		// false.
		props.setProperty("LogToConsole", "false");  // console output is disabled by default
		
		writeProperties(szPropertyFile, props);	
	}

	/**
	 * Start trace logging using default file name of 'trace.properties'
	 */
	public void start() {
		start(TRACE_PROPERTIES_FILE);
	}
	
	/**
	 * Start trace logging
	 */
	public void start(String propertyFile) 
	{
	    Properties 	props = null;
	    String 		szPropertyFile = propertyFile;
	    
	    // A null or empty name falls back to trace.properties.
	    if ((propertyFile == null) || (propertyFile.equals("")))
	    {
	    	szPropertyFile = TRACE_PROPERTIES_FILE;
	    }
	    File		fileProperties = new File(szPropertyFile);
		try {
			// When tracing is already enabled the file is not read at all, so calling start()
			// twice changes nothing.
			if (!(Trace.isTraceEnabled())) {

				props = new Properties();
				FileInputStream	fisProperties = new FileInputStream(fileProperties);

				props.load(fisProperties);
				fisProperties.close();
				// The log file name is read here, so setLoggingOutFile must be called before
				// start() to take effect.
				Trace.startLogging(m_OutFile, props);
			}
		} catch (IOException ioe) {
			props = new Properties();
			for (int i = 0; i < m_aszBooleanProperties.length; i++)
			{
			    props.setProperty(m_aszBooleanProperties[i], "false");
			}
			props.setProperty("ContextWidth", "45");
			props.setProperty("FilterType", "none");
			props.setProperty("OutputFields", "DATE TIME CONTEXT");			
		}
	}
	
	/**
	 * Stop trace file logging
	 */
	public void stop() {
		Trace.stopLogging();
	}
	
	private void writeProperties(String propertyFile, Properties props)
	{
		try {
			File			fileProperties = new File(propertyFile);
			FileOutputStream	fosProperties = new FileOutputStream(fileProperties);
			
			props.store(fosProperties, "Created the default trace.properties file");
			
			fosProperties.close();
			
		} catch (IOException ioe) {
			// Write errors go to stdout only; the caller is not told the file is missing.
			System.out.println("Error writing file: " + propertyFile);
		}			
	}
	
	/**
	 * Return the state of the trace enabled logic
	 * 
	 * @return     true if trace is currently on
	 */
	public boolean isRunning()
	{
		return Trace.isTraceEnabled();
	}
	
	public static void main(String args[])
	{
		Trace.logInfo("Testing", "This message should not be available");
		Logging 	logging = new Logging();

		// The file is overwritten before start() reads it, so start() always loads the freshly
		// written defaults.
		logging.enableTrace(true);
		logging.start();
		Trace.logInfo("Testing", "This message is now in the trace.log file");
	}
	
}
