/*
 * Stand-in for the maker's logging library (com.valtarex.lib.debug.Trace), which can't be had.
 * A small working logger with only the members VSI calls: off until startLogging, then it
 * honours the properties that com.valtarex.vsi.debug.Logging writes.
 */
package com.valtarex.lib.debug;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class Trace {

	private static boolean	m_bEnabled = false;
	private static Properties	m_props = new Properties();
	private static Writer	m_out = null;

	public static synchronized boolean isTraceEnabled()
	{
		return m_bEnabled;
	}

	public static synchronized void startLogging(String logFileName, Properties props)
	{
		stopLogging();
		m_props = (props != null) ? props : new Properties();
		try {
			if (flag("LogToFile") && (logFileName != null))
			{
				m_out = new FileWriter(logFileName, flag("AppendLogFile"));
			}
		} catch (Exception e) {
			System.err.println("Trace: cannot open " + logFileName + ": " + e);
		}
		m_bEnabled = true;
	}

	public static synchronized void stopLogging()
	{
		try {
			if (m_out != null)
			{
				m_out.close();
			}
		} catch (Exception e) {
			// closing is best effort
		}
		m_out = null;
		m_bEnabled = false;
	}

	public static void logInfo(String ctx, String msg)
	{
		log("LogInfo", "INFO", ctx, msg, null);
	}

	public static void logFine(String ctx, String msg)
	{
		log(m_props.containsKey("LogFine") ? "LogFine" : "LogInfo", "FINE", ctx, msg, null);
	}

	public static void logError(String ctx, String msg)
	{
		log("LogError", "ERROR", ctx, msg, null);
	}

	public static void logError(String ctx, String msg, Throwable t)
	{
		log("LogError", "ERROR", ctx, msg, t);
	}

	private static boolean flag(String key)
	{
		return "true".equalsIgnoreCase(m_props.getProperty(key, "false").trim());
	}

	private static synchronized void log(String key, String level, String ctx, String msg, Throwable t)
	{
		try {
			if (!m_bEnabled || !flag(key))
			{
				return;
			}
			StringBuilder	line = new StringBuilder();
			Date		now = new Date();
			for (String field : m_props.getProperty("OutputFields", "DATE TIME CONTEXT").trim().split("\\s+"))
			{
				switch (field.toUpperCase())
				{
				case "DATE":	line.append(new SimpleDateFormat("yyyy-MM-dd").format(now)).append(' '); break;
				case "TIME":	line.append(new SimpleDateFormat("HH:mm:ss.SSS").format(now)).append(' '); break;
				case "LEVEL":	line.append(level).append(' '); break;
				case "THREAD":	line.append(Thread.currentThread().getName()).append(' '); break;
				case "CONTEXT":	line.append(context(ctx)).append(' '); break;
				default: break;
				}
			}
			line.append(msg);
			if (t != null)
			{
				if (flag("LogStack"))
				{
					StringWriter	sw = new StringWriter();
					t.printStackTrace(new PrintWriter(sw));
					line.append(System.lineSeparator()).append(sw.toString().trim());
				}
				else
				{
					line.append(' ').append(t);
				}
			}
			if (flag("LogToConsole"))
			{
				System.out.println(line);
			}
			if (m_out != null)
			{
				m_out.write(line + System.lineSeparator());
				m_out.flush();
			}
		} catch (Throwable e) {
			// a logger never throws into its caller
		}
	}

	private static String context(String ctx)
	{
		String	szCtx = String.valueOf(ctx);
		int		width;
		try {
			width = Integer.parseInt(m_props.getProperty("ContextWidth", "45").trim());
		} catch (NumberFormatException nfe) {
			width = 45;
		}
		if (width <= 0)
		{
			return szCtx;
		}
		if (szCtx.length() > width)
		{
			return szCtx.substring(0, width);
		}
		StringBuilder	sb = new StringBuilder(szCtx);
		while (sb.length() < width)
		{
			sb.append(' ');
		}
		return sb.toString();
	}
}
