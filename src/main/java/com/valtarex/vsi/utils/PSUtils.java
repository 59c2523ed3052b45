/*
 * Runs PowerShell commands by writing them into a temporary .ps1 script, optionally preceded by
 * credential and variable assignment lines, then launching powershell.exe on that script and
 * returning its merged standard output and error text. Other methods parse that text into
 * key/value maps or lists of maps, load bundled scripts from a psScripts folder at the classpath
 * root (on disk or inside a jar), and copy a console client executable out of the jar into the
 * temp folder. Each instance keeps per-run state in m_szEncoding, m_LastError and m_ExitCode.
 * executePowerShell sets that state, getPSCredentials reads the encoding while the script is
 * built, and the getters report on the latest run, so concurrent runs on one instance overwrite
 * each other's results.
 */
package com.valtarex.vsi.utils;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.QueryObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

/**
 * Util class to run PowerShell and retrieve output.
 */
public class PSUtils
{
    private static final String TRACE_CONTEXT = "PSUtil::";
    /**
     * Resolved against the parent of the working directory (user.dir), not the working directory
     * itself. Both the temp scripts and the console client live here.
     */
    private final String PS_SCRIPTS_TEMP_LOCATION = "/data/VI8support";
    /**
     * Used only by removePSComponents, setPSComponents and copyConsolePSClient; script execution
     * launches PWS_CONSOLE_APPLICATION instead.
     */
    private final String PS_CONSOLE_APPLICATION = "ConsolePSClient.exe";
    private final String PWS_CONSOLE_APPLICATION = "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe";
    /**
     * These four strings serve both as the keys of the map returned by getPowerShellVersion and as
     * the line prefixes matched in the Get-Host output.
     */
    public static final String CLR_VERSION = "CLRVersion";
    public static final String BUILD_VERSION = "BuildVersion";
    public static final String PS_VERSION = "Version";
    public static final String PS_COMP_VERSION = "PSCompatibleVersions";
    /**
     * Recreated empty at the start of each executePowerShell call, so it only holds text from the
     * latest run; it stays null until the first run.
     */
    private StringBuilder m_LastError;
    /**
     * Keeps its previous value when a run never starts or fails with an IOException, because it is
     * assigned only after waitFor returns.
     */
    private int m_ExitCode = 0;
    /**
     * WMI namespaces for Hyper-V; the overload that takes variables passes one of these to scripts
     * as the $ns variable.
     */
    private static final String HYPER_V3_SUPPORT = "root\\virtualization\\v2";
    private static final String HYPER_V2_SUPPORT = "root\\virtualization";
    /**
     * Read once when the class loads and used to pick between the two namespaces.
     */
    private static final String OS_NAME = System.getProperty("os.name");
    private static final String BOM = "\ufeff";
    /**
     * Set by executePowerShell before the script is built and read by getPSCredentials, which
     * throws a NullPointerException if it is still null.
     */
    String m_szEncoding;
    
