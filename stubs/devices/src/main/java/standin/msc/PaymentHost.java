// Stand-in for the payment host that the terminal dials through the HOST bridge: a small TCP server
// on 127.0.0.1 and a free port, answering each block with a reply computed from that block.
package standin.msc;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class PaymentHost implements AutoCloseable
{
	private final ServerSocket server;

	public PaymentHost() throws IOException
	{
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptLoop, "payment-host");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** The host's answer: the block's length and CRC-32. */
	public static String answer(byte[] block, int length)
	{
		CRC32 crc = new CRC32();
		crc.update(block, 0, length);
		return String.format("HOST OK %d bytes crc32 %08x", length, crc.getValue());
	}

	private void acceptLoop()
	{
		try
		{
			while (true)
			{
				Socket client = server.accept();
				Thread session = new Thread(() -> serve(client), "payment-host-session");
				session.setDaemon(true);
				session.start();
			}
		}
		catch (IOException closed)
		{
		}
	}

	private void serve(Socket client)
	{
		try (Socket s = client)
		{
			InputStream in = s.getInputStream();
			byte[] block = new byte[4096];
			int n;
			while ((n = in.read(block)) > 0)
				s.getOutputStream().write(answer(block, n).getBytes(StandardCharsets.US_ASCII));
		}
		catch (IOException ended)
		{
		}
	}

	@Override
	public void close() throws IOException
	{
		server.close();
	}
}
