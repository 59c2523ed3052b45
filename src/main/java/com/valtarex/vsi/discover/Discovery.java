/*
 * Declares the single discovery entry point that turns a query into a virtual object tree.
 */
package com.valtarex.vsi.discover;

import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VirtualObject;
import com.valtarex.vsi.common.VsiException;

public abstract class Discovery
{
	abstract public VirtualObject discover(QueryWrapper qw)
		throws VsiException;
}