    /**
     * Returns the full console output with each line ending in \n, or an empty string when the
     * script file could not be created. A null qo writes the script without credential lines.
     */
    public String executePowerShell(QueryObject qo, String cmd, String Locale) 
    {
        Trace.logFine(TRACE_CONTEXT, "::executePowerShell() About to execute PowerShell cmdlet.");
        StringBuilder output = new StringBuilder();
        File scriptFile = null;
        // Reset here so getLastErrorMessages reflects only this call.
        m_LastError = new StringBuilder();     
        Process proc = null;
        // A null or missing locale is treated as English.
        if(Locale == null || Locale == "" )
            Locale = "en";
        try
        {
            String szPath = "";
            
            // Method to get encoding name
            if(Locale.equalsIgnoreCase("ja")) //Japanese
            {
                // Only "ja" and "zh" change the encoding; every other locale, including "en",
                // falls back to Cp1252.
                m_szEncoding = "SJIS";
            }
            else if(Locale.equalsIgnoreCase("zh")) //Chinese
            {
                m_szEncoding ="GBK";                            
            }
            else  if(Locale.equalsIgnoreCase("en")) //English
            {
                m_szEncoding = "Cp1252";
            }
            else
            {
                m_szEncoding = "Cp1252";
            }
            // Must run after the encoding is chosen, because writing the credential lines reads
            // m_szEncoding to decide whether to add a byte order mark.
            scriptFile = buildTempPowershellScript(qo,cmd);
            // Quotes the path so that spaces in it survive as a single -file argument. For
            // example, a working directory of C:\app\bin gives
            // "C:\app/data/VI8support\<millis>.ps1".
            if(scriptFile != null)
                szPath = "\""+new File(System.getProperty("user.dir")).getParentFile()+PS_SCRIPTS_TEMP_LOCATION+
                            "\\"+
                            scriptFile.getName()+
                            "\"";
            Trace.logInfo(TRACE_CONTEXT,"::executePowerShell() encoding :"+m_szEncoding);            
            if(scriptFile != null)
            {
                Trace.logInfo(TRACE_CONTEXT,"executePowerShell() using \""+PWS_CONSOLE_APPLICATION+" -File "+szPath);
                // Each list element becomes one process argument, so the quoted path is passed as
                // it is.
                ProcessBuilder builder = new ProcessBuilder(PWS_CONSOLE_APPLICATION,
                        "-file", 
                        szPath);
                // Merging stderr into stdout lets a single reader drain everything, so the child
                // cannot block on a full error pipe while this side waits on stdout.
                builder.redirectErrorStream(true);
                proc = builder.start();
                Trace.logInfo("PSUtil::","executePowerShell() started ProcessBuilder");
                InputStream inputstream = proc.getInputStream();
                OutputStream outstream = proc.getOutputStream();
                // Closing stdin means the console host gets end of input instead of waiting for
                // keyboard input that never comes.
                outstream.close();
                InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
                BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
                String line;
                // Reads until the process closes its output, which normally happens when it exits,
                // so this loop blocks for the whole run.
                while ((line = bufferedreader.readLine()) != null) 
                {
                    output.append(line).append("\n");
                }
                
                //keep output that looks like PowerShell error messages
                if (output.toString().indexOf("was not loaded") != -1 ||
                    output.toString().indexOf("is not installed")!= -1 ||
                    output.toString().indexOf("At line")!= -1 ||
                    output.toString().indexOf("Couldn't")!= -1)
                {
                    // Any of the four marker phrases copies the entire output, not only the
                    // matching lines, into the error buffer.
                    m_LastError.append(output.toString());               
                 }
                // The script may hold a password in plain text, so it is deleted as soon as the
                // output has been read.
                scriptFile.delete();  //remove the ps1 script file.
                try
                {
                    // Output is already fully read at this point, so waitFor only collects the
                    // exit status. If interrupted, the interrupt flag is restored and m_ExitCode
                    // keeps its old value.
                    m_ExitCode = proc.waitFor();
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                }
                // Called after a normal exit as well, to release the process handle.
                proc.destroy();
            }
        }
        catch(IOException ioe)
        {
            // On a failed launch or read, the output gathered so far is still returned and the
            // temp script is removed.
            Trace.logError(TRACE_CONTEXT,"::executePowerShell()failed to execute PW command \'"+cmd+"\'.Error:  "+ ioe.getMessage());
            if(proc != null)
                    proc.destroy();

            if(scriptFile != null)
                scriptFile.delete();
        }

        Trace.logFine(TRACE_CONTEXT,"::executePowerShell() executed PowerShell cmdlet.");
        Trace.logFine(TRACE_CONTEXT,"Data:\n\r"+output.toString());
        return output.toString();
    }
    /**
     * Prepends one `$name = "value"` line for each map entry, then runs the result through the
     * three-argument overload. The caller's map is modified, because an "ns" entry is always added
     * or replaced.
     */
    public String executePowerShell(QueryObject qo, String cmd, HashMap<String, String> variables,String Locale)
    {
        StringBuilder psVariables = new StringBuilder();
        // Picks the v2 namespace only when the OS name contains neither "NT" nor "2012". For
        // example, "Windows Server 2012" gets root\virtualization\v2, while "Windows Server 2008
        // R2" gets root\virtualization.
        if(OS_NAME.indexOf("NT")== -1 && OS_NAME.indexOf("2012")== -1)
        {
            variables.put("ns", HYPER_V2_SUPPORT);
            Trace.logFine(TRACE_CONTEXT,"doHostOperationPS running on OS "+OS_NAME+
                                        " completed setting up operation script "+  
                                        " for  namespace which is "+HYPER_V2_SUPPORT);
        }
        else
        {
            variables.put("ns", HYPER_V3_SUPPORT);
            Trace.logFine(TRACE_CONTEXT,"doHostOperationPS running on OS "+OS_NAME+
                              " completed setting up operation script "+  
                              " for  namespace which is "+HYPER_V3_SUPPORT);
        }
        //concat all variables passed as powershell variables so that we can use them 
        //in cmdlet to be run
        Iterator<String> entry = variables.keySet().iterator();
        // Lines come out in HashMap iteration order, which is not the order the caller inserted
        // them.
        while(entry.hasNext())
        {
            String variable = (String)entry.next();
            psVariables.append("$").append(variable).append(" = \"");
            //check for ipv6 address
            if(variable.trim().equalsIgnoreCase("computer"))
            {
                Trace.logInfo(TRACE_CONTEXT,"Found Variable computer, check if is IPv6 in "+variables.get(variable));
                // A value containing ':' is treated as an IPv6 address and wrapped in brackets.
                // For example, fe80::1 becomes $computer = "[fe80::1]", while a host name or IPv4
                // address is left as it is.
                if(variables.get(variable).trim().contains(":"))
                    {
                        psVariables.append("[").append(escapePSString(variables.get(variable))).append("]\"\r\n");
                    }
                else
                    {
                        psVariables.append( escapePSString(variables.get(variable))).append("\"\r\n");
                    }
                }
            else
            {
                psVariables.append( escapePSString(variables.get(variable))).append("\"\r\n");
            }
        }
        // The variable lines come before the cmdlet so it can refer to them. Credentials, when qo
        // is set, are still written ahead of both.
        return executePowerShell(qo, psVariables.toString()+cmd,Locale);
    }
    /**
     * Gets version information for PowerShell
     * Host Name                      : ConsoleHost
     * Version                        : 2.0
     * CurrentCulture                 : en-US
     * PrivateData                    : Microsoft.PowerShell.Utility.PSHost+ConsoleHostExternalHostPrivateData
     * CurrentUICulture               : en-US
     * UI                             : System.Management.Automation.Internal.Host.InternalHostUserInterface
     * InstanceId                     : 7fb799c2-7b1f-4731-b1fa-9e4eee64f86ct
     * IsRunspacePushed               : False
     * CLRVersion                     : 2.0.50727.1434
     * BuildVersion                   : 6.1.7600.16385
     * Runspace                       : System.Management.Automation.Runspaces.LocalRunspace
     * PSCompatibleVersions           : {1.0, 2.0, 3.0
     * @return Map with version information, keyed by CLR_VERSION, BUILD_VERSION, PS_VERSION and PS_COMP_VERSION
     */
    public PropertyMap getPowerShellVersion()
    {
	    // Runs Get-Host without credentials (qo null) and with the default locale, then keeps only
	    // the four known properties; any that are missing are simply absent from the map.
	    Trace.logFine(TRACE_CONTEXT,"::getPowerShellVersion() About to get PowerShell version.");
	    String psCmd = "Get-Host";
	    PropertyMap psVersion = new PropertyMap();
	    Scanner scanner = null;
	    try
	    {
		    // executePowerShell never returns null, so the Scanner always gets a string, which is
		    // empty when the run fails.
		    scanner = new Scanner(executePowerShell(null, psCmd,null));
		    while (scanner.hasNextLine())
		    {
			    String currentLine = scanner.nextLine();
			    // '=' is preferred and ':' is used only when the line has no '='. For example,
			    // "CLRVersion : 2.0.50727.1434" splits at the colon and stores 2.0.50727.1434.
			    int pairDelimiter = currentLine.indexOf("=");
			    if (pairDelimiter == -1)
			    {
				    pairDelimiter = currentLine.indexOf(":");
			    }
			    if (currentLine != null && currentLine.trim().length() > 0)
			    {
				    if(pairDelimiter != -1 )
				    {
					    // CLRVersion and BuildVersion are tested before Version, but neither
					    // starts with "Version", so the order does not decide any match.
					    if (currentLine.startsWith(CLR_VERSION))
					    {
						    // A delimiter at the very end of the line stores an empty string
						    // instead of failing on substring.
						    psVersion.setProperty(CLR_VERSION,
								    currentLine.length() > pairDelimiter + 1 ? currentLine.substring(pairDelimiter + 1)
										    .trim() : "");
					    }
					    else if (currentLine.startsWith(BUILD_VERSION))
					    {
						    psVersion.setProperty(BUILD_VERSION,
								    currentLine.length() > pairDelimiter + 1 ? currentLine.substring(pairDelimiter + 1)
										    .trim() : "");
					    }
					    else if (currentLine.startsWith(PS_VERSION))
					    {
						    psVersion.setProperty(PS_VERSION,
								    currentLine.length() > pairDelimiter + 1 ? currentLine.substring(pairDelimiter + 1)
										    .trim() : "");
					    }
					    else if (currentLine.startsWith(PS_COMP_VERSION))
					    {
						    psVersion.setProperty(PS_COMP_VERSION,
								    currentLine.length() > pairDelimiter + 1 ? currentLine.substring(pairDelimiter + 1)
										    .trim() : "");
					    }
				    }
			    }
		    }
	    }
	    finally
	    {
		    if (scanner != null)
		    {
			    scanner.close();
		    }
	    }
	    Trace.logFine(TRACE_CONTEXT,"::getPowerShellVersion() Got PowerShell version.");
	    return psVersion;
    }

