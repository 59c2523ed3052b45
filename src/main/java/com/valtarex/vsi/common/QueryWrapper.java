/*
 * Bundles a QueryObject with the ServiceManager handling it and a list of collection topics, so
 * one argument carries all three through calls such as HyperVServiceManager.confirm and
 * loginReset. clean drops all three references, and toString tolerates the nulls this leaves.
 */
package com.valtarex.vsi.common;

import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.ArrayList;

public class QueryWrapper
{
	private QueryObject queryObject;

	private ServiceManager serviceManager;

	private ArrayList<VSIConstantsInterface.CollectionTopicsEnum> topics;

	public QueryWrapper(QueryObject _qo, ServiceManager _sm)
	{
		queryObject = _qo;
		serviceManager = _sm;
		// The topics list starts empty, not null.
		this.setTopics(new ArrayList<VSIConstantsInterface.CollectionTopicsEnum>());
	}

	public QueryObject getQueryObject()
	{
		return this.queryObject;
	}

	public ArrayList<VSIConstantsInterface.CollectionTopicsEnum> getTopics()
	{
		return this.topics;
	}
	
	public void setTopics(ArrayList<VSIConstantsInterface.CollectionTopicsEnum> topics)
	{
		// Stores the caller's list itself, so the caller's later changes show up here.
		this.topics = topics;
	}

	public ServiceManager getServiceManager()
	{
		return this.serviceManager;
	}

	public void clean()
	{
		// After clean, all three getters return null.
		this.queryObject = null;
		this.serviceManager = null;
		this.topics = null;

	}

	public String toString()
	{
		StringBuilder strBuilder = new StringBuilder();
		String srvMngrStr = "";
		if(this.topics != null)
		{
    		for ( VSIConstantsInterface.CollectionTopicsEnum i : topics )
    		{
    			// Topics are concatenated with no separator, so two topics A and B print as "AB".
    			strBuilder.append (i.toString() + "");
    		}
		}
		if (this.serviceManager != null)
		{
		    // The manager type prints as its integer value, or as an empty string when no manager
		    // is set.
		    srvMngrStr = serviceManager.getType() + "";
		}
		return "Query Object: " + this.queryObject + " - Service Manager Type: " + srvMngrStr + " - Topics: "
				+ strBuilder.toString();
	}

}
