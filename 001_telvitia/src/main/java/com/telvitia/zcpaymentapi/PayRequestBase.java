/*
 * Holds request data as a string-to-string map and parcels it as a count followed by key and value
 * pairs. Subclasses supply the request type and keep their fields in named parameters, so they
 * need no parcel code of their own.
 */
package com.telvitia.zcpaymentapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public abstract class PayRequestBase implements IPayRequestBase, Parcelable {
	
	private Map<String,String> requestParams = new HashMap<String,String>();

	public PayRequestBase() {}
	
	protected PayRequestBase(Parcel in) {
		// The map field is already set here, because field initialisers run before the rest of the
		// constructor body.
		readFromParcel(in);
	}
	
	@Override
	abstract public IExtensibleEnum getRequestType();

	@Override
	public String getReference() {
		return getRequestParam("zc_request_reference");
	}

	@Override
	public void addRequestParam(String paramName, String paramValue) {
		requestParams.put(paramName, paramValue);
	}

	@Override
	public String getRequestParam(String paramName) {
		// An absent name yields an empty string rather than null.
		String retVal = "";
		if (requestParams.containsKey(paramName)) {
			retVal = requestParams.get(paramName);
		}
		return retVal;
	}

	@Override
	public Map<String, String> getRequestParams() {
		// Returns a copy, so callers cannot change the request's parameters through it.
		Map<String,String> retVal = new HashMap<String,String>();
		if (!requestParams.isEmpty()) {
			retVal.putAll(requestParams);
		}
		return retVal;
	}

	protected void readFromParcel(Parcel in) {
		if (in != null) {
			int requestParamsSize = in.readInt();
			for (int i = 0; i < requestParamsSize; i++) {
				String key = in.readString();
				String value = in.readString();
				addRequestParam(key,value);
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
			Map<String,String> requestParams = getRequestParams();
			dest.writeInt(requestParams.size());
			if (!requestParams.isEmpty()) {
				for (String key : requestParams.keySet()) {
					dest.writeString(key);
					dest.writeString(requestParams.get(key));
				}
			}
		}
	}
}