    /**
     * Returns a string with the code to initialize PS credentials
     * @param user
     * @param pwd
     * @return String containing lines of code to initialize credentials
     */
    private String getPSCredentials(String user, String pwd)
    {
        // Produces two script lines: one turns the escaped password into a SecureString and the
        // other builds $cred as a PSCredential from the escaped user name and that SecureString.
        StringBuilder psCredentials = new StringBuilder();
        // scripts for encodings other than Cp1252 start with a byte order mark
        if(m_szEncoding.startsWith("Cp1252"))
        {
            psCredentials.append("$securePwd = ConvertTo-SecureString \"").append(escapePSString(pwd));       
        }
        else 
        {
            // For non-Cp1252 encodings the credential text starts with a byte order mark, and
            // since it is written first it opens the script file.
            psCredentials.append(BOM+"$securePwd = ConvertTo-SecureString \"").append(escapePSString(pwd));        
        }
        psCredentials.append("\" -AsPlainText -Force\r\n");
        psCredentials.append("$cred = new-object -typename ");
        psCredentials.append("System.Management.Automation.PSCredential -argumentlist ");
        psCredentials.append("\""+escapePSString(user)+"\",$securePwd\r\n");
        return psCredentials.toString();
    }

    /**
     * Escapes characters that are special inside a double quoted PowerShell string.
     */
    private static String escapePSString(String value)
    {
        // null passes through, so callers that concatenate the result will see the text "null".
        if (value == null)
            return null;
        // The backtick is doubled first so that the backticks added for quotes and dollars are not
        // doubled again. For example, a"b$c` becomes a`"b`$c``.
        return value.replace("`", "``").replace("\"", "`\"").replace("$", "`$");
    }

