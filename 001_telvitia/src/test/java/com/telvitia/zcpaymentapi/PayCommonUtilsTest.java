package com.telvitia.zcpaymentapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayCommonUtilsTest {

	@Test
	public void sendMsgDeliversWhatAndPayload() {
		assertEquals(1, PayCommonUtils.sendMsg(null, new Bundle(), 4).getResultCode());

		final List<Message> received = new ArrayList<Message>();
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(Message.obtain(msg));
			}
		});
		Bundle payload = new Bundle();
		payload.putString("k", "v");
		assertEquals(0, PayCommonUtils.sendMsg(messenger, payload, PayCommonUtils.MSG_INIT_COMPLETE).getResultCode());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, received.size());
		assertEquals(6, received.get(0).what);
		assertEquals("v", received.get(0).getData().getString("k"));
	}

	@Test
	public void addToIntentWritesResponseAndResults() {
		Intent intent = new Intent();
		PayCommonUtils.addToIntent(new ResponseBase(-16, "bad"), intent);
		assertEquals("-16", intent.getStringExtra("zc_responsebase_code"));
		assertEquals("bad", intent.getStringExtra("zc_responsebase_message"));
		assertEquals("", intent.getStringExtra("zc_responsebase_exception"));
		assertEquals("Error", intent.getStringExtra("zc_responsebase_type"));

		PayResultsBase results = new PayResultsBase(ERequestType.Print, "printed", "000");
		Intent made = PayCommonUtils.addToIntent(results, (Intent) null);
		assertEquals(3, made.getIntExtra("zc_results_params_size", -1));
		Bundle params = made.getBundleExtra("zc_results_params");
		assertEquals("000", params.getString("zc_results_code"));
		assertEquals("Print", params.getString("zc_results_request_type"));
	}

	@Test
	public void addToIntentWithoutResultsGivesNullAfterTheResponseExtras() {
		Intent intent = new Intent();
		assertNull(PayCommonUtils.addToIntent(new DataResponseBase<PayResultsBase>(0), intent));
		assertEquals("Success", intent.getStringExtra("zc_responsebase_type"));
		assertEquals(-1, intent.getIntExtra("zc_results_params_size", -1));
	}
}
