package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.LogFactory;
import com.telvitia.zcpaymentapi.ERequestType;
import com.telvitia.zcpaymentapi.IExtensibleEnum;
import com.telvitia.zcpaymentapi.IResultsCallback;
import com.telvitia.zcpaymentapi.PayRequestBase;
import com.telvitia.zcpaymentapi.PayResultsBase;
import com.telvitia.zcpaymentapi.commIO.ICommIO;
import com.telvitia.zcpaymentapi.commIO.IReceiveCallback;

import java.io.ByteArrayOutputStream;

/**
 * Basic class for implementation of all MSC requests
 * 
 * The MSCRequest class encapsulates general information and code for all MSC requests.
 */
public abstract class MSCRequest extends PayRequestBase implements IReceiveCallback
{
	
	
	
	/**********************************************************************************
	 * 
	 * MSC Specific Enumerations
	 * 
	 **********************************************************************************/
	public enum EMSCRequestType implements IExtensibleEnum 
	{
		Status("Status", null),
		ReceiptConfiguration("ReceiptConfiguration", null);
	
		private final String requestName;
		private final Object requestValue;
	
		/**
		 * This runs once for each constant when the enum class is first initialized. ERequestType
		 * only learns of these types after something touches EMSCRequestType.
		 */
		EMSCRequestType(String requestName, Object requestValue)
		{
			this.requestName = requestName;
			this.requestValue = requestValue;
			
			//Register this request type with the base request types
			ERequestType.addNewRequestType(this);
		}

		public String getName() { return requestName; }
		public Object getValue() { return requestValue; }
	}
	
	

	/**********************************************************************************
	 * 
	 * MSC Specific members
	 * 
	 **********************************************************************************/
	/**
	 * Sequence number for all MSC related activities
	 * 
	 * The sequence number is placed in the header of every request.  Access is synchronized on sequenceLock.
	 */
	private static Object sequenceLock = new Object();
	/**
	 * The sequence starts at 0, so the first request carries "01". After that it counts up to 99
	 * and then wraps to 0, so it always has two digits.
	 */
	private static int sequence = 0;
	public static byte[] getCurrentSequence()
	{
		byte[] retVal = null;
		synchronized(sequenceLock)
		{
			// Pads to at least two digits, so 7 becomes "07".
			retVal = String.format("%02d", sequence).getBytes();
		}
		return retVal;		
	}
	public static byte[] getNextSequence()
	{
		byte[] retVal = null;
		synchronized(sequenceLock)
		{
			//Wrap back to 0 once the sequence passes 99
			if (99 < ++sequence)
				sequence = 0;
 
			// This read happens inside the same lock as the increment, and the monitor is
			// reentrant. No other thread can advance the sequence between the two steps, so each
			// caller gets its own number.
			retVal = getCurrentSequence(); 
		}
		return retVal;		
	}
	
	
	
	/**
	 * Callback member for storing of our MSC specific callback
	 * 
	 * This allows us to use our supplied callback style but actually letting the MSC layer's pull off the
	 *  MSC layer's information and pass it on to the supplied callback
	 */
	private IResultsCallback resultsCallback = null;
	
	
	
	
	/**********************************************************************************
	 * 
	 * Basic API Methods
	 * 
	 *  This overridden method enables us to provide the absolute bare minimum of the
	 *  data needed to facilitate MSC request construction
	 * 
	 **********************************************************************************/
	public abstract DataResponseBase<byte[]> Construct();

	
	 
