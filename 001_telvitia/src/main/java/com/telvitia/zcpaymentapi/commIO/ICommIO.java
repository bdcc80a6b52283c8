/*
 * A contract for device transports of the kinds listed in ECommType. It covers connecting, sending
 * and receiving bytes with optional timeouts, disconnecting, and running a background receive that
 * reports through IReceiveCallback. Operations return ResponseBase status objects rather than
 * throwing.
 */
package com.telvitia.zcpaymentapi.commIO;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;

public interface ICommIO
{
	public enum ECommType { NONE, IP, BT, SERIAL, URL }

	public enum EParity { None, Odd, Even };

	public ResponseBase Init();

	public ResponseBase SendData(byte[] data);

	public ResponseBase SendData(int timeOut, byte[] data);

	public DataResponseBase<byte[]> RecvData();

	public DataResponseBase<byte[]> RecvData(int timeOut);

	public ResponseBase Connect();

	public ResponseBase Connect(int timeOut);

	public ResponseBase Disconnect();

	public boolean IsConnected();

	public void StartReceiveThread(IReceiveCallback receiveCallback);

	public void StartReceiveThread(boolean oneShot, int timeOut, IReceiveCallback receiveCallback);

	public void StopReceiveThread();

	public String getName();

	public void setName(String name);
}
