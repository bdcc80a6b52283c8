/*
 * Runs an Android bound service that talks to clients only through Messenger messages handled one
 * at a time by IncomingHandler. A client first sends a register message; its reply Messenger
 * becomes the agent, which gets the preferences bundle back and later receives anything sent
 * through sendParcelableObject or sendString. Init and payment messages hand their data to Init
 * and Process, while subclasses supply getPreferences and cleanUp. Sends do nothing until an agent
 * has registered.
 */
package com.telvitia.zcpaymentapi.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import com.telvitia.zcpaymentapi.IZCPaymentAPI;
import com.telvitia.zcpaymentapi.PayCommonUtils;
import com.telvitia.zcpaymentapi.PayRequestBase;

public abstract class ZCPaymentAPI_Service extends Service implements IZCPaymentAPI {
	
	protected Bundle payPreferences = null;
	private boolean _isInitialized = false;
	/**
	 * Each register message replaces this, so only the most recent sender receives replies.
	 */
	private Messenger mAgentMessenger = null;
	  
	class IncomingHandler extends Handler {
	@Override
	    public void handleMessage(Message msg) {
			Bundle bundle = null;
	    	switch (msg.what) {
	    		// get preferences request; the sender becomes the agent and receives them as MSG_REGISTER_MESSENGER_COMPLETE
	    		case PayCommonUtils.MSG_ACTION_REGISTER_MESSENGER:
	    			bundle = getPreferences();
	                mAgentMessenger = msg.replyTo;
	                PayCommonUtils.sendMsg(mAgentMessenger, bundle, PayCommonUtils.MSG_REGISTER_MESSENGER_COMPLETE);
	                break;
	    		// process a payment request
	    		case PayCommonUtils.MSG_ACTION_PROCESS:
	    			bundle = msg.getData();
	    			if (bundle != null) {
	    				// Setting the class loader lets the bundle unmarshal the client's
	    				// PayRequestBase; a null bundle or a request missing under that class-name
	    				// key is dropped silently.
	    				bundle.setClassLoader(PayRequestBase.class.getClassLoader());
	    				PayRequestBase payRequest = bundle.getParcelable(PayRequestBase.class.getName());
	    				if (payRequest != null)	{ 
	    					Process(payRequest);   					
	    				}
	    			}
	                break;
	    		// initialize the service
	    		case PayCommonUtils.MSG_ACTION_INIT:
	    			bundle = msg.getData();
	    			Init(bundle);
	                break;
	            default:
	                super.handleMessage(msg);
	        }
	    }
	}
	  
	/**
	 * The no-argument Handler binds to the looper of the thread constructing the service, normally
	 * the main thread.
	 */
	private final Messenger mServiceMessenger = new Messenger(new IncomingHandler());
	  
	protected void setInitialized(boolean isInitialized) {
		_isInitialized = isInitialized;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	public int onStartCommand(Intent intent, int flags, int startID) {
      // START_STICKY asks the system to recreate the service after it is killed.
      return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return getBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true from cleanUp makes the system call onRebind on later binds.
		return cleanUp();
	}
	
	@Override
	public void onDestroy() {
		try
		{
			// Any exception from cleanUp or the stop notice is printed rather than rethrown.
			cleanUp();
			// notify the agent that the service has stopped
			this.sendString("Pay Service Stop: " + this.getClass().getName(), PayCommonUtils.MSG_ACTION_STATUMSG);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void sendParcelableObject(Parcelable obj, int msgType) {
		if (mAgentMessenger != null && obj != null) {
		  	Bundle bundle = new Bundle();
		  	// The key is the runtime class name, so a receiver must look the object up by its
		  	// concrete class name, not a superclass name.
		  	bundle.putParcelable(obj.getClass().getName(), obj);
		  	PayCommonUtils.sendMsg(mAgentMessenger, bundle, msgType);
		}
	}
	
	public void sendString(String obj, int msgType) {
		if (mAgentMessenger != null && obj != null) {
		  	Bundle bundle = new Bundle();
		  	bundle.putString(String.class.getName(), obj);
		  	PayCommonUtils.sendMsg(mAgentMessenger, bundle, msgType);
		}
	}

	public Messenger getAgentMessenger() {
		return mAgentMessenger;
	}
	
	public IBinder getBinder() {
		return mServiceMessenger.getBinder();
	}
	
	public boolean isInitialized() {
		return _isInitialized;
	}
	
	public abstract Bundle getPreferences();
	public abstract boolean cleanUp();
}
