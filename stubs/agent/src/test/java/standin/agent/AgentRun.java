// Stand-in for the agent app that binds the MSC payment service: the project's start. It runs the
// service under Robolectric, lets the terminal stand-in connect and dial the payment host stand-in,
// and prints every message the service sends back.
package standin.agent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;

import com.telvitia.responsebase.parcelable.ParcelableResultsResponseBase;
import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.snap.responsebase.parcelable.ParcelableResponseBase;
import com.telvitia.zcpaymentapi.PayCommonUtils;
import com.telvitia.zcpaymentapi.PayPrintRequestBase;
import com.telvitia.zcpaymentapi.PayRequestBase;
import com.telvitia.zcpaymentapi.PayResultsBase;
import com.telvitia.zcpaymentapi.PayTransactionRequestBase;
import com.telvitia.zcpaymentapi.zcpaymentapi_msclib.ZCPaymentAPI_MSCSvc;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.bluetooth.CapturingShadowBluetoothAdapter;
import standin.bluetooth.ClosableShadowBluetoothServerSocket;
import standin.bluetooth.PipeShadowBluetoothSocket;
import standin.msc.MscTerminal;
import standin.msc.PaymentHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CapturingShadowBluetoothAdapter.class, ClosableShadowBluetoothServerSocket.class, PipeShadowBluetoothSocket.class })
public class AgentRun
{
	private AgentLink agent;

	/** Reads the Bundle back from a Parcel, as an agent in another process gets it. */
	private static Bundle unparcel(Bundle data)
	{
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(data);
		parcel.setDataPosition(0);
		Bundle back = parcel.readBundle(ParcelableResultsResponseBase.class.getClassLoader());
		parcel.recycle();
		return back;
	}

	private static String printable(String text)
	{
		return text.replace('\u001c', '|').replace("\n", "\\n");
	}

	/** Waits for the next message, which must be the given what-code, and prints it. */
	private Bundle expect(int what) throws Exception
	{
		Message msg = agent.next(20000);
		if ((null == msg) || (what != msg.what))
			throw new AssertionError("Expected message " + what + ", got " + (null == msg ? "none" : msg.what));
		Bundle data = unparcel(msg.getData());
		StringBuilder line = new StringBuilder("agent <- " + what + ": ");
		if (PayCommonUtils.MSG_REGISTER_MESSENGER_COMPLETE == what)
		{
			line.append("preferences \"").append(data.getString("name")).append('"');
			for (Bundle pref = data.getBundle("next"); null != pref; pref = pref.getBundle("next"))
				line.append("; ").append(pref.getString("key")).append(" (").append(pref.getString("title"))
						.append(", default ").append(pref.getString("defValue")).append(", enabled ").append(pref.getString("enabled")).append(')');
		}
		else if (PayCommonUtils.MSG_INIT_COMPLETE == what)
		{
			ResponseBase rb = ((ParcelableResponseBase) data.getParcelable(ParcelableResponseBase.class.getName())).getResponseBaseObject();
			line.append("init result ").append(rb.getResultCode()).append(' ').append(rb.getResultType());
		}
		else if (PayCommonUtils.MSG_PROCESS_COMPLETE == what)
		{
			DataResponseBase<PayResultsBase> rb = ((ParcelableResultsResponseBase) data.getParcelable(ParcelableResultsResponseBase.class.getName())).getResponseBaseObject();
			line.append("result ").append(rb.getResultCode()).append(" \"").append(rb.getResultMessage()).append('"');
			PayResultsBase results = rb.getData();
			if (null != results)
				line.append("; code ").append(results.getResultsCode()).append(", text \"").append(results.getResultsText())
						.append("\", params ").append(new TreeMap<String, String>(results.getResultsParams()));
		}
		else
			line.append(data.getString(String.class.getName()));
		System.out.println(line);
		return data;
	}

	private void process(PayRequestBase request) throws Exception
	{
		System.out.println("agent -> 3: " + request.getRequestType() + " " + printable(new TreeMap<String, String>(request.getRequestParams()).toString()));
		Bundle data = new Bundle();
		data.putParcelable(PayRequestBase.class.getName(), request);
		agent.send(PayCommonUtils.MSG_ACTION_PROCESS, data);
		expect(PayCommonUtils.MSG_PROCESS_COMPLETE);
	}

	@Test
	public void run() throws Exception
	{
		ServiceController<ZCPaymentAPI_MSCSvc> service = Robolectric.buildService(ZCPaymentAPI_MSCSvc.class).create();
		agent = new AgentLink(service.get().onBind(new Intent()));

		System.out.println("agent -> 1: register");
		agent.send(PayCommonUtils.MSG_ACTION_REGISTER_MESSENGER, null);
		Bundle prefs = expect(PayCommonUtils.MSG_REGISTER_MESSENGER_COMPLETE);

		Bundle settings = new Bundle();
		settings.putString("msc_bt_address", prefs.getBundle("next").getString("defValue"));
		System.out.println("agent -> 5: init " + settings);
		agent.send(PayCommonUtils.MSG_ACTION_INIT, settings);
		expect(PayCommonUtils.MSG_INIT_IN_PROGRESS);

		final MscTerminal terminal = MscTerminal.connect(MscTerminal.ECR_SERVICE);
		System.out.println("terminal -> ECR: channel byte 1");
		terminal.write((byte) 1);
		expect(PayCommonUtils.MSG_INIT_COMPLETE);

		Thread serving = new Thread(() -> {
			try
			{
				while (true)
					System.out.println("terminal <- ECR command: " + printable(String.valueOf(terminal.serveCommand())));
			}
			catch (Exception closed)
			{
			}
		});
		serving.setDaemon(true);
		serving.start();

		process(new PayTransactionRequestBase("Sale", "12.34", "INV-1001"));
		PayPrintRequestBase print = new PayPrintRequestBase();
		print.setPrintLines("BTOTAL 12.34\nNThank you");
		process(print);
		process(new PayTransactionRequestBase("Layaway", "5.00", "INV-1002"));

		try (PaymentHost host = new PaymentHost())
		{
			MscTerminal modem = MscTerminal.connect(MscTerminal.HOST_SERVICE);
			System.out.println("terminal -> HOST: ATD 127.0.0.1:" + host.getPort());
			System.out.println("terminal <- HOST: " + modem.dial("127.0.0.1", host.getPort()));
			String block = "AUTH 12.34 INV-1001";
			System.out.println("terminal -> HOST: " + block);
			modem.sendPacket(block.getBytes(StandardCharsets.US_ASCII));
			System.out.println("terminal <- HOST: " + new String(modem.readPacket(), StandardCharsets.US_ASCII));
			System.out.println("terminal -> HOST: ATH");
			modem.sendPacket("ATH".getBytes(StandardCharsets.US_ASCII));
			try
			{
				modem.read();
			}
			catch (EOFException hungUp)
			{
				System.out.println("terminal: HOST link closed");
			}
		}
		// The HOST listener pauses 1 s before it listens again.
		Thread.sleep(1500);

		System.out.println("agent: unbind and destroy the service");
		service.unbind().destroy();
		expect(PayCommonUtils.MSG_ACTION_STATUMSG);
	}
}
