// Stand-in for the agent app's end of the Messenger link to the payment service: it sends the
// service's what-codes and queues every message the service sends back.
package standin.agent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AgentLink
{
	private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
	private final Messenger service;
	private final Messenger replyTo;

	public AgentLink(IBinder serviceBinder)
	{
		HandlerThread thread = new HandlerThread("agent");
		thread.start();
		replyTo = new Messenger(new Handler(thread.getLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				received.add(Message.obtain(msg));
			}
		});
		service = new Messenger(serviceBinder);
	}

	/** Sends to the service, whose handler runs on Robolectric's paused main looper, and runs it. */
	public void send(int what, Bundle data) throws RemoteException
	{
		Message msg = Message.obtain(null, what);
		msg.replyTo = replyTo;
		msg.setData(data);
		service.send(msg);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next message from the service, or null after the timeout. */
	public Message next(long timeoutMs) throws InterruptedException
	{
		return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}
}
