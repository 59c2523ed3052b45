/*
 * Carries the parameters of one request: target address, port, protocol, credentials, domain,
 * object id and type, plus action, pool-collect and force-connection flags and a property map. The
 * positional constructors form a chain in which each calls the next shorter one and then sets its
 * one or two extra fields, so any field a constructor does not take keeps its initializer value.
 * equals compares a fixed subset of the fields, and hashCode returns a constant that is consistent
 * with that.
 */
package com.valtarex.vsi.common;

import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.externals.VSIConstantsInterface;

public class QueryObject
{
    private int objectType;

    /**
     * These defaults come from VSIConstantsInterface and apply whenever a constructor does not
     * take the field. The object type has no initializer and starts at 0.
     */
    private int referenceType = VSIConstantsInterface.DEFAULT_REFERENCE_TYPE;

    private int port = VSIConstantsInterface.DEFAULT_PORT;

    private int protocolType = VSIConstantsInterface.DEFAULT_PROTOCOL;

    private String unitName = "";

    private String address = "";

    private String userName = "";

    private String password = "";

    private String objectId = "";

    private boolean isAction = false;

    /**
     * Each instance starts with its own empty PropertyMap.
     */
    private PropertyMap propertyMap = new PropertyMap();

    private boolean forceConnection = false;

    private boolean bPoolCollect = false;

    private String domainName = "";

    /**
     * Leaves every field at its initializer: empty strings, the default port, protocol and
     * reference type, and all flags false.
     */
    public QueryObject()
    {

    }

    public QueryObject(int objectType)
    {
        this();
        this.setObjectType(objectType);
    }

    public QueryObject(int objectType, int port)
    {
        this(objectType);
        this.setPort(port);
    }

    public QueryObject(int objectType, int port, String address)
    {
        this(objectType, port);
        this.setAddress(address);
    }

    public QueryObject(int objectType, int port, String address, int protocolType)
    {
        this(objectType, port, address);
        this.setProtocolType(protocolType);
    }

    public QueryObject(int objectType, int port, String address, int protocolType, String uName, String pwd)
    {
        this(objectType, port, address, protocolType);
        this.setUserName(uName);
        this.setPassword(pwd);
    }

    /**
     * This form skips port and protocol, so they stay at DEFAULT_PORT and DEFAULT_PROTOCOL. It is
     * the short constructor that carries a domain name without an object id.
     */
    public QueryObject(int objectType, String address, String uName, String pwd, String domainName)
    {
        this(objectType);
        this.setAddress(address);
        this.setUserName(uName);
        this.setPassword(pwd);
        this.setDomainName(domainName);
    }

    public QueryObject(int objectType, int port, String address, int protocolType, String uName, String pwd, String objectId)
    {
        this(objectType, port, address, protocolType, uName, pwd);
        this.setObjectId(objectId);
    }

    public QueryObject(int objectType, int port, String address, int protocolType, String uName, String pwd, String objectId, int referenceType)
    {
        this(objectType, port, address, protocolType, uName, pwd, objectId);
        this.setReferenceType(referenceType);
    }

    public QueryObject(int objectType, int port, String address, int protocolType, String uName, String pwd, String objectId, int referenceType,
            boolean bPoolCollect)
    {
        this(objectType, port, address, protocolType, uName, pwd, objectId, referenceType);
        this.setPoolCollect(bPoolCollect);
    }

    public QueryObject(int objectType, int port, String address, int protocolType, String uName, String pwd, String objectId, int referenceType,
            boolean bPoolCollect, String DomainName)
    {
        // Passes through every positional constructor in turn, then adds the domain name.
        this(objectType, port, address, protocolType, uName, pwd, objectId, referenceType, bPoolCollect);
        this.setDomainName(DomainName);
    }

    public void clean()
    {
        // Empties only the contents of the property map. Address, credentials and the other fields
        // keep their values.
        propertyMap.emptyPropertyMap();
    }

    /**
     * @return Returns the unitName.
     */
    public String getUnitName()
    {
        return unitName;
    }

    /**
     * @param unitName
     *            The unitName to set.
     */
    public void setUnitName(String unitName)
    {
        this.unitName = unitName;
    }

