package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.telvitia.responsebase.parcelable.ParcelableResultsResponseBase;
import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.parcelable.ParcelableResponseBase;
import com.telvitia.zcpaymentapi.PayCommonUtils;
import com.telvitia.zcpaymentapi.PayRequestBase;
import com.telvitia.zcpaymentapi.PayResultsBase;
import com.telvitia.zcpaymentapi.PayTransactionRequestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.agent.AgentLink;
import standin.bluetooth.CapturingShadowBluetoothAdapter;
import standin.bluetooth.ClosableShadowBluetoothServerSocket;
import standin.bluetooth.PipeShadowBluetoothSocket;
import standin.msc.MscTerminal;

/** The agent app's job over the Messenger: register, init with a terminal on ECR, a sale, and the stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CapturingShadowBluetoothAdapter.class, ClosableShadowBluetoothServerSocket.class, PipeShadowBluetoothSocket.class })
public class MscServiceTest {

	private final ServiceController<ZCPaymentAPI_MSCSvc> controller = Robolectric.buildService(ZCPaymentAPI_MSCSvc.class).create();
	private final AgentLink agent = new AgentLink(controller.get().onBind(new Intent()));

	@After
	public void destroy() {
		controller.destroy();
	}

	static Message expect(AgentLink agent, int what) throws InterruptedException {
		Message msg = agent.next(15000);
		assertEquals(what, msg.what);
		return msg;
	}

	static DataResponseBase<PayResultsBase> result(AgentLink agent) throws InterruptedException {
		Bundle done = expect(agent, PayCommonUtils.MSG_PROCESS_COMPLETE).getData();
		done.setClassLoader(ParcelableResultsResponseBase.class.getClassLoader());
		return ((ParcelableResultsResponseBase) done.getParcelable(ParcelableResultsResponseBase.class.getName())).getResponseBaseObject();
	}

	@Test
	public void registerInitAndSale() throws Exception {
		agent.send(PayCommonUtils.MSG_ACTION_REGISTER_MESSENGER, null);
		Bundle prefs = expect(agent, PayCommonUtils.MSG_REGISTER_MESSENGER_COMPLETE).getData();
		assertEquals("MSC Payment Settings", prefs.getString("name"));
		assertEquals("msc_bt_address", prefs.getBundle("next").getString("key"));
		assertEquals("true", prefs.getBundle("next").getString("enabled"));

		Bundle sale = new Bundle();
		sale.putParcelable(PayRequestBase.class.getName(), new PayTransactionRequestBase("Sale", "12.34", "INV-1"));
		agent.send(PayCommonUtils.MSG_ACTION_PROCESS, sale);
		assertEquals(-15, result(agent).getResultCode());

		Bundle settings = new Bundle();
		settings.putString("msc_bt_address", "00:11:22:33:44:55");
		agent.send(PayCommonUtils.MSG_ACTION_INIT, settings);
		expect(agent, PayCommonUtils.MSG_INIT_IN_PROGRESS);
		final MscTerminal terminal = MscTerminal.connect(MscTerminal.ECR_SERVICE);
		terminal.write((byte) 1);
		Bundle init = expect(agent, PayCommonUtils.MSG_INIT_COMPLETE).getData();
		init.setClassLoader(ParcelableResponseBase.class.getClassLoader());
		assertEquals(0, ((ParcelableResponseBase) init.getParcelable(ParcelableResponseBase.class.getName())).getResponseBaseObject().getResultCode());
		assertTrue(controller.get().isInitialized());

		new Thread(() -> { try { terminal.serveCommand(); } catch (Exception ended) { } }).start();
		agent.send(PayCommonUtils.MSG_ACTION_PROCESS, sale);
		DataResponseBase<PayResultsBase> result = result(agent);
		PayResultsBase results = result.getData();
		assertEquals(0, result.getResultCode());
		assertEquals("000", results.getResultsCode());
		assertEquals("true", results.getResultsParam("zc_approved"));
		assertEquals("1234", results.getResultsParam("zc_amount"));
		assertEquals("INV-1", results.getResultsParam("zc_invoiceNumber"));

		controller.destroy();
		assertTrue(expect(agent, PayCommonUtils.MSG_ACTION_STATUMSG).getData().getString(String.class.getName()).startsWith("Pay Service Stop"));
	}
}
