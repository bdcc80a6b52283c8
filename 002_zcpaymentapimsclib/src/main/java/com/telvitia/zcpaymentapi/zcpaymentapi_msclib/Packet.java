package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.responsebase.ResponseBase.EResultType;
import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.ILog.ELogType;
import com.telvitia.snap.util.logging.LogFactory;
import com.telvitia.zcpaymentapi.commIO.ICommIO;

import java.io.ByteArrayOutputStream;

/**
 * Frames MSC datagrams and runs the wake-up, send and ACK exchange with the payment device over an
 * ICommIO link.
 */
public class Packet
{
	/**
	 * Builds the frame STX, C_BLOCK, payload, ETX, LRC, EOT. Null input gives -15 and a payload over
	 * MAX_DGRAM_SIZE bytes gives -16.
	 */
	public static DataResponseBase<byte[]> Construct (byte[] bytesIn)
	{
		DataResponseBase<byte[]> retVal = new DataResponseBase<byte[]> (-1);
		ILog ifLog = LogFactory.Create ("ECR", "Packet.java", "static_Construct(bytesIn)");
		
		try
		{
			if (null == bytesIn)
				retVal = new DataResponseBase<byte[]> (-15, "Packet bytes are null");
			else if (MSCHelper.MAX_DGRAM_SIZE < bytesIn.length)
				retVal = new DataResponseBase<byte[]> (-16, "Datagram length exceeds MSC maximum allowed");
			else 
			{
	       		ByteArrayOutputStream baosLRC = new ByteArrayOutputStream ();
	       		baosLRC.write (MSCHelper.C_BLOCK);
	       		baosLRC.write (bytesIn);
	         	baosLRC.write (MSCHelper.ETX);
	           	// The LRC covers only C_BLOCK, the payload and the ETX, not the leading STX or
	           	// the trailing EOT. If calculateLRC fails, its response is returned unchanged.
	           	retVal = MSCHelper.calculateLRC (baosLRC.toByteArray ());

	           	if (EResultType.Success == retVal.getResultType ())
	           	{
	           		// Only the first byte of the LRC result goes into the frame.
	           		byte lrc = retVal.getData ()[0];
	           		
	    	       	ByteArrayOutputStream baosPacket = new ByteArrayOutputStream ();
	    	        baosPacket.write (MSCHelper.STX);
	    	        baosPacket.write (baosLRC.toByteArray ());
	    	        baosPacket.write (lrc);
	    	        baosPacket.write (MSCHelper.EOT);
	    	      
	    	        retVal = new DataResponseBase<byte[]> (0);
	    	        retVal.setData (baosPacket.toByteArray ());
	           	}
	       	}
		} 
		catch (Exception ex)
		{
			retVal = new DataResponseBase<byte[]> (-8, ex.getMessage ());
			
			LogFactory.safeLogExceptionError (ifLog, ex);
			ex.printStackTrace ();
		}

		// Code -8 was already logged in the catch block, so it is skipped here to avoid logging it
		// twice.
		if ((-8 != retVal.getResultCode ()) && (EResultType.Success != retVal.getResultType ())) 
			LogFactory.safeLog (ifLog, "Error", ELogType.Error, 2, "ResponseBase", retVal.getResultMessage ());			
		
		return (retVal);
	}
	
