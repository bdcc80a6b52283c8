/*
 * Checks that payment requests, results responses and the request-type registry survive the trip
 * between processes. Each value goes into a Bundle, the Bundle is written to an Android Parcel,
 * the read position is rewound, and a new Bundle is read back with the library's class loader. The
 * tests then compare the unparcelled fields with what was put in. One case is a failed response
 * with no results data, sitting next to another parcelable in the same Bundle.
 */
package com.telvitia.zcpaymentapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.telvitia.responsebase.parcelable.ParcelableResultsResponseBase;
import com.telvitia.snap.responsebase.DataResponseBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests and results as the service and the agent hand them over: in a Bundle, through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class CrossProcessTest {

	/**
	 * Stores the value under the PayRequestBase class name, which is the key the tests read it
	 * back with, then passes the Bundle to the Parcel round trip.
	 */
	static Bundle roundTrip(Parcelable value) {
		Bundle out = new Bundle();
		out.putParcelable(PayRequestBase.class.getName(), value);
		return roundTrip(out);
	}

	static Bundle roundTrip(Bundle out) {
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(out);
		// Writing leaves the position at the end of the data, so reading without rewinding to 0
		// would find no Bundle.
		parcel.setDataPosition(0);
		// The class loader given here is the one used to rebuild the library's Parcelable classes.
		// recycle hands the Parcel back to the pool only after the read is done.
		Bundle in = parcel.readBundle(PayRequestBase.class.getClassLoader());
		parcel.recycle();
		return in;
	}

	@Test
	public void requestsKeepTheirTypeAndParams() {
		Bundle sale = roundTrip(new PayTransactionRequestBase("Sale", "12.34", "INV-7"));
		PayTransactionRequestBase request = (PayTransactionRequestBase) sale.getParcelable(PayRequestBase.class.getName());
		assertEquals(ERequestType.Transaction, request.getRequestType());
		assertEquals("Sale", request.getTransactionType());
		assertEquals("12.34", request.getAmount());
		assertEquals("INV-7", request.getReference());

		PayPrintRequestBase print = new PayPrintRequestBase();
		print.setPrintLines("BTOTAL\nNthank you");
		// The print request is read back as the base type, so its lines are checked through the
		// generic parameter lookup under zc_request_printLines.
		PayRequestBase back = (PayRequestBase) roundTrip(print).getParcelable(PayRequestBase.class.getName());
		assertEquals(ERequestType.Print, back.getRequestType());
		assertEquals("BTOTAL\nNthank you", back.getRequestParam("zc_request_printLines"));
	}

	@Test
	public void resultsResponseKeepsCodeMessageAndParams() {
		// The constructor takes the results text before the code, so APPROVED becomes the results
		// text and 000 the results code, as the asserts below show.
		PayResultsBase results = new PayResultsBase(ERequestType.Transaction, "APPROVED", "000");
		results.addResultsParam("zc_amount", "1234");
		DataResponseBase<PayResultsBase> response = new DataResponseBase<PayResultsBase>(0, "done");
		response.setData(results);

		Parcel parcel = Parcel.obtain();
		new ParcelableResultsResponseBase(response).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		DataResponseBase<PayResultsBase> back = ParcelableResultsResponseBase.CREATOR.createFromParcel(parcel).getResponseBaseObject();

		assertEquals(0, back.getResultCode());
		assertEquals("done", back.getResultMessage());
		assertEquals("000", back.getData().getResultsCode());
		assertEquals("APPROVED", back.getData().getResultsText());
		// After parcelling, the request type comes back as its name string, not as the enum
		// constant.
		assertEquals("Transaction", back.getData().getRequestType());
		assertEquals("1234", back.getData().getResultsParam("zc_amount"));
	}

	@Test
	public void failedResponseWithoutResultsCrossesBesideAnotherValue() {
		Bundle out = new Bundle();
		// No setData call is made, so the response's data is null. It must still be written and
		// read without disturbing the entry stored after it.
		out.putParcelable("r", new ParcelableResultsResponseBase(new DataResponseBase<PayResultsBase>(-700, "NAK from terminal")));
		out.putParcelable("t", new PayTransactionRequestBase("Sale", "12.34", "INV-7"));
		Bundle in = roundTrip(out);

		DataResponseBase<PayResultsBase> back = ((ParcelableResultsResponseBase) in.getParcelable("r")).getResponseBaseObject();
		assertEquals(-700, back.getResultCode());
		assertEquals("NAK from terminal", back.getResultMessage());
		assertNull(back.getData());
		assertEquals("INV-7", ((PayTransactionRequestBase) in.getParcelable("t")).getReference());
	}

	@Test
	public void requestTypeRegistryKeepsTheFirstEntryOfAName() {
		assertEquals(ERequestType.Print, ERequestType.getEnum("Print"));
		assertNull(ERequestType.getEnum("NoSuchType"));
		// Registers a second entry named Transaction. getEnum still returns the built-in constant,
		// so a lookup by name gives the first entry registered under that name.
		ERequestType.addNewRequestType(new IExtensibleEnum() {
			public String getName() { return "Transaction"; }
			public Object getValue() { return "other"; }
		});
		assertEquals(ERequestType.Transaction, ERequestType.getEnum("Transaction"));
	}
}
