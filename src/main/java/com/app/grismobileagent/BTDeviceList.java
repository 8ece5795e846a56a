/*
 * Fills a list screen from the default adapter's bonded devices. The devices go into mDevices and
 * their labels into a list of strings built in the same order, so a tapped row's position indexes
 * both. A tap passes that device's address to Tfrmsettings.SetPrinterMac and ends the screen. With
 * no adapter, or no bonded devices, the list is empty and a toast says so.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices; choosing one puts its address into the settings screen
 * (Tfrmsettings.SetPrinterMac) and closes the list.
 */
public class BTDeviceList extends Activity {

	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Выберите принтер");

		List<String> names = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				mDevices.add(device);
				String name = device.getName();
				// A device without a name is shown by its address alone; otherwise the name and
				// the address sit on two lines.
				names.add((name == null ? "" : name + "\n") + device.getAddress());
			}
		}
		if (mDevices.isEmpty()) {
			Toast.makeText(this, "Нет сопряженных Bluetooth-устройств", Toast.LENGTH_LONG).show();
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Tfrmsettings.SetPrinterMac(mDevices.get(position).getAddress());
				finish();
			}
		});
		setContentView(list);
	}
}
