/*
 * Gets a receive result along with the transport that produced it.
 */
package com.telvitia.zcpaymentapi.commIO;

import com.telvitia.snap.responsebase.DataResponseBase;

public interface IReceiveCallback
{
    public void onReceiveFinished(DataResponseBase<byte[]> response, ICommIO commIO);
}
