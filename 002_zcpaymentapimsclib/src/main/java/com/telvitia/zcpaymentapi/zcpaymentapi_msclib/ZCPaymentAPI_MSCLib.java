/*
 * Payment API over Bluetooth that connects a caller to a payment device. Init takes two Bluetooth
 * comm objects from the same Device and starts an ECR listener and a HOST listener, each with its
 * own service name and UUID. Process turns a print or transaction request into an MSCRequest and
 * sends it on commECR, so it works with whatever Init has left in that field. Errors go to the
 * caller through IResultsCallback, and onConnected/onDisconnected pass connection events on to the
 * caller's IConnectedCallback, with onDisconnected also clearing commECR. shutdown stops both
 * listeners in turn.
 */
package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import android.os.Bundle;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.responsebase.ResponseBase.EResultType;
import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.ILog.ELogType;
import com.telvitia.snap.util.logging.LogFactory;
import com.telvitia.zcpaymentapi.Device;
import com.telvitia.zcpaymentapi.ERequestType;
import com.telvitia.zcpaymentapi.IPayRequestBase;
import com.telvitia.zcpaymentapi.IResultsCallback;
import com.telvitia.zcpaymentapi.IZCPaymentAPI;
import com.telvitia.zcpaymentapi.PayResultsBase;
import com.telvitia.zcpaymentapi.commIO.CommIO;
import com.telvitia.zcpaymentapi.commIO.CommIO_BT;
import com.telvitia.zcpaymentapi.commIO.ICommIO;
import com.telvitia.zcpaymentapi.commIO.ICommIO.ECommType;
import com.telvitia.zcpaymentapi.commIO.IConnectedCallback;

import java.util.UUID;

public class ZCPaymentAPI_MSCLib implements IZCPaymentAPI, IConnectedCallback
{
	/**
	 * Built with this instance, which is also the IConnectedCallback this class implements.
	 */
	private BluetoothListenerCallback_ECR ecrCallback = null;
	private BluetoothListenerCallback_HOST hostCallback = null;
	
	private IConnectedCallback ecrConnectedCallback = null;
	private IResultsCallback resultsCallback = null;

	/**
	 * The request currently being handled; each call to Process replaces it.
	 */
	private MSCRequest mscRequest = null;
	
	/**
	 * Set by Init and set to null by shutdown; commECR is also cleared by onDisconnected.
	 */
	private CommIO_BT commECR = null, commHOST = null;
	/**
	 * Only onDisconnected takes this lock.
	 */
	private Object commECRLock =  new Object ();

	private Device device = null;
	
	public ZCPaymentAPI_MSCLib (Device device, IConnectedCallback ecrConnectedCallback, IResultsCallback resultsCallback)
	{
		ecrCallback = new BluetoothListenerCallback_ECR (this);
		hostCallback = new BluetoothListenerCallback_HOST ();
		
		this.device = device;
		this.ecrConnectedCallback = ecrConnectedCallback;
		this.resultsCallback = resultsCallback;
	}
	
