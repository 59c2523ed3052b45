package com.valtarex.vsi.authorization;

import com.valtarex.lib.debug.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class to define a list of authorization roles for a virtualization device or environment.
 * <br>
 * The following example shows how to utilize this class.  The query object 
 * that contains the credentials and device information must have been previously
 * created and set up.  This query object is then wrapped and the authorization
 * roles are collected from the server.<br>
 * When collecting information against VMware vCenter Server, the query wrapper
 * must first be logged into the vCenter server which will create an appropriate 
 * VMwareServiceManager that will be part of the query wrapper.<br>
 * </br>
 * NOTE: This example is only provided as a guide to illustrate how the methods are used.  
 * This is not necessarily meant to be functional sample code.  This example
 * assumes that you create a query object and wrapper if not listed as
 * "previously created".
 * <br>
 * <b>Example</b>
 * <pre>
 * 
 * <font color="#0000ff"><i>// Create and set-up the query object.  The query object must contain credentials
 * // and device specific information</i></font>
 * 
 * int queryId = ...;
 * String username = ...;
 * String password = ...;
 * String deviceAddress = ...;
 * int devicePort = ...;
 * int authenticationType = ...;
 * 
 * QueryObject queryObj = ServerConnector.getConnector().createQueryObject(queryId);
 * queryObj.setUsername(username);
 * queryObj.setPassword(password);
 * queryObj.setAddress(deviceAddress);
 * queryObj.setPort(devicePort);
 * queryObj.setAuthenticationType(authenticationType);
 * 
 * <font color="#0000ff"><i>// -- Collect the authorization roles using a QueryWrapper object.
 * 
 * // Create the query wrapper which will create the ServiceManager
 * 
 * // Get the authorization roles</i></font>
 * 
 * <font color="#0000ff"><i>// Wrap the object which will initialize the necessary objects such as a 
 * // VMware Service Manager</i></font>
 * QueryWrapper qw = new QueryWrapper(queryObj);
 * 
 * <font color="#0000ff"><i>// If you are dealing with a VMware device you must connect
 * // If connection fails an exception will be thrown</i></font>
 * if (...VMware device...) {
 *     ...
 *     qw.connect();
 *     ...
 * } //if vmware
 * 
 * <font color="#0000ff"><i>// Continue as before</i></font>
 * 
 * <font color="#0000ff"><i>// Create the authorization class appropriate for the hypervisor type</i></font>
 * Authorization authorization = null;
 * if (...VMware device...) {
 *      authorization = new VMwareAuthorization();
 *  } else if (...Microsoft System Center device...) {
 *      authorization = new HyperVAuthorization();
 *  }
 * 
 * <font color="#0000ff"><i>// Collect authorization roles</i></font>
 * AuthorizationRoles authorizationRoles = authorization.collectRoles(qw);
 * 
 * <font color="#0000ff"><i>// Disconnect, if necessary</i></font>
 * 
 * <font color="#0000ff"><i>// If you are dealing with a VMware device you must close your connection
 * // If disconnect fails an exception will be thrown</i></font>
 * if (...VMware device...) {
 *     ...
 *     qw.disconnect();
 *     ...
 * } //if vmware
 * 
 * <font color="#0000ff"><i>// -- Deal with the authorization roles object
 * 
 * // Number of roles</i></font>
 * int totalNumberOfRoles = authorizationRoles.roles();
 * 
 * <font color="#0000ff"><i>// Number of system roles</i></font>
 * int totalNumberOfSystemRoles = authorizationRoles.systemRoles();
 * 
 * <font color="#0000ff"><i>// Number customer created roles</i></font>
 * int totalNumberOfUserRoles = authorizationRoles.userRoles();
 * 
 * <font color="#0000ff"><i>// Does a specific role exist?  You can use either the role ID or the role name</i></font>
 * String roleId = ...;
 * String roleName = ...;
 * boolean bExists = authorizationRoles.exists(roleId);
 * bExists = authorizationRoles.existsByName(roleName);
 * 
 * <font color="#0000ff"><i>// Obtain a role object using the ID or name
 * // If the role exists, a role object is returned, otherwise null is returned</i></font>
 * Role role = authorizationRoles.getRole(roleId);
 * role = authorizationRoles.getRoleByName(roleName);
 * <font color="#0000ff"><i>// See if the returned role is valid</i></font>
 * if (role == null) {
 *     System.out.println("Invalid role!");
 * }
 * 
 * <font color="#0000ff"><i>// Deal with lists of roles
 * // First get entire list of roles</i></font>
 * ArrayList<Role> roleList = authorizationRoles.getRoles();
 * 
 * <font color="#0000ff"><i>// Get list of system roles</i></font>
 * roleList = authorizationRoles.getSystemRoles();
 * 
 * <font color="#0000ff"><i>// Get list of user roles</i></font>
 * roleList = authorizationRoles.getUserRoles();
 * 
 * <font color="#0000ff"><i>// Get a list of privileges for a specific role by ID</i></font>
 * ArrayList<String> privList = authorizationRoles.getPrivileges(roleId);
 * 
 * <font color="#0000ff"><i>// Get a list of privileges for a specific role by name</i></font>
 * privList = authorizationRoles.getPrivilegesByName(roleName);
 * 
 * <font color="#0000ff"><i>// Get a list of roles that have a specific privilege</i></font>
 * String privilegeId = ...;
 * roleList = authorizationRoles.getRolesWithPrivilege(privilegeId);
 * 
 * <font color="#0000ff"><i>// Get a hash map that contains all of the defined privileges and descriptions
 * // The key is the privilege ID whose value is an object defining the privilege.</i></font>
 * HashMap<String, PrivilegeDescription> privMap = authorizationRoles.getPrivilegeMap();
 * 
 * </pre>
 * 
 * <br>
 * <br> 
 * @see com.valtarex.vsi.authorization.Authorization
 * @see com.valtarex.vsi.authorization.HyperVAuthorization
 * @see com.valtarex.vsi.authorization.VMwareAuthorization
 * @see com.valtarex.vsi.common.HyperVServiceManager
 * @see com.valtarex.vsi.common.QueryObject
 * @see com.valtarex.vsi.common.VMwareServiceManager
 * @see com.valtarex.vsi.common.VsiException
 */
