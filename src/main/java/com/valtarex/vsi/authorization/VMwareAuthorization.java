/*
 * Collects authorization roles and privilege definitions from a VMware server through the vSphere
 * property collector. collectRoles builds a filter on the service content's authorization manager
 * and retrieves its properties. It then walks each returned property value, dispatching on the
 * value's class name to handle arrays of roles, privileges and element descriptions. Roles go
 * straight into the AuthorizationRoles result. Privileges and descriptions are gathered into two
 * maps keyed by id and merged afterwards, so label and summary land on the matching
 * PrivilegeDescription whatever order they arrive in. Any exception is logged and rethrown as a
 * VsiException.
 */
package com.valtarex.vsi.authorization;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.collection.VMwareDataCollectorFilters;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VMwareServiceManager;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.vmware.vim25.ArrayOfAuthorizationPrivilege;
import com.vmware.vim25.ArrayOfAuthorizationRole;
import com.vmware.vim25.ArrayOfElementDescription;
import com.vmware.vim25.AuthorizationPrivilege;
import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PropertyFilterSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class to represent the authorization roles collected from a VMware device.
 */
public class VMwareAuthorization extends Authorization {
    // Trace strings
    private static final String TRACE_CONTEXT = "VMwareAuthorization::";
    
    /** {@inheritDoc} */
    @Override
    public AuthorizationRoles collectRoles(QueryWrapper qw) throws VsiException {
        // Returned as-is, with no roles and an empty privilege map, when the collector finds
        // nothing.
        AuthorizationRoles authorizationRoles = new AuthorizationRoles();
        
        QueryObject qo = qw.getQueryObject();
        Trace.logInfo(TRACE_CONTEXT + "collectRoles", qo.toString());
        // The cast runs before the try block, so a service manager of another type fails with an
        // unwrapped ClassCastException.
        VMwareServiceManager vmsm = (VMwareServiceManager)qw.getServiceManager();
        
        // Privilege definitions keyed by privilege id; this is the map later handed to
        // setPrivilegeMap.
        HashMap<String,PrivilegeDescription> pAuthPrivMap = new HashMap<String,PrivilegeDescription>();
        // Element descriptions keyed by their key, held only until they are merged into
        // pAuthPrivMap.
        HashMap<String,Description> pPrivDesc = new HashMap<String,Description>();
        
        try {
            Trace.logInfo(TRACE_CONTEXT + "collectData", "Collecting roles for VMware specific device");
            String systemId = qo.getAddress() + ":" + qo.getPort();
            
            //The managedObjectReference for the authorization manager is attached to the ServiceContent
            ManagedObjectReference amRef = vmsm.getServiceContent().getAuthorizationManager();
            // Which properties come back is decided by AUTHORIZATION_ROLES_FILTER; the loop below
            // handles only the three array types it recognises and skips the rest.
            PropertyFilterSpec pfSpec = VMwareDataCollectorFilters.getSimpleFilter(amRef, VMwareDataCollectorFilters.AUTHORIZATION_ROLES_FILTER);
            
            //==============================================================================================================
            // Now use the property collector to return the information required.
            //==============================================================================================================
            Trace.logInfo(TRACE_CONTEXT + "collectRoles", "Getting Property Collector");
            ManagedObjectReference pcRef = vmsm.getServiceContent().getPropertyCollector();
            Trace.logInfo(TRACE_CONTEXT + "collectRoles", "Retrieving properties");
            
            ObjectContent[] ocary =
                vmsm.getVimPortType().retrieveProperties(pcRef,
                                                         new PropertyFilterSpec[] {
                                                             pfSpec
                                                         });
            // A null result skips all processing, so the method returns the empty roles object
            // instead of failing.
            if (ocary != null) {
                ObjectContent oc = null;
                ManagedObjectReference mor = null;
                DynamicProperty[] pcary = null;
                DynamicProperty pc = null;
                for (int oci = 0; oci < ocary.length; oci++) {
                    oc = ocary[oci];
                    mor = oc.getObj();
                    pcary = oc.getPropSet();
                    
                    //Define the data object and auth role object to attach to.
                    AuthorizationRole authRole = null;
                    AuthorizationPrivilege authPriv = null;
                    Object oval = null;
                    // An object with no property set contributes nothing and skips the merge step
                    // below.
                    if (pcary != null) {
                        for (int pci = 0; pci < pcary.length; pci++) { //Should only have authorizationRole, authorizationPrivlege and elementDescription
                            pc = pcary[pci];
                            Object[] ipcary = null;
                            if (pc != null) {
                                // Dispatch compares substrings of the runtime class name, so each
                                // check matches any class whose name contains that text. A
                                // property whose value is null throws a NullPointerException here,
                                // which the outer catch turns into a VsiException.
                                if (pc.getVal().getClass().getName().indexOf("ArrayOfElementDescription") >= 0) {
                                    ArrayOfElementDescription aoed = (ArrayOfElementDescription)pc.getVal();
                                    ipcary = (Object[])aoed.getElementDescription();
                                } else if (pc.getVal().getClass().getName().indexOf("ArrayOfAuthorizationRole") >= 0) {
                                    ArrayOfAuthorizationRole aoae = (ArrayOfAuthorizationRole)pc.getVal();
                                    ipcary = (Object[])aoae.getAuthorizationRole();
                                } else if (pc.getVal().getClass().getName().indexOf("ArrayOfAuthorizationPrivilege") >= 0) {
                                    ArrayOfAuthorizationPrivilege aoap = (ArrayOfAuthorizationPrivilege)pc.getVal();
                                    ipcary = (Object[])aoap.getAuthorizationPrivilege();
                                } else {
                                    // Values of any other type are ignored and the next property
                                    // is examined.
                                    continue;
                                }
                                
                                //Now parse through the returned values based on the array of list type
                                for (int ii = 0; ii < ipcary.length; ii++) {
                                    oval = ipcary[ii];
                                    // Elements are dispatched by class name again, so one array
                                    // may mix roles, privileges and descriptions; unmatched
                                    // elements are dropped.
                                    if (oval.getClass().getName().indexOf("AuthorizationRole") >= 0) {
                                        authRole = (AuthorizationRole)oval;
                                        Trace.logInfo(TRACE_CONTEXT + "collectRoles", "Processing VMware AuthorizationRol. " + authRole.toString());
                                        ArrayList<String> privilegeList = new ArrayList<String>();
                                        // A role with a null privilege array is added with an
                                        // empty list rather than failing.
                                        if (authRole.getPrivilege() != null) {
                                            for (int pcnt=0;pcnt<authRole.getPrivilege().length;pcnt++) {
                                                privilegeList.add(authRole.getPrivilege(pcnt));
                                            }
                                        }
                                        // The numeric role id becomes the map key as a decimal
                                        // string, for example -1 becomes "-1", while label and
                                        // summary come from the role's info description; a role
                                        // whose info is null throws and aborts the whole
                                        // collection.
                                        Role role = new Role(new Integer(authRole.getRoleId()).toString(),
                                                             authRole.getName(),
                                                             authRole.getInfo().getLabel(),
                                                             authRole.getInfo().getSummary(),
                                                             authRole.isSystem(),
                                                             privilegeList);
                                        Trace.logInfo(TRACE_CONTEXT + "collectRoles", "Adding role to AuthorizationRoles");
                                        // addRole keys by id, so a later role with the same id
                                        // replaces an earlier one.
                                        authorizationRoles.addRole(role);
                                    } else if (oval.getClass().getName().indexOf("AuthorizationPrivilege") >= 0) {
                                        authPriv = (AuthorizationPrivilege)oval;
                                        Trace.logInfo(TRACE_CONTEXT + "collectRoles", "Processing authorization privileges");
                                        String key = authPriv.getPrivId();
                                        // Created without label or summary, which stay empty
                                        // strings until the merge below finds a matching
                                        // description; a repeated privId replaces the earlier
                                        // entry.
                                        pAuthPrivMap.put(key, new PrivilegeDescription(key,authPriv.getName(),authPriv.getPrivGroupName()));
                                    } else if (oval.getClass().getName().indexOf("ElementDescription") >= 0) {
                                        Trace.logInfo(TRACE_CONTEXT + "collectRoles", "Processing privilege descriptions");
                                        ElementDescription elemDesc = (ElementDescription) oval;
                                        String key = elemDesc.getKey();
                                        // Stored separately because descriptions may arrive before
                                        // or after the privileges they describe.
                                        pPrivDesc.put(key, new Description(key, elemDesc.getLabel(), elemDesc.getSummary()));
                                    }
                                } //forEach ElementDescription in OBJECT
                            }
                        } //forEach OBJECT
                        
                        // -----------------------------------------------------------------------------------------------------
                        // Match up the name and description keys so that they are all in one place
                        // -----------------------------------------------------------------------------------------------------
                        Iterator it = pAuthPrivMap.keySet().iterator();
                        while (it.hasNext()) {
                            String key = (String)it.next();
                            if (pPrivDesc.containsKey(key)) {
                                pAuthPrivMap.get(key).setLabel(pPrivDesc.get(key).getLabel());
                                pAuthPrivMap.get(key).setSummary(pPrivDesc.get(key).getSummary());
                            }
                        } //while iterator exists
                        
                        // The maps are declared outside the object loop, so with several returned
                        // objects each pass sets the same accumulated map again.
                        authorizationRoles.setPrivilegeMap(pAuthPrivMap);
                    }
                }
            } else {
                Trace.logInfo(TRACE_CONTEXT + "collectRoles", "No properties found retrieved!");
            }
            
            return authorizationRoles;
        } catch (Exception e) {
            Trace.logError(TRACE_CONTEXT + "collectRoles", "Failed to collect authorization roles.  Error: " + e.toString());
            // Every failure, including the null-pointer cases above, leaves the caller with this
            // single error code and the original exception text in the message.
            throw new VsiException("Authorization roles request failed. Exception: " + e.toString(), VSIConstantsInterface.VSI_AUTHORIZATION_GENERAL_FAILURE);
        }
        
    } //collectRoles
} //class VMwareAuthorization
