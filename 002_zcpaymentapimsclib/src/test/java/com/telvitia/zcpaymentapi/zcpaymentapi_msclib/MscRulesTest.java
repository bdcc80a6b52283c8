package com.telvitia.zcpaymentapi.zcpaymentapi_msclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telvitia.snap.responsebase.DataResponseBase;
import com.telvitia.zcpaymentapi.Device;
import com.telvitia.zcpaymentapi.ERequestType;
import com.telvitia.zcpaymentapi.PayResultsBase;
import com.telvitia.zcpaymentapi.commIO.CommIO;
import com.telvitia.zcpaymentapi.commIO.ICommIO;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Framing, requests and result parsing as the MSC terminal speaks them. */
@RunWith(RobolectricTestRunner.class)
public class MscRulesTest {

	private static final String FS = "\u001c";

	/** A terminal reply: STX, C block, header, fields, ETX and LRC. */
	static byte[] reply(String text) {
		byte[] body = ("000" + text + "\u0003").getBytes(StandardCharsets.US_ASCII);
		byte lrc = 0;
		for (byte b : body)
			lrc ^= b;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(2);
		out.write(body, 0, body.length);
		out.write(lrc);
		return out.toByteArray();
	}

	@Test
	public void packetFramesWithLrcAndLimitsItsSize() {
		byte[] frame = Packet.Construct("AB".getBytes()).getData();
		byte lrc = (byte) ('0' ^ '0' ^ '0' ^ 'A' ^ 'B' ^ 3);
		assertArrayEquals(new byte[] { 2, '0', '0', '0', 'A', 'B', 3, lrc, 4 }, frame);
		assertEquals(-16, Packet.Construct(new byte[4097]).getResultCode());
	}

	@Test
	public void wakeUpGivesUpOnADeviceThatNeverGoesQuiet() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket link = server.accept()) {
					while (0 <= link.getInputStream().read())
						link.getOutputStream().write(6);
				} catch (Exception ignored) {
				}
			}).start();
			Device device = new Device();
			device.CommType = ICommIO.ECommType.IP;
			device.IPAddress = "127.0.0.1";
			device.Port = server.getLocalPort();
			ICommIO commIO = CommIO.getCommIO(device).getData();
			assertEquals(-800, Packet.Send(Packet.Construct("AB".getBytes()).getData(), commIO).getResultCode());
			commIO.Disconnect();
		}
	}

	@Test
	public void transactionRequestConstruction() {
		String sale = new String(new MSCTransactionRequest("Sale", "12.34", "INV9").Construct().getData(), StandardCharsets.US_ASCII);
		assertEquals("210000" + FS + "Z.00" + FS + "B1234" + FS + "SINV9" + FS, sale.substring(2));
		assertEquals(1, new MSCTransactionRequest("Layaway", "1.00", "X").Construct().getResultCode());
		for (int i = 0; i < 101; i++)
			assertEquals(2, MSCRequest.getNextSequence().length);
	}

	@Test
	public void printLinesParsing() {
		MSCPrintRequest print = new MSCPrintRequest();
		assertEquals(-16, print.parsePrintLines("").getResultCode());
		assertEquals(0, print.parsePrintLines("BTOTAL\nNthank you").getResultCode());
		String text = new String(print.Construct().getData(), StandardCharsets.US_ASCII);
		assertEquals("400000" + FS + "Z." + FS + "BTOTAL" + FS + "Nthank you" + FS, text.substring(2));
	}

	@Test
	public void approvedSaleReplyIsParsed() {
		byte[] bytes = reply("05210000" + FS + "Z.A" + FS + "*DB1234" + FS + "SINV9" + FS + "F123456" + FS
				+ "d261216" + FS + "t101500" + FS + "RCVI" + FS + "602" + FS);
		DataResponseBase<PayResultsBase> parsed = MSCResults.ParseFields(bytes, new MSCTransactionRequest("Sale", "12.34", "INV9"));
		assertEquals(0, parsed.getResultCode());
		MSCTransactionResults results = (MSCTransactionResults) parsed.getData();
		assertEquals("05", results.getSequenceNumber());
		assertEquals("000", results.getResultsParam("zc_results_code"));
		assertEquals("Success", results.getResultsParam("zc_resultsMessage"));
		assertEquals(MSCTransactionResults.EResponseStatus.Approved, results.getResponseStatus());
		assertEquals("true", results.getResultsParam("zc_approved"));
		assertEquals("1234", results.getAmount());
		assertEquals("INV9", results.getInvoiceNumber());
		assertEquals("123456", results.getApprovalCode());
		assertEquals("12/16/2026 10:15:00", results.getTransactionDateTime());
		assertEquals("Credit", results.getResultsParam("zc_transactionType"));
		assertEquals("VI", results.getCardType());
		assertEquals("MagStripe", results.getResultsParam("zc_cardEntryMethod"));
	}

	@Test
	public void errorAndBrokenRepliesAreReported() {
		DataResponseBase<PayResultsBase> parsed = MSCResults.ParseFields(reply("06210000" + FS + "E.B" + FS),
				new MSCTransactionRequest("Sale", "1.00", "X"));
		assertEquals(0, parsed.getResultCode());
		assertEquals("994", parsed.getData().getResultsParam("zc_results_code"));
		assertEquals("Bad Request Transaction Amount", parsed.getData().getResultsParam("zc_resultsMessage"));
		parsed = MSCResults.ParseFields(reply("07210000" + FS + "E.B"), new MSCTransactionRequest("Sale", "1.00", "X"));
		assertEquals("Bad Request Transaction Amount", parsed.getData().getResultsParam("zc_resultsMessage"));

		assertEquals(-16, MSCResults.ParseFields(new byte[] { 2, 3, 3 }, new MSCPrintRequest()).getResultCode());

		assertEquals(-16, MSCResults.ParseFields("no frame".getBytes(), new MSCPrintRequest()).getResultCode());
	}

	@Test
	public void helpersAndRegisteredTypes() {
		assertArrayEquals(new byte[] { 0, 7, 'C', 'O', 'N', 'N', 'E', 'C', 'T' }, MSCHelper.addLengthHeader("CONNECT"));
		assertEquals(258, MSCHelper.bytesToShort(new byte[] { 1, 2 }));
		assertEquals(MSCRequest.EMSCRequestType.ReceiptConfiguration, ERequestType.getEnum("ReceiptConfiguration"));
		assertEquals(MSCRequest.EMSCRequestType.Status, ERequestType.getEnum("Status"));
	}
}
