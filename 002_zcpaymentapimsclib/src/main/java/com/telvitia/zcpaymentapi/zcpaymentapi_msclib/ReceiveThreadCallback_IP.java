/*
 * Forwards bytes from a finished receive on some ICommIO to the Bluetooth link given at
 * construction, passing them first through MSCHelper.addLengthHeader. A null or failed receive
 * result, a failed send or an exception is only logged, because onReceiveFinished returns nothing,
 * and an empty payload counts as success with nothing sent.
 */
package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.responsebase.ResponseBase.EResultType;
import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.ILog.ELogType;
import com.telvitia.snap.util.logging.LogFactory;
import com.telvitia.zcpaymentapi.commIO.CommIO_BT;
import com.telvitia.zcpaymentapi.commIO.ICommIO;
import com.telvitia.zcpaymentapi.commIO.IReceiveCallback;

public class ReceiveThreadCallback_IP implements IReceiveCallback 
{ 
	/**
	 * The Bluetooth link that each non-empty received payload is written to; it is set once, by
	 * the constructor.
	 */
	private CommIO_BT commBT = null;
	
	public ReceiveThreadCallback_IP (CommIO_BT commBT)
	{
		this.commBT = commBT;  
	}
	
	@Override
	public void onReceiveFinished (DataResponseBase<byte[]> data, ICommIO commIO)
	{
		ResponseBase retVal = new ResponseBase (-1);
		ILog ifLog = LogFactory.Create ("HOST", "ReceiveThreadCallback_IP.java", "receiveFinished()");
		
		try
		{
			if (null == data)
				retVal = new ResponseBase (-15, "No DataResponseBase provided.");
			else if (EResultType.Success != data.getResultType ())
				retVal = new ResponseBase (data);
			else
			{
				byte[] recvData = data.getData ();
				// A zero-length payload is skipped rather than sent as a header with no body.
				if (recvData.length > 0)
				{
					ResponseBase rbSend = commBT.SendData (-1, MSCHelper.addLengthHeader (recvData));
					if (EResultType.Success != rbSend.getResultType ())
					{
						retVal = new ResponseBase (rbSend);
					}
					else
					{
						retVal = new ResponseBase (0);
					}
				}
				else
					retVal = new ResponseBase (0);
			}
		}
		catch (Exception ex)
		{
			retVal = new ResponseBase (-8, ex.getMessage ());
			LogFactory.safeLogExceptionError (ifLog, ex);
		}

		// Code -8 was already logged by safeLogExceptionError in the catch, so it is not logged a
		// second time.
		if ((-8 != retVal.getResultCode ()) && (EResultType.Success != retVal.getResultType ())) 
			LogFactory.safeLog (ifLog, "Error", ELogType.Error, 2, "ResponseBase", retVal.getResultMessage ());
	}
}
