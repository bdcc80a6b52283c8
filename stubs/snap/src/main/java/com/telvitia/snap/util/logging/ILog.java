// Replaces the maker's com.telvitia.snap library (no registry serves it): only what this project calls.
package com.telvitia.snap.util.logging;

/**
 * A log bound to one place in the code, made by LogFactory.Create.
 */
public interface ILog
{
	public enum ELogType { Status, Warning, Error }

	public void log(ELogType logType, int level, String text);
}
