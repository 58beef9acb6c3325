package com.cydevia.synchronizer.proxy.reqif;

import com.cydevia.synchronizer.model.IProxy;

import org.jetbrains.annotations.Nullable;

/**
 * ReqIf proxy.
 *
 */
public interface IReqIfProxy extends IProxy {

	/**
	 * @return name of the specification or null if the proxy is not attached to some specific specification
	 */
	@Nullable String getSpecificationName();

}
