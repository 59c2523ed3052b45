/*
 * Checks whether the VMware service connection held by a QueryWrapper still answers. It asks the
 * property collector for the SessionManager's properties, and logs the user, locale and times of
 * any currentSession value it gets back. The check returns true when the call and the logging
 * finish without an exception, and false otherwise.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VMwareServiceManager;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UserSession;

public class VMwareSessionCollector {

    private final static String TRACE_CONTEXT = "VSI-VMwareSessionCollector::";

    public VMwareSessionCollector() {
    }

    /**
     * Returns true whenever no exception escapes the try block, even if nothing is retrieved. Any
     * exception, including one from the remote call or a null value met while logging, is caught
     * and gives false.
     */
    public boolean isCurrentSessionActive(QueryWrapper qw) {
        boolean bRetVal = false;
        Trace.logInfo(TRACE_CONTEXT + "isCurrentSessionActive", "Determine if the connection is still active");
        try {
            // get query object
            QueryObject qo = qw.getQueryObject();
            Trace.logInfo(TRACE_CONTEXT + "isCurrentSessionActive", "Processing QueryObject: " + qo.toString());

            // get service manager
            VMwareServiceManager vmsm = (VMwareServiceManager) qw.getServiceManager();
            ServiceContent sc = vmsm.getServiceContent();

            // Selects the SessionManager properties named by the shared filter constant.
            PropertySpec propSpec = VMwareDataCollectorFilters.getSimplePropertySpec("SessionManager",
                    VMwareDataCollectorFilters.SESSION_MANAGER_FILTER);

            PropertyFilterSpec pfsSpec = new PropertyFilterSpec();
            pfsSpec.setPropSet(new PropertySpec[]{propSpec});

            // Roots the search at the session manager's own reference. Skip is false so that this
            // root object's properties are included in the result.
            pfsSpec.setObjectSet(new ObjectSpec[]{new ObjectSpec()});
            pfsSpec.getObjectSet(0).setObj(sc.getSessionManager());
            pfsSpec.getObjectSet(0).setSkip(Boolean.valueOf(false));

            // get property collector for gathering necessary details
            Trace.logInfo(TRACE_CONTEXT + "isCurrentSessionActive", "Getting Property Collector");
            ManagedObjectReference pcRef = vmsm.getServiceContent().getPropertyCollector();

            // call the VMware Web Service for the session data
            ObjectContent[] ocary = vmsm.getVimPortType().retrieveProperties(pcRef, new PropertyFilterSpec[]{pfsSpec});

            //Process object content array
            if (ocary != null) {

                ObjectContent oc = null;
                ManagedObjectReference mor = null;
                DynamicProperty[] pcary = null;
                DynamicProperty pc = null;

                for (int oci = 0; oci < ocary.length; oci++) {
                    oc = ocary[oci];
                    mor = oc.getObj();
                    pcary = oc.getPropSet();

                    // Iterate the properties for this object and log the current session details
                    if (pcary != null) {
                        for (int pci = 0; pci < pcary.length; pci++) {
                            pc = pcary[pci];
                            if (pc != null) {
                                // Array-valued properties are passed over, and only a single value
                                // named currentSession is cast and logged. A property whose value
                                // is null throws here, which makes the method return false.
                                if (!pc.getVal().getClass().isArray())
                                    if (pc.getName().equals(new String("currentSession"))) {
                                        Trace.logInfo("VSI-VMwareSessionCollector::isCurrentSessionActive()", "Processing current session info");
                                        UserSession userSession = (UserSession)pc.getVal();
                                        Trace.logInfo("VSI-VMwareSessionCollector::isCurrentSessionActive()", "UserSession.Name:" + userSession.getUserName());
                                        Trace.logInfo("VSI-VMwareSessionCollector::isCurrentSessionActive()", "UserSession.FullName:" + userSession.getFullName());
                                        Trace.logInfo("VSI-VMwareSessionCollector::isCurrentSessionActive()", "UserSession.Locale:" + userSession.getLocale());
                                        // If either session time is null, toString throws, so the
                                        // method reports false even though the remote call
                                        // succeeded.
                                        Trace.logInfo("VSI-VMwareSessionCollector::isCurrentSessionActive()", "UserSession.LastActiveTime:" + userSession.getLastActiveTime().toString());
                                        Trace.logInfo("VSI-VMwareSessionCollector::isCurrentSessionActive()", "UserSession.LoginTime:" + userSession.getLoginTime().toString());
                                    }
                            }
                        }
                    }
                    else
                        Trace.logInfo("VSI-VMwareSessionCollector::isCurrentSessionActive()", "No managed entities retrieved");
                }
            }

            // Also reached when the result array is null or empty, so true only means the query
            // completed.
            bRetVal = true;
        }
        catch (Exception vsie) {
            // Every exception is logged rather than rethrown, so callers see only the false return
            // value.
            Trace.logInfo(TRACE_CONTEXT + "isCurrentSessionActive", "Exception: " + vsie.toString());
            bRetVal = false;
        }

        return bRetVal;
    }
}
