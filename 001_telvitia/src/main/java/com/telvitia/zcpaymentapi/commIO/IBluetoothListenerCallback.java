package com.telvitia.zcpaymentapi.commIO;

import android.bluetooth.BluetoothSocket;

/**
 * InitConnection fires first with the raw socket and the listener's service name. ManageConnection
 * follows once a CommIO_BT has been assigned.
 */
public interface IBluetoothListenerCallback
{
    /**
     * Called when a remote device is connecting to the listener
     *
     * @param socket The connecting socket
     * @param svcName The service name of the listener that accepted the connection
     */
    public void InitConnection(BluetoothSocket socket, String svcName);

    /**
     * Called after the device has been assigned and connected; at this point, the controlling process should
     * call methods in the assigned CommIO to manage the connection
     *
     * @param commIO The CommIO that has been assigned
     */
    public void ManageConnection(CommIO_BT commIO);
}
