/*
 * Receives the outcome of processing as results data, and of initialisation as a plain response.
 */
package com.telvitia.zcpaymentapi;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;

public interface IResultsCallback {

	public void onResultsComplete(DataResponseBase<PayResultsBase> resultsData);

	public void onInitComplete(ResponseBase resultsData);

}
