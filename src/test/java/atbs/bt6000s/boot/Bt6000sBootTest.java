/*
 * Runs Bt6000sBoot and BTcandidate on Robolectric against a shadow adapter. The adapter has one
 * bonded device named BT6000s, and a Bt6000sDongle thread answers on that device's socket.
 * BTService's thread and the dongle thread run for real. Tests therefore drive the UI by clicks
 * and then poll with idleUntil, which runs queued main-looper messages until a condition holds.
 * Bt6000sBoot keeps its service and machine state in static fields, and tearDown stops the
 * activity so these do not carry into the next test.
 */
package atbs.bt6000s.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import atbs.bt6000s.dongle.Bt6000sDongle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Bt6000sBootTest {
	static final String ADDRESS = "00:11:22:33:44:55";
	BluetoothAdapter adapter;
	BluetoothDevice device;
	Bt6000sDongle dongle;
	/**
	 * Lines of the bt6800.bin asset, the image the activity is expected to load and send.
	 */
	List<String> image = new ArrayList<String>();
	ActivityController<Bt6000sBoot> controller;

	@Before
	public void setUp() throws Exception {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth on, launch does not ask for it to be enabled unless a test turns it off
		// first.
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("BT6000s");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// Started fresh for each test. Its records list counts everything taken since then, across
		// boots.
		dongle = Bt6000sDongle.at(device);
		BufferedReader in = new BufferedReader(new InputStreamReader(
				RuntimeEnvironment.getApplication().getAssets().open("bt6800.bin")));
		for (String line; (line = in.readLine()) != null; ) image.add(line);
	}

	@After
	public void tearDown() {
		// mioOBDIIService is null once the activity has been stopped, as
		// leavingClosesTheConnection checks, or when there was no adapter. In those cases the test
		// has already stopped the activity itself.
		if (Bt6000sBoot.mioOBDIIService != null) controller.pause().stop();
	}

	/**
	 * The saved address goes into preferences before the activity is built, so its start-up reads
	 * it. null leaves the preferences untouched, so the activity opens the picker.
	 */
	Bt6000sBoot launch(String savedAddress) {
		if (savedAddress != null) RuntimeEnvironment.getApplication().getSharedPreferences("dongleoot.dat", Context.MODE_PRIVATE)
				.edit().putString("BTMAC address", savedAddress).commit();
		controller = Robolectric.buildActivity(Bt6000sBoot.class).setup();
		return controller.get();
	}

	/**
	 * Runs at most 500 rounds of idling the main looper and sleeping 10 ms, about 5 s. This lets
	 * messages posted by background threads reach the handler. The final assert fails the test if
	 * the condition never held.
	 */
	static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Bt6000sBoot connected(Bt6000sBoot activity) throws Exception {
		// The handler sets this title at state 3, using the device name sent just before it.
		idleUntil(() -> text(activity, android.R.id.title).equals("connected to BT6000s"));
		return activity;
	}

	/** Answers the boot dialog, then waits for success with the given number of records taken. */
	void boot(Bt6000sBoot activity, int records) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForSuccess(activity, records);
	}

	void waitForSuccess(Bt6000sBoot activity, int records) throws Exception {
		// records grows over successive boots, so a second boot must wait for twice the image
		// size.
		idleUntil(() -> dongle.records.size() == records && text(activity, R.id.progressText).equals("Bootload success!"));
		// The exit 3 s after success would end the test JVM.
		activity.timer.cancel();
		// Gives the activity a fresh timer, so later code that schedules on it still works.
		activity.timer = new Timer();
	}

	@Test
	public void opensAtZeroWithTheImageLoaded() {
		Bt6000sBoot activity = launch(null);
		assertEquals("0 %", text(activity, R.id.progressText));
		assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());
		// bootArray is private and is read by reflection. Its lines must equal the asset's, in
		// order.
		assertEquals(image, List.of((String[]) ReflectionHelpers.getField(activity, "bootArray")));
	}

	@Test
	public void withoutAdapterSaysSoAndNothingCrashes() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		controller = Robolectric.buildActivity(Bt6000sBoot.class).setup();
		Bt6000sBoot activity = controller.get();
		assertEquals(activity.getString(R.string.nonBT), ShadowToast.getTextOfLatestToast());
		// no service to connect with, so nothing to pick a device for
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// Without an adapter the activity has no service, so the picker menu item is disabled.
		assertFalse(menu.findItem(R.id.secure_connect_scan).isEnabled());
		activity.findViewById(R.id.startboot).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing start and answering yes without a service leaves the machine in Init.
		assertEquals(Bt6000sBoot.Init, Bt6000sBoot.Machinestate);
		// Stopped here because tearDown skips activities that have no service.
		controller.pause().stop();
	}

	@Test
	public void bluetoothOffIsAskedForThenLeavesOrPicks() {
		shadowOf(adapter).setEnabled(false);
		Bt6000sBoot activity = launch(null);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// Refusing the enable request makes the activity show a toast and finish.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		activity = launch(null);
		// Once Bluetooth is enabled and no address is saved, the next thing started is the picker.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(BTcandidate.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void savedAddressConnectsWithoutThePicker() throws Exception {
		Bt6000sBoot activity = connected(launch(ADDRESS));
		// A saved address connects directly, so no activity is started for a result.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(activity.getString(R.string.connect2) + "BT6000s", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bootloadsAfterYesOnlyAndRestarts() throws Exception {
		Bt6000sBoot activity = connected(launch(ADDRESS));
		activity.findViewById(R.id.startboot).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Gives any work wrongly started by the "no" answer time to show before checking that the
		// state stayed at Init.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Bt6000sBoot.Init, Bt6000sBoot.Machinestate);
		activity.findViewById(R.id.startboot).performClick();
		// Kept so the test can later check that no new dialog was opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		boot(activity, image.size());
		assertEquals(image, dongle.records);
		// The boot first sends the ATBS handshake. Only after the dongle's reply does it send the
		// first record; each line ends in CR LF.
		assertTrue(dongle.heard.toString().startsWith("ATBS\r\n" + image.get(0) + "\r\n"));
		assertTrue(((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress() > 0);
		// start-boot opens the dialog from Init only, restart from any state
		activity.findViewById(R.id.startboot).performClick();
		// The same dialog object means start-boot opened nothing new outside Init.
		assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
		// Restart opens the start dialog again, which boot() then answers.
		activity.findViewById(R.id.button2).performClick();
		boot(activity, 2 * image.size());
		assertEquals(image, dongle.records.subList(image.size(), 2 * image.size()));
	}

	@Test
	public void aRefusedLineIsSentAgain() throws Exception {
		Bt6000sBoot activity = connected(launch(ADDRESS));
		// The array itself is returned, so edits to it change what the activity sends.
		String[] lines = ReflectionHelpers.getField(activity, "bootArray");
		// Replaces the last two hex digits, the record's checksum byte, with 00.
		lines[1] = lines[1].substring(0, lines[1].length() - 2) + "00";
		activity.findViewById(R.id.startboot).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> dongle.naks > 0);
		// Restored after the first refusal, so the line sent again is accepted. records must then
		// equal the image exactly: the bad line was never recorded, and nothing was skipped.
		lines[1] = image.get(1);
		waitForSuccess(activity, image.size());
		assertEquals(image, dongle.records);
	}

	@Test
	public void failedConnectSaysSo() throws Exception {
		// With the shared socket closed before launch, the connect fails. BTService then reports
		// the failure and returns to state 1.
		dongle.socket.close();
		Bt6000sBoot activity = launch(ADDRESS);
		idleUntil(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(activity.getString(R.string.title_not_connected), text(activity, android.R.id.title));
	}

	@Test
	public void lostConnectionSaysSo() throws Exception {
		Bt6000sBoot activity = connected(launch(ADDRESS));
		// Closing the feeder ends the stream the app reads from. read() returns -1, which
		// BTService treats as a lost link.
		shadowOf(dongle.socket).getInputStreamFeeder().close();
		idleUntil(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(activity.getString(R.string.title_not_connected), text(activity, android.R.id.title));
	}

	@Test
	public void leavingClosesTheConnection() throws Exception {
		connected(launch(ADDRESS));
		controller.pause().stop();
		// Stopping the activity clears the static service and closes the dongle's socket.
		assertNull(Bt6000sBoot.mioOBDIIService);
		assertFalse(dongle.socket.isConnected());
	}

	// The device picker, BTcandidate

	static String row(Activity picker, int list, int position) {
		// Rows are the adapter's strings, name and address separated by a newline.
		return ((ListView) picker.findViewById(list)).getAdapter().getItem(position).toString();
	}

	@Test
	public void aScanListsTheDevicesFound() {
		BTcandidate picker = Robolectric.buildActivity(BTcandidate.class).setup().get();
		picker.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals(picker.getString(R.string.scanning), picker.getTitle());
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("other");
		// The receiver checks getBondState on each device found, so this device is marked bonded
		// in order to be skipped.
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		for (BluetoothDevice found : List.of(device, other))
			picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Delivers the broadcasts sent above to the picker's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ListView) picker.findViewById(R.id.new_devices)).getCount());
		assertEquals("other\n66:77:88:99:AA:BB", row(picker, R.id.new_devices, 0));
		assertEquals(picker.getString(R.string.select_device), picker.getTitle());
	}

	@Test
	public void noDevicesShowsNoneRowsThatPickNothing() {
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		BTcandidate picker = Robolectric.buildActivity(BTcandidate.class).setup().get();
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(picker.getString(R.string.none_paired), row(picker, R.id.paired_devices, 0));
		assertEquals(picker.getString(R.string.none_found), row(picker, R.id.new_devices, 0));
		// Tapping a placeholder leaves RESULT_CANCELED and keeps the picker open.
		shadowOf((ListView) picker.findViewById(R.id.paired_devices)).performItemClick(0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertFalse(picker.isFinishing());
	}

	@Test
	public void theMenuOpensThePickerWhoseDeviceTappedIsConnected() throws Exception {
		Bt6000sBoot activity = launch(null);
		// Consumes the picker request that launch(null) made by itself, so the next request read
		// is the one from the menu.
		shadowOf(activity).getNextStartedActivityForResult();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.secure_connect_scan).isEnabled());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.secure_connect_scan));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Builds the picker from the very intent the menu started, then feeds its result back to
		// the activity.
		BTcandidate picker = Robolectric.buildActivity(BTcandidate.class, pick).setup().get();
		assertEquals("BT6000s\n" + ADDRESS, row(picker, R.id.paired_devices, 0));
		shadowOf((ListView) picker.findViewById(R.id.paired_devices)).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		connected(activity);
		// Choosing a device saves its address, so the next launch connects without the picker.
		assertEquals(ADDRESS, activity.getSharedPreferences("dongleoot.dat", Context.MODE_PRIVATE).getString("BTMAC address", null));
		activity.onPrepareOptionsMenu(menu);
		// Once connected, the picker menu item is disabled.
		assertFalse(menu.findItem(R.id.secure_connect_scan).isEnabled());
	}
}