    /**
     * Writes credentials (when qo is set) followed by the cmdlet into a new UTF-8 .ps1 file and
     * returns it, or null when any step throws, in which case a partly written file is deleted.
     */
    private File buildTempPowershellScript(QueryObject qo, String cmdlet)
    {
        Trace.logFine(TRACE_CONTEXT,"::buildTempPowershellScript() create temp powershell script file.");
        PrintWriter output = null;
        File outputFile = null;
        try
        {
            // Creates the folder when it is missing; the result of mkdirs is not checked here, and
            // a failure only shows up when the file is opened.
            File runningFolder = new File(new File(System.getProperty("user.dir")).getParentFile()+"/"+PS_SCRIPTS_TEMP_LOCATION);
            if (!runningFolder.exists())
            {
                //create folder
                runningFolder.mkdirs();
            }
            // The file is named after the current time in milliseconds, for example
            // 1700000000000.ps1.
            outputFile = new File(runningFolder.getAbsolutePath()+"/"+(new Date()).getTime()+".ps1");
            FileOutputStream out = new FileOutputStream(outputFile);
            // The PrintWriter does not throw on write errors, so a failed write is not seen here;
            // only opening the stream or choosing the charset can reach the catch.
            output = new PrintWriter(new OutputStreamWriter(out, "UTF8"));
            if (qo != null)
                output.write(getPSCredentials(((qo.getDomainName()!= null && qo.getDomainName().trim().length()>0)?qo.getDomainName()+"\\":"")+ qo.getUserName(),qo.getPassword()));                                
            output.write(cmdlet);                       
            // The finally block still runs after this return, so the writer is flushed and closed
            // before the caller launches the script.
            return outputFile;
        } catch (Exception ioe)
        {
            Trace.logError(TRACE_CONTEXT,"::buildTempPowershellScript()failed to create temp script file for cmdlet \'"+
                    cmdlet+"\'."+"Error:  "+
                    ioe.getMessage());
            if(outputFile != null && outputFile.exists())
                outputFile.delete();
            outputFile = null;
        }
        finally
        {
            if (output != null)
            {
                output.close();
            }
        }
        Trace.logFine(TRACE_CONTEXT,"::buildTempPowershellScript() exiting  temp powershell script file.");
        return outputFile;
    }
     
