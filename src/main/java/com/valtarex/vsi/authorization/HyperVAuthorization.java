/*
 * Collects authorization roles from a Microsoft System Center device by running a PowerShell
 * script against the device address and turning each returned record into a Role. collectRoles
 * checks that PowerShell is available and that the object type is correct, then loads the roles
 * script for the service manager's locale and runs it. It parses the output into one map per role.
 * Each role's permission_N entries become its privilege list and also seed one shared privilege
 * map, which is attached to the result after every role is added.
 */
package com.valtarex.vsi.authorization;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.HyperVServiceManager;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.utils.PSUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to represent the authorization roles collected from a HyperV device.
 */
public class HyperVAuthorization extends Authorization {
    // Trace strings
    private static final String TRACE_CONTEXT = "HyperVAuthorization::";
    // ---------------------------------------------------------------------------------------
    // Files
    // ---------------------------------------------------------------------------------------
    private static final String GET_ROLES_PS_SCRIPT = "getRoles.ps1";
    
    /** {@inheritDoc} */
    @Override
    public AuthorizationRoles collectRoles(QueryWrapper qw) throws VsiException {
        Trace.logInfo(TRACE_CONTEXT + "collectRoles", "Start collecting roles");
        HashMap<String,PrivilegeDescription> pAuthPrivMap = new HashMap<String,PrivilegeDescription>();
        AuthorizationRoles authorizationRoles = new AuthorizationRoles();
        QueryObject qo = qw.getQueryObject();
        Trace.logInfo(TRACE_CONTEXT + "collectRoles", qo.toString());
        // The cast runs before the try block, so a service manager of another type fails with an
        // unwrapped ClassCastException.
        HyperVServiceManager vmsm = (HyperVServiceManager)qw.getServiceManager();
        // Verify that PowerShell is installed on the client
        if (!vmsm.isPSAvailable()) {
            Trace.logError(TRACE_CONTEXT + "collectRoles", "PowerShell is not available");
            // Thrown before the try block, so this VsiException reaches the caller unchanged
            // rather than being rewrapped.
            throw new VsiException("Authorization roles request failed. Exception: PowerShell is not available", VSIConstantsInterface.VSI_AUTHORIZATION_GENERAL_FAILURE);
        }
        
        // Any failure inside, including the type check's own VsiException, is caught below and
        // rethrown as a new VsiException whose message embeds the original exception text.
        try {
            Trace.logFine(TRACE_CONTEXT + "collectData", "Collecting roles for HyperV specific device: " + qo.getAddress());
            int nType = qo.getObjectType();
            if (nType != 300) { //300 is the Microsoft System Center object type
                Trace.logError(TRACE_CONTEXT + "collectRoles", "Invalid object type (not Microsoft System Center). Type: " + nType);
                throw new VsiException("Authorization roles request failed. Exception: Invalid type", VSIConstantsInterface.VSI_AUTHORIZATION_GENERAL_FAILURE);
            } //if not HyperV/SCVMM
            
            PSUtils psUtils = new PSUtils();
            String Loc = vmsm.getLocale();
            StringBuilder getScript = psUtils.getPSScript(GET_ROLES_PS_SCRIPT, Loc); //Get the roles script
            HashMap<String, String> scriptVars = new HashMap<>();
            scriptVars.put("computer", qo.getAddress());
            // The script gets the device address as its computer variable, and the returned text
            // is handed to processData with name as its key field to build the per-role maps.
            String resxml = psUtils.executePowerShell(qo, getScript.toString(), scriptVars, Loc);
            ArrayList<HashMap<String, Object>> rolesList = psUtils.processData(resxml, "name");
            // An empty result returns the roles object without calling setPrivilegeMap, so callers
            // see zero roles and its initial empty privilege map.
            if (rolesList.size() == 0) {
                Trace.logError(TRACE_CONTEXT + "collectRoles()", "No roles available");
                return authorizationRoles;
            }
            
            for (int i = 0; i < rolesList.size(); i++) { //Loop through the list of roles
                HashMap<String, Object> hMap = rolesList.get(i);
                //Get all the distinct values
                String szRoleName = (String)hMap.get("name");
                // A missing permCount leaves the count at zero, so the role is added with no
                // privileges.
                String szPermCount = "0"; //Total number of permissions
                if (hMap.containsKey("permCount")) {
                    szPermCount = (String)hMap.get("permCount");
                } //if permission exists
                String szDesc = "";
                if (hMap.containsKey("description")) {
                    szDesc = hMap.get("description").toString();
                } //if description exists
                String szID = "";
                if (hMap.containsKey("id")) {
                    szID = hMap.get("id").toString();
                } //if id exists
                String szUserRole = "";
                if (hMap.containsKey("userRole")) {
                    szUserRole = hMap.get("userRole").toString();
                } //if userRole exists
                Trace.logFine(TRACE_CONTEXT + "collectRoles", "Role: " + szRoleName + " Permissions: " + szPermCount + "Description: " + szDesc + " Role ID: " + szID + " UserRole: " + szUserRole);
                int nPermCount = 0;
                ArrayList<String> permissionList = new ArrayList<String>();
                try {
                    // Permissions are read from keys permission_0 up to permission_(count-1): with
                    // permCount 3, permission_0, permission_1 and permission_2 are checked, and
                    // absent or empty ones are skipped. A non-integer count throws here, is logged
                    // by the catch, and the role is still added with an empty list.
                    nPermCount = Integer.valueOf(szPermCount); //May throw an exception
                    for (int x=0;x<nPermCount;x++) {
                        String key = "permission_" + x;
                        if (hMap.containsKey(key)) {
                            if (!(hMap.get(key).toString()).equals("")) {
                                String priv = hMap.get(key).toString();
                                permissionList.add(priv);
                                //Check if the privilege exists in the map
                                if (!pAuthPrivMap.containsKey(priv)) {
                                    // Only the first sighting of a privilege creates an entry,
                                    // with the privilege string as both id and name and an empty
                                    // group, so roles sharing a privilege share one description.
                                    pAuthPrivMap.put(priv, new PrivilegeDescription(priv,priv,""));
                                }
                            } //if empty
                        } //if permission_X key exists
                    } //for all permissions
                } catch (Exception e) {
                    Trace.logError(TRACE_CONTEXT + "collectRoles", "Invalid Permission Count received: value=" + szPermCount);
                } //catch
                
                boolean bIsSystem = false;
                // Only an exact, case-sensitive Administrator marks a system role; a missing or
                // different userRole makes it a user role.
                if (szUserRole.equals("Administrator")) {   //System roles has Administrator as userRole.
                    bIsSystem = true;
                }
                // The role name doubles as the label. addRole keys by id, so roles with the same
                // id, including several with no id and thus an empty one, replace each other and
                // only the last is kept.
                Role role = new Role(szID,szRoleName,szRoleName,szDesc,bIsSystem,permissionList);
                authorizationRoles.addRole(role);
            } //forEach Role
            // Set once after the loop so the map holds privileges from every role.
            authorizationRoles.setPrivilegeMap(pAuthPrivMap);
        } catch (Exception e) {
            Trace.logError(TRACE_CONTEXT + "collectRoles", "Failed to collect authorization roles.  Error: " + e.toString());
            throw new VsiException("Authorization roles request failed. Exception: " + e.toString(), VSIConstantsInterface.VSI_AUTHORIZATION_GENERAL_FAILURE);
        }
        
        Trace.logInfo(TRACE_CONTEXT + "collectRoles", "Finished collecting roles");
        return authorizationRoles;
    } //collectRoles
    ///////////////////////////////////////////////////////////////////////////
} //class HyperVAuthorization