	/**
	 * Stops the ECR side, waits 500 ms, then stops the HOST side and waits again, ignoring
	 * interrupts. Each link has its listener stopped, is disconnected, has its receive thread
	 * stopped and is then nulled, so a later Init takes fresh objects.
	 */
	public void shutdown ()
	{
		if (null != commECR)
		{
			commECR.StopBluetoothListener ();
			commECR.Disconnect ();
			commECR.StopReceiveThread ();
			commECR = null;
		}
		
		try
		{
			Thread.sleep (500);
		}
		catch (InterruptedException e)
		{
		}
		
		if (null != commHOST)
		{
			commHOST.StopBluetoothListener ();
			commHOST.Disconnect ();
			commHOST.StopReceiveThread ();
			commHOST = null;
		}
		
		try
		{
			Thread.sleep (500);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Only failures are reported from here, through onResultsComplete; on success nothing is
	 * reported here and resultsCallback is handed to mscRequest.Send.
	 */
	public void Process (IPayRequestBase request)
	{
		DataResponseBase<MSCResults> retVal = new DataResponseBase<MSCResults> (-1);
		ILog ifLog = LogFactory.Create ("Service", "ZCPaymentAPI_MSCLib.java", "Process()");
		// A request from an earlier call is finished and is not cleaned up again here.
		mscRequest = null;
		
		if (ERequestType.Print == request.getRequestType ())
		{
			try 
			{
				boolean parsedOK = true;
				// A request that is already an MSCPrintRequest is sent as is; any other print
				// request is rebuilt from its zc_request_printLines parameter.
				if (MSCPrintRequest.class.isInstance (request))
				{
					mscRequest = (MSCPrintRequest) request;
				}
				else
				{
					mscRequest = new MSCPrintRequest ();
					String printLines = request.getRequestParam ("zc_request_printLines");
					// The parse result becomes retVal, so a parse failure both skips the send and
					// is reported at the end.
					retVal = new DataResponseBase<MSCResults> (((MSCPrintRequest)mscRequest).parsePrintLines(printLines));
					if (EResultType.Success != retVal.getResultType ())
					{
						LogFactory.safeLog (ifLog, "Error parsing print request", ELogType.Error, 2, "ResponseBase", retVal.getResultMessage ());
						parsedOK = false;
					}
				}

				if (parsedOK)
				{
					retVal = new DataResponseBase<MSCResults> (mscRequest.Send (commECR, resultsCallback));
					if (EResultType.Success != retVal.getResultType ())
						LogFactory.safeLog (ifLog, "Error sending print request", ELogType.Error, 2, "ResponseBase", retVal.getResultMessage ());
				}
			}
			catch (Exception ex)
			{
				retVal = new DataResponseBase<MSCResults> (-8, ex.getMessage ());

				LogFactory.safeLogExceptionError (ifLog, ex);
				ex.printStackTrace ();
			}
		}
		else if (ERequestType.Transaction == request.getRequestType ())
		{
			try 
			{
				// A transaction request that is not already an MSCTransactionRequest is built from
				// its type and amount parameters, passed as strings, and its reference.
				if (MSCTransactionRequest.class.isInstance (request))
					mscRequest = (MSCTransactionRequest) request;
				else
					mscRequest = new MSCTransactionRequest (request.getRequestParam ("zc_request_transaction_type"),
															request.getRequestParam ("zc_transaction_amount"),
															request.getReference ());

				retVal = new DataResponseBase<MSCResults> (mscRequest.Send (commECR, resultsCallback));
				if (EResultType.Success != retVal.getResultType ())
					LogFactory.safeLog (ifLog, "Error sending payment", ELogType.Error, 2, "ResponseBase", retVal.getResultMessage ());
			}
			catch (Exception ex)
			{
				retVal = new DataResponseBase<MSCResults> (-8, ex.getMessage ());

				LogFactory.safeLogExceptionError (ifLog, ex);
				ex.printStackTrace ();
			}
		}
		else
		{
			// Any request type other than Print or Transaction fails with -16 and mscRequest stays
			// null.
			retVal = new DataResponseBase<MSCResults> (-16, "Invalid request");
			LogFactory.safeLog (ifLog, "Invalid receipt type", ELogType.Error, 2, "Type", request.getRequestType ().toString ());
		}
		
		// On any failure, cleanup runs on the request if one was built, then the caller gets the
		// error; for example, a failed line parse leaves mscRequest set, so
		// performPostRequestTasks still runs.
		if (EResultType.Success != retVal.getResultType ())
		{
			// the request is finished when an error is encountered...
			// clean up and report the error to the caller
			if (null != mscRequest)
				mscRequest.performPostRequestTasks ();
			
			if (null != resultsCallback)
				resultsCallback.onResultsComplete (new DataResponseBase<PayResultsBase> (retVal));
		}
	}

	/**
	 * Only a device whose CommType is BT is set up; for any other device, or a null one, rb stays
	 * -1 and is reported through onInitComplete.
	 */
	public void Init (Bundle prefs)
	{
		ResponseBase rb = new ResponseBase (-1);
		
		try 
		{
			// synch operation
			if ((null != device) && (ECommType.BT == device.CommType))
			{
				// start ECR listener
				DataResponseBase<ICommIO> commIOResponse = CommIO.getCommIO (device);
				rb = new ResponseBase (commIOResponse);
				if (EResultType.Success == commIOResponse.getResultType ())
				{
					// When a link already exists, it is reset and reused, and the object just
					// returned by getCommIO is not used.
					if (null == commECR)
						commECR = (CommIO_BT)commIOResponse.getData ();
					else
					{
						commECR.Disconnect ();
						commECR.StopReceiveThread ();
					}

					// The ECR and HOST listeners are told apart by service name and UUID, compare
					// the HOST call below.
					commECR.StartBluetoothListener ("ZCPaymentAPI_MSCSvc_ECR", UUID.fromString ("44E5F847-A677-44b9-BF30-BE8C516891F8"), ecrCallback);
					try
					{
						// A 500 ms pause follows each listener start; an interrupt only cuts the
						// pause short.
						Thread.sleep (500);
					} 
					catch (InterruptedException e) 
					{
					}
				}
				
				// start HOST listener
				commIOResponse = CommIO.getCommIO (device);
				// The HOST listener is still attempted when the ECR lookup failed.
				if (EResultType.Success == commIOResponse.getResultType ())
				{
					if (null == commHOST)
						commHOST = (CommIO_BT)commIOResponse.getData ();
					else
					{
						commHOST.Disconnect ();
						commHOST.StopReceiveThread ();
					}

					commHOST.StartBluetoothListener ("ZCPaymentAPI_MSCSvc_HOST", UUID.fromString ("41C70FA6-086A-45bc-811D-E5D1309BB7D8"), hostCallback);
					try
					{
						Thread.sleep (500);
					} 
					catch (InterruptedException e) 
					{
					}
				}

				// A failed ECR lookup stays the result, else the HOST lookup decides it. Success is
				// never reported through onInitComplete.
				if (EResultType.Success == rb.getResultType ())
					rb = new ResponseBase (commIOResponse);
			}
		} 
		catch (Exception ex) 
		{
			rb = new ResponseBase (-8, ex.getMessage ());
		}
		
		// Success is never reported here; only a failed lookup or an exception reaches the caller.
		if ((EResultType.Success != rb.getResultType ()) && (null != resultsCallback))
			resultsCallback.onInitComplete (rb);
	}
	
	/**
	 * Passes the ECR connection on to the caller's callback when one was supplied.
	 */
	@Override
	public void onConnected (CommIO commIO)
	{
		if (null != ecrConnectedCallback)
			ecrConnectedCallback.onConnected (commIO);
	}

	@Override
	public void onDisconnected ()
	{
		ILog ifLog = LogFactory.Create ("Service", "ZCPaymentAPI_MSCLib.java", "ECRDisconnected()");
		
		synchronized (commECRLock)
		{
			try
			{
				// If commECR is already null, the exception is caught and logged, and the field is
				// still set to null.
				commECR.Disconnect ();
				LogFactory.safeLog (ifLog, "ECR Disconnected...commIO cleared.", ELogType.Status, 5);
			}
			catch (Exception ex)
			{
				LogFactory.safeLogExceptionError (ifLog, ex);
				ex.printStackTrace ();
			}
			commECR = null;
		}

		// The caller is told after commECR has been cleared, so a reconnect started from this
		// callback does not see the old link.
		if (null != ecrConnectedCallback)
			ecrConnectedCallback.onDisconnected ();
	}
}