   /**
    * Parses "key : value" lines into a map, splitting at the first colon and trimming both sides.
    * For example, "Time : 10:30" gives Time -> 10:30. Lines without a colon are skipped, and a
    * repeated key keeps the last value.
    */
   public HashMap<String, String> processPsOutput(String line)
    {
        HashMap<String, String> hm = new HashMap<String, String>();
        Scanner scanner = new Scanner(line);
        while (scanner.hasNextLine()){  
        String currentLine = scanner.nextLine();  
        if (!currentLine.isEmpty()){   
            int len=currentLine.indexOf(":");
            if(currentLine.contains(":")){
            String value = currentLine.substring(len + 1).trim();
            String key = (currentLine.substring(0,len)).trim();
            hm.put(key,value);
                }
            }
        }
        scanner.close();
        return hm;
    }
   /**
    * Gets the content of the named script from the psScripts folder
    * @return StringBuilder with the script lines
    */
   public StringBuilder getPSScript(String scriptName)
   {
	   // Returns the script text with each line ending in \r\n, or an empty builder when the class
	   // resource cannot be found or the script cannot be read; errors are only logged.
	   Trace.logFine(TRACE_CONTEXT,"::getPSScript() entering to get script file "+scriptName);
	   StringBuilder scriptData = new StringBuilder();
       String scriptPath = "";
       String getLoc = "";
      // Locates this class's own resource to find psScripts beside the top-level package. For a
      // jar, getFile() drops the "jar:" scheme. For example,
      // jar:file:/opt/a.jar!/com/valtarex/vsi/utils/PSUtils.class yields
      // file:/opt/a.jar!/psScripts/<name>.
      URL scriptLoc = getClass().getResource("PSUtils.class");
      if (scriptLoc == null)
      {
         Trace.logInfo(TRACE_CONTEXT,"::getPSScript() Could not found resource file: "+scriptName);
      }
      else
      {
          // Cuts the resource path at the last occurrence of the package path to reach the
          // classpath root. For example, /C:/app/classes/com/valtarex/vsi/utils/PSUtils.class
          // gives /C:/app/classes/psScripts/<name>.
          if (getClass().getPackage() != null)
          {
              String packageName = getClass().getPackage().getName().replace('.', '/');
              scriptPath = scriptLoc.getFile().substring(0, scriptLoc.getFile().lastIndexOf(packageName)) + "psScripts/" + scriptName;
              
          }
          else
          {
              // With no package information, the cut falls at the class name instead.
              scriptPath = scriptLoc.getFile().substring(0, scriptLoc.getFile().indexOf(getClass().getName())) + "psScripts/" + scriptName;
          }
          InputStreamReader  isr = null;
          InputStream        is = null;
          JarURLConnection   jarConnection = null;
          BufferedReader     reader = null;
          
          try
          {
             // A '!' in the path means it points inside an archive, so the resource is read
             // through a jar URL rather than as a file.
             if (scriptPath.indexOf("!") != -1) // Meaning the file is not in disk but within an archive.
             {
                scriptLoc = new URL("jar:" + scriptPath);
                jarConnection = (JarURLConnection) scriptLoc.openConnection();          
                is  = jarConnection.getInputStream();
                // Jar entries are decoded as UTF-8, while the file branch below reads with the
                // platform default charset through Scanner.
                isr = new InputStreamReader(is, "utf-8"); //$NON-NLS-1$        
                reader = new BufferedReader(isr);  
                String line;
                while ((line = reader.readLine()) != null)
                { 
                	scriptData.append(line).append("\r\n");
                }
                reader.close();             
             }  
             else
             {
                //spaces stay escaped as '%20' in the resource path
                if (scriptPath.indexOf("%20")!=-1)
                   scriptPath = scriptPath.replaceAll("%20", " ");
                // A missing file throws FileNotFoundException, which the IOException handler below
                // logs.
                Scanner scanner = new Scanner(new File(scriptPath));
                while (scanner.hasNextLine())
                {
                	scriptData.append(scanner.nextLine()).append("\r\n");
                }
                scanner.close();
             }
          }
          catch (MalformedURLException mfe)
          {
             Trace.logError(TRACE_CONTEXT,"::getPSScript() failed to create jar scriptLoc URL for jar entry:"+scriptName+".ERROR: "+mfe.getMessage());
          }
          catch (IOException e)
          {
             Trace.logError(TRACE_CONTEXT,"::getPSScript() failed to open connection to jar for jar entry:"+scriptName+".ERROR: "+e.getMessage());
          }
          finally
          {
             // Cleanup happens only for the jar branch, where isr is set; the file branch closes
             // its Scanner itself.
             if (isr != null)
             {
                try
                {
                   isr.close();
                }
                catch (IOException ioe)
                {
                   Trace.logError(TRACE_CONTEXT,"::getPSScript() failed to close InputStreamReader for jar entry:"+scriptName);
                }
                is = null;
                if (jarConnection != null)
                {
                   try
                   {
                      // Closes the jar file opened through the connection so the archive handle is
                      // released.
                      jarConnection.getJarFile().close();
                   }
                   catch (IOException e)
                   {
                      Trace.logError(TRACE_CONTEXT,"::getPSScript() failed to close jarConnection for jar entry:"+scriptName);
                   }
                   jarConnection = null;
                }
             }
          }
       }
      Trace.logFine(TRACE_CONTEXT,"::getPSScript() exiting with script file "+scriptName);
      return scriptData;
   }

