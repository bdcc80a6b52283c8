// Stand-in for the MSC payment terminal, a Bluetooth device: it connects through Robolectric's
// Bluetooth shadows to the listeners that ZCPaymentAPI_MSCLib opens, and answers from what it is sent.
package standin.msc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.robolectric.shadow.api.Shadow;

import standin.bluetooth.CapturingShadowBluetoothAdapter;
import standin.bluetooth.ClosableShadowBluetoothServerSocket;
import standin.bluetooth.PipeShadowBluetoothSocket;

public class MscTerminal
{
	public static final String ECR_SERVICE = "ZCPaymentAPI_MSCSvc_ECR";
	public static final String HOST_SERVICE = "ZCPaymentAPI_MSCSvc_HOST";
	static final int STX = 2, ETX = 3, EOT = 4, ACK = 6, NAK = 0x15, FS = 28;

	private final InputStream in;
	private final OutputStream out;

	private MscTerminal(InputStream in, OutputStream out)
	{
		this.in = in;
		this.out = out;
	}

	/** Connects to the next listener opened under the service name, as a paired terminal does. */
	public static MscTerminal connect(String service) throws Exception
	{
		BluetoothServerSocket server = CapturingShadowBluetoothAdapter.take(service, 10000);
		if (null == server)
			throw new IOException("No listener for " + service);
		ClosableShadowBluetoothServerSocket shadowServer = Shadow.extract(server);
		BluetoothSocket socket = shadowServer.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		PipeShadowBluetoothSocket pipe = Shadow.extract(socket);
		return new MscTerminal(pipe.fromApp.in(), pipe.toApp.out());
	}

	public void write(byte... bytes) throws IOException
	{
		out.write(bytes);
	}

	public int read() throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException("Link closed");
		return b;
	}

	static byte lrc(byte[] bytes, int from, int to)
	{
		byte lrc = 0;
		for (int i = from; i < to; i++)
			lrc ^= bytes[i];
		return lrc;
	}

	/**
	 * Reads the next command frame, staying quiet to the wake-up ACKs before it. Returns the frame
	 * from after its STX up to and including its ETX, followed by the LRC byte that came with it.
	 */
	public byte[] readFrame() throws IOException
	{
		while (STX != read())
			;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int b;
		do
		{
			b = read();
			frame.write(b);
		}
		while (ETX != b);
		frame.write(read()); // LRC
		read(); // EOT
		return frame.toByteArray();
	}

	/**
	 * Serves one command: ACKs a frame whose LRC checks (NAKs and returns null otherwise), replies,
	 * waits for the ACK of the reply and ends with EOT. Returns the command text after the C block.
	 */
	public String serveCommand() throws Exception
	{
		byte[] frame = readFrame();
		if (frame[frame.length - 1] != lrc(frame, 0, frame.length - 1))
		{
			write((byte) NAK);
			return null;
		}
		write((byte) ACK);
		String command = new String(frame, 3, frame.length - 5, StandardCharsets.US_ASCII);
		// Time for the customer; the reply must not reach the driver together with the ACK.
		Thread.sleep(500);
		write(frame(reply(command)));
		while (ACK != read())
			;
		write((byte) EOT);
		return command;
	}

	/** Header: sequence, command code, response code, FS, then "Z." and the fields, each ending in FS. */
	static String reply(String command)
	{
		String sequence = command.substring(0, 2);
		String code = command.substring(2, 5);
		String[] fields = command.substring(9).split(String.valueOf((char) FS));
		StringBuilder sb = new StringBuilder("000").append(sequence).append(code);
		if ("400".equals(code))
			return sb.append("000").append((char) FS).toString();
		if (!"210".equals(code))
			return sb.append("004").append((char) FS).toString();
		String amount = "", invoice = "";
		for (String field : fields)
		{
			if (field.startsWith("B"))
				amount = field.substring(1);
			else if (field.startsWith("S"))
				invoice = field.substring(1);
		}
		String authCode = String.format("%06d", Math.floorMod((sequence + amount + invoice).hashCode(), 1000000));
		Date now = new Date();
		String[] replyFields = { "Z.A", "*DB" + amount, "S" + invoice, "F" + authCode,
				"d" + new SimpleDateFormat("yyMMdd").format(now), "t" + new SimpleDateFormat("HHmmss").format(now),
				"RCVI", "602", "q************1111" };
		sb.append("000").append((char) FS);
		for (String field : replyFields)
			sb.append(field).append((char) FS);
		return sb.toString();
	}

	/** STX, the text, ETX and the LRC over the text and ETX. */
	static byte[] frame(String text)
	{
		byte[] body = (text + (char) ETX).getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(STX);
		frame.write(body, 0, body.length);
		frame.write(lrc(body, 0, body.length));
		return frame.toByteArray();
	}

	/** A two-byte big-endian length, then the bytes. */
	static byte[] packet(byte[] body)
	{
		byte[] packet = new byte[body.length + 2];
		packet[0] = (byte) (body.length >> 8);
		packet[1] = (byte) body.length;
		System.arraycopy(body, 0, packet, 2, body.length);
		return packet;
	}

	/** Writes the length-prefixed bytes in one go. */
	public void sendPacket(byte[] body) throws IOException
	{
		write(packet(body));
	}

	public byte[] readPacket() throws IOException
	{
		byte[] body = new byte[(read() << 8) | read()];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) read();
		return body;
	}

	/** On the HOST channel: channel byte 2 and the length-prefixed ATD, then waits for CONNECT. */
	public String dial(String host, int port) throws IOException
	{
		byte[] atd = ("ATD " + host + ":" + port).getBytes(StandardCharsets.US_ASCII);
		byte[] header = packet(atd);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(2);
		all.write(header, 0, header.length);
		write(all.toByteArray());
		return new String(readPacket(), StandardCharsets.US_ASCII);
	}
}
