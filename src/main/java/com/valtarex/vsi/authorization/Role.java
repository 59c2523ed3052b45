package com.valtarex.vsi.authorization;

import java.util.ArrayList;

/**
 * The Role that defines all of the information for this particular
 * role within a particular virtualization device or environment.  Since this
 * Role may contain the ID relevant to an instance of a hypervisor, it should 
 * only be instantiated by the appropriate authorization collect subclass 
 * (e.g. VMwareAuthorization).
 */
public class Role {
    ///////////////////////////////////////////////////////////////////////////
    // ------------------------------------------------------------ INSTANCE MEMBERS
    ///////////////////////////////////////////////////////////////////////////
    private String id = "";
    /**
     * Fields default to empty strings. A Role from the default constructor therefore has id "" and
     * is keyed under "" in AuthorizationRoles.
     */
    private String name = "";
    private String summary = "";    //description of the role
    private String label = "";      //short form of the description
    private boolean bIsSystem = false;  //Is this role a system role or user defined?
    /**
     * Starts as an empty list, so privileges() and containsPrivilege work when no list was
     * supplied.
     */
    private ArrayList<String> privileges = new ArrayList<String>();         //The list of the privileges assigned to this role
    
    ///////////////////////////////////////////////////////////////////////////
    // ---------------------------------------------------------- CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Default Constructor
     */
    public Role() {
    } //Role
    
    /**
     * Constructor that sets all of the instance variables
     */
    public Role(String id, String name, String label, String summary, boolean bIsSystem, ArrayList<String> privileges) {
        setId(id);
        setName(name);
        setLabel(label);
        setSummary(summary);
        setIsSystem(bIsSystem);
        // A null list keeps the empty default. A non-null list is stored as given, so later
        // changes to the caller's list show in this role.
        if (privileges != null) {
            setPrivileges(privileges);
        }
    } //Role
    
    /**
     * Get the number of privileges defined in this role
     * @return total number of privileges defined in this role.
     */
    public int privileges() {
        // Counts list entries, so duplicates count more than once.
        return privileges.size();
    } //total privileges
    
    ///////////////////////////////////////////////////////////////////////////
    // ------------------------------------------------------------ SETTERS
    ///////////////////////////////////////////////////////////////////////////
    public void setName(String name) {
        this.name = name;
    } //setName
    
    public void setIsSystem(boolean bIsSystem) {
        this.bIsSystem = bIsSystem;
    } //setSystem
    
    public void setId(String id) {
        this.id = id;
    } //setID
    
    public void setSummary(String summary) {
        this.summary = summary;
    } //setSummary
    
    public void setLabel(String label) {
        this.label = label;
    } //setLabel
    
    public void setPrivileges(ArrayList<String> privileges) {
        // Unlike the constructor, this stores null as given. privileges(), containsPrivilege and
        // toStringWithPrivileges then throw NullPointerException.
        this.privileges = privileges;
    } //setPrivleges
    
    ///////////////////////////////////////////////////////////////////////////
    // ------------------------------------------------------------- GETTERS
    ///////////////////////////////////////////////////////////////////////////
    public String getName() {
        return this.name;
    } //getName
    
    public boolean isSystem() {
        return this.bIsSystem;
    } //isSystem
    
    public String getId() {
        return this.id;
    } //getId
    
    public String getSummary() {
        return this.summary;
    } //getSummary
    
    public String getLabel() {
        return this.label;
    } //getLabel
    
    public ArrayList<String> getPrivileges() {
        // Returns the live list, not a copy.
        return this.privileges;
    } //getPrivileges
    
    /**
     * Function to check for privilege in this specific role
     * @param privilegeId
     * @return Returns true if the privilegeId exists, false otherwise
     */
    public boolean containsPrivilege(String privilegeId) {
        ArrayList<String> list = this.getPrivileges();
        // Exact, case-sensitive match through String.equals.
        return list.contains(privilegeId);
    } //contains
    
    /**
     * Returns a string representation of this role (excluding privileges).
     * Use the toStringWithPrivileges function for a complete list.
     * This is primarily used for debugging purposes.
     * @return authorizationRole as a string
     */
    @Override
    public String toString() {
        // Null fields print as "null".
        return "Name:" + name + " Id:" + id + " Summary:" + summary + " Label:" + label + " IsSystem:" + bIsSystem;
    } //toString
    
    /**
     * Returns a string representation of this role with all of the privileges.
     * This is primarily used for debugging purposes.
     * @return authorizationRole with privileges as a string
     */
    public String toStringWithPrivileges() {
        return this.toString() + " Privileges:" + privileges.toString();
    } //toStringWithPrivileges
    
    /**
     * Method to format a string.  If the string is null it is returned
     * as an empty string.  Else it is returned as acquired.
     * @param str
     * @return formated string
     */
    private String strFormat(String str) {
        String retVal = "";
        if (str != null) {
            retVal = str;
        }
        return retVal;
    } //strFormat
    
} //class Role
