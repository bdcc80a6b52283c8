/*
 * Abstract base for device communication channels that subclasses implement with their own
 * connect, send and receive logic. The static factory builds the concrete channel that matches the
 * device's communication type and wraps it in a result. The base also provides an optional
 * background receive thread. That thread repeatedly calls the subclass's RecvData and passes each
 * result, together with this channel, to a callback. A lock makes starting and stopping that
 * thread mutually exclusive, so only one receive thread is tracked at a time.
 */
package com.telvitia.zcpaymentapi.commIO;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.zcpaymentapi.Device;

public abstract class CommIO implements ICommIO
{
    /**
     * If the channel is not connected when the thread starts, the loop body never runs and the
     * callback is never called.
     */
    private class ReceiveThread extends Thread
    {
        private IReceiveCallback receiveCallback = null;
        private boolean oneShot = false;
        /**
         * Passed straight to RecvData(int); -1 is the value the one-callback overload uses.
         */
        private int timeOutMS = -1;

        public ReceiveThread(boolean oneShot, int timeOutMS, IReceiveCallback receiveCallback)
        {
            this.oneShot = oneShot;
            this.timeOutMS = timeOutMS;
            this.receiveCallback = receiveCallback;
        }

        public void run()
        {
            DataResponseBase<byte []> retVal = new DataResponseBase<byte []>(-1);

            while (IsConnected() && !isInterrupted())
            {
                try
                {
                    retVal = RecvData(timeOutMS);
                }
                catch (Exception ex)
                {
					retVal = new DataResponseBase<byte []>(-8, ex.getMessage());
                }

                if (null != receiveCallback)
                {
                    try
                    {
                        receiveCallback.onReceiveFinished(retVal, CommIO.this);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                if (oneShot)    // Only do it once.
                {
                    break;
                }

                try
                {
                    // A zero sleep gives an interrupt pending from StopReceiveThread a point at
                    // which to end the loop.
                    Thread.sleep(0);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }
    }

    private Object receiveThreadLock = new Object();
    private ReceiveThread receiveThread = null;

    public void StartReceiveThread(IReceiveCallback receiveCallback)
    {
        // Defaults to continuous receiving and a -1 timeout, which CommIO_BT treats as waiting
        // with no limit.
        StartReceiveThread(false, -1, receiveCallback);
    }

    public void StartReceiveThread(boolean oneShot, int timeOutMS, IReceiveCallback receiveCallback)
    {
        synchronized (receiveThreadLock)
        {
            // Calling StopReceiveThread while holding the lock is allowed because Java monitors
            // are reentrant.
            StopReceiveThread();
            receiveThread = new ReceiveThread(oneShot, timeOutMS, receiveCallback);
            try
            {
                receiveThread.start();
            }
            catch (Exception ex)
            {
            }
        }
    }

    public void StopReceiveThread()
    {
        synchronized (receiveThreadLock)
        {
            // Only a thread that is still alive is interrupted and forgotten; interrupt() does not
            // wait for the thread to finish.
            if ((null != receiveThread) && receiveThread.isAlive())
            {
                try
                {
                    receiveThread.interrupt();
                }
                catch (Exception ex)
                {
                }
                receiveThread = null;
            }
        }
    }

    /**
     * A null device makes the IllegalArgumentException path return -8. A type other than IP or BT
     * returns code 1 with no channel. For example, a CommType of BT yields code 0 with a new
     * CommIO_BT as data.
     */
    public static DataResponseBase<ICommIO> getCommIO(Device deviceInfo)
    {
        DataResponseBase<ICommIO> rb = new DataResponseBase<ICommIO>(-1);
        ICommIO commIO = null;

        try
        {
            if (null == deviceInfo)
                throw new IllegalArgumentException();

            switch (deviceInfo.CommType)
            {
				case IP:
					commIO = new CommIO_IP(deviceInfo);
					break;
				case BT:
					commIO = new CommIO_BT(deviceInfo);
					break;
				default:
					break;
			}

            if (null == commIO)
                rb = new DataResponseBase<ICommIO>(1, "Invalid communication type specified");
            else
            {
                rb = new DataResponseBase<ICommIO>(0);
                rb.setData(commIO);
            }
        }
        catch (Exception ex)
        {
			rb = new DataResponseBase<ICommIO>(-8, ex.getMessage());
            rb.setData(null);
        }

        return rb;
    }

    public CommIO(Device deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    private Device deviceInfo = null;

    public Device getDeviceInfo()
    {
        return deviceInfo;
    }

    /**
     * CommIO_BT overwrites this with the listener's service name when it accepts an incoming
     * connection.
     */
    private String svcName = "CommIO";

    @Override
    public String getName() { return svcName; }

    @Override
    public void setName(String svcName) { this.svcName = svcName; }

    @Override
    public abstract ResponseBase Init();

    @Override
    public abstract ResponseBase SendData(byte data[]);

    @Override
    public abstract ResponseBase SendData(int timeOut, byte[] data);

    @Override
    public abstract DataResponseBase<byte []> RecvData();

    @Override
    public abstract DataResponseBase<byte []> RecvData(int timeOut);

    @Override
    public abstract ResponseBase Connect();

    @Override
    public abstract ResponseBase Connect(int timeOut);

    @Override
    public abstract ResponseBase Disconnect();

    @Override
    public abstract boolean IsConnected();
}