	    /**
	    * Gets the content of the named script from the psScripts folder of the given locale
	    * @return StringBuilder with the script lines
	    */
	   public StringBuilder getPSScript(String scriptName, String locale)
	   {
		   // Works like getPSScript(String), except that the script is looked up under
		   // psScripts/<locale>/. For example, locale "ja" reads psScripts/ja/<name>.
		   Trace.logFine(TRACE_CONTEXT,"::getPSScript() entering to get script file "+scriptName);
		   StringBuilder scriptData = new StringBuilder();
	       String scriptPath = "";
	      URL scriptLoc = getClass().getResource("PSUtils.class");
	      // A null or missing locale falls back to the "en" subfolder.
	      if(locale == null || locale == "" )
	            locale = "en";
	      
	      if (scriptLoc == null)
	      {
	         Trace.logInfo(TRACE_CONTEXT,"::getPSScript() Could not found resource file: "+scriptName);
	      }
	      else
	      {
	          if (getClass().getPackage() != null)
	          {
	              String packageName = getClass().getPackage().getName().replace('.', '/');
	              // The locale folder is placed between psScripts and the script name.
	              scriptPath = scriptLoc.getFile().substring(0, scriptLoc.getFile().lastIndexOf(packageName)) + "psScripts/" + locale + "/" + scriptName;
	              
	          }
	          else
	          {
	              scriptPath = scriptLoc.getFile().substring(0, scriptLoc.getFile().indexOf(getClass().getName())) + "psScripts/" + locale + "/" + scriptName;
	          }
	          InputStreamReader  isr = null;
	          InputStream        is = null;
	          JarURLConnection   jarConnection = null;
	          BufferedReader     reader = null;
	          
	          try
	          {
	             if (scriptPath.indexOf("!") != -1) // Meaning the file is not in disk but within an archive.
	             {
	                scriptLoc = new URL("jar:" + scriptPath);
	                jarConnection = (JarURLConnection) scriptLoc.openConnection();          
	                is  = jarConnection.getInputStream();
	                isr = new InputStreamReader(is, "utf-8"); //$NON-NLS-1$        
	                reader = new BufferedReader(isr);  
	                String line;
	                while ((line = reader.readLine()) != null)
	                { 
	                	scriptData.append(line).append("\r\n");
	                }
	                reader.close();             
	             }  
	             else
	             {
	                //spaces stay escaped as '%20' in the resource path
	                if (scriptPath.indexOf("%20")!=-1)
	                   scriptPath = scriptPath.replaceAll("%20", " ");
	                Scanner scanner = new Scanner(new File(scriptPath));
	                while (scanner.hasNextLine())
	                {
	                	scriptData.append(scanner.nextLine()).append("\r\n");
	                }
	                scanner.close();
	             }
	          }
	          catch (MalformedURLException mfe)
	          {
	             Trace.logError(TRACE_CONTEXT,"::getPSScript() failed to create jar scriptLoc URL for jar entry:"+scriptName+".ERROR: "+mfe.getMessage());
	          }
	          catch (IOException e)
	          {
	             Trace.logError(TRACE_CONTEXT,"::getPSScript() failed to open connection to jar for jar entry:"+scriptName+".ERROR: "+e.getMessage());
	          }
	          finally
	          {
	             if (isr != null)
	             {
	                try
	                {
	                   isr.close();
	                }
	                catch (IOException ioe)
	                {
	                   Trace.logError(TRACE_CONTEXT,"::getPSScript() failed to close InputStreamReader for jar entry:"+scriptName);
	                }
	                is = null;
	                if (jarConnection != null)
	                {
	                   try
	                   {
	                      jarConnection.getJarFile().close();
	                   }
	                   catch (IOException e)
	                   {
	                      Trace.logError(TRACE_CONTEXT,"::getPSScript() failed to close jarConnection for jar entry:"+scriptName);
	                   }
	                   jarConnection = null;
	                }
	             }
	          }
	       }
	      Trace.logFine(TRACE_CONTEXT,"::getPSScript() exiting with script file "+scriptName);
	      return scriptData;
	   }



   /**
    * This method is specific to data returned from executing PowerShell cmdlet that have a bullet hierrarchical
    * data grouping approach.
    * @param data String containing data to look for key/value pairs to build list containing an entry of each element
    * within the bullets hierrarchical data
    * @param sectionKey Key that is used to locate a new bullet in the data. Ensure that this is a unique value
    * @return ArrayList containing each of the Hash Key/Value pairs found in the bullet list
    */
   public ArrayList<HashMap<String,Object>> processData(String data, String sectionKey)
   {
       // Groups "key=value" lines into one map per section. For example, "Name=a", "State=2",
       // "Name=b", "State=3" with sectionKey "Name" gives [{Name=a, State=2}, {Name=b, State=3}].
       ArrayList<HashMap<String,Object>> vmList = new ArrayList<HashMap<String,Object>>();
       Scanner scanner = new Scanner(data);
       String currentLine = "";
       // One map is reused for every section; it is cloned before each add, because clear() would
       // otherwise empty the maps already in the list.
       HashMap<String,Object> entry = new HashMap<String,Object>();
       while (scanner.hasNextLine())
       {
           currentLine = scanner.nextLine().trim();
           int pairDelimiter = currentLine.indexOf("=");
           // Skips lines without '=' and lines that start with '=', since those have no key. The
           // comparison with the line length can never be true, because indexOf returns an index
           // inside the line.
           if (pairDelimiter == 0 ||  pairDelimiter == -1 || (pairDelimiter+1) > currentLine.length())
           {
               continue;
           }
           if (sectionKey == null || sectionKey.trim().length() == 0)
           {
              entry.put(currentLine.substring(0, pairDelimiter).trim(), 
                      currentLine.substring(pairDelimiter+1).trim());
           }
           else if (currentLine.startsWith(sectionKey))
           {
              // Pairs that appear before the first section line are added as their own list
              // element when the first section begins.
              if (entry.size()>0)
              {
                 // Within a section a repeated key keeps the last value, because put overwrites
                 // it.
                 vmList.add((HashMap<String, Object>) entry.clone());
              }
              entry.clear();
              entry.put(currentLine.substring(0, pairDelimiter).trim(), 
                     currentLine.substring(pairDelimiter+1).trim());
           }
           else
           {
              entry.put(currentLine.substring(0, pairDelimiter).trim(), 
                    currentLine.substring(pairDelimiter+1).trim());
           }
       }
       // Adds the last open section; empty input or input without pairs returns an empty list.
       if(entry.size()>0)
       {
           vmList.add((HashMap<String, Object>) entry.clone());
       }
   return vmList;
}
   
   
   
