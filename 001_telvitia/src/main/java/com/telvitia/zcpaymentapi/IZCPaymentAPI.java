/*
 * Entry points for initialising from a settings bundle and for processing a payment request.
 */
package com.telvitia.zcpaymentapi;

import android.os.Bundle;

public interface IZCPaymentAPI {
	
	public void Init(Bundle settings);
	
	public void Process(IPayRequestBase request);
	
}
