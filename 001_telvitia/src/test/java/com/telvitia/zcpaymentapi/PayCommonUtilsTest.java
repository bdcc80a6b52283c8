/*
 * Exercises the PayCommonUtils helpers the service relies on. These send a Bundle to a Messenger
 * with a message code, copy a response and its results into Intent extras, and build a preferences
 * Bundle from preference XML plus the stored default SharedPreferences. Robolectric's main looper
 * is idled so that queued messages are delivered. The preference test swaps in a Resources whose
 * getXml returns a parser over an inline XML string.
 */
package com.telvitia.zcpaymentapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class PayCommonUtilsTest {

	@Test
	public void sendMsgDeliversWhatAndPayload() {
		// A null Messenger gives result code 1 and nothing is sent.
		assertEquals(1, PayCommonUtils.sendMsg(null, new Bundle(), 4).getResultCode());

		final List<Message> received = new ArrayList<Message>();
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain takes a copy, because the handler's own instance is recycled once
				// handleMessage returns.
				received.add(Message.obtain(msg));
			}
		});
		Bundle payload = new Bundle();
		payload.putString("k", "v");
		assertEquals(0, PayCommonUtils.sendMsg(messenger, payload, PayCommonUtils.MSG_INIT_COMPLETE).getResultCode());
		// Messages wait on the main looper queue until it is idled; without this the list would
		// still be empty at the asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, received.size());
		// MSG_INIT_COMPLETE arrives as what value 6.
		assertEquals(6, received.get(0).what);
		assertEquals("v", received.get(0).getData().getString("k"));
	}

	@Test
	public void addToIntentWritesResponseAndResults() {
		Intent intent = new Intent();
		// Code -16 maps to result type Error. A response without an exception writes an empty
		// exception string rather than leaving the extra out.
		PayCommonUtils.addToIntent(new ResponseBase(-16, "bad"), intent);
		assertEquals("-16", intent.getStringExtra("zc_responsebase_code"));
		assertEquals("bad", intent.getStringExtra("zc_responsebase_message"));
		assertEquals("", intent.getStringExtra("zc_responsebase_exception"));
		assertEquals("Error", intent.getStringExtra("zc_responsebase_type"));

		PayResultsBase results = new PayResultsBase(ERequestType.Print, "printed", "000");
		// With a null Intent the helper creates one. A params size of three counts the code, the
		// text and the request type held by PayResultsBase.
		Intent made = PayCommonUtils.addToIntent(results, (Intent) null);
		assertEquals(3, made.getIntExtra("zc_results_params_size", -1));
		Bundle params = made.getBundleExtra("zc_results_params");
		assertEquals("000", params.getString("zc_results_code"));
		assertEquals("Print", params.getString("zc_results_request_type"));
	}

	@Test
	public void addToIntentWithoutResultsGivesNullAfterTheResponseExtras() {
		Intent intent = new Intent();
		// The response extras are written before the missing results are found. The intent
		// therefore carries the Success type but no params size, so the default -1 comes back.
		assertNull(PayCommonUtils.addToIntent(new DataResponseBase<PayResultsBase>(0), intent));
		assertEquals("Success", intent.getStringExtra("zc_responsebase_type"));
		assertEquals(-1, intent.getIntExtra("zc_results_params_size", -1));
	}

	@Test
	public void getPreferencesNamesAnUntitledCategoryAndKeepsItsValues() throws Exception {
		final XmlPullParser xml = Xml.newPullParser();
		xml.setInput(new StringReader("<PreferenceScreen xmlns:android=\"http://schemas.android.com/apk/res/android\">"
				+ "<PreferenceCategory><EditTextPreference android:key=\"port\" android:title=\"Port\"/></PreferenceCategory>"
				+ "</PreferenceScreen>"));
		// The preference XML as a compiled resource would give it, from the text above.
		final XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
				new Class<?>[] { XmlResourceParser.class }, (proxy, method, args) -> "close".equals(method.getName()) ? null
						: XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(xml, args));
		// Overriding getResources makes every getXml lookup, whatever the id, return the proxy
		// parser, while the real assets, display metrics and configuration are kept.
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				Resources resources = super.getResources();
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
					@Override
					public XmlResourceParser getXml(int id) {
						return parser;
					}
				};
			}
		};
		// The value is stored before getPreferences runs, so the returned Bundle can carry the
		// current port value beside its XML description.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("port", "9000").commit();

		// An untitled PreferenceCategory is named Payment Settings. The preference's own title
		// goes into the nested next Bundle.
		Bundle prefs = PayCommonUtils.getPreferences(context, 1);
		assertEquals("Payment Settings", prefs.getString("name"));
		assertEquals("9000", prefs.getString("port"));
		assertEquals("Port", prefs.getBundle("next").getString("title"));
	}
}
