/*
 * Gives a name and an associated value for enum-like request types.
 */
package com.telvitia.zcpaymentapi;

public interface IExtensibleEnum {
	
	public String getName();

	public Object getValue();
	
}
