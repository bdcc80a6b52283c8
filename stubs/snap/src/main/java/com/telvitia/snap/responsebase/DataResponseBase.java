// Replaces the maker's com.telvitia.snap library (no registry serves it): only what this project calls.
package com.telvitia.snap.responsebase;

/**
 * A result that carries data. Copying another result takes its code and message, not its data.
 */
public class DataResponseBase<T> extends ResponseBase
{
	private T data = null;

	public DataResponseBase(int resultCode)
	{
		super(resultCode);
	}

	public DataResponseBase(int resultCode, String resultMessage)
	{
		super(resultCode, resultMessage);
	}

	public DataResponseBase(ResponseBase other)
	{
		super(other);
	}

	public T getData() { return data; }

	public void setData(T data) { this.data = data; }
}
