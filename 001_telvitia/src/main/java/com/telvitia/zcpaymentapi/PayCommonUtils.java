/*
 * Shared helpers for the messenger and broadcast exchange with the payment service and for packing
 * results into intents. Message numbers pair an action with its completion, and the ACTION_TYPE
 * strings name the same steps. sendMsg turns a Messenger send into a ResponseBase code. The
 * addToIntent overloads flatten a response and its results into intent extras, and getPreferences
 * merges stored preference values with field descriptions read from a preference XML resource.
 */
package com.telvitia.zcpaymentapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.util.logging.LoggerUtil;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

public class PayCommonUtils {

	public static final int MSG_ACTION_REGISTER_MESSENGER = 1;
	public static final int MSG_REGISTER_MESSENGER_COMPLETE = 2;
	public static final int MSG_ACTION_PROCESS = 3;
	public static final int MSG_PROCESS_COMPLETE = 4;
	public static final int MSG_ACTION_INIT = 5;
	public static final int MSG_INIT_COMPLETE = 6;
	public static final int MSG_ACTION_STATUMSG = 7;
	public static final int MSG_INIT_IN_PROGRESS = 8;
	
	public static final String ACTION_RECVR = "com.telvitia.zcpaymentapi.service.RECVR";
	public static final String ACTION_TYPE_SERVICE_REQUEST_SETTINGS = "SERVICE_REQUEST_SETTINGS";
	public static final String ACTION_TYPE_REGISTER_MESSENGER_COMPLETE = "REGISTER_MESSENGER_COMPLETE";
	public static final String ACTION_TYPE_INIT = "INIT";
	public static final String ACTION_TYPE_INIT_COMPLETE = "INIT_COMPLETE";
	public static final String ACTION_TYPE_INIT_IN_PROGRESS = "INIT_IN_PROGRESS";
	public static final String ACTION_TYPE_PROCESS = "PROCESS";
	public static final String ACTION_TYPE_PROCESS_COMPLETE = "PROCESS_COMPLETE";
	public static final String ACTION_TYPE_STATUS_MSG = "STATUS_MSG";

	/**
	 * Returns code 1 when no messenger is given, 0 once the message is sent, and -8 with the
	 * exception message if sending fails; each branch replaces the initial -1.
	 */
	public static ResponseBase sendMsg(Messenger messenger, Bundle payload, int msgNumber) {
    	ResponseBase rb = new ResponseBase(-1);
    	if (messenger == null) {
    		rb = new ResponseBase(1, "No messenger object specified");
    	} else {
	    	try {
				Message msgReply = Message.obtain(null,msgNumber,0,0);
				if (payload != null) {
					msgReply.setData(payload);
				}
				messenger.send(msgReply);
				rb = new ResponseBase(0);
			} catch (Exception ex) {
				rb = new ResponseBase(-8, ex.getMessage());
			} 
    	}
		return rb;
	};

	/**
	 * Writes the result code as a string, the message, the exception message or an empty string,
	 * and the result type name; any failure is printed and leaves the intent partly filled.
	 */
	public static void addToIntent(ResponseBase rb, Intent appendTo) {
		try {
			appendTo.putExtra("zc_responsebase_code", Integer.toString(rb.getResultCode()));
			appendTo.putExtra("zc_responsebase_message", rb.getResultMessage());
			appendTo.putExtra("zc_responsebase_exception", rb.getResultException() == null ? "" : rb.getResultException().getMessage());
			appendTo.putExtra("zc_responsebase_type", rb.getResultType().toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Flattens the results map into a bundle plus a count, so parameters a=1 and b=2 give
	 * zc_results_params_size 2 and a bundle holding a and b. A null intent is replaced by a new
	 * one, and any failure, such as null results, returns null.
	 */
	public static Intent addToIntent(PayResultsBase results, Intent intentIn) {
		Intent retVal = null;
		Bundle outParams = new Bundle();
		try {
			Intent appendTo = intentIn == null ? new Intent() : intentIn;
			int resultsParamsSize = (results.getResultsParams() != null) ? results.getResultsParams().size() : 0;
			appendTo.putExtra("zc_results_params_size", resultsParamsSize);
			if (resultsParamsSize > 0) {
				for (Map.Entry<String, String> entry : results.getResultsParams().entrySet()) {
					outParams.putString(entry.getKey(), entry.getValue());
				}
			}
			appendTo.putExtra("zc_results_params", outParams);
			retVal = appendTo;
		} catch (Exception ex) {
			retVal = null;
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public static Intent addToIntent(DataResponseBase<PayResultsBase> rbResults, Intent intentIn) {
		Intent retVal = null;
		try {
			// Response fields go straight into intentIn, and the returned intent stays null when
			// there is no results data even though those fields were written.
			addToIntent((ResponseBase)rbResults, intentIn);
			if (rbResults.getData() != null) {
				retVal = addToIntent(rbResults.getData(), intentIn);
			}
		} catch (Exception ex) {
			retVal = null;
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Copies every stored preference as a string, then walks the XML resource and chains one
	 * bundle per EditTextPreference under the key next, starting from the returned bundle.
	 */
	public static Bundle getPreferences(Context context, int xmlResource) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		Bundle retVal = new Bundle();
		Bundle current = retVal;
		String prefsName = "";
		if (sharedPrefs != null) {
			Map<String, ? >prefsMap = sharedPrefs.getAll();
			if (prefsMap != null) {
				for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
					retVal.putString(entry.getKey(), entry.getValue().toString());
				}
			}
			XmlResourceParser xmlParser = context.getResources().getXml(xmlResource);
			try {
				int event = xmlParser.getEventType();
				while (XmlPullParser.END_DOCUMENT != event) {
					String name = xmlParser.getName();
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if (LoggerUtil.isEqual(name, "PreferenceCategory", true)) {
							prefsName = xmlParser.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
						} else if (LoggerUtil.isEqual(name, "EditTextPreference", true)) {
							String key = xmlParser.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
							String title = xmlParser.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
							String defValue = xmlParser.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
							String summary = xmlParser.getAttributeValue("http://schemas.android.com/apk/res/android", "summary");
							String enabled = "true";
							try {
								// A missing enabled attribute gives null here and throws, so
								// absent and unrecognised values both end up as false.
								enabled = xmlParser.getAttributeValue("http://schemas.android.com/apk/res/android", "enabled").toLowerCase();
								enabled = (enabled.equals("true") || enabled.equals("false")) ? enabled : "false";  
							} catch (Exception ex) {
								enabled = "false";
							}
							Bundle newBundle = new Bundle();
							newBundle.putString("key", key);
							newBundle.putString("title", title);
							newBundle.putString("defValue", defValue);
							newBundle.putString("summary", summary);
							newBundle.putString("enabled", enabled);
							// Links each new field to the previous one: with fields A then B, the
							// result's next is A and A's next is B, which has no next.
							current.putBundle("next", newBundle);
							current = newBundle;
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					}
					event = xmlParser.next();
				}
				// The last PreferenceCategory title read names the whole set, with Payment
				// Settings used when none is given.
				retVal.putString("name", (null == prefsName || prefsName.length() == 0) ? "Payment Settings" : prefsName);
			} catch (Exception ex) {
				// A parse failure discards everything, including the stored preference values
				// copied earlier.
				retVal.clear();
			} finally {
				xmlParser.close();
			}
		}
		return retVal;
	};

}
