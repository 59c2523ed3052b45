/*
 * Abstract contract for collectors that take a QueryWrapper and return either collected data or
 * device status as a QueryObject, reporting failure as VsiException.
 */
package com.valtarex.vsi.collection;

import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;

public abstract class DataCollector
{
	abstract public QueryObject collectData(QueryWrapper qw) throws VsiException;

	abstract public QueryObject getDeviceStatus(QueryWrapper qw) throws VsiException;
}
