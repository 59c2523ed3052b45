package com.valtarex.vsi.authorization;

import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;

/**
 * A class to define Authorization for a virtualization device or environment
 */
public abstract class Authorization {
    
    /**
     * Collect the information about authorization roles
     * @param qw wrapper containing the necessary information (service manager, socket manager,
     * credentials and device information) to perform the query
     * @return object containing all of the relevant authorization roles.
     * @throws VsiException
     */
    public abstract AuthorizationRoles collectRoles(QueryWrapper qw) throws VsiException;
    
}