	/**
	 * Static construction method of abstract class.  
	 * 
	 * Builds the MSC message for a request from the request's header codes and the given fields.
	 *   
	 * @param request - Request supplying the command and response codes.
	 * @param fields - Array of fields to be transmitted to the terminal
	 * @return - A DataResponseBase<byte[]> instance on whether or not the request was correctly constructed
	 */
	@SuppressWarnings("unused")
	protected static DataResponseBase<byte[]> Construct(MSCRequest request, String[] fields)
	{
		DataResponseBase<byte[]> retVal = new DataResponseBase<byte[]>(-1);
		ILog ifLog = LogFactory.Create("ECR", "MSCRequest.java", "static_Construct(request, fields)");
		
		try
		{
			//A request object should be specified
			if (null == request)
				retVal = new DataResponseBase<byte[]>(-15, "Request is null");
			
			//At least one field must be transmitted
			else if (null == fields || 0 == fields.length)
				retVal = new DataResponseBase<byte[]>(-15, "No fields specified");
			
			//Build the request
			else
			{
				//This is the primary data construct class
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				//Add sequence header information
				baos.write(MSCRequest.getNextSequence());
				// The header is the sequence digits, then the command code, then the response
				// code, closed by the field separator FS. The sequence number is taken before these
				// writes, so a construction that fails here still uses up a number.
				baos.write(request.getCommandCode().getBytes());
				baos.write(request.getResponseCode().getBytes());
				baos.write(MSCHelper.FS);

				baos.write("Z.".getBytes());
				
				
				//Add all subsequent fields, each followed by a field separator
				for (String fld : fields)
				{
					// Every field is followed by a separator, including the last one and any empty
					// one, so the message always ends in FS. A null entry in fields throws
					// here and is returned as result -8.
					baos.write(fld.getBytes());
					baos.write(MSCHelper.FS);
				}
				
				
				//Create an array of the bytes constructed
				byte[] requestBytes = baos.toByteArray();
				retVal = new DataResponseBase<byte[]>(0);
				
				
				retVal.setData(requestBytes);

				LogFactory.safeLog(ifLog, String.format("Constructed %d bytes.", baos.size()), ILog.ELogType.Status, 5);
			}
		}
		catch (Exception e)
		{
			retVal = new DataResponseBase<byte[]>(-8, e.getMessage());
			LogFactory.safeLogExceptionError(ifLog, e);
			e.printStackTrace();
		}

		
		//Log any failure here, unless it was an exception that has already been logged.
		if (-8 != retVal.getResultCode() && ResponseBase.EResultType.Success != retVal.getResultType())
			LogFactory.safeLog(ifLog, "Error", ILog.ELogType.Error, 2, 
					"ResponseBase", retVal.getResultMessage());
		
		
		
		return retVal;
	}
	
	
	
