/*
 * Drives ZCPaymentAPI_MSCLib's ECR link with a simulated MSC terminal over shadowed Bluetooth
 * sockets. The test class itself serves as both the connected callback and the results callback.
 * Every callback is pushed onto one blocking queue, so each test reads events in the order they
 * happened and waits with a timeout. The library is built and initialised with no settings before
 * each test and shut down after it. A terminal counts as connected only after it opens the ECR
 * service and writes channel byte 1.
 */
package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.zcpaymentapi.Device;
import com.telvitia.zcpaymentapi.IResultsCallback;
import com.telvitia.zcpaymentapi.PayPrintRequestBase;
import com.telvitia.zcpaymentapi.PayResultsBase;
import com.telvitia.zcpaymentapi.PayTransactionRequestBase;
import com.telvitia.zcpaymentapi.commIO.CommIO;
import com.telvitia.zcpaymentapi.commIO.ICommIO;
import com.telvitia.zcpaymentapi.commIO.IConnectedCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.bluetooth.CapturingShadowBluetoothAdapter;
import standin.bluetooth.ClosableShadowBluetoothServerSocket;
import standin.bluetooth.PipeShadowBluetoothSocket;
import standin.msc.MscTerminal;

/** ZCPaymentAPI_MSCLib's ECR link, with the callbacks the service gives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CapturingShadowBluetoothAdapter.class, ClosableShadowBluetoothServerSocket.class, PipeShadowBluetoothSocket.class })
public class EcrLinkTest implements IConnectedCallback, IResultsCallback {

	// Holds, in arrival order, the CommIO objects from onConnected, the string disconnected,
	// results responses and init responses.
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private ZCPaymentAPI_MSCLib lib;

	public void onConnected(CommIO commIO) { events.add(commIO); }
	public void onDisconnected() { events.add("disconnected"); }
	public void onResultsComplete(DataResponseBase<PayResultsBase> results) { events.add(results); }
	public void onInitComplete(ResponseBase result) { events.add(result); }

	@Before
	public void init() {
		Device device = new Device();
		device.CommType = ICommIO.ECommType.BT;
		device.BTAddress = "00:11:22:33:44:55";
		lib = new ZCPaymentAPI_MSCLib(device, this, this);
		lib.Init(null);
	}

	@After
	public void shutdown() {
		lib.shutdown();
	}

	private MscTerminal connectEcr() throws Exception {
		MscTerminal terminal = MscTerminal.connect(MscTerminal.ECR_SERVICE);
		// Writing channel byte 1 is what makes the library report the connection, so the next
		// event must be the CommIO from onConnected.
		terminal.write((byte) 1);
		assertTrue(events.poll(15, TimeUnit.SECONDS) instanceof CommIO);
		return terminal;
	}

	@SuppressWarnings("unchecked")
	private DataResponseBase<PayResultsBase> nextResult() throws InterruptedException {
		// The unchecked cast holds only when the next event is a results response. A null after 15
		// seconds means none came.
		return (DataResponseBase<PayResultsBase>) events.poll(15, TimeUnit.SECONDS);
	}

	@Test
	public void onlyChannelByteOneIsReportedConnected() throws Exception {
		MscTerminal.connect(MscTerminal.ECR_SERVICE).write((byte) 9);
		// Channel byte 9 produces no onConnected within 1.5 seconds.
		assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
		connectEcr();
	}

	@Test
	public void printReachesTheTerminalAsCommand400() throws Exception {
		MscTerminal terminal = connectEcr();
		PayPrintRequestBase print = new PayPrintRequestBase();
		print.setPrintLines("BTOTAL 12.34\nNthank you");
		// The terminal serves the command on its own thread, so Process can send the frame and
		// wait for the reply without blocking the test.
		FutureTask<String> served = new FutureTask<String>(terminal::serveCommand);
		new Thread(served).start();
		lib.Process(print);
		String command = served.get(15, TimeUnit.SECONDS);
		// Characters 2 to 4 of the command hold the request code 400. Each print line follows the
		// Z. field and ends with the 0x1C field separator.
		assertEquals("400", command.substring(2, 5));
		assertTrue(command, command.endsWith("Z.\u001cBTOTAL 12.34\u001cNthank you\u001c"));
		DataResponseBase<PayResultsBase> result = nextResult();
		assertEquals(0, result.getResultCode());
		assertTrue(result.getData() instanceof MSCPrintResults);
	}

	@Test
	public void failuresAreReportedAsResults() throws Exception {
		lib.Process(new PayTransactionRequestBase("Sale", "1.00", "A1"));
		// Before any terminal connects, a sale fails with -800.
		assertEquals(-800, nextResult().getResultCode());

		MscTerminal terminal = connectEcr();
		lib.Process(new PayTransactionRequestBase("Refundish", "1.00", "A1"));
		// An unknown transaction type is refused with code 1.
		assertEquals(1, nextResult().getResultCode());

		// The terminal reads the frame and answers with the ASCII NAK byte 0x15, which the library
		// reports as -700.
		new Thread(() -> { try { terminal.readFrame(); terminal.write((byte) 0x15); } catch (Exception ended) { } }).start();
		lib.Process(new PayTransactionRequestBase("Sale", "1.00", "A1"));
		assertEquals(-700, nextResult().getResultCode());

		lib.onDisconnected();
		// onDisconnected passes straight through to the callback, and after it Process answers
		// -15.
		assertSame("disconnected", events.poll());
		lib.Process(new PayTransactionRequestBase("Sale", "1.00", "A1"));
		assertEquals(-15, nextResult().getResultCode());
	}
}
