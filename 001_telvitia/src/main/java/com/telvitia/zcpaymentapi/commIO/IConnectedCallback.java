package com.telvitia.zcpaymentapi.commIO;

/**
 * Receives connect and disconnect events. onDisconnected carries no CommIO.
 */
public interface IConnectedCallback
{
    /**
     * Called when a connection has been established with a remote device
     */
    public void onConnected(CommIO commIO);

    /**
     * Called when the connected device has been disconnected
     */
    public void onDisconnected();
}
