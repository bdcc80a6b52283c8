/*
 * A transaction request that holds the transaction type, amount and reference as request
 * parameters, with the amount kept as a decimal string; its request type is always Transaction.
 */
package com.telvitia.zcpaymentapi;

import android.os.Parcel;
import android.os.Parcelable;

public class PayTransactionRequestBase extends PayRequestBase {

	/**
	 * Leaves every parameter unset, so the getters return empty strings until the setters are
	 * called.
	 */
	public PayTransactionRequestBase() {
	}

	/**
	 * Uses an empty transaction type and an amount of 0.00, so the caller sets only the reference.
	 */
	public PayTransactionRequestBase(String reference) {
		this("","0.00",reference);
	}

	protected PayTransactionRequestBase(Parcel in) {
		super(in);
	}

	public PayTransactionRequestBase(String transactionType, String amount, String reference) {
		addRequestParam("zc_request_transaction_type", transactionType);
		addRequestParam("zc_transaction_amount", amount);
		addRequestParam("zc_request_reference", reference);
	}

	public String getAmount() {
		return getRequestParam("zc_transaction_amount");
	}
	
	public void setAmount(String amount) {
		addRequestParam("zc_transaction_amount", amount);
	}
	
	public String getTransactionType() {
		return getRequestParam("zc_request_transaction_type");
	}

	public void setTransactionType(String type) {
		addRequestParam("zc_request_transaction_type", type);
	}

	@Override
	public IExtensibleEnum getRequestType() {
		return ERequestType.Transaction;
	}

	public static final Parcelable.Creator<PayTransactionRequestBase> CREATOR = new Parcelable.Creator<PayTransactionRequestBase>() {
		@Override
		public PayTransactionRequestBase createFromParcel(Parcel in) {
			return new PayTransactionRequestBase(in);
		}

		@Override
		public PayTransactionRequestBase[] newArray(int size) {
			return new PayTransactionRequestBase[size];
		}
	};

}
