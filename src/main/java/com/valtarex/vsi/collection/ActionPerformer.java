/*
 * Abstract contract for components that run a typed VSI operation against a QueryWrapper and can
 * be shut down.
 */
package com.valtarex.vsi.collection;

import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.externals.VSIConstantsInterface;

public abstract class ActionPerformer
{
	abstract public void shutdown();

	abstract public void doOperation(QueryWrapper qw, VSIConstantsInterface.VsiOperationType type);

}
