/*
 * Static helpers that query Hyper-V's WMI service over DCOM through j-Interop and turn the raw
 * results into display strings and PropertyMap values. Queries go through ExecQuery on a services
 * dispatch. The returned set is then walked through its _NewEnum enumerator for Count items.
 * Single properties are read with the typed getWbem* readers, which log and return a default
 * instead of throwing. The converters map numeric health, resource, drive and access codes and
 * state strings to fixed names, and interpretVMInfo rewrites the power, boot-time and guest-health
 * entries of a PropertyMap in place. The class keeps no state beyond its constants.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;

public class HyperVPropertiesIntepreter
{
   /**
    * Prefix joined to a method name to form the context string passed to Trace.
    */
   private final static String TRACE_CONTEXT = "VSI-HyperVPropertiesInterpreter::";

   /**
    * Numeric state codes kept as strings, because they are compared with equals against values
    * stored in a PropertyMap or passed in as text, not against ints.
    */
   private final static String ENABLED_STATE_ENABLED = "2";
   private final static String ENABLED_STATE_DISABLED = "3";
   private final static String ENABLED_STATE_PAUSED = "32768";
   private final static String ENABLED_STATE_SUSPENDED = "32769";
   /**
    * Word forms of states, accepted alongside the numeric codes by interpretVmStateInfo and
    * interpretHostStateInfo.
    */
   private final static String ENABLED_STATE_POWERON = "PowerOn";
   private final static String ENABLED_STATE_RUNNING = "Running";
   private final static String ENABLED_STATE_PAUSED_VM = "Paused";
   private final static String ENABLED_STATE_SAVED_VM = "Saved";


   /**
    * This method will execute a wql query
    *
    * @return IJIDispatch - the IJIDispatch object.
    */
   public static IJIDispatch getWbemObj(IJIDispatch services, String szQuery) throws JIException
   {
      Trace.logInfo(TRACE_CONTEXT + "getWbemObj", "getWbemObj Start");
      try
      {
         // ExecQuery takes the WQL text followed by three optional arguments, sent here as
         // OPTIONAL_PARAM placeholders. results[0] holds the returned object set.
         JIVariant results[] = services.callMethodA("ExecQuery", new Object[] { new JIString(szQuery), JIVariant.OPTIONAL_PARAM(),
               JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
         IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());
         Trace.logInfo(TRACE_CONTEXT + "getWbemObj", "getWbemObj End");
         return wbemObjectSet_dispatch;
      }
      catch (JIException jie)
      {
         Trace.logError(TRACE_CONTEXT + "getWbemObj", "JIException error:" + jie.toString());
         // The error is logged and then rethrown, so callers still see the JIException.
         throw jie;
      }
   }


   /**
    * This method will return an enumVariant for a wbemObject
    *
    * @return IJIEnumVariant - the enumVARIANT object.
    */
   public static IJIEnumVariant getEnumVariant(IJIDispatch wbemObject) throws JIException
   {
      Trace.logInfo(TRACE_CONTEXT + "getEnumVariant", "getEnumVariant Start");
      try
      {
         // The set's _NewEnum property yields an enumerator object, which must be asked for the
         // IJIEnumVariant interface before next() can be called on it.
         JIVariant variant = wbemObject.get("_NewEnum");
         IJIComObject object2 = variant.getObjectAsComObject();
         IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface(IJIEnumVariant.IID));
         Trace.logInfo(TRACE_CONTEXT + "getEnumVariant", "getEnumVariant End");
         return enumVARIANT;
      }
      catch (JIException jie)
      {
         Trace.logError(TRACE_CONTEXT + "getEnumVariant", "JIException error:" + jie.toString());
         throw jie;
      }
   }


   /**
    * Reads a date-valued property. Any exception is logged and swallowed, so a missing property
    * and a failed call both return null.
    */
   public static Date getWbemDate(IJIDispatch wbemDispatch, String szProperty)
   {
      Date retVal = null;

      try {
         // This get overload, called with an argument array, returns an array of results, and the
         // property value is in element 0.
         JIVariant variant = (JIVariant) wbemDispatch.get(szProperty, new Object[] { new Integer(1) })[0];
         retVal = variant.getObjectAsDate();
      }
      catch (Exception jie)
      {
         Trace.logError(TRACE_CONTEXT + "getWbemDate()", "Error retrieving property " + szProperty + " from IJIDispatch " + wbemDispatch.toString() + " Exception: " + jie.toString());
      }
      return retVal;
   }

   /**
    * Same pattern as getWbemDate. On failure it returns an empty string, so callers cannot tell a
    * failure from a property that really is empty.
    */
   public static String getWbemString(IJIDispatch wbemDispatch, String szProperty)
   {
      String szRetVal = "";

      try
      {
         JIVariant hostVariant = (JIVariant) wbemDispatch.get(szProperty, new Object[] { new Integer(1) })[0];
         szRetVal = hostVariant.getObjectAsString().getString();
      }
      catch (Exception jie)
      {
         Trace.logError(TRACE_CONTEXT + "getWbemString()", "Error retrieving property " + szProperty + " from IJIDispatch " + wbemDispatch.toString() + " Exception: " + jie.toString());
      }
      return szRetVal;
   }

   /**
    * Returns 0 on any failure, which looks the same as a real value of 0.
    */
   public static int getWbemInt(IJIDispatch wbemDispatch, String szProperty)
   {
      int nRetVal = 0;
      try
      {
         JIVariant hostVariant = (JIVariant) wbemDispatch.get(szProperty, new Object[] { new Integer(1) })[0];
         nRetVal = hostVariant.getObjectAsInt();
      }
      catch (Exception jie)
      {
         Trace.logError(TRACE_CONTEXT + "getWbemInt()", "Error retrieving property " + szProperty + " from IJIDispatch " + wbemDispatch.toString() + " Exception: " + jie.toString());
      }
      return nRetVal;
   }


   /**
    * Same pattern as getWbemInt, but reads the value as a long and falls back to 0.
    */
   public static long getWbemLong(IJIDispatch wbemDispatch, String szProperty)
   {
      long lRetVal = 0;
      try
      {
         JIVariant hostVariant = (JIVariant) wbemDispatch.get(szProperty, new Object[] { new Integer(1) })[0];
         lRetVal = hostVariant.getObjectAsLong();
      }
      catch (Exception jie)
      {
         Trace.logError(TRACE_CONTEXT + "getWbemInt()", "Error retrieving property " + szProperty + " from IJIDispatch " + wbemDispatch.toString() + " Exception: " + jie.toString());
      }
      return lRetVal;
   }

   /**
    * Maps a numeric health code to a label. For example, 5 gives "heartOK", which interpretVMInfo
    * later rewrites to "OK". Any code not listed, such as 0, gives "Unknown".
    */
   public static String healthStateToString(int nState)
   {
      String szRetVal = "Unknown";

      switch (nState)
      {
      case 5:
         szRetVal = "heartOK";
         break;

      case 10:
         szRetVal = "Degraded/Warning";
         break;

      case 15:
         szRetVal = "MinorFailure";
         break;

      case 20:
         szRetVal = "MajorFailure";
         break;

      case 25:
         szRetVal = "CriticalFailure";
         break;

      case 30:
         szRetVal = "Non-recoverableError";
         break;

      default:
         szRetVal = "Unknown";
      }
      return szRetVal;
   }

   /**
    * Compares case-insensitively against four fixed phrases, so "no contact" gives "NoContact".
    * The input must not be null, since equalsIgnoreCase is called on it. Each check is a separate
    * if, and at most one can match.
    */
   public static String heartStateToString(String nState)
   {
      String szRetVal = "Unknown";
      if (nState.equalsIgnoreCase("OK"))
         szRetVal = "heartOK";
      if (nState.equalsIgnoreCase("Error"))
         szRetVal = "Error";
      if (nState.equalsIgnoreCase("No Contact"))
         szRetVal = "NoContact";
      if (nState.equalsIgnoreCase("Lost Communication"))
         szRetVal = "LostCommunication";

      return szRetVal;
   }

   public static String resourceTypeToString(int nType)
   {
      String szRetVal = "";
      // The range checks run before the switch. So 30 up to 32766 gives "DMTFReserved", and 32767
      // up to 65535 gives "VendorSpecific". Only 1 to 29 reach the named cases, and 0, negative
      // values and anything above 65535 fall to "Unknown".
      if (nType >= 30 && nType < 32767)
         szRetVal = "DMTFReserved";
      else
         if (nType >= 32767 && nType <= 65535)
            szRetVal = "VendorSpecific";
         else
            switch (nType)
            {

            case 1:
               szRetVal = "Other";
               break;
            case 2:
               szRetVal = "ComputerSystem";
               break;
            case 3:
               szRetVal = "Processor";
               break;
            case 4:
               szRetVal = "Memory";
               break;
            case 5:
               szRetVal = "IDEController";
               break;
            case 6:
               szRetVal = "ParallelSCSIHBA";
               break;
            case 7:
               szRetVal = "FCHBA";
               break;
            case 8:
               szRetVal = "iSCSIHBA";
               break;
            case 9:
               szRetVal = "IBHCA";
               break;
            case 10:
               szRetVal = "EthernetAdapter";
               break;
            case 11:
               szRetVal = "OtherNetworkAdapter";
               break;
            case 12:
               szRetVal = "I/OSlot";
               break;
            case 13:
               szRetVal = "I/ODevice";
               break;
            case 14:
               szRetVal = "FloppyDrive";
               break;
            case 15:
               szRetVal = "CDDrive";
               break;
            case 16:
               szRetVal = "DVDdrive";
               break;
            case 17:
               szRetVal = "Serialport";
               break;
            case 18:
               szRetVal = "Parallelport";
               break;
            case 19:
               szRetVal = "USBcontroller";
               break;
            case 20:
               szRetVal = "GraphicsController";
               break;
            case 21:
               szRetVal = "StorageExtent";
               break;
            case 22:
               szRetVal = "Disk";
               break;
            case 23:
               szRetVal = "Tape";
               break;
            case 24:
               szRetVal = "OtherStorageDevice";
               break;
            case 25:
               szRetVal = "FirewireController";
               break;
            case 26:
               szRetVal = "PartitionableUnit";
               break;
            case 27:
               szRetVal = "BasePartitionableUnit";
               break;
            case 28:
               szRetVal = "PowerSupply";
               break;
            case 29:
               szRetVal = "CoolingDevice";
               break;
            default:
               szRetVal = "Unknown";
            }
      return szRetVal;
   }

   /**
    * Codes 7 to 9, 0 and anything else not listed give "Unknown".
    */
   public static String driverTypeToString(int driverType)
   {
      String value = null;
      switch (driverType)
      {
      case 1:
         value = "NoRootDirectory";
         break;
      case 2:
         value = "RemovableDisk";
         break;
      case 3:
         value = "LocalDisk";
         break;
      case 4:
         value = "NetworkDrive";
         break;
      case 5:
         value = "CompactDisc";
         break;
      case 6:
         value = "RAMDisk";
         break;
      case 10:
         value = "MappedDrive";
         break;
      default:
         value = "Unknown";
         break;
      }
      return value;
   }

   /**
    * Only 1 and 2 have their own label. Every other value, including 0 and negatives, gives
    * "Both".
    */
   public static String diskAccessToString(int access)
   {
      String value = null;

      switch (access)
      {
      case 1:
         value = "Readable";
         break;
      case 2:
         value = "Writable";
         break;
      default:
         value = "Both";
         break;
      }
      return value;
   }

   /**
    * Rewrites entries of the given map in place and returns the same object, or null if given
    * null. Keys that are absent are left out. A boot time or guest state that does not parse as a
    * number throws NumberFormatException rather than VsiException.
    */
   public static PropertyMap interpretVMInfo(PropertyMap hyperV_Obj) throws VsiException
   {
      Trace.logInfo(TRACE_CONTEXT + "interpretVMInfo", "About to interpretVMInfo VM.Record");
      if (hyperV_Obj != null)
      {
         if (hyperV_Obj.containsKey(KeyNamesEnum.VM_POWER_STATE.getKey()))
         {
            // Uses get, which returns null for a missing value, so the equals calls on the
            // constants cannot fail. Any code other than paused, suspended or enabled, including
            // ENABLED_STATE_DISABLED, becomes "poweredOff".
            if ((ENABLED_STATE_PAUSED.equals(hyperV_Obj.get(KeyNamesEnum.VM_POWER_STATE.getKey()))) || (ENABLED_STATE_SUSPENDED.equals(hyperV_Obj.get(KeyNamesEnum.VM_POWER_STATE.getKey()))))
               hyperV_Obj.setProperty(KeyNamesEnum.VM_POWER_STATE.getKey(), "suspended");
            else
               if (ENABLED_STATE_ENABLED.equals(hyperV_Obj.get(KeyNamesEnum.VM_POWER_STATE.getKey())))
                  hyperV_Obj.setProperty(KeyNamesEnum.VM_POWER_STATE.getKey(), "poweredOn");
               else
                  hyperV_Obj.setProperty(KeyNamesEnum.VM_POWER_STATE.getKey(), "poweredOff");
         }
         if (hyperV_Obj.containsKey(KeyNamesEnum.VM_BOOT_TIME.getKey()))
         {
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(new java.util.Date().getTime());
            // The stored value is taken as milliseconds elapsed and subtracted from the current
            // time. A value of 60000 gives a calendar one minute before now, and the calendar
            // object replaces the original number in the map.
            gc.setTimeInMillis(gc.getTimeInMillis() - (Long.parseLong(hyperV_Obj.getProperty(KeyNamesEnum.VM_BOOT_TIME.getKey()).toString())));
            hyperV_Obj.setProperty(KeyNamesEnum.VM_BOOT_TIME.getKey(), gc);
         }
         if (hyperV_Obj.containsKey(KeyNamesEnum.VM_GUEST_STATE.getKey()))
         {
            // Converts the numeric health code to its label. A code of 5 first becomes "heartOK"
            // and is then changed to "OK" on the next step. Other codes keep labels such as
            // "MajorFailure".
            hyperV_Obj.setProperty(KeyNamesEnum.VM_GUEST_STATE.getKey(), healthStateToString(Integer.parseInt(hyperV_Obj.getProperty(KeyNamesEnum.VM_GUEST_STATE.getKey()).toString())));
            if (hyperV_Obj.getProperty(KeyNamesEnum.VM_GUEST_STATE.getKey()).toString().equalsIgnoreCase("heartOK"))
               hyperV_Obj.setProperty(KeyNamesEnum.VM_GUEST_STATE.getKey(), "OK");
         }
      }
      return hyperV_Obj;
   }

   /**
    * Collects the NumberOfBlocks of the Msvm_Memory rows for one system into a new map under the
    * memory-size key. Every exception is logged and swallowed, so a failed query returns an empty
    * map.
    */
   public static PropertyMap getVMMemory(String systemName, IJIDispatch virtualizationServices)
   {
      PropertyMap memProperties = new PropertyMap();
      try
      {
         // escape the name so it cannot break out of the WQL string literal
         String escapedName = systemName == null ? null : systemName.replace("\\", "\\\\").replace("'", "\\'");
         JIVariant results[] = virtualizationServices.callMethodA("ExecQuery", new Object[] { new JIString("select * from Msvm_Memory where SystemName ='" + escapedName + "'"),
               JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
         // The steps below repeat the query-and-enumerate sequence of getWbemObj and
         // getEnumVariant inline.
         IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());
         JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
         IJIComObject object2 = variant.getObjectAsComObject();
         IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface(IJIEnumVariant.IID));
         JIVariant count = (JIVariant) wbemObjectSet_dispatch.get("Count");
         int hostCount = count.getObjectAsInt();
         // The loop runs once per item reported by Count, taking one item per next(1) call. Each
         // call returns a JIArray wrapping that item's variant.
         for (int i = 0; i < hostCount; i++)
         {
            Object[] enumValues = enumVARIANT.next(1);
            JIArray enumArray = (JIArray) enumValues[0];
            Object[] enumArrayObj = (Object[]) (Object[])enumArray.getArrayInstance();
            for (int j = 0; j < enumArrayObj.length; j++)
            {
               IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
               JIVariant memVariant = ((JIVariant) wbemObjectDispatch.get("NumberOfBlocks", new Object[] { new Integer(1) })[0]);
               // A null property is skipped. When several rows match, each later row overwrites
               // the size stored by the one before.
               if (!memVariant.isNull())
               {
                  memProperties.setProperty(KeyNamesEnum.VM_MEM_SIZE_MB.getKey(), memVariant.getObjectAsString().getString());
               }
            }
         }
      }
      catch (Exception ex)
      {
         Trace.logError(TRACE_CONTEXT + "getVMMemory()", "Error reading Msvm_Memory info.  Exception: " + ex.toString());
      }
      return memProperties;
   }

   /**
    * Returns the Name of each Msvm_ComputerSystem row whose ElementName differs from its Name and
    * whose EnabledState equals ENABLED_STATE_ENABLED. Unlike getVMMemory, it does not catch
    * errors, so a JIException reaches the caller.
    */
   public static ArrayList<String> getRunningVirtualMachines(IJIDispatch wbemServices_dispatch) throws JIException
   {
      ArrayList<String> vmList = new ArrayList<String>();

      JIVariant results[] = wbemServices_dispatch.callMethodA("ExecQuery", new Object[] { new JIString("select * from Msvm_ComputerSystem where ElementName <> Name and EnabledState=" + ENABLED_STATE_ENABLED), JIVariant.OPTIONAL_PARAM(),
            JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
      IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());
      JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
      IJIComObject object2 = variant.getObjectAsComObject();
      IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface(IJIEnumVariant.IID));
      JIVariant count = (JIVariant) wbemObjectSet_dispatch.get("Count");
      int vmCount = count.getObjectAsInt();
      // One next(1) call is made per counted item, in the same way as getVMMemory.
      for (int i = 0; i < vmCount; i++)
      {
         Object[] enumValues = enumVARIANT.next(1);
         JIArray enumArray = (JIArray) enumValues[0];
         Object[] enumArrayObj = (Object[]) (Object[])enumArray.getArrayInstance();

         for (int j = 0; j < enumArrayObj.length; j++)
         {
            IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
            JIVariant vmVariant = ((JIVariant) wbemObjectDispatch.get("Name", new Object[] { new Integer(1) })[0]);
            vmList.add(vmVariant.getObjectAsString().getString());
         }
      }
      return vmList;
   }

   /**
    * Resolves a host name and formats the address as its bytes in decimal, joined by dots. An
    * unresolvable name is logged and returns an empty string instead of throwing.
    */
   public static String getIPInfo(String fqdn) throws VsiException
   {
      Trace.logInfo(TRACE_CONTEXT, "::START getIPInfo() About to getIPInfo for " + fqdn);
      String ipAddrStr = "";
      try
      {
         InetAddress inet = InetAddress.getByName(fqdn);
         byte[] ipAddr = inet.getAddress();
         for (int i = 0; i < ipAddr.length; i++)
         {
            if (i > 0)
               ipAddrStr += ".";
            // Java bytes are signed, and masking with 255 turns them into 0 to 255. For example,
            // byte -1 gives 255.
            ipAddrStr += ipAddr[i] & 255;
         }
      }
      catch (UnknownHostException e)
      {
         Trace.logInfo(TRACE_CONTEXT, "::getIPInfo(" + fqdn + ") Error gettingVMIPInfo using dns lookup  Exception: " + e.toString());
         return "";
      }
      Trace.logInfo(TRACE_CONTEXT, "::END getIPInfo() IP for " + fqdn + " is " + ipAddrStr);
      return ipAddrStr;
   }

   /**
    * Builds a guest id from an OS caption. Null or "Unknown" gives an empty string.
    */
   public static String getGuestInfo(String os)
   {
      Trace.logInfo(TRACE_CONTEXT, "::START getGuestInfo() About to get guest Id for " + os);
      String guestId = "";
      if ((os != null) && (!os.equalsIgnoreCase("Unknown")))
      {
         // The prefix "Microsoft" is 9 characters long, so substring(9) followed by trim drops it.
         // For example, "Microsoft Windows NT 4.0" becomes "Windows NT 4.0", which then maps to
         // "win2000ProGuest". Other captions are simply lowercased.
         if (os.startsWith("Microsoft"))
            os = os.substring(9).trim();

         if (os.startsWith("Windows 2000") || os.startsWith("Windows NT"))
            guestId = "win2000ProGuest";
         else
            guestId = os.toLowerCase();
      }
      Trace.logInfo(TRACE_CONTEXT, "::END getGuestInfo() GuestId for " + os + " is " + guestId);
      return guestId;
   }

   public static String interpretVmStateInfo(String state)
   {
      Trace.logInfo(TRACE_CONTEXT, "::START interpretVmStateInfo() About to get vm state for " + state);
      String vmState = null;
      // Accepts both the numeric codes and the word forms. Any other input, including null,
      // becomes "poweredOff".
      if ((ENABLED_STATE_PAUSED.equals(state)) || (ENABLED_STATE_SUSPENDED.equals(state)) || (ENABLED_STATE_PAUSED_VM.equals(state)) || (ENABLED_STATE_SAVED_VM.equals(state)))
         vmState = "suspended";
      else
         if ((ENABLED_STATE_ENABLED.equals(state)) || (ENABLED_STATE_POWERON.equals(state)) || (ENABLED_STATE_RUNNING.equals(state)))
            vmState = "poweredOn";
         else
            vmState = "poweredOff";
      Trace.logInfo(TRACE_CONTEXT, "::END interpretVmStateInfo() for state" + state + " is " + vmState);
      return vmState;
   }

   public static String interpretHostStateInfo(String state)
   {
      Trace.logInfo(TRACE_CONTEXT, "::START interpretHostStateInfo() About to get host state for " + state);
      String hostState = null;
      // Only ENABLED_STATE_ENABLED or "Running" count as "connected". Every other value, including
      // null, gives "disconnected".
      if ((ENABLED_STATE_ENABLED.equals(state)) || (ENABLED_STATE_RUNNING.equals(state)))
         hostState = "connected";
      else
         hostState = "disconnected";

      Trace.logInfo(TRACE_CONTEXT, "::END interpretHostStateInfo() for state" + state + " is " + hostState);

      return hostState;
   }
}