	/**
	 * Connects with a 30 s timeout, waits for the device to go quiet, sends bytesOut, and succeeds
	 * only if the first byte received back is ACK. Connect or wake-up failures give -800 and a
	 * missing or wrong ACK gives -700.
	 */
	public static ResponseBase Send (byte[] bytesOut, ICommIO commIO)
	{
		ResponseBase retVal = new ResponseBase (-1);
		ILog ifLog = LogFactory.Create ("ECR", "Packet.java", "static_Send(bytesOut, commIO)");

		try 
		{
			if (null == commIO)
				retVal = new ResponseBase (-15, "No communications interface provided");
			else if (null == bytesOut)
				retVal = new ResponseBase (-15, "No stream to send");
			else
			{
				// connect to COM port/server connection
				retVal = commIO.Connect (30000);
				if (EResultType.Success == retVal.getResultType ())
				{
					// "prod" the MSC into waking up...give it 5 seconds for all tries
					for (int i = 0; i < 10; i++)
					{
						// Each try sends a single ACK byte with a 500 ms timeout. A reply means the
						// device is not yet quiet, so another try follows.
						retVal = Send (commIO, 500, new byte[] {MSCHelper.ACK});
						if (EResultType.Success == retVal.getResultType ())
						{
							// Any failed receive, including a timeout, counts as silence and ends
							// the wake-up loop.
							DataResponseBase<byte[]> retValReceive = Receive (commIO, 500);
							if (EResultType.Success != retValReceive.getResultType ())
							{
								// nothing came back, so the device is quiet and ready
								retVal = new ResponseBase (0);
								break;
							}
							// the device answered, so it is not ready yet
							retVal = new ResponseBase (-1);
						}
					}

					if (EResultType.Success != retVal.getResultType ())
						retVal = new ResponseBase (-800, "Payment device not ready (timeout on SEND)");
					else
					{
						// device is ready for command...send now
						LogFactory.safeLog (ifLog, "Sending COMMAND stream...", ELogType.Status, 5);
						
						// send command to MSC...give it 5 seconds for all tries
						retVal = Send (commIO, 5000, bytesOut);
						if (EResultType.Success == retVal.getResultType ())
						{
							LogFactory.safeLog (ifLog, "COMMAND stream sent...waiting for ACK...", ELogType.Status, 5);
	
							// wait for ACK to command being sent...give it 5 seconds for all tries
							DataResponseBase<byte[]> initData = Receive (commIO, 5000);
			        		if (EResultType.Success != initData.getResultType ())
			        		{
			        			retVal = new ResponseBase (-700, "Error waiting for ACK of COMMAND stream");
			        		}
			        		else
			        		{
			        			byte[] outData = initData.getData ();
			        			// The reply may hold more than one byte, but only the first is
			        			// checked. An empty or null reply is reported as "EMPTY".
			        			if ((null == outData) || (0 == outData.length) || (MSCHelper.ACK != outData[0]))
			        			{
			        				String initDataString = "EMPTY";
			        				if ((null != outData) && (0 != outData.length))
			        					initDataString = String.valueOf (outData[0]);
			        				
			        				retVal = new ResponseBase (-700, String.format ("Expected ACK, got %s.", initDataString));
			        			}
			        			else
			        			{
			        				// Success here only confirms the ACK. The results of the
			        				// command are not read by this method.
			        				retVal = new ResponseBase (0);
			        				LogFactory.safeLog (ifLog, "ACK received.  Waiting for results...", ELogType.Status, 5);
			        			}
			        		}
						}
					}
				}
				else
					retVal = new ResponseBase (-800, "Payment device not ready (timeout on CONNECT");
			}
		} 
		catch (Exception ex)
		{
			retVal = new ResponseBase (-8, ex.getMessage ());

			LogFactory.safeLogExceptionError (ifLog, ex);
			ex.printStackTrace ();
		}

		if ((-8 != retVal.getResultCode ()) && (EResultType.Success != retVal.getResultType ()))
			LogFactory.safeLog (ifLog, "Error", ELogType.Error, 2, "ResponseBase", retVal.getResultMessage ());
		
		return (retVal);
	}

	/**
	 * Note the argument order differs from the public Send. This overload only writes raw bytes,
	 * with no connect, wake-up or ACK handling.
	 */
	private static ResponseBase Send (ICommIO commIO, int timeOutMS, byte[] bytesOut)
	{
		ResponseBase retVal = new ResponseBase (-1);
		ILog ifLog = LogFactory.Create ("ECR", "Packet.java", "static_Send(commIO, timeOutMS, bytesOut)");

		try 
		{
			if (null == commIO)
				retVal = new ResponseBase (-15, "No communications interface provided");
			else if (null == bytesOut)
				retVal = new ResponseBase (-15, "No data to send");
			else
			{
				retVal = commIO.SendData (timeOutMS, bytesOut);
			}
		} 
		catch (Exception ex)
		{
			retVal = new ResponseBase (-8, ex.getMessage ());
				
			LogFactory.safeLogExceptionError (ifLog, ex);
			ex.printStackTrace ();
		}
			
		if ((-8 != retVal.getResultCode ()) && (EResultType.Success != retVal.getResultType ())) 
			LogFactory.safeLog (ifLog, "Error", ELogType.Error, 2, "ResponseBase", retVal.getResultMessage ());

		return (retVal);
	}

	/**
	 * Used above for the probe replies and the ACK. On success, the data is passed through
	 * MSCHelper.stripHiBit before it is returned.
	 */
	public static DataResponseBase<byte[]> Receive (ICommIO commIO, int timeOutMS)
	{
		DataResponseBase<byte[]> retVal = new DataResponseBase<byte[]> (-1);
		ILog ifLog = LogFactory.Create ("ECR", "Packet.java", "static_Receive(commIO, timeOutMS)");

		try 
		{
			if (null == commIO)
				retVal = new DataResponseBase<byte[]> (-15, "No communications interface provided");
			else
			{
				retVal = commIO.RecvData (timeOutMS);
				if (EResultType.Success == retVal.getResultType ())
				{
					retVal.setData (MSCHelper.stripHiBit (retVal.getData ()));
				}
			}
		} 
		catch (Exception ex)
		{
			retVal = new DataResponseBase<byte[]> (-8, ex.getMessage ());

			LogFactory.safeLogExceptionError (ifLog, ex);
			ex.printStackTrace ();
		}
			
		if ((-8 != retVal.getResultCode ()) && (EResultType.Success != retVal.getResultType ())) 
			LogFactory.safeLog (ifLog, "Error", ELogType.Error, 2, "ResponseBase", retVal.getResultMessage ());

		return (retVal);
	}
}
