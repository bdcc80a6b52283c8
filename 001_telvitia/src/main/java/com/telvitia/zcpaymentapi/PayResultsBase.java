/*
 * Keeps payment results as a string map in which request type, text and code are ordinary entries
 * under fixed names. The map is parcelled as a count followed by key and value pairs and read back
 * in the same form. The named accessors are thin wrappers over the map, and extra parameters
 * travel alongside them.
 */
package com.telvitia.zcpaymentapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class PayResultsBase implements IPayResultsBase, Parcelable {

	private Map<String,String> resultsParams = new HashMap<String,String>();

	public PayResultsBase(IExtensibleEnum requestType) {
		// Stores the type's toString form; for ERequestType.Print that is the constant name Print,
		// since the enum does not override toString.
		addResultsParam("zc_results_request_type", requestType.toString());
	}

	public PayResultsBase(IExtensibleEnum requestType, String resultsText, String resultsCode) {
		addResultsParam("zc_results_request_type", requestType.toString());
		addResultsParam("zc_results_text", resultsText);
		addResultsParam("zc_results_code", resultsCode);
	}

	/**
	 * Copies the entries into a new map, so later additions to either object stay separate; a null
	 * source gives empty results.
	 */
	public PayResultsBase(PayResultsBase prb) {
		if (prb != null) {
			resultsParams.putAll(prb.resultsParams);
		}
	}	
	
	protected PayResultsBase(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public String getRequestType() {
		return getResultsParam("zc_results_request_type");
	}

	@Override
	public String getResultsText() {
		return getResultsParam("zc_results_text");
	}

	@Override
	public String getResultsCode() {
		return getResultsParam("zc_results_code");
	}

	@Override
	public String getResultsParam(String paramName) {
		// Missing names return an empty string instead of null.
		String retVal = "";
		try {
			if (resultsParams.containsKey(paramName)) {
				retVal = resultsParams.get(paramName);
			}
		} catch (Exception ex) {
			retVal = "";
		}
		return retVal;
	}

	@Override
	public Map<String, String> getResultsParams() {
		Map<String,String> retVal = new HashMap<String,String>();
		if (!resultsParams.isEmpty()) {
			retVal.putAll(resultsParams);
		}
		return retVal;
	}
	
	@Override
	public void setResultsText(String text) {
		addResultsParam("zc_results_text",text);
	}
	
	@Override
	public void setResultsCode(String code) {
		addResultsParam("zc_results_code", code);
	}
	
	@Override
	public void addResultsParam(String paramName, String paramValue) {
		// Any exception from the put is ignored, so a failed add leaves the map unchanged with no
		// error reported.
		try {
			resultsParams.put(paramName, paramValue);
		} catch (Exception ex) {
		}
	}

	public void readFromParcel(Parcel in) {
		if (in != null) {
			int resultsParamsSize = in.readInt();
			// Entries are added to whatever the map already holds, so a repeated key keeps the
			// value read last.
			for (int i = 0; i < resultsParamsSize; i++) {
				String key = in.readString();
				String value = in.readString();
				addResultsParam(key, value);
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (dest != null) {
			Map<String,String> rParams = getResultsParams();
			dest.writeInt(rParams.size());
			if (!rParams.isEmpty()) {
				for (String key : rParams.keySet()) {
					dest.writeString(key);
					dest.writeString(rParams.get(key));
				}
			}
		}
	}
	
	public static final Parcelable.Creator<PayResultsBase> CREATOR = new Parcelable.Creator<PayResultsBase>() {
		@Override
		public PayResultsBase createFromParcel(Parcel in) {
			return new PayResultsBase(in);
		}

		@Override
		public PayResultsBase[] newArray(int size) {
			return new PayResultsBase[size];
		}
	};	

}
