// A stand-in for the BT6000s dongle, a device that is not rebuilt here. It answers its bootloader
// protocol at the socket that Robolectric hands every BluetoothDevice: "BLD" to "ATBS\r\n", then
// for each Intel HEX record 0x06 (good), 0x15 (bad checksum) or three 0x06 (end-of-file record).
package atbs.bt6000s.dongle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Bt6000sDongle extends Thread {
	/** The records taken, in order. */
	public final List<String> records = Collections.synchronizedList(new ArrayList<String>());
	/** How many records were refused for a bad checksum. */
	public volatile int naks;
	/** All that the app wrote, as it came. */
	public final StringBuffer heard = new StringBuffer();
	/** The socket the app connects through, shared by every device. */
	public final BluetoothSocket socket;
	private final InputStream fromApp;
	private final OutputStream toApp;

	private Bt6000sDongle(BluetoothSocket socket) {
		this.socket = socket;
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		fromApp = shadow.getOutputStreamSink();
		toApp = shadow.getInputStreamFeeder();
		setDaemon(true);
	}

	/** Starts a dongle at the socket that the app connects to the device through. */
	public static Bt6000sDongle at(BluetoothDevice device) throws IOException {
		Bt6000sDongle dongle = new Bt6000sDongle(
				device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		dongle.start();
		return dongle;
	}

	@Override
	public void run() {
		StringBuilder text = new StringBuilder();
		try {
			for (int c; (c = fromApp.read()) >= 0; ) {
				heard.append((char) c);
				boolean endOfLine = c == '\r' || c == '\n';
				if (endOfLine && text.length() == 0) continue;
				if (!endOfLine) text.append((char) c);
				if (text.charAt(0) == ':') {
					// A record ends where its byte count says: ':' and 5 + count bytes in hex.
					if (text.length() >= 3 && text.length() == 11 + 2 * Integer.parseInt(text.substring(1, 3), 16)) {
						toApp.write(answer(text.toString()));
						text.setLength(0);
					}
				} else if (endOfLine) {
					if (text.toString().equals("ATBS")) toApp.write("BLD".getBytes());
					text.setLength(0);
				}
				toApp.flush();
			}
		} catch (IOException | NumberFormatException e) {
			// the app closed the link, or sent what no bootloader reads
		}
	}

	private byte[] answer(String record) {
		int sum = 0;
		for (int i = 1; i < record.length(); i += 2) sum += Integer.parseInt(record.substring(i, i + 2), 16);
		if ((sum & 0xff) != 0) {
			naks++;
			return new byte[] {0x15};
		}
		records.add(record);
		return record.startsWith("01", 7) ? new byte[] {6, 6, 6} : new byte[] {6};
	}
}