   /**
    * This is to be used when the data returned from PS output uses a colon instead of equal
    * @param data String containing data to look for key/value pairs to build list containing an entry of each element
    * within the bullets hierrarchical data
    * @param sectionKey Key that is used to locate a new bullet in the data. Ensure that this is a unique value
    * @param keyValueDelimiter, use ":" or "="
    * @return ArrayList containing each of the Hash Key/Value pairs found in the bullet list
    * 
    */
   
   public ArrayList<HashMap<String,Object>> processData(String data, String sectionKey, String keyValueDelimiter)
   {
       // Same grouping as processData(String, String) but with a caller-chosen delimiter. Lines
       // are not trimmed, so a section line with leading spaces does not match sectionKey, and a
       // delimiter at index 0 yields an empty key.
       ArrayList<HashMap<String,Object>> vmList = new ArrayList<HashMap<String,Object>>();
       Scanner scanner = new Scanner(data);
       String currentLine = "";
       HashMap<String,Object> entry = new HashMap<String,Object>();
       while (scanner.hasNextLine())
       {
           currentLine = scanner.nextLine();
           // Only one character is skipped after the delimiter, so with "=" or ":" the value
           // starts right after it. For example, "State : Running" with ":" gives State ->
           // Running.
           int pairDelimiter = currentLine.indexOf(keyValueDelimiter);
           if (pairDelimiter != -1 && (pairDelimiter+1) <= currentLine.length())
           {
	           if (sectionKey == null || sectionKey.trim().length() == 0)
	           {
	              entry.put(currentLine.substring(0, pairDelimiter).trim(), 
	                      currentLine.substring(pairDelimiter+1).trim());
	           }
	           else if (currentLine.startsWith(sectionKey))
	           {
	              if (entry.size()>0)
	              {
	                 vmList.add((HashMap<String, Object>) entry.clone());
	              }
	              // Starts the new section with the line that matched sectionKey as its first
	              // pair.
	              entry.clear();
	              entry.put(currentLine.substring(0, pairDelimiter).trim(), 
	                     currentLine.substring(pairDelimiter+1).trim());
	           }
	           else
	           {
	              entry.put(currentLine.substring(0, pairDelimiter).trim(), 
	                    currentLine.substring(pairDelimiter+1).trim());
	           }
           }
       }
       // Adds the last open section, if it holds any pair.
       if(entry.size()>0)
       {
           vmList.add((HashMap<String, Object>) entry.clone());
       }
   return vmList;
   }
   /**
    * Returns the exit status of the latest run that reached waitFor, or 0 if none has.
    */
   public int getExecutionExitValue()
   {
       return m_ExitCode;
   }
   
   /**
    * 
    * @return String containing messages manually parsed from standard output that appear to be 
    * error messages
    */
   public String getLastErrorMessages()
   {
       // m_LastError is created only by executePowerShell, so this must be called after at least
       // one run.
       return m_LastError.toString();
   }
   /**
    * Deletes the console PS client
    * @return true when successful. false if not
    */
   public boolean removePSComponents()
   {      
       Trace.logInfo(TRACE_CONTEXT,"::removePSComponents() remove PS components");
       boolean outcome = true;
       // Looks in the same folder that setPSComponents and copyConsolePSClient use.
       File scriptsLoc = new File(new File(System.getProperty("user.dir")).getParentFile()+PS_SCRIPTS_TEMP_LOCATION);
       File psConsole = new File(scriptsLoc.getAbsoluteFile()+"/"+PS_CONSOLE_APPLICATION);
       if(psConsole.exists())
       {
           // Returns true when the client is already absent, and otherwise returns the result of
           // the delete.
           outcome = psConsole.delete();
       }
       Trace.logInfo(TRACE_CONTEXT,"::removePSComponents() removal of "+scriptsLoc.getAbsolutePath()+" was successful?"+outcome);
       return outcome;
   }
   
