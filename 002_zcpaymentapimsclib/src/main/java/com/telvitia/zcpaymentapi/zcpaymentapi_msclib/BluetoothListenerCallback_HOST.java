/*
 * Bridges a Bluetooth connection to an IP host that the Bluetooth peer names in its first message.
 * ManageConnection checks that the message starts with byte 2 and carries an ATD header followed
 * by host:port, then resolves the host. It opens an IP CommIO, starts that link's receive thread
 * with a callback bound to the Bluetooth channel, and sends a length-prefixed CONNECT back over
 * Bluetooth. Finally it starts a ReceiveThread_BT_Host given both channels, and the call blocks
 * until that thread ends. Failed reads and empty messages return without logging; other failures
 * are logged.
 */
package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import android.bluetooth.BluetoothSocket;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.LogFactory;
import com.telvitia.zcpaymentapi.Device;
import com.telvitia.zcpaymentapi.commIO.CommIO;
import com.telvitia.zcpaymentapi.commIO.CommIO_BT;
import com.telvitia.zcpaymentapi.commIO.CommIO_IP;
import com.telvitia.zcpaymentapi.commIO.IBluetoothListenerCallback;
import com.telvitia.zcpaymentapi.commIO.ICommIO;

import java.net.InetAddress;

public class BluetoothListenerCallback_HOST implements IBluetoothListenerCallback
{
	/**
	 * These fields hold the state of the latest ManageConnection call and are overwritten by each
	 * new call on this instance.
	 */
	private ReceiveThreadCallback_IP receiveThreadCallbackIP = null;
	private ReceiveThread_BT_Host receiveThreadBTHost = null;
	private Device ipDevice = null;
	private CommIO_IP commIP = null;

	public void InitConnection(BluetoothSocket bluetoothSocket, String svcName)
	{
		throw new UnsupportedOperationException("InitConnection not supported.");		
	}

	public void ManageConnection(CommIO_BT newCommBT)
	{
		ResponseBase rb;
		
		ILog ifLog = LogFactory.Create("HOST", "BluetoothListenerCallback_HOST.java", "ManageConnection()");

		DataResponseBase<byte[]> rbRecv = newCommBT.RecvData();
		if (ResponseBase.EResultType.Success == rbRecv.getResultType())
		{
			byte[] innerData = rbRecv.getData();
			if ((innerData != null) && (innerData.length != 0))
			{
				// First byte is the channel descriptor; 2 marks a HOST channel
				if (2 != innerData[0])
				{
					LogFactory.safeLog(ifLog, "Invalid HOST connection attempted.", ILog.ELogType.Error, 2, "Service Name", newCommBT.getName());										
				}
				else
				{
					try 
					{
						String payload = new String(innerData, 2, innerData.length - 2, "UTF-8");
						String atd = payload.substring(1, 4);
						if (atd.compareToIgnoreCase("ATD") != 0)
							LogFactory.safeLog(ifLog, "No ATD found in header.", ILog.ELogType.Error, 2, "Service Name", newCommBT.getName());										
						else
						{
							String urlAndPort = payload.substring(4);
							// A missing ':' leaves only one piece, so reading addressPieces[1]
							// below throws and is caught by the outer catch, as is a non-numeric
							// port.
							String[] addressPieces = urlAndPort.split(":");

							String ipAddress = "";
							
							try
							{
								// Resolves a host name or literal address to its numeric form; a
								// resolution failure logs and returns before any IP link is
								// opened.
								InetAddress address = InetAddress.getByName(addressPieces[0].trim());
								ipAddress = address.getHostAddress();
							}
							catch (Exception eHost)
							{
								LogFactory.safeLogExceptionError(ifLog, eHost);
								eHost.printStackTrace();
								return;
							}

							// Launch an IP comm port to the requested host
							ipDevice = new Device();
							ipDevice.IPAddress = ipAddress;
							ipDevice.Port = Integer.parseInt(addressPieces[1]);
							ipDevice.CommType = ICommIO.ECommType.IP;
							
							DataResponseBase<ICommIO> rbCommIO = CommIO.getCommIO(ipDevice);
							if (ResponseBase.EResultType.Success == rbCommIO.getResultType())
							{
								rb = rbCommIO.getData().Connect();
								if (ResponseBase.EResultType.Success == rb.getResultType())
								{
									commIP = (CommIO_IP)rbCommIO.getData();
									receiveThreadCallbackIP = new ReceiveThreadCallback_IP(newCommBT);
									
									// Get IP recv thread going
									LogFactory.safeLog(ifLog, "Starting IP receive thread.", ILog.ELogType.Status, 5);
									commIP.StartReceiveThread(receiveThreadCallbackIP);
									
									// Waits half a second after starting the IP receive thread,
									// before CONNECT is sent over Bluetooth.
									Thread.sleep(500);
									
									rb = newCommBT.SendData(MSCHelper.addLengthHeader("CONNECT"));
									if (ResponseBase.EResultType.Success == rb.getResultType())
									{
										// Get BT recv thread going
										receiveThreadBTHost = new ReceiveThread_BT_Host(newCommBT, commIP);
										
										LogFactory.safeLog(ifLog, "Starting BT packet receive thread.", ILog.ELogType.Status, 5);
										receiveThreadBTHost.start();
										
										Thread.sleep(500);
										
										//Park here until receive thread is dead
										while (true == receiveThreadBTHost.isAlive())
										{
											try
											{
												Thread.sleep(250);
											}
											catch (InterruptedException ie)
											{
												;
											}
										}

										LogFactory.safeLog(ifLog, "BT packet receive thread done, exiting.", ILog.ELogType.Status, 5, "Service Name", newCommBT.getName());										

									}
									else
									{
										LogFactory.safeLog(ifLog, "Error sending CONNECT", ILog.ELogType.Error, 2, "Service Name", newCommBT.getName(), "ResponseBase", rb.getResultMessage());										
									}
								}
								else
								{
									LogFactory.safeLog(ifLog, "Error connecting IP", ILog.ELogType.Error, 2, "ResponseBase", rb.getResultMessage());
								}
							}
							else
							{
								LogFactory.safeLog(ifLog, "Error retrieving CommIO", ILog.ELogType.Error, 2, "ResponseBase", rbCommIO.getResultMessage());
							}
						}
					} 
					catch (Exception e) 
					{
						LogFactory.safeLogExceptionError(ifLog, e);
						e.printStackTrace();
					}
				}
			}
		}
	}
}
