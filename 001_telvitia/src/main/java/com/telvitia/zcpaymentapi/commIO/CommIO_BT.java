/*
 * Bluetooth RFCOMM channel to a single device, built in one of two ways. Connect() can open an
 * outgoing insecure socket to the device's BTAddress. Alternatively, a BluetoothListener can
 * accept an incoming socket, pass it in through InitConnection and forward this object to the
 * user's callback. The blocking steps (connecting, writing and waiting for data) each run on a
 * short-lived helper thread joined with a timeout. A timeout returns -14 instead of hanging the
 * caller. Every send, receive and connection check reads the single bluetoothSocket field.
 */
package com.telvitia.zcpaymentapi.commIO;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.LogFactory;
import com.telvitia.zcpaymentapi.Device;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class CommIO_BT extends CommIO implements IBluetoothListenerCallback
{
	/**
	 * Holds the user's callback; the listener itself is given this object, so incoming sockets
	 * pass through InitConnection first.
	 */
	private IBluetoothListenerCallback listenerCallback = null;
	private BluetoothListener bluetoothListener = null;
	private BluetoothSocket bluetoothSocket = null;

	public CommIO_BT(Device deviceInfo)
	{
		super(deviceInfo);
		Init();
	}

	@Override
	public ResponseBase Init()
	{
		ResponseBase rb = new ResponseBase(-1);

		try
		{
			rb = new ResponseBase(0);
		}
		catch (Exception ex)
		{
			rb = new ResponseBase(-8, ex.getMessage());
		}

		return rb;
	}

	/**
	 * Uses available() as a probe. Any exception, including the one raised when bluetoothSocket is
	 * null, is reported as not connected.
	 */
	@Override
	public boolean IsConnected()
	{
		boolean retVal = false;

		try
		{
			bluetoothSocket.getInputStream().available();
			retVal = true;
		}
		catch (Exception ex)
		{
			retVal = false;
		}

		return retVal;
	}

	public ResponseBase SendData(final byte[] data)
	{
		// The default send timeout is 10000 ms.
		return SendData(10000, data);
	}

	@Override
	public ResponseBase SendData(int timeOut, final byte[] data)
	{
		ResponseBase rb = new ResponseBase(-1);
		ILog ifLog = LogFactory.Create("CommIO_BT", "CommIO_BT.java", "SendData()");

		// Sends connect on demand, using Connect()'s default 10000 ms timeout rather than the send
		// timeout.
		if (!IsConnected())
		{
			rb = Connect();
			if (ResponseBase.EResultType.Success != rb.getResultType())
			{
				LogFactory.safeLog(ifLog, "Error connecting", ILog.ELogType.Error, 2, "Service Name", getName(), "ResponseBase", rb.getResultMessage());
				return rb;
			}
		}

		class ResponseRunnable implements Runnable 
		{
			public ResponseBase rb = new ResponseBase(-1); 
			public void run()
			{
				ILog ifLog = LogFactory.Create("CommIO_BT", "CommIO_BT.java", "SendData/ResponseRunnable.run()");

				try
				{
					int bytesWritten = 0;
					// Writes in chunks of up to 1024 bytes with a 100 ms pause after each. For
					// example, 2500 bytes go out as 1024, 1024 and 452. An empty array skips the
					// loop and succeeds with 0 bytes sent.
					while (bytesWritten < data.length)
					{
						int bytesToWrite = Math.min(1024, data.length - bytesWritten);
						bluetoothSocket.getOutputStream().write(data, bytesWritten, bytesToWrite);
						bytesWritten += bytesToWrite;
						Thread.sleep(100);	// Short pause between 1024-byte chunks.
					}
					
					LogFactory.safeLog(ifLog, String.format("Sent %d bytes.", bytesWritten), ILog.ELogType.Status, 5, "Service Name", getName());
					rb = new ResponseBase(0);
				}
				catch (Exception ex)
				{
					rb = new ResponseBase(-8, ex.getMessage());
					LogFactory.safeLogExceptionError(ifLog, ex, "Service Name", getName());
				}
			}
		};

		ResponseRunnable responseRunnable = new ResponseRunnable();
		Thread writeThread = new Thread(responseRunnable);
		writeThread.start();
		try 
		{ 
			// A timeout of -1 waits with no limit; join(0) also waits with no limit in Java.
			if (-1 != timeOut)
				writeThread.join(timeOut); 
			else
				writeThread.join();
		} 
		catch (InterruptedException e) 
		{ 
		}

		// The interrupt wakes the helper from its pause. Chunks already written have still been
		// sent.
		if (writeThread.isAlive())
		{
			LogFactory.safeLog(ifLog, "Interrupting send.", ILog.ELogType.Warning, 4, "Service Name", getName());
			writeThread.interrupt();
			rb = new ResponseBase(-14);
		}
		else
			rb = responseRunnable.rb;

		return rb;
	}

	@Override
	public DataResponseBase<byte []> RecvData()
	{
		// Waits up to 10000 ms for the first byte, then reads whatever arrives (-1 means no fixed
		// length).
		return RecvDataWithTimeout(10000, -1);
	}

	@Override
	public DataResponseBase<byte []> RecvData(int timeOut)
	{
		return RecvDataWithTimeout(timeOut, -1);
	}

	@Override
	public ResponseBase Connect() 
	{
		return Connect(10000);
	}

	@Override
	public ResponseBase Connect(int timeOut) 
	{
		ResponseBase rb = new ResponseBase(-1);
		ILog ifLog = LogFactory.Create("CommIO_BT", "CommIO_BT.java", "Connect()");

		if (IsConnected())
			rb = new ResponseBase(0);
		else
		{
			try
			{
				// Closes any stale socket first; when the field is null the call throws, and the
				// exception is ignored.
				bluetoothSocket.close();
			}
			catch (Exception ex)
			{
			}

			// Clearing the field keeps IsConnected() false while the attempt is in progress.
			bluetoothSocket = null;

			class ResponseRunnable implements Runnable 
			{
				private Device device = null;
				/**
				 * The new socket stays in the runnable and is copied to the field only on success,
				 * so the timeout path can close it.
				 */
				public BluetoothSocket bluetoothSocket = null;
				public ResponseBase rb = new ResponseBase(-1); 

				public ResponseRunnable(Device device)
				{
					this.device = device;
				}

				public void run(){
					ILog ifLog = LogFactory.Create("CommIO_BT", "CommIO_BT.java", "Connect/ResponseRunnable.run()");

					try
					{
						BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.BTAddress);
						// Uses a fixed service UUID. An unparseable BTAddress makes
						// getRemoteDevice throw, which yields -8.
						bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00000003-0000-1000-8000-00805f9b34fb"));
						bluetoothSocket.connect();
						rb = new ResponseBase(0);
					}
					catch (Exception ex)
					{
						rb = new ResponseBase(-8, ex.getMessage());
						LogFactory.safeLogExceptionError(ifLog, ex, "Service Name", getName());
					}
				}
			};

			ResponseRunnable responseRunnable = new ResponseRunnable(getDeviceInfo());
			Thread connectThread = new Thread(responseRunnable);
			connectThread.start();
			
			// A timeout of -1 maps to join(0), which waits with no limit.
			try { connectThread.join((-1 == timeOut) ? 0 : timeOut); } 
			catch (InterruptedException e) { e.printStackTrace(); }

			if (connectThread.isAlive())
			{
				connectThread.interrupt();
				// Closing the socket aborts the blocking connect(). If the timeout fires before
				// the socket exists, the close throws on null and is only logged.
				try { responseRunnable.bluetoothSocket.close(); } 
				catch (Exception e) 
				{
					LogFactory.safeLogExceptionWarning(ifLog, e, "Service Name", getName());
					e.printStackTrace();
				}
				
				rb = new ResponseBase(-14);
				LogFactory.safeLog(ifLog, "Timed out.", ILog.ELogType.Warning, 4, "Service Name", getName());
			}
			else
			{
				rb = responseRunnable.rb;
				// On failure the field stays null, so the next send tries Connect() again.
				if (ResponseBase.EResultType.Success == rb.getResultType())
					bluetoothSocket = responseRunnable.bluetoothSocket;
			}
		}

		return rb;
	}

	@Override
	public ResponseBase Disconnect()
	{
		ResponseBase rb = new ResponseBase(-1);
		ILog ifLog = LogFactory.Create("CommIO_BT", "CommIO_BT.java", "Disconnect()");

		LogFactory.safeLog(ifLog, "Disconnecting...", ILog.ELogType.Status, 5, "Service Name", getName());

		// A close error still returns -8, but the field is cleared either way. The listener, if
		// any, is left running.
		if (null == bluetoothSocket)
			rb = new ResponseBase(0);
		else
		{
			try
			{
				bluetoothSocket.close();
				rb = new ResponseBase(0);
			}
			catch (Exception ex)
			{
				rb = new ResponseBase(-8, ex.getMessage());
				LogFactory.safeLogExceptionError(ifLog, ex, "Service Name", getName());
				ex.printStackTrace();
			}
			
			bluetoothSocket = null;
		}

		return rb;
	}

	/**
	 * The user callback is stored before the listener starts, so InitConnection can already see it
	 * when the first client connects.
	 */
	public void StartBluetoothListener(String svcName, UUID svcGuid, IBluetoothListenerCallback listenerCallback)
	{
		ILog ifLog = LogFactory.Create("CommIO_BT", "CommIO_BT.java", "StartBluetoothListener()");
		LogFactory.safeLog(ifLog, "Starting listener.", ILog.ELogType.Status, 5, "Service Name", svcName);
		StopBluetoothListener();
		this.listenerCallback = listenerCallback;
		bluetoothListener = new BluetoothListener(svcName, svcGuid, this);
		bluetoothListener.start();
	}

	public void StopBluetoothListener()
	{
		ILog ifLog = LogFactory.Create("CommIO_BT", "CommIO_BT.java", "StopBluetoothListener()");

		try
		{
			if (null != bluetoothListener)
			{
				LogFactory.safeLog(ifLog, "Listener already started.  Disconnecting...", ILog.ELogType.Status, 5, "Service Name", bluetoothListener.getServiceName());

				// Interrupting alone would not unblock accept(); disconnect() closes the server
				// socket so the listener thread can exit.
				bluetoothListener.interrupt();
				bluetoothListener.disconnect();

				// Polls every 100 ms until the listener thread ends. If that thread is still
				// inside the user's callback, this loop waits for the callback to return.
				while (bluetoothListener.isAlive())
				{
					try { Thread.sleep(100); }
					catch (InterruptedException e) { }
				}
				bluetoothListener = null;
			}
		}
		catch (Exception ex)
		{
			LogFactory.safeLogExceptionError(ifLog, ex);
		}
	}

	/**
	 * Runs on the listener thread. It adopts the accepted socket and renames this channel after
	 * the service before handing it to the user.
	 */
	@Override
	public void InitConnection(BluetoothSocket bluetoothSocket, String svcName)
	{
		this.bluetoothSocket = bluetoothSocket;
		setName(svcName);
		if (null != listenerCallback)
			listenerCallback.ManageConnection(this);
	}

	/**
	 * This object only ever acts as the listener's InitConnection target, so a ManageConnection
	 * call here is rejected.
	 */
	@Override
	public void ManageConnection(CommIO_BT commBT)
	{
		ILog ifLog = LogFactory.Create("CommIO_BT", "CommIO_BT.java", "ManageConnection()");
		LogFactory.safeLog(ifLog, "Illegal call to ManageConnection().", ILog.ELogType.Error, 1);
		throw new UnsupportedOperationException("ManageConnection not supported.");
	}

	/**
	 * The timeout applies only to waiting for the first byte. With bytesToRead of -1, reading
	 * stops once available() is 0 after a 100 ms pause. Otherwise reading continues until exactly
	 * that many bytes arrive. For example, 3000 bytes are read as 2048 and then min(2048, 952) =
	 * 952.
	 */
	public DataResponseBase<byte []> RecvDataWithTimeout(int timeOut, int bytesToRead)
	{
		DataResponseBase<byte []> rb = new DataResponseBase<byte []>(-1);
		ILog ifLog = LogFactory.Create("CommIO_BT", "CommIO_BT.java", "RecvDataWithTimeout()");

		if (!WaitForAvailableData(timeOut))
			rb = new DataResponseBase<byte []>(-14);
		else
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte data[] = new byte [2048];

			try
			{
				do
				{
					int readSize = (-1 == bytesToRead) ? data.length : Math.min(data.length, bytesToRead - baos.size());
					
					int bytesRead = bluetoothSocket.getInputStream().read(data, 0, readSize);
					if (-1 ==  bytesRead)
						break;

					baos.write(data, 0, bytesRead);

					// The pause gives the sender time to deliver more bytes before available()
					// decides whether the message is complete.
					Thread.sleep(100);
				} 
				while ((-1 == bytesToRead) ? (bluetoothSocket.getInputStream().available() > 0) : (baos.size() < bytesToRead));

				rb = new DataResponseBase<byte []>(0);
				LogFactory.safeLog(ifLog, String.format("Read %d bytes.", baos.size()), ILog.ELogType.Status, 5, "Service Name", getName());
				// When nothing was read, the result is still 0 but its data is never set.
				if (0 < baos.size())
					rb.setData(baos.toByteArray());
			}
			catch (Exception ex)
			{
				rb = new DataResponseBase<byte []>(-8, ex.getMessage());
				LogFactory.safeLogExceptionError(ifLog, ex, "Service Name", getName());
				ex.printStackTrace();
			}
		}

		return rb;
	}

	/**
	 * Polls available() every 100 ms on a helper thread. It returns false on timeout, and also
	 * when polling throws (for example on a null socket), because available then stays false.
	 */
	private boolean WaitForAvailableData(int timeOut)
	{
		boolean retVal = false;

		class ReadRunnable implements Runnable 
		{
			public boolean available = false;

			public void run(){
				ILog ifLog = LogFactory.Create("CommIO_BT", "CommIO_BT.java", "WaitForAvailableData/ReadRunnable.run()");

				try
				{
					while (true)
					{
						if (bluetoothSocket.getInputStream().available() > 0)
						{
							available = true;
							break;
						}

						Thread.sleep(100);
					}
				}
				catch (Exception ex)
				{
					LogFactory.safeLogExceptionWarning(ifLog, ex, "Service Name", getName());
					ex.printStackTrace();
				}
			}
		};

		ReadRunnable readRunnable = new ReadRunnable(); 
		Thread readThread = new Thread(readRunnable);
		readThread.start();

		try 
		{ 
			if (-1 == timeOut)
				readThread.join();
			else
				readThread.join(timeOut); 
		} 
		catch (InterruptedException e) { Thread.currentThread().interrupt(); }

		// The interrupt stops the helper at its next sleep so it does not keep polling after the
		// caller has given up.
		if (readThread.isAlive())
			readThread.interrupt();
		else
			retVal = readRunnable.available;

		return retVal;
	}
}