   /**
    * Copies the console PS client when it is not present yet
    * @return true when successful
    */
   public boolean setPSComponents()
   {      
      // Copies the client only when it is not already present; an existing file counts as success
      // and is never overwritten.
      boolean outcome = false;
      File scriptsLoc = new File(new File(System.getProperty("user.dir")).getParentFile()+PS_SCRIPTS_TEMP_LOCATION);
      File psConsole = new File(scriptsLoc.getAbsoluteFile()+"/"+PS_CONSOLE_APPLICATION);
      if(!psConsole.exists())
      {
         outcome = copyConsolePSClient(scriptsLoc.getAbsolutePath());
      }
      else
      {
          outcome = true;
      }
      return outcome;
   }
   /**
    * Copies the console PS client out of the jar into the target directory
    * @param targetDir parent directory where to place the executable
    * @return true when successful or false when not.
    */
   public boolean copyConsolePSClient(String targetDir)
   {
      // Copies ConsolePSClient.exe from psScripts inside the jar that holds this class into
      // targetDir, creating the directory when needed. It returns false when the class is not
      // loaded from a jar.
      Trace.logInfo(TRACE_CONTEXT,"::copyConsolePSClient() start copy of client to "+targetDir);
      String scriptPath = "";
      boolean result = true;
      File targetFileDir = new File(targetDir);
      // Only a failed directory creation stops the copy here; an existing directory is used as it
      // is.
      if (!targetFileDir.exists())
      {
         Trace.logInfo(TRACE_CONTEXT,"::copyConsolePSClient() targetDir does not exists. Creating..");
         result = targetFileDir.mkdirs();
         if (!result)
         {
            Trace.logInfo(TRACE_CONTEXT,"::copyConsolePSClient() failed to create directory "+targetFileDir.getAbsolutePath());
            return false;
         }
         Trace.logInfo(TRACE_CONTEXT,"::copyConsolePSClient() targetDir created.");
      }
      File targetFile = new File(targetFileDir.getAbsolutePath()+"/"+PS_CONSOLE_APPLICATION);
      // Finds the archive the same way getPSScript does, through this class's own resource URL.
      URL scriptLoc = getClass().getResource("PSUtils.class");
      if (scriptLoc == null)
      {
         Trace.logInfo(TRACE_CONTEXT,"::copyConsolePSClient() Could not found jar file to copy client from.");
         return false;
      }
      if (getClass().getPackage() != null)
      {
         String packageName = getClass().getPackage().getName().replace('.', '/');
         // Builds the path to the executable inside psScripts at the classpath root.
         scriptPath = scriptLoc.getFile().substring(0, scriptLoc.getFile().lastIndexOf(packageName)) + "psScripts/" + PS_CONSOLE_APPLICATION;
         
      }
      else
      {
         scriptPath = scriptLoc.getFile().substring(0, scriptLoc.getFile().indexOf(getClass().getName())) + "psScripts/" + PS_CONSOLE_APPLICATION;
      }
      
      BufferedInputStream bis = null;
      BufferedOutputStream bos = null;
      JarURLConnection   jarConnection = null;
      InputStream        is = null;
      // Copies in 4096-byte chunks, so the executable is never held in memory as a whole.
      byte[]             abyData = new byte[4096];   
      // When run from a plain class folder, the executable is not copied and the method returns
      // false.
      if (scriptPath.indexOf("!") != -1) // Meaning the file is not in disk but within an archive.
      {
         try
         {
            scriptLoc = new URL("jar:" + scriptPath);
            jarConnection = (JarURLConnection) scriptLoc.openConnection();          
            is  = jarConnection.getInputStream();
            bis = new BufferedInputStream(is);
            bos = new BufferedOutputStream(new FileOutputStream(targetFile));
            int totalRead = 0;
            int size;
            // read returns -1 at end of stream; for a non-empty buffer it never returns 0, so
            // stopping at values below 1 ends the loop only at the end.
            while ((size = bis.read(abyData))>0)
            {
               totalRead +=size;
               bos.write(abyData, 0, size);
            }
            Trace.logInfo(TRACE_CONTEXT,"::copyConsolePSClient() copied file "+targetFile.getAbsolutePath()+" of size" + totalRead +" bytes.");
         }
         catch (IOException e)
         {
            Trace.logError(TRACE_CONTEXT,"::copyConsolePSClient() failed to open connection to jar for jar entry:"+PS_CONSOLE_APPLICATION+".ERROR: "+e.getMessage());
            result = false;
         }
         finally
         {
            if (bis != null)
            {
               try
               {
                  bis.close();
               }
               catch (IOException ioe)
               {
                  Trace.logError(TRACE_CONTEXT,"::copyConsolePSClient() failed to close InputStreamReader for jar entry:"+PS_CONSOLE_APPLICATION);
               }
               is = null;
               if (jarConnection != null)
               {
                  try
                  {
                     jarConnection.getJarFile().close();
                  }
                  catch (IOException e)
                  {
                     Trace.logError(TRACE_CONTEXT,"::copyConsolePSClient() failed to close jarConnection for jar entry:"+PS_CONSOLE_APPLICATION);
                  }
                  jarConnection = null;
               }
            }
            if (bos != null)
            {
               try
               {
                  bos.close();
               }
               catch (IOException e)
               {
                  Trace.logError(TRACE_CONTEXT,"::copyConsolePSClient() failed to close output stream for file"+targetFile);
                  result = false;
               }
            }
         }
         // A failed read, write or final close removes the partly written executable, so
         // setPSComponents does not later mistake it for a complete copy.
         if (!result && targetFile.exists())
         {
            targetFile.delete();
         }
         Trace.logInfo(TRACE_CONTEXT,"::copyConsolePSClient() done copying client to "+targetDir);
         return result;
      }
      else
      {
         // No copy is made from a disk folder; only an archive source is supported.
         Trace.logInfo(TRACE_CONTEXT,"::copyConsolePSClient() can't find jar with source.");
         return false;
      } 
   }
}
