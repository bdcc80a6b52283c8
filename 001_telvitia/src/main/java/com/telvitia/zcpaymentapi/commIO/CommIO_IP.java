/*
 * A TCP client transport that sends raw bytes to a device and reads its replies, returning status
 * codes instead of throwing. The constructor runs Init, which builds the device's socket address
 * from its IPAddress and Port. SendData and RecvData each call Connect first. Connect keeps the
 * open socket or replaces it with a new one. The socket in clientSock is the only state shared
 * across calls; Disconnect closes it but leaves the reference in place.
 */
package com.telvitia.zcpaymentapi.commIO;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.util.logging.ILog;
import com.telvitia.snap.util.logging.LogFactory;
import com.telvitia.zcpaymentapi.Device;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.TimeoutException;

public class CommIO_IP extends CommIO
{
	/**
	 * Set by Init and reused for every new socket that Connect opens, so it must be set before the
	 * first Connect.
	 */
	private SocketAddress socketAddress 	= null;
	/**
	 * Stays null until the first Connect. After Disconnect it still holds the closed socket, which
	 * is why checks also test isClosed.
	 */
	private Socket clientSock 				= null;

	public CommIO_IP(Device deviceInfo)
	{
		super(deviceInfo);

		Init();
	}

	@Override
	public ResponseBase Init()
	{
		this.socketAddress = new InetSocketAddress(getDeviceInfo().IPAddress, getDeviceInfo().Port);

		return new ResponseBase(0);
	}

	@Override
	public boolean IsConnected()
	{
		boolean retVal = false;

		if(null != clientSock)
		{
			try
			{
				// isConnected stays true even after the socket is closed, so isClosed is also
				// needed to report a live link.
				retVal = clientSock.isConnected() && !clientSock.isClosed();
			}
			catch (Exception ex)
			{
				retVal = false;
			}
		}

		return retVal;
	}

	@Override
	public ResponseBase SendData(byte[] data)
	{
		return SendData(10000, data);
	}

	@Override
	public ResponseBase SendData(int timeOut, byte[] data)
	{
		ResponseBase rb = new ResponseBase(-1);

		ILog ifLog = LogFactory.Create("CommIO_IP", "CommIO_IP.java", "SendData()");

		try
		{
			// Connect opens a socket on demand. If it fails, its error response is returned and
			// nothing is written.
			rb = Connect();

			if(ResponseBase.EResultType.Success == rb.getResultType())
			{
				clientSock.getOutputStream().write(data);
				LogFactory.safeLog(ifLog, String.format("Sent %d bytes.", data.length), ILog.ELogType.Status, 5,
				                   "Service Name", getName());
				rb = new ResponseBase(0);
			}
		}
		catch (Exception ex)
		{
			// Failures return code -8 with the exception message instead of throwing to the
			// caller. The socket is closed, so the next call connects again.
			rb = new ResponseBase(-8, ex.getMessage());
			Disconnect();
			LogFactory.safeLogExceptionError(ifLog, ex, "Service Name", getName());
			ex.printStackTrace();
		}

		return rb;
	}

	@Override
	public DataResponseBase<byte[]> RecvData()
	{
		return RecvData(10000);
	}

