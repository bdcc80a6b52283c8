/*
 * Runs the MSC terminal behind the shared payment service. Init builds a Bluetooth Device from the
 * agent's settings and starts a fresh ZCPaymentAPI_MSCLib, and Process forwards each request to
 * it. The library's callbacks come back here, where they are parcelled and sent to the agent as
 * MSG_PROCESS_COMPLETE or MSG_INIT_COMPLETE. The mscLib field is the shared state: Process answers
 * -15 while it is null, and cleanUp shuts it down and clears it before each new Init.
 */
package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import android.os.Bundle;

import com.telvitia.responsebase.parcelable.ParcelableResultsResponseBase;
import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.responsebase.parcelable.ParcelableResponseBase;
import com.telvitia.zcpaymentapi.Device;
import com.telvitia.zcpaymentapi.IPayRequestBase;
import com.telvitia.zcpaymentapi.IResultsCallback;
import com.telvitia.zcpaymentapi.PayCommonUtils;
import com.telvitia.zcpaymentapi.PayResultsBase;
import com.telvitia.zcpaymentapi.commIO.CommIO;
import com.telvitia.zcpaymentapi.commIO.ICommIO;
import com.telvitia.zcpaymentapi.commIO.IConnectedCallback;
import com.telvitia.zcpaymentapi.service.ZCPaymentAPI_Service;

/**
 * The payment service for the MSC terminal. An agent app binds to it and talks through a Messenger;
 * requests go to ZCPaymentAPI_MSCLib, and its results go back to the agent.
 */
public class ZCPaymentAPI_MSCSvc extends ZCPaymentAPI_Service implements IResultsCallback, IConnectedCallback
{
	/**
	 * Null until Init, and null again after cleanUp.
	 */
	private ZCPaymentAPI_MSCLib mscLib = null;

	@Override
	public Bundle getPreferences()
	{
		// The preference description comes from the msc_preferences XML resource, combined by
		// PayCommonUtils with the stored values.
		return PayCommonUtils.getPreferences(this, R.xml.msc_preferences);
	}

	@Override
	public void Init(Bundle settings)
	{
		payPreferences = settings;
		Device device = new Device();
		device.CommType = ICommIO.ECommType.BT;
		// Without settings the Bluetooth address stays at the Device default. A missing
		// msc_bt_address key gives an empty string.
		if (null != settings)
			device.BTAddress = settings.getString("msc_bt_address", "");

		// The old library is shut down and the service marked uninitialised before the new one is
		// built, so a repeated Init does not leave two libraries running.
		cleanUp();
		setInitialized(false);
		mscLib = new ZCPaymentAPI_MSCLib(device, this, this);
		// The terminal connects to the listeners on its own time; success comes with onConnected.
		sendString("Waiting for the MSC terminal", PayCommonUtils.MSG_INIT_IN_PROGRESS);
		mscLib.Init(settings);
	}

	@Override
	public void Process(IPayRequestBase request)
	{
		if (null == mscLib)
			onResultsComplete(new DataResponseBase<PayResultsBase>(-15, "Service not initialized"));
		else
			mscLib.Process(request);
	}

	@Override
	public boolean cleanUp()
	{
		if (null != mscLib)
		{
			mscLib.shutdown();
			mscLib = null;
		}
		return true;
	}

	@Override
	public void onResultsComplete(DataResponseBase<PayResultsBase> resultsData)
	{
		sendParcelableObject(new ParcelableResultsResponseBase(resultsData), PayCommonUtils.MSG_PROCESS_COMPLETE);
	}

	@Override
	public void onInitComplete(ResponseBase resultsData)
	{
		// The initialised flag is set only for a Success result type, but the agent receives the
		// response either way.
		setInitialized(ResponseBase.EResultType.Success == resultsData.getResultType());
		sendParcelableObject(new ParcelableResponseBase(resultsData), PayCommonUtils.MSG_INIT_COMPLETE);
	}

	@Override
	public void onConnected(CommIO commIO)
	{
		onInitComplete(new ResponseBase(0));
	}

	@Override
	public void onDisconnected()
	{
		// Only the flag drops here and no message goes to the agent. Process checks only mscLib,
		// so later requests still reach the library.
		setInitialized(false);
	}
}
