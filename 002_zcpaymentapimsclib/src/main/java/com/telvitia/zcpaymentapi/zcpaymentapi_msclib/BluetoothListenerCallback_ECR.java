/*
 * Validates a newly accepted Bluetooth connection as an ECR channel and, if it is valid, hands it
 * to the connected callback given at construction. ManageConnection reads one message from the
 * channel. A failed read, an empty message or a first byte other than 1 is only logged, and the
 * channel is not passed on. InitConnection is not supported and always throws.
 */
package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import android.bluetooth.BluetoothSocket;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.LogFactory;
import com.telvitia.zcpaymentapi.commIO.CommIO_BT;
import com.telvitia.zcpaymentapi.commIO.IBluetoothListenerCallback;
import com.telvitia.zcpaymentapi.commIO.IConnectedCallback;

public class BluetoothListenerCallback_ECR implements IBluetoothListenerCallback
{
	/**
	 * Receives each validated channel; when it is null, valid connections are still checked but
	 * nobody is notified.
	 */
	private IConnectedCallback ecrConnectedCallback = null;

	public BluetoothListenerCallback_ECR(IConnectedCallback ecrCallback)
	{
		ecrConnectedCallback = ecrCallback;
	}

	public void InitConnection(BluetoothSocket bluetoothSocket, String svcName)
	{
		throw new UnsupportedOperationException("InitConnection not supported.");		
	}

	public void ManageConnection(CommIO_BT newCommBT)
	{		
		ILog ifLog = LogFactory.Create("ECR", "BluetoothListenerCallback_ECR.java", "ManageConnection()");

		// This first message is consumed here; only the channel, not its data, is passed to the
		// callback.
		DataResponseBase<byte[]> rb = newCommBT.RecvData();
		if (ResponseBase.EResultType.Success != rb.getResultType())
		{
			LogFactory.safeLog(ifLog, "Error on channel check.", ILog.ELogType.Error, 2, "Service Name", newCommBT.getName(), "ResponseBase", rb.getResultMessage());
		}
		else
		{
			byte[] innerData = rb.getData();
			if ((innerData == null) || (innerData.length == 0))
			{
				LogFactory.safeLog(ifLog, "No data received.", ILog.ELogType.Error, 2, "Service Name", newCommBT.getName());						
			}
			else
			{
				// First byte is the channel descriptor; 1 marks an ECR channel
				if (1 != innerData[0])
				{
					LogFactory.safeLog(ifLog, "Invalid ECR connection attempted.", ILog.ELogType.Error, 2, "Service Name", newCommBT.getName());						
				}
				else
				{
					if (this.ecrConnectedCallback != null)
						this.ecrConnectedCallback.onConnected(newCommBT);
				}
			}
		}
	}

}
