/*
 * Keeps one Bluetooth RFCOMM link to the dongle at a time and reports everything about it to the
 * handler it was built with. connect() drops any earlier link and starts a thread that creates the
 * socket, connects, publishes the output stream for write(), and then loops on reads. A thread
 * compares itself with mThread before it reports a failure, so a thread that was replaced stays
 * silent. All shared fields are guarded by the instance lock. write() reads mOut under the lock
 * but writes outside it.
 */
package atbs.bt6000s.boot;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The serial link to the dongle over Bluetooth RFCOMM. It connects out on a thread of its own,
 * which then reads the dongle's replies, and tells Bt6000sBoot's handler of each state change and
 * reply. States: 0 none, 1 started and not connected, 2 connecting, 3 connected.
 */
public class BTService {
	private static final String TAG = "BTService";
	// Serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Receives every state change, reply and toast; the context passed to the constructor is not
	 * kept.
	 */
	private final Handler mHandler;
	private int mState = 0;
	private BluetoothSocket mSocket;
	private OutputStream mOut;
	// The thread that connects and then reads; a thread that is no longer this one stays silent.
	private Thread mThread;

	public BTService(Context context, Handler handler) {
		mHandler = handler;
	}

	/**
	 * Posts a message for every call, even when the state does not change, with the new state as
	 * arg1.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(Bt6000sBoot.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	public synchronized void start() {
		drop();
		setState(1);
	}

	public synchronized void stop() {
		drop();
		setState(0);
	}

	/**
	 * Being synchronized, this holds the lock until setState(2) has posted. The new thread needs
	 * the lock before it can report 3, so 2 always reaches the handler first.
	 */
	public synchronized void connect(final BluetoothDevice device, final boolean secure) {
		drop();
		mThread = new Thread() {
			public void run() {
				connectAndRead(this, device, secure);
			}
		};
		mThread.start();
		setState(2);
	}

	/**
	 * Bytes written before the link is up, or after a drop, are discarded without notice. A failed
	 * write is only logged and leaves the state as it is.
	 */
	public void write(byte[] out) {
		OutputStream os;
		synchronized (this) {
			os = mOut;
		}
		if (os == null) return;
		try {
			os.write(out);
			os.flush();
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	private void connectAndRead(Thread me, BluetoothDevice device, boolean secure) {
		InputStream in;
		try {
			BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			synchronized (this) {
				// connect() gives the thread a new identity, and stop(), start() or a newer
				// connect() clear it; in any of these cases the thread gives up before it
				// connects.
				if (mThread != me) return;
				mSocket = socket;
			}
			// Blocks until connected. If drop() closes mSocket from another thread, this throws,
			// and fail() then finds the thread stale.
			socket.connect();
			in = socket.getInputStream();
			synchronized (this) {
				// mOut is set only after a successful connect, so write() stays a no-op until
				// then.
				mOut = socket.getOutputStream();
			}
		} catch (IOException e) {
			fail(me, Bt6000sBoot.MESSAGE_CONNECTION_UNSUCCESS, "Unable to connect device");
			return;
		}
		// The handler appends this name to the title when the state becomes 3.
		send(Bt6000sBoot.MESSAGE_DEVICE_NAME, Bt6000sBoot.DEVICE_NAME, device.getName());
		setState(3);
		try {
			while (true) {
				// A new buffer for each read, as the handler reads it later; it reads positions 0 to 2.
				byte[] buffer = new byte[1024];
				int bytes = in.read(buffer);
				// read() returns -1 at end of stream; turning it into an exception sends it down
				// the same lost-connection path.
				if (bytes < 0) throw new IOException("end of stream");
				mHandler.obtainMessage(Bt6000sBoot.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
			}
		} catch (IOException e) {
			fail(me, Bt6000sBoot.MESSAGE_TOAST, "Device connection was lost");
		}
	}

	/**
	 * The check and the drop share one lock, so a connect() that runs between them cannot have its
	 * new link closed here.
	 */
	private void fail(Thread me, int what, String text) {
		synchronized (this) {
			// Dropped by stop(), start() or a new connect: nothing to tell.
			if (mThread != me) return;
			drop();
		}
		send(what, Bt6000sBoot.TOAST, text);
		setState(1);
	}

	private void send(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Clearing mThread makes the running thread stale. Closing the socket unblocks its connect()
	 * or read(), because the thread is never interrupted. A close error is only logged.
	 */
	private synchronized void drop() {
		mThread = null;
		mOut = null;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
			mSocket = null;
		}
	}
}