    /**
     * @return Returns the port.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * @param port
     *            The port to set.
     */
    public void setPort(int port)
    {
        this.port = port;
    }

    /**
     * @return Returns the address.
     */
    public String getAddress()
    {
        return address;
    }

    /**
     * @param address
     *            The address to set.
     */
    public void setAddress(String address)
    {
        this.address = address;
    }

    /**
     * @return Returns the userName.
     */
    public String getUserName()
    {
        return this.userName;
    }
    
    /**
     * 
     * @return Return the domainName
     */
    public String getDomainName()
    {
        return this.domainName;
    }

    public boolean isActionMode()
    {
        return this.isAction;
    }

    public void setActionMode(boolean action)
    {
        this.isAction = action;
    }

    /**
     * @param userName
     *            The userName to set.
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * @return Returns the password.
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * @param password
     *            The password to set.
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * @return Returns the protocolType.
     */
    public int getProtocolType()
    {
        return protocolType;
    }

    /**
     * @param protocolType
     *            The protocolType to set.
     */
    public void setProtocolType(int protocolType)
    {
        this.protocolType = protocolType;
    }

    /**
     * @return Returns the referenceType.
     */
    public int getReferenceType()
    {
        return referenceType;
    }

    /**
     * @param referenceType
     *            The referenceType to set.
     */
    public void setReferenceType(int referenceType)
    {
        this.referenceType = referenceType;
    }

    /**
     * @return Returns the objectType.
     */
    public int getObjectType()
    {
        return objectType;
    }

    /**
     * @param objectType
     *            The objectType to set.
     */
    public void setObjectType(int objectType)
    {
        this.objectType = objectType;
    }

    /**
     * @return Returns the objectId.
     */
    public String getObjectId()
    {
        return this.objectId;
    }

    /**
     * @param objectId
     *            The objectId to set.
     */
    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    /**
     * @return Returns the propertyMap.
     */
    public PropertyMap getPropertyMap()
    {
        return propertyMap;
    }

    /**
     * @param propertyMap
     *            The propertyMap to set.
     */
    public void setPropertyMap(PropertyMap propertyMap)
    {
        // Replaces the map reference, so a later clean empties the map object supplied here.
        this.propertyMap = propertyMap;
    }

    public Object getProperty(String property)
    {
        // Delegates to the current map. After setPropertyMap(null) this throws
        // NullPointerException.
        return this.propertyMap.getProperty(property);
    }

    public void setPoolCollect(boolean bPool)
    {
        this.bPoolCollect = bPool;
    }
    
    public void setDomainName(String szDomainName)
    {
        this.domainName = szDomainName;
    }

    public boolean isPoolCollect()
    {
        return this.bPoolCollect;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o)
    {
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // QueryObject.
        if ((o == null) || (!o.getClass().equals(this.getClass())))
        {
            return false;
        }
        else
        {
            QueryObject qo = (QueryObject) o;
            // Compares address, object id, password, user name, object type, port and protocol.
            // Reference type, unit name, domain, the flags and the property map are ignored, so
            // two objects that differ only in domain are equal. Strings are compared
            // case-sensitively, and a string field set to null through its setter makes this
            // throw.
            return (qo.getAddress().equals(this.getAddress()) && qo.getObjectId().equals(this.getObjectId()) && qo.getPassword().equals(
                    this.getPassword()) && qo.getUserName().equals(this.getUserName()) && qo.getObjectType() == this.getObjectType()
                    && qo.getPort() == this.getPort() && qo.getProtocolType() == this.getProtocolType());
        }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Equal objects always share this hash, but every instance falls into the same bucket of a
        // hash-based collection.
        return 0;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Includes protocol, address, port and user only. Password, object id and domain are left
        // out.
        return (" Protocol=" + this.protocolType + ", Address=" + this.address + ", Port=" + this.port + ", User=" + this.userName);
    }

    public boolean isForceConnection()
    {
        return forceConnection;
    }

    public void setForceConnection(boolean forceConnection)
    {
        this.forceConnection = forceConnection;
    }

}
