/*
 * Lets the user choose a Bluetooth device. onCreate fills the paired list once from the bonded
 * devices and registers a receiver. The scan button starts discovery, and that receiver adds
 * unpaired devices to the second list as they are found. Tapping a row in either list cuts the
 * address from after the row's last newline and finishes with it. Discovery is cancelled and the
 * receiver unregistered in onDestroy.
 */
package atbs.bt6000s.boot;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The device picker: lists the paired devices, scans for others, and returns the address of the
 * one tapped under EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class BTcandidate extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Assigned near the end of onCreate; the listeners that use it can only run after onCreate
	 * returns.
	 */
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Nothing is chosen until a device is tapped.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTitle(R.string.scanning);
				// Restarts any running scan. Rows from an earlier scan are kept, because the list
				// is never cleared.
				if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
				mBtAdapter.startDiscovery();
			}
		});

		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}
		// This placeholder has no newline, so the click listener ignores it.
		if (pairedDevicesArrayAdapter.getCount() == 0) {
			pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Assumes the device_name row layout is a TextView.
			String info = ((TextView) v).getText().toString();
			// A device row is name, newline, address; the "none" rows have no address.
			int newline = info.lastIndexOf('\n');
			if (newline < 0) return;
			mBtAdapter.cancelDiscovery();
			Intent intent = new Intent();
			// For "BT6000s\n00:11:22:33:44:55" the last newline is at index 7, so substring(8)
			// yields "00:11:22:33:44:55". Using the last newline keeps this right even if a name
			// contains one.
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(newline + 1));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices already appear in the paired list, so they are not listed twice.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.select_device);
				// The placeholder is added only when the finished scan found nothing.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
				}
			}
		}
	};
}