public class AuthorizationRoles {
    ///////////////////////////////////////////////////////////////////////////
    // -------------------------------------------------------- CLASS CONSTANTS
    ///////////////////////////////////////////////////////////////////////////
    private static final String TRACE_CONTEXT = "VSI-AuthorizationRoles::";
    
    ////////////////////////////////////////////////////////////////////////////////////////
    // ------------------------------------------------------------------- CLASS MEMBERS
    ////////////////////////////////////////////////////////////////////////////////////////
    private HashMap<String,Role> m_AuthorizationRoles = new HashMap<String,Role>();     //The key is the role id, and the value is the Role object
    /**
     * Starts as an empty map, so getPrivilegeMap returns an empty map rather than null until
     * setPrivilegeMap replaces it.
     */
    private HashMap<String,PrivilegeDescription> m_PrivilegeMap = new HashMap<String,PrivilegeDescription>();     //The key is the privilege id, and the value is the object containing the information about the privilege
    
    ///////////////////////////////////////////////////////////////////////////
    // ----------------------------------------------------- UTILITY FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////    
    /**
     * Get total number of Authorization Roles
     * @return total number of Authorization Roles (both system and user)
     */
    public int roles() {
        // Roles are keyed by id, so two roles with the same id count once; the later addRole
        // replaces the earlier one.
        return m_AuthorizationRoles.size();
    } //total roles
    
    /**
     * Get total number of Authorization Roles defined as system roles
     * @return total number of Authorization Roles defined as system roles
     */
    public int systemRoles() {
        // Scans every stored role. Each role is either system or not, so systemRoles() +
        // userRoles() always equals roles().
        Trace.logInfo(TRACE_CONTEXT + "systemRoles", " Retrieving number of system roles.");
        int retVal = 0;
        Iterator it = m_AuthorizationRoles.keySet().iterator();
        while (it.hasNext()) {
            // Values are never null when added through addRole, because addRole fails on a null
            // role before it stores anything.
            if (m_AuthorizationRoles.get(it.next()).isSystem()) {
                retVal++;
            } //if system role
        } //while iterator exists
        
        return retVal;
    } //total system roles
    
