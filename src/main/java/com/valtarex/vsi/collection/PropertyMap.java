/*
 * A string-keyed property bag built on a HashMap that also records a timestamp, used to judge how
 * old its contents are. The timestamp is set at construction, by emptyPropertyMap, and by the
 * explicit setters. Adding or merging entries does not change it. The two merge methods copy
 * entries between maps, and mergeProperties combines PropertyMaps kept as the first element of
 * list values.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PropertyMap
{
   private final static String            TRACE_CONTEXT = "VSI-PropertyMap::";
   private HashMap<String, Object>        propertyMap;
   private long                           timeStamp;

   public PropertyMap()
   {
      propertyMap = new HashMap<String, Object>();
      timeStamp = System.currentTimeMillis();
   }

   /**
    * Unlike get, a missing key is logged and returns an empty string rather than null. Callers
    * such as interpretVMInfo can therefore call toString on the result without a null check.
    */
   public Object getProperty(String property)
   {
      if (propertyMap.containsKey(property))
         return propertyMap.get(property);
      else
      {
         Trace.logInfo(TRACE_CONTEXT + "getProperty", "Property: " + property + " not found.");
         return "";
      }
   }
   
   /**
    * This method returns an Object associated with the key parameter.
    * 
    * @param property
    * the key of the object to be returned
    * @return the Object associated with the key parameter or null if not defined 
    */
   public Object get(String property)
   {
      return propertyMap.get(property);
   }
   
   public Object removeProperty(String property)
   {
      return propertyMap.remove(property);
   }


   /**
    * Replaces any existing value for the key. The timestamp is left unchanged.
    */
   public void setProperty(String property, Object value)
   {
      propertyMap.put(property, value);
   }
   
   public void emptyPropertyMap()
   {
      propertyMap.clear();
      updateTimeStamp();
   }
   
   public long getTimeStamp()
   {
      return this.timeStamp;
   }
   
   public Set<String> getKeys()
   {
      return propertyMap.keySet();
   }
   
   public boolean isEmpty()
   {
      return propertyMap.isEmpty();
   }
   
   public int getSize()
   {
      return propertyMap.size();
   }
   
   public boolean containsKey(String property)
   {
      return propertyMap.containsKey(property);
   }
   
   public Collection getValues()
   {
      return propertyMap.values();
   }
   
   @SuppressWarnings("unchecked")
   public void mergePropertyMaps(PropertyMap propMapToMerge)
   {
      if(propMapToMerge != null)
      {
         // Entries are copied one by one, and values from the argument overwrite existing values
         // with the same key. The value objects themselves are shared between the two maps, not
         // duplicated.
         Set<Map.Entry<String,Object>> entries = propMapToMerge.getMap().entrySet();
         for (Map.Entry<String,Object> e : entries)
         {
            setProperty(e.getKey(), e.getValue());
         }
      }
   }
   
   protected Map getMap()
   {
      return propertyMap;
   }
   
   /**
    * The first PropertyMap is removed from the caller's list. If this map already holds a
    * non-empty list under the key, that list's first PropertyMap is taken out and merged with the
    * new entries, and the merged map goes at the end of the stored list. Otherwise a fresh map is
    * merged and stored at the end of the caller's list.
    */
   @SuppressWarnings("unchecked")
   public void mergeProperties(String key, ArrayList list)
   {
      if(!(list==null || list.isEmpty()))
      {
         PropertyMap properties = (PropertyMap)list.remove(0);
         PropertyMap currentMap = new PropertyMap();
         if(propertyMap.containsKey(key))
         {
            list = (ArrayList)propertyMap.get(key);
            if(!list.isEmpty())
            {   
               currentMap = (PropertyMap)list.remove(0);
            }
         }
         currentMap.mergePropertyMaps(properties);
         list.add(currentMap);
         propertyMap.put(key, list);
      }
   }
   
   public void setTimeStamp(long timeStamp)
   {
      this.timeStamp = timeStamp;
   }
   
   public void updateTimeStamp()
   {
      this.timeStamp = System.currentTimeMillis();
   }

   /**
    * The comparison is strict. With isOlderThan(30), an age of exactly 30000 ms returns false and
    * 30001 ms returns true.
    */
   public boolean isOlderThan(long seconds)
   {
      long currentTime = System.currentTimeMillis();
      return ((currentTime - timeStamp) > (seconds * 1000));
   }
   
   @Override
   @SuppressWarnings("unchecked")
   public String toString()
   {
      StringBuilder bStr = new StringBuilder();
      Set<Map.Entry<String,Object>> entries = propertyMap.entrySet();
      for (Map.Entry<String,Object> e : entries)
      {
         String str = e.getKey();
         Object o = e.getValue();
         // List values print the key, then each element on its own line. Other values print as a
         // tab-separated key and value. Each entry ends with a newline.
         if(o instanceof ArrayList)
         {
            bStr.append(str);
            ArrayList list = (ArrayList)o;
            for (Object p : list)
            {
               bStr.append("\n");
               bStr.append(p.toString());
            }
         }else
         {
            bStr.append("\t" + str + "\t" + o);
         }
         bStr.append("\n");
      }
      return bStr.toString();
   }
}
