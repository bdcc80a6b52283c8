/*
 * Thread that relays length-prefixed packets from a Bluetooth link to an IP link. Each pass reads
 * a 2-byte length from commBT with timeout -1, converts it with MSCHelper.bytesToShort, reads that
 * many bytes with a 5000 ms timeout and sends them unchanged over commIP. A payload of exactly
 * "ATH", in any case, disconnects both links and ends the thread with success instead of being
 * forwarded. Any failed read or send ends the loop, after which commBT is disconnected; the
 * outcome is only logged.
 */
package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.responsebase.ResponseBase.EResultType;
import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.ILog.ELogType;
import com.telvitia.snap.util.logging.LogFactory;
import com.telvitia.zcpaymentapi.commIO.CommIO_BT;
import com.telvitia.zcpaymentapi.commIO.CommIO_IP;

public class ReceiveThread_BT_Host extends Thread
{
	/**
	 * Source of incoming packets; it is disconnected whenever the loop ends without an exception.
	 */
	private CommIO_BT commBT = null;
	/**
	 * Destination of each forwarded packet; it is disconnected only on a hang-up.
	 */
	private CommIO_IP commIP = null;
	
	public ReceiveThread_BT_Host (CommIO_BT commBT, CommIO_IP commIP)
	{
		this.commBT = commBT;
		this.commIP = commIP;
	}
	
	@Override
	public void run ()
	{
		ResponseBase retVal = new ResponseBase (-1);
		ILog ifLog = LogFactory.Create ("HOST", "ReceiveThread_BT_Host.java", "run()");
		
		try
		{
			byte[] data = null;
			while (true)
			{
				// Either link being null ends the thread with -15 before any read.
				if ((null == commBT) || (null == commIP))
				{
					retVal = new ResponseBase (-15, "BT or IP communication not specified");
					break;
				}
				else
				{
					// receive 2 bytes giving the length of the packet coming in
					DataResponseBase<byte[]> rb = commBT.RecvDataWithTimeout (-1, 2);
					if (EResultType.Success != rb.getResultType ())
					{
						retVal = new ResponseBase (rb);
						break;
					}
					else
					{
						// create a short from the 2 length bytes
						short packetSize = MSCHelper.bytesToShort (rb.getData ());
						// A zero or negative length skips the body read and waits for the next
						// 2-byte header.
						if (packetSize <= 0) continue;
						
						// grab packetSize bytes from stream...this will be our packet we send over IP
						rb = commBT.RecvDataWithTimeout (5000, packetSize);
						if (EResultType.Success != rb.getResultType ())
						{
							retVal = new ResponseBase (rb);
							break;
						}
						else
						{
							data = rb.getData ();
							// An empty body is skipped and nothing is sent over IP.
							if (data.length <= 0) continue;
						}
					}
				}
				
				try
				{
					boolean isHangUp = false;
					try 
					{
						// The whole payload must equal "ATH" ignoring case, so "ath" hangs up but
						// "ATH" followed by a carriage return is forwarded like any other packet.
						String dataString = new String (data);
						isHangUp = (0 == dataString.compareToIgnoreCase ("ATH")); 
					} 
					catch (Exception ex) 
					{
						LogFactory.safeLog (ifLog, "Error determining if ATH received.", ELogType.Warning, 3, "Exception", ex.getMessage ());
						ex.printStackTrace ();
					}
					
					// The hang-up packet itself is never forwarded to the IP side.
					if (isHangUp)
					{
						// ATH received on the input stream means the
						// connections should be closed on our side too
						LogFactory.safeLog (ifLog, "Hanging up.", ELogType.Status, 5);
						
						// disconnect both BT serial and IP connections
						commBT.Disconnect ();
						commIP.Disconnect ();
						
						retVal = new ResponseBase (0);
						break;
					}
				}
				catch (Exception ex)
				{
					LogFactory.safeLog (ifLog, "Exception in ATH handling - %s.", ELogType.Error, 1, "Exception", ex.getMessage ());
					ex.printStackTrace ();
				}
					
				// The -1 timeout is passed as is; a failed send copies its result and ends the
				// loop.
				ResponseBase rbSend = commIP.SendData (-1, data);
				if (EResultType.Success != rbSend.getResultType ())
				{
					retVal = new ResponseBase (rbSend);
					break;
				}
			}
			
			// Reached after every break; on a hang-up commBT was already disconnected above, so
			// Disconnect runs on it twice.
			commBT.Disconnect ();  
		} 
		catch (Exception ex)
		{
			retVal = new ResponseBase (-8, ex.getMessage ());
			
			LogFactory.safeLogExceptionError (ifLog, ex);
			ex.printStackTrace ();
		}
		
		if ((-8 != retVal.getResultCode ()) && (EResultType.Success != retVal.getResultType ())) 
			LogFactory.safeLog (ifLog, "Error", ELogType.Error, 2, "ResponseBase", retVal.getResultMessage ());
	}
}