    /**
     * Get total number of Authorization Roles defined as user or customer created roles
     * @return total number of Authorization Roles defined as user or customer created roles
     */
    public int userRoles() {
        Trace.logInfo(TRACE_CONTEXT + "userRoles", " Retrieving number of user roles.");
        int retVal = 0;
        Iterator it = m_AuthorizationRoles.keySet().iterator();
        while (it.hasNext()) {
            if (!m_AuthorizationRoles.get(it.next()).isSystem()) {
                retVal++;
            } //if user role
        } //while iterator exists
        
        return retVal;
    } //total user roles
    
    /**
     * Determine if a role exists by ID
     * @param roleId
     * @return True if the roleID exists, false otherwise
     */
    public boolean exists(String roleId) {
        Trace.logInfo(TRACE_CONTEXT + "exists", " Determine if roleId " + roleId + "exists");
        // HashMap accepts a null roleId as an ordinary key, so null returns false unless a role
        // with a null id was stored.
        return m_AuthorizationRoles.containsKey(roleId);
    } //ifRoleExists
    
    /**
     * Determine if a role exists by name
     * @param roleName
     * @return True if the roleName exists, false otherwise
     */
    public boolean existsByName(String roleName) {
        // Linear search by name, since only ids are keys. Every stored role needs a non-null name,
        // or the equals call throws NullPointerException. A null roleName never matches.
        Trace.logInfo(TRACE_CONTEXT + "exists", " Determine if role name " + roleName + "exists");
        boolean retVal = false;
        
        String key;
        Iterator it = m_AuthorizationRoles.keySet().iterator();
        while (it.hasNext()) {
            key = (String)it.next();
            Trace.logInfo(TRACE_CONTEXT + "exists", " Processing role key " + key);
            // Exact, case-sensitive comparison.
            if (m_AuthorizationRoles.get(key).getName().equals(roleName)) {
                retVal = true;
                break;
            } //if role name match found
        } //while iterator exists
        
        return retVal;
    } //ifRoleNameExists
    
    /**
     * Get the role object based on the role name
     * @param roleName
     * @return The Role object if found else null
     */
    public Role getRoleByName(String roleName) {
        // Names are not unique. If several roles share a name, HashMap iteration order decides
        // which one is returned, not the order they were added. Returns null when nothing matches.
        Role retVal = null;
        
        String key;
        Iterator it = m_AuthorizationRoles.keySet().iterator();
        while (it.hasNext()) {
            key = (String)it.next();
            Trace.logInfo(TRACE_CONTEXT + "getRole", " Processing role key " + key);
            if (m_AuthorizationRoles.get(key).getName().equals(roleName)) {
                retVal = m_AuthorizationRoles.get(key);
                break;
            } //if role name match found
        } //while iterator exists
        
        return retVal;
    } //getAuthorizationRole (name)
    
    
    /**
     * Get the Role object based on the role Id.  If the role exists the
     * Role object is returned, otherwise null is returned.
     * @param roleId
     * @return Role object if the roleID exists, or null otherwise
     */
    public Role getRole(String roleId) {
        // Returns the stored Role itself, not a copy, so changes made to it are seen through this
        // collection.
        Trace.logInfo(TRACE_CONTEXT + "getRole", " Attempting to get roleId " + roleId);
        Role retVal = null;
        
        if (exists(roleId)) {
            Trace.logInfo(TRACE_CONTEXT + "getRole", " RoleId " + roleId + "exists therefore return");
            retVal = m_AuthorizationRoles.get(roleId);
        } //if role exists
        
        return retVal;
    } //getAuthorizationRole
    
    /**
     * Remove the Role object based on the role name if it exists
     * @param roleName
     */
    protected void removeRoleByName(String roleName) {
        // Removes only the first role found with this name. Other roles with the same name stay.
        String key;
        Iterator it = m_AuthorizationRoles.keySet().iterator();
        while (it.hasNext()) {
            key = (String)it.next();
            Trace.logInfo(TRACE_CONTEXT + "removeRole", " Processing role key " + key);
            if (m_AuthorizationRoles.get(key).getName().equals(roleName)) {
                // The break must follow the remove. Calling it.next() after removing through the
                // map, not the iterator, throws ConcurrentModificationException.
                m_AuthorizationRoles.remove(key);
                break;
            } //if role name match found
        } //while iterator exists
    } //removeRole (name)
    
