/*
 * Describes a payment request as a request type plus string parameters, one of which holds its
 * reference.
 */
package com.telvitia.zcpaymentapi;

import java.util.Map;

public interface IPayRequestBase {
	
	public IExtensibleEnum getRequestType();
	
	public String getReference();
	
	public void addRequestParam(String paramName, String paramValue);
	
	public String getRequestParam(String paramName);
	
	public Map<String, String> getRequestParams();

}
