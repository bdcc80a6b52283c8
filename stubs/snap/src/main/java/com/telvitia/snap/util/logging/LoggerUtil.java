// Replaces the maker's com.telvitia.snap library (no registry serves it): only what this project calls.
package com.telvitia.snap.util.logging;

public class LoggerUtil
{
	/** Two nulls are equal; a null and a string are not. */
	public static boolean isEqual(String first, String second, boolean ignoreCase)
	{
		if ((null == first) || (null == second))
			return first == second;
		return ignoreCase ? first.equalsIgnoreCase(second) : first.equals(second);
	}
}