    /**
     * Remove the Role if it exists
     * @param roleId
     */
    protected void removeRole(String roleId) {
        // An unknown id is a no-op.
        Trace.logInfo(TRACE_CONTEXT + "removeRole", " Attempting to remove roleId " + roleId);
        
        if (exists(roleId)) {
            Trace.logInfo(TRACE_CONTEXT + "removeRole", " RoleId " + roleId + "exists therefore remove");
            m_AuthorizationRoles.remove(roleId);
        } //if role exists
    } //removeRole
    
    /**
     * Adds or sets the Role object
     * @param role
     */
    protected void addRole(Role role) {
        // role.toString() runs before put, so a null role throws NullPointerException and nothing
        // is stored. The key is read once here. Changing the role's id later leaves it under the
        // old key.
        Trace.logInfo(TRACE_CONTEXT + "addRole", " Attempting to add role " + role.toString());
        m_AuthorizationRoles.put(role.getId(), role);
    } //addRole
    
    /**
     * Get all of the roles in this authorization object (both system
     * and user roles).
     * @return ArrayList of Role objects
     */
    public ArrayList<Role> getRoles() {
        Trace.logInfo(TRACE_CONTEXT + "getRoles", " Getting all assigned roles");
        // The list is new, so adding or removing elements does not change this collection. The
        // Role objects are shared, and their order follows HashMap iteration.
        return new ArrayList<Role>(m_AuthorizationRoles.values());
    } //getRoles
    
    /**
     * Get all of the system related roles.  System related roles
     * are those that come pre-defined with the hypervisor and cannot
     * be edited.
     * @return ArrayList of Role objects
     */
    public ArrayList<Role> getSystemRoles() {
        Trace.logInfo(TRACE_CONTEXT + "getSystemRoles", " Getting all assigned system roles");
        // Returns a new list each call, empty when there are no system roles.
        ArrayList<Role> retVal = new ArrayList<Role>();
        
        String key;
        Iterator it = m_AuthorizationRoles.keySet().iterator();
        while (it.hasNext()) {
            key = (String)it.next();
            Trace.logInfo(TRACE_CONTEXT + "getSystemRoles", " Processing roleId " + key);
            if (m_AuthorizationRoles.get(key).isSystem()) {
                Trace.logInfo(TRACE_CONTEXT + "getSystemRoles", " Role Id " + key + "is a system role. Added to system list");
                retVal.add(m_AuthorizationRoles.get(key));
            } //if system role
        } //while iterator exists
        
        return retVal;
    } //getSystemRoles
    
    /**
     * Get all of the user related roles.  User related roles
     * are those that can be defined and are customized for the 
     * user in an environment.
     * @return ArrayList of Role objects
     */
    public ArrayList<Role> getUserRoles() {
        Trace.logInfo(TRACE_CONTEXT + "getUserRoles", " Getting all assigned user roles");
        // Returns a new list each call, empty when every role is a system role.
        ArrayList<Role> retVal = new ArrayList<Role>();
        
        String key;
        Iterator it = m_AuthorizationRoles.keySet().iterator();
        while (it.hasNext()) {
            key = (String)it.next();
            Trace.logInfo(TRACE_CONTEXT + "getUserRoles", " Processing roleId " + key);
            if (!m_AuthorizationRoles.get(key).isSystem()) {
                Trace.logInfo(TRACE_CONTEXT + "getUserRoles", " Role Id " + key + "is a user role. Added to user list");
                retVal.add(m_AuthorizationRoles.get(key));
            } //if user role
        } //while iterator exists
        
        return retVal;
    } //getUserRoles
    
