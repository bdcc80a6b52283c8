/*
 * Runs a Bluetooth RFCOMM server on its own thread. Each round it opens an insecure server socket
 * under the given service name and UUID, blocks until one client connects, and then closes the
 * server socket. It keeps the accepted socket and passes it to the callback, then pauses one
 * second before listening again. Two locks guard the server socket and the accepted socket so that
 * disconnect() or cancel() on another thread can close them. Closing the server socket while
 * accept() is blocked makes accept() throw, which ends the loop.
 */
package com.telvitia.zcpaymentapi.commIO;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.LogFactory;

import java.util.UUID;

public class BluetoothListener extends Thread
{
	private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private IBluetoothListenerCallback listenerCallback = null;
	private final Object bluetoothServerSocketLock = new Object();
	private BluetoothServerSocket bluetoothServerSocket = null;
	private final Object bluetoothSocketLock = new Object();
	private BluetoothSocket bluetoothSocket = null;
	private String svcName = "";
	private UUID svcGuid = null;

	public BluetoothListener(String svcName, UUID svcGuid, IBluetoothListenerCallback listenerCallback)
	{
		this.svcName = svcName;
		this.svcGuid = svcGuid;
		this.listenerCallback = listenerCallback;	
	}

	public String getServiceName()
	{
		return svcName;
	}

	public void run() 
	{
		ILog ifLog = LogFactory.Create("BluetoothListener", "BluetoothListener.java", "run()");

		// Clears any sockets left from an earlier run before the first listen.
		disconnect();
		
		while (!isInterrupted())
		{
			try
			{
				// Discovery is cancelled first because an active device scan slows Bluetooth
				// connections.
				bluetoothAdapter.cancelDiscovery();
				synchronized(bluetoothServerSocketLock)
				{
					// A new server socket is needed each round because the finally block closes it
					// after every accept.
					bluetoothServerSocket = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(svcName, svcGuid);
				}
				BluetoothSocket newBluetoothSocket = bluetoothServerSocket.accept();
				
				// This closes the socket accepted in the previous round, so at most one accepted
				// connection is kept open at a time.
				disconnect();
				
				synchronized(bluetoothSocketLock)
				{
					bluetoothSocket = newBluetoothSocket;
				}
				
				LogFactory.safeLog(ifLog, "Bluetooth listener triggered.", ILog.ELogType.Status, 5, "Service Name", svcName);
			}
			catch (Exception e)
			{
				LogFactory.safeLogExceptionError(ifLog, e, "Service Name", svcName);
				disconnect();
				break;
			}
			finally
			{
				// Runs on both the success and failure paths, so the listener accepts exactly one
				// client per round.
				closeListener();
			}
			
			if (null != listenerCallback)
			{
				LogFactory.safeLog(ifLog, "Calling listener callback.", ILog.ELogType.Status, 5, "Service Name", svcName);
				listenerCallback.InitConnection(bluetoothSocket, svcName);
				LogFactory.safeLog(ifLog, "Finished listener callback.", ILog.ELogType.Status, 5, "Service Name", svcName);
			}

			// An interrupt during this pause ends the loop; an interrupt at any other point is
			// caught by the while condition.
			try { Thread.sleep(1000); } 
			catch (InterruptedException e) 
			{
				LogFactory.safeLogExceptionWarning(ifLog, e, "Service Name", svcName);
				break;
			}
		}
		
		LogFactory.safeLog(ifLog, "Thread ending.", ILog.ELogType.Status, 5, "Service Name", svcName);
	}
	
	public BluetoothSocket getSocket()
	{
		return bluetoothSocket;
	}

	/**
	 * Can be called repeatedly: nulling the field makes later calls do nothing.
	 */
	private void closeListener()
	{
		ILog ifLog = LogFactory.Create("BluetoothListener", "BluetoothListener.java", "closeListener()");
		
		synchronized(bluetoothServerSocketLock)
		{
			if (null != bluetoothServerSocket)
			{
				try 
				{
					bluetoothServerSocket.close();
					LogFactory.safeLog(ifLog, "Server socket closed.", ILog.ELogType.Status, 5, "Service Name", svcName);
				} 
				catch (Exception e) 
				{
					LogFactory.safeLogExceptionWarning(ifLog, e, "Service Name", svcName);
					e.printStackTrace();
				}
				
				bluetoothServerSocket = null;
			}
		}
	}


	/**
	 * Close errors are only logged, and the field is still cleared, so a failed close never leaves
	 * a stale socket behind.
	 */
	public void disconnect()
	{
		ILog ifLog = LogFactory.Create("BluetoothListener", "BluetoothListener.java", "disconnect()");

		closeListener();
		
		synchronized(bluetoothSocketLock)
		{
			if (null != bluetoothSocket)
			{
				try 
				{
					bluetoothSocket.close();
					LogFactory.safeLog(ifLog, "Bluetooth socket closed.", ILog.ELogType.Status, 5, "Service Name", svcName);
				} 
				catch (Exception e) 
				{
					LogFactory.safeLogExceptionWarning(ifLog, e, "Service Name", svcName);
					e.printStackTrace();
				}
				
				bluetoothSocket = null;
			}
		}
	}

	/**
	 * Does not interrupt the thread itself, but closing the server socket makes a blocked accept()
	 * fail, which stops the loop.
	 */
	public void cancel() 
	{
		disconnect();
	}
	
};