	@Override
	public DataResponseBase<byte[]> RecvData(int timeOut)
	{
		ByteArrayOutputStream baos 				= new ByteArrayOutputStream();
		DataResponseBase<byte[]> rb 			= new DataResponseBase<>(-1);
		boolean timedOutWithData				= false;
		// Reads happen in chunks of up to 4096 bytes that are collected in baos. For example, 6000
		// waiting bytes are read as 4096 and then 1904 in a second pass.
		byte[] data 							= new byte[4096];
		ILog ifLog 								= LogFactory.Create("CommIO_IP", "CommIO_IP.java", "RecvData()");
		int bytesRead                           = 0;

		try
		{
			rb = new DataResponseBase<>(Connect());

			if(ResponseBase.EResultType.Success == rb.getResultType())
			{
				// Each pass waits for data and reads one chunk. The loop repeats only while more
				// bytes are already waiting, so a reply that arrives in several separate bursts
				// may come back in pieces.
				do
				{
					timedOutWithData = false;

					long startTime = System.currentTimeMillis();

					// Polls available() every 100 ms instead of blocking in read, so the timeout
					// is measured here rather than by the socket.
					while(0 >= clientSock.getInputStream().available())
					{
						int timeLapsed = (int)(System.currentTimeMillis() - startTime);

						// A timeout of -1 waits indefinitely
						if((-1 != timeOut) && (timeLapsed >= timeOut))
						{
							// A timeout with nothing read is an error. Once some bytes are
							// collected, a timeout ends the read and those bytes are returned.
							if(0 >= baos.size())
								throw new TimeoutException();
							else
							{
								timedOutWithData = true;
								break;
							}
						}

						Thread.sleep(100);
					}

					// Breaking out of the loop falls through to the code that returns the
					// collected bytes with success.
					if(timedOutWithData)
					{
						rb = new DataResponseBase<>(0);
						break;
					}

					bytesRead = clientSock.getInputStream().read(data);

					if(0 < bytesRead)
						baos.write(data, 0, bytesRead);
				} while (0 < clientSock.getInputStream().available());

				rb = new DataResponseBase<>(0);
				rb.setData(baos.toByteArray());

				LogFactory.safeLog(ifLog, String.format("Read %d bytes.", baos.size()), ILog.ELogType.Status,
				                   5, "Service Name", getName());
			}
		}
		catch (TimeoutException tEx)
		{
			// Code -14 separates a timeout from other failures, which return -8.
			rb = new DataResponseBase<>(-14, "Receive timed out");
			LogFactory.safeLog(ifLog, "Timed out.", ILog.ELogType.Warning, 4, "Service Name", getName());
		}
		catch (Exception ex)
		{
			// An interrupt stays set, so a receive thread that is stopped here ends.
			if (ex instanceof InterruptedException)
				Thread.currentThread().interrupt();
			rb = new DataResponseBase<>(-8, ex.getMessage());
			LogFactory.safeLogExceptionError(ifLog, ex, "Service Name", getName());
		}

		return rb;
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

		ILog ifLog = LogFactory.Create("CommIO_IP", "CommIO_IP.java", "Connect()");

		try
		{
			// An open socket is reused, so repeated sends and receives share one connection.
			if(null != clientSock && clientSock.isConnected() && !clientSock.isClosed())
				rb = new ResponseBase(0);
			else
			{
				// If there is a socket, disconnect it before creating a new one.
				Disconnect();

				// A closed Socket cannot connect again, so a fresh one is created for each
				// reconnect.
				this.clientSock = new Socket();

				// The handshake waits at most timeOut ms. A timeout of -1 waits indefinitely.
				this.clientSock.connect(this.socketAddress, (-1 == timeOut) ? 0 : timeOut);
				rb = new ResponseBase(0);
			}
		}
		catch (Exception ex)
		{
			rb = new ResponseBase(-8, ex.getMessage());
			LogFactory.safeLogExceptionError(ifLog, ex, "Service Name", getName());
			ex.printStackTrace();
		}

		return rb;
	}

	@Override
	public ResponseBase Disconnect()
	{
		ResponseBase rb = new ResponseBase(-1);

		ILog ifLog = LogFactory.Create("CommIO_IP", "CommIO_IP.java", "Disconnect()");

		try
		{
			LogFactory.safeLog(ifLog, "Disconnect()", ILog.ELogType.Status, 5, "Service Name", getName());

			if (null == clientSock)
				rb = new ResponseBase(0);
			else
			{
				// Each step has its own try, so a failed shutdown, for example on a socket that
				// never connected, does not stop close from running.
				try { clientSock.shutdownInput(); } catch (Exception ex) { }
				try { clientSock.shutdownOutput(); } catch (Exception ex) { }
				try { clientSock.close(); } catch (Exception ex) { }
				rb = new ResponseBase(0);
			}
		}
		catch (Exception ex)
		{
			rb = new ResponseBase(-8, ex.getMessage());
			LogFactory.safeLogExceptionError(ifLog, ex, "Service Name", getName());
			ex.printStackTrace();
		}

		return rb;
	}
}