    /**
     * Get all of the privileges assigned to a particular role.
     * @param roleId
     * @return List of privileges associated to the roleID
     */
    public ArrayList<String> getPrivileges(String roleId) {
        Trace.logInfo(TRACE_CONTEXT + "getPrivleges", " Getting all privileges for roleID: " + roleId);
        // An unknown id gets a fresh empty list. A known id gets the role's own privilege list, so
        // editing the result changes that Role.
        ArrayList<String> retVal = new ArrayList<String>(); //return an empty list as default
        
        if (exists(roleId)) {
            Trace.logInfo(TRACE_CONTEXT + "getPrivleges", " RoleID: " + roleId + "exists. Returning privileges");
            // getRole cannot return null here because exists() was checked just before.
            retVal = getRole(roleId).getPrivileges(); //return the privileges found in the actual role
        } //if role exists
        
        return retVal;
    } //getPrivileges
    
    /**
     * Get all of the privileges assigned to a particular role based on role name.
     * @param roleName
     * @return List of privileges associated to the role name
     */
    public ArrayList<String> getPrivilegesByName(String roleName) {
        Trace.logInfo(TRACE_CONTEXT + "getPrivleges", " Getting all privileges for roleName: " + roleName);
        // Two linear scans by name. The privileges come from whichever role getRoleByName finds
        // first among equal names.
        ArrayList<String> retVal = new ArrayList<String>(); //return an empty list as default
        
        if (existsByName(roleName)) {
            Trace.logInfo(TRACE_CONTEXT + "getPrivleges", " RoleName: " + roleName + "exists. Returning privileges");
            retVal = getRoleByName(roleName).getPrivileges(); //return the privileges found in the actual role
        } //if role name exists
        
        return retVal;
    } //getPrivilegesByName
    
    /**
     * Given a specific privilegeID, return all of the roles that have that privilege defined.
     * @param privilegeId
     * @return List of roles containing the specific privilegeID
     */
    public ArrayList<Role> getRolesWithPrivilege(String privilegeId) {
        Trace.logInfo(TRACE_CONTEXT + "getRolesWithPrivleges", " Getting all roles with privilege: " + privilegeId);
        // A role matches when its privilege list contains an exactly equal string. An unknown
        // privilege id yields an empty list.
        ArrayList<Role> retVal = new ArrayList<Role>(); //return an empty list as default
        
        String key;
        String name;
        Iterator it = m_AuthorizationRoles.keySet().iterator();
        while (it.hasNext()) {
            key = (String)it.next();
            name = m_AuthorizationRoles.get(key).getName();
            Trace.logInfo(TRACE_CONTEXT + "getRolesWithPrivleges", " Checking roleId: " + key + " Role Name: " + name);
            if (m_AuthorizationRoles.get(key).containsPrivilege(privilegeId)) {
                Trace.logInfo(TRACE_CONTEXT + "getRolesWithPrivleges", " RoleId: " + key + " Role Name: " + name + " Contains privilege: " + privilegeId + " added to list");
                retVal.add(m_AuthorizationRoles.get(key));
            }
        } //while iterator exists
        
        return retVal;
    } //getRolesWithPrivilege
    
    /**
     * Set the complete map of all the privileges defined in the system.  The key of the map is
     * the privilege ID of the PrivilegeDescription object.
     * This parameter will be set by the authorization collect class belonging to the hypervisor.
     * The PrivilegeDescription contains a more detailed description of the privilege including
     * name, label, summary, group and privilege ID.
     * @param privilegeMap
     */
    protected void setPrivilegeMap(HashMap privilegeMap) {
        // Keeps the caller's map itself. Later changes to that map show up through
        // getPrivilegeMap.
        m_PrivilegeMap = privilegeMap;
    } //setPrivilegeMap
    
    /**
     * Get the complete map of all the privileges defined in the system.  The key of the map is
     * the privilege ID of the PrivilegeDescription object.
     * This parameter will be set by the authorization collect class belonging to the hypervisor.
     * The PrivilegeDescription contains a more detailed description of the privilege including
     * name, label, summary, group and privilege ID.
     * @return m_PrivilegeMap
     */
    public HashMap<String,PrivilegeDescription> getPrivilegeMap() {
        // Returns the live internal map, so caller edits change this object's privilege data.
        return m_PrivilegeMap;
    } //getPrivilegeMap
} //class AuthorizationRoles
