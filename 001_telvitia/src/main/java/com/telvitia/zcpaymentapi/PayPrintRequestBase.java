/*
 * A print request whose only content is the print text, stored as one request parameter and
 * parcelled by the base class.
 */
package com.telvitia.zcpaymentapi;

import android.os.Parcel;
import android.os.Parcelable;

public class PayPrintRequestBase extends PayRequestBase {

	public PayPrintRequestBase() {
	}

	public PayPrintRequestBase(Parcel in) {
		super(in);
	}

	/**
	 * Replaces any earlier print text, since it reuses the same parameter name.
	 */
	public void setPrintLines(String printLines) {
		addRequestParam("zc_request_printLines", printLines);
	}

	@Override
	public IExtensibleEnum getRequestType() {
		return ERequestType.Print;
	}

	public static final Parcelable.Creator<PayPrintRequestBase> CREATOR = new Parcelable.Creator<PayPrintRequestBase>() {
		@Override
		public PayPrintRequestBase createFromParcel(Parcel in) {
			return new PayPrintRequestBase(in);
		}

		@Override
		public PayPrintRequestBase[] newArray(int size) {
			return new PayPrintRequestBase[size];
		}
	};

}