	/**
	 * Send the MSC request to the server
	 * 
	 * This method calls the Construct method on the extending class and then sends it to the given
	 *  comm source provided.
	 * 
	 * @param commIO - Reference to an extension of ICommIO for communications with the target terminal.
	 * @param resultsCallback - IResultsCallback handler for the specified request
	 */
	@SuppressWarnings("unused")
	public ResponseBase Send(ICommIO commIO, IResultsCallback resultsCallback)
	{
		ResponseBase retVal = new ResponseBase(-1);
		ILog ifLog = LogFactory.Create("ECR", "MSCRequest.java", "Send()");
		
		try
		{
			//A communications interface is required
			if (null == commIO)
				retVal = new ResponseBase(-15, "No communications interface provided");
			
			//A results callback is required
			else if (null == resultsCallback)
				retVal = new ResponseBase(-15, "No callback for results");
			
			//Send the request
			else
			{
				//Construct the request
				DataResponseBase<byte[]> rbBytes = Construct();
				// Construct is the subclass override. If it fails, its result is passed back
				// unchanged and nothing is sent.
				if (ResponseBase.EResultType.Success != rbBytes.getResultType())
					retVal = new ResponseBase(rbBytes);
				
				else
				{
					byte[] requestBytes = rbBytes.getData();
					
					
					//Create a packet to send for the data
					rbBytes = Packet.Construct(requestBytes);
					
					if (ResponseBase.EResultType.Success != rbBytes.getResultType())
						retVal = new ResponseBase(rbBytes);
					else
					{
						byte[] packetBytes = rbBytes.getData();

						//Send the request
						retVal = Packet.Send(packetBytes, commIO);
						
						if (ResponseBase.EResultType.Success == retVal.getResultType())
						{
							// The callback is stored only after a successful send, and before the
							// receive thread starts, so onReceiveFinished can see it as soon as
							// data arrives. On any earlier failure it is never stored, and the
							// caller learns of the failure only from the return value. A second
							// Send on the same instance replaces the stored callback.
							this.resultsCallback = resultsCallback;
							// This object is passed as the receive callback, so the outcome comes
							// back through onReceiveFinished.
							commIO.StartReceiveThread(true, 180000, this);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			retVal = new ResponseBase(-8, e.getMessage());
			LogFactory.safeLogExceptionError(ifLog, e);
			e.printStackTrace();
		}

		
		//Log any failure here, unless it was an exception that has already been logged.
		if (-8 != retVal.getResultCode() && ResponseBase.EResultType.Success != retVal.getResultType())
			LogFactory.safeLog(ifLog, "Error", ILog.ELogType.Error, 2, 
					"ResponseBase", retVal.getResultMessage());
		
		
		
		return retVal;
	}
	
	
	
	
	
	

	/**********************************************************************************
	 * 
	 * ICommIO Interface Methods
	 * 
	 **********************************************************************************/
	/**
	 * Callback handler for notification that the receive task has completed.
	 * 
	 * This method is invoked by the associated ICommIO source when then process of receiving data if 
	 * finished.  It will indicate whether or not it was successful and the results returned.
	 * 
	 * @param data - DataResponseBase<byte[]> instance for the data received (or lack thereof)
	 * @param commIO - ICommIO instance on which the data exchange occurred.
	 */
	public void onReceiveFinished(DataResponseBase<byte[]> data, ICommIO commIO)
	{
		// Every path ends by running performPostRequestTasks and then handing retVal to the stored
		// callback. That includes null data, a failed receive, a parse failure and a caught
		// exception. The post tasks therefore always run before the callback sees the results.
		DataResponseBase<PayResultsBase> retVal = new DataResponseBase<PayResultsBase>(-1);
		ILog ifLog = LogFactory.Create("ECR", "MSCRequest.java", "receiveFinished()");
		
		try
		{
			//Validate data coming in.
			if (null == data)
				retVal = new DataResponseBase<PayResultsBase>(-15, "NULL data received for results parsing");
			
			else if (ResponseBase.EResultType.Success != data.getResultType())
				retVal = new DataResponseBase<PayResultsBase>(data);
			
			else
			{
				//Strip the high bit from the received bytes
				byte[] strippedDataStream = MSCHelper.stripHiBit(data.getData());
				
				
				//Parse data into the actual parameters
				retVal = MSCResults.ParseFields(strippedDataStream, this);
				

				//If we were successful... send an ACK and wait for an EOT
				if (ResponseBase.EResultType.Success == retVal.getResultType())
				{
					//Output what was received
					String strippedDataStreamLength = (null == strippedDataStream ? "NULL" : String.valueOf(strippedDataStream.length));
					LogFactory.safeLog(ifLog, "Transaction results received", ILog.ELogType.Status, 5,
							"Size", strippedDataStreamLength);

										
					//Send an ACK 
					ResponseBase rbSend = commIO.SendData(5000, new byte[] { MSCHelper.ACK });
					
					if (ResponseBase.EResultType.Success != rbSend.getResultType())
						retVal = new DataResponseBase<PayResultsBase>(rbSend);
					
					else
					{
						LogFactory.safeLog(ifLog, "Sent ACK.", ILog.ELogType.Status, 5);
						DataResponseBase<byte[]> rbReceive = commIO.RecvData(5000);
						
						//If not success... only log a warning
						if (ResponseBase.EResultType.Success != rbReceive.getResultType())
						{
							LogFactory.safeLog(ifLog, "Error waiting for EOT", ILog.ELogType.Warning, 3, 
									"ResponseBase", rbReceive.getResultMessage());
						}
						else
						{
							byte[] receivedBytes = MSCHelper.stripHiBit(rbReceive.getData());
							// Only the first byte is checked for EOT, and any later bytes
							// are ignored. A wrong or missing EOT, like a failed receive, only
							// logs a warning and leaves the parsed results in place.
							if (null == receivedBytes || 0 == receivedBytes.length || MSCHelper.EOT != receivedBytes[0])
							{
								//Only log a warning
								int receivedBytesLength = (null == receivedBytes ? 0 : receivedBytes.length);
								LogFactory.safeLog(ifLog, "Expected EOT not received", ILog.ELogType.Warning, 3, 
										"Length", String.valueOf(receivedBytesLength));
							}
							else
								LogFactory.safeLog(ifLog, "EOT Received.", ILog.ELogType.Status, 5);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			retVal = new DataResponseBase<PayResultsBase>(-8, e.getMessage());
			LogFactory.safeLogExceptionError(ifLog, e);
			e.printStackTrace();
		}
		
		
		//Log any failure here, unless it was an exception that has already been logged.
		if (-8 != retVal.getResultCode() && ResponseBase.EResultType.Success != retVal.getResultType())
			LogFactory.safeLog(ifLog, "Error", ILog.ELogType.Error, 2, 
					"ResponseBase", retVal.getResultMessage());
		
		
		
		//Allow post processing tasks to be performed, if necessary
		performPostRequestTasks();
		
		
		//Now hand the results to the supplied callback.
		if (null != resultsCallback)
			resultsCallback.onResultsComplete(retVal);		
	}
	


	
	
	
	/**
	 * Perform any needed tasks after the request has been processed
	 * 
	 * This allows the request to perform any action after the request has been received and processed
	 *  
	 * @return - A ResponseBase indicating whether or not the action(s) were successful
	 */
	public ResponseBase performPostRequestTasks()
	{
		// By default this does nothing and reports success. onReceiveFinished ignores the returned
		// value, so a failure from an override never reaches the results callback.
		return new ResponseBase(0);
	}
	
	
	
	
	/**
	 * Get the Command code for the request
	 * 
	 * This is the command code indicated in the request for the requested behavior.
	 * @return String - Command code that uniquely identifies the job to be performed.
	 */
	public abstract String getCommandCode();
	
	
	
	/**
	 * Get the Response code for the request
	 * 
	 * This is the response code indicated in the request for the response behavior.  Requests are
	 *  encapsulated based on the command code and response code.
	 * @return String - Response code that uniquely identifies the results type to be returned.
	 */
	public abstract String getResponseCode();
}
