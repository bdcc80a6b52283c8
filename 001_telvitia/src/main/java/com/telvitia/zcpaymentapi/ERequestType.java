/*
 * Defines the built-in request types and a registry keyed by name that other IExtensibleEnum
 * implementations can join, so types can be looked up by name.
 */
package com.telvitia.zcpaymentapi;

import java.util.Map;
import java.util.TreeMap;

public enum ERequestType implements IExtensibleEnum { 
	
	Unknown ("Unknown",null), 
	Transaction ("Transaction",null), 
	Print ("Print",null);
	
	private final String	requestName;
	private final Object	requestValue;

	private static Map<String, IExtensibleEnum>	map	= new TreeMap<String, IExtensibleEnum>();
	
	static {
		for (IExtensibleEnum extEnum : values()) {
			map.put(extEnum.getName(), extEnum);
		}
	};

	private ERequestType(String requestName, Object requestValue) {
		this.requestName = requestName;
		this.requestValue = requestValue;
	}

	public static IExtensibleEnum getEnum(String name) {
		return map.get(name);
	};
	
	/**
	 * Registers a type only if its name is unused, so the first registration for a name wins and
	 * built-in names cannot be replaced.
	 */
	public static void addNewRequestType(IExtensibleEnum extEnum) {
		if (!map.containsKey(extEnum.getName())) {
			map.put(extEnum.getName(), extEnum);
		}
	};

	@Override
	public String getName() {
		return requestName;
	};

	@Override
	public Object getValue() {
		return requestValue;
	};
	
}
