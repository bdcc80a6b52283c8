package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.snap.responsebase.ResponseBase;
import com.telvitia.zcpaymentapi.Device;
import com.telvitia.zcpaymentapi.IResultsCallback;
import com.telvitia.zcpaymentapi.PayResultsBase;
import com.telvitia.zcpaymentapi.commIO.CommIO;
import com.telvitia.zcpaymentapi.commIO.ICommIO;
import com.telvitia.zcpaymentapi.commIO.IConnectedCallback;

import java.io.EOFException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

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

/** The HOST modem bridge between a terminal on Bluetooth and a TCP server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CapturingShadowBluetoothAdapter.class, ClosableShadowBluetoothServerSocket.class, PipeShadowBluetoothSocket.class })
public class HostBridgeTest implements IConnectedCallback, IResultsCallback {

	private ZCPaymentAPI_MSCLib lib;
	private ServerSocket host;

	public void onConnected(CommIO commIO) { }
	public void onDisconnected() { }
	public void onResultsComplete(DataResponseBase<PayResultsBase> results) { }
	public void onInitComplete(ResponseBase result) { }

	@Before
	public void init() throws Exception {
		host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		host.setSoTimeout(10000);
		Device device = new Device();
		device.CommType = ICommIO.ECommType.BT;
		lib = new ZCPaymentAPI_MSCLib(device, this, this);
		lib.Init(null);
	}

	@After
	public void shutdown() throws Exception {
		lib.shutdown();
		host.close();
	}

	@Test
	public void relaysPacketsBothWaysUntilATH() throws Exception {
		MscTerminal terminal = MscTerminal.connect(MscTerminal.HOST_SERVICE);
		assertEquals("CONNECT", terminal.dial("127.0.0.1", host.getLocalPort()));
		try (Socket tcp = host.accept()) {
			terminal.sendPacket("hello".getBytes(StandardCharsets.US_ASCII));
			InputStream in = tcp.getInputStream();
			byte[] block = new byte[64];
			int n = in.read(block);
			assertEquals("hello", new String(block, 0, n, StandardCharsets.US_ASCII));

			tcp.getOutputStream().write("world".getBytes(StandardCharsets.US_ASCII));
			assertArrayEquals("world".getBytes(StandardCharsets.US_ASCII), terminal.readPacket());

			terminal.sendPacket("ATH".getBytes(StandardCharsets.US_ASCII));
			tcp.setSoTimeout(5000);
			assertEquals(-1, in.read());
			try {
				terminal.read();
				fail("Bluetooth link still open");
			} catch (EOFException closed) {
			}
		}
	}

	@Test
	public void headerWithoutAtdOpensNoConnection() throws Exception {
		String atx = "ATX 127.0.0.1:" + host.getLocalPort();
		byte[] header = ("\u0002\u0000" + (char) atx.length() + atx).getBytes(StandardCharsets.US_ASCII);
		MscTerminal.connect(MscTerminal.HOST_SERVICE).write(header);
		host.setSoTimeout(1500);
		try {
			host.accept().close();
			fail("A header without ATD was bridged");
		} catch (SocketTimeoutException refused) {
		}
	}
}
