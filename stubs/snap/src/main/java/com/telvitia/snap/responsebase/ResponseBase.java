// Replaces the maker's com.telvitia.snap library (no registry serves it): only what this project calls.
package com.telvitia.snap.responsebase;

/**
 * Result of an operation: a code, 0 for success, and a message.
 */
public class ResponseBase
{
	public enum EResultType { Success, Error }

	private final int resultCode;
	private final String resultMessage;

	public ResponseBase(int resultCode)
	{
		this(resultCode, "");
	}

	public ResponseBase(int resultCode, String resultMessage)
	{
		this.resultCode = resultCode;
		this.resultMessage = resultMessage;
	}

	/** Copies the code and message of another result. */
	public ResponseBase(ResponseBase other)
	{
		this(other.resultCode, other.resultMessage);
	}

	public int getResultCode() { return resultCode; }

	public String getResultMessage() { return resultMessage; }

	/** No constructor here takes an exception, so there is none to return. */
	public Exception getResultException() { return null; }

	public EResultType getResultType()
	{
		return (0 == resultCode) ? EResultType.Success : EResultType.Error;
	}
}
