/*
 * Lists nearby Bluetooth devices, connects to the one the user picks, and sounds a looping alarm
 * when a connected device drops. On creation it asks the server whether the feature is on and
 * shows the answer in a toggle. User changes to the toggle are posted back and undone unless the
 * server confirms them. One broadcast receiver fills bluetoothDevices during discovery and updates
 * row status when links connect or disconnect. ConnectThread reports failures, and the receiver
 * reports loss, through MyHandler messages, so dialogs and toasts run on the main thread. Sockets
 * that connect stay open until onDestroy closes them.
 */
package com.fenvoro.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.adapter.BTAdapter;
import com.fenvoro.android.bean.BTEntity;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.CustomProgressDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 蓝牙
 */
public class BluetoothActivity extends Activity {

    private Button btn_search_btdevice;
    private ListView list;// 蓝牙设备
    /**
     * Request code for the system enable-Bluetooth screen; onActivityResult starts discovery only
     * when the result carries this code and RESULT_OK.
     */
    private final int REQUEST_ENABLE_BT = 20;
    private ToggleButton tgl_bluetooth;
    private BluetoothAdapter mBluetoothAdapter;
    private List<BTEntity> bluetoothDevices = new ArrayList<BTEntity>();
    private BTAdapter adapter;
    private MyHandler mHandler;
    private CustomProgressDialog progressDialog;
    /**
     * Set true when the latest connection attempt fails and reset to false whenever a
     * ConnectThread is built. It is written on the worker thread and read by the receiver on the
     * main thread. While it is true, ACL_DISCONNECTED broadcasts neither mark a row nor sound the
     * alarm, so a failed attempt is not reported as a lost connection.
     */
    private boolean connectedfail;
    /**
     * False while the code itself sets the toggle, so the change listener does not send that state
     * back to the server. It must be set to true again after every programmatic setChecked, and
     * starts true so user taps are sent even when the initial request gets no answer.
     */
    private boolean toggleByMan = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call cannot move
        // below it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_bluetooth);
        setTitle(R.string.bluetooth);
        // initViews must run first, because the server reply in initData uses tgl_bluetooth and,
        // for result 1, calls initBluetooth, which needs mBluetoothAdapter.
        initViews();
        initData();
    }

    private void initViews() {
        // MediaPlayer.create returns a player that is already prepared. Looping keeps the alarm
        // sounding until the loss dialog's OK button stops it.
        mp = MediaPlayer.create(this, R.raw.sos);
        mp.setLooping(true);
        // The handler is built here on the main thread, so messages sent from ConnectThread are
        // handled on that thread.
        mHandler = new MyHandler(this);
        btn_search_btdevice = (Button) findViewById(R.id.btn_search_btdevice);
        btn_search_btdevice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runs the same enable-or-discover path that a server result of 1 triggers.
                initBluetooth();
            }

        });
        list = (ListView) findViewById(R.id.list);
        tgl_bluetooth = (ToggleButton) findViewById(R.id.tgl_bluetooth);
        tgl_bluetooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton combtn, boolean state) {
                if (toggleByMan)
                    setBluetooth(state);
            }
        });
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter shows this same list instance, so every add, clear or status change must be
        // followed by notifyDataSetChanged.
        adapter = new BTAdapter(BluetoothActivity.this, bluetoothDevices);
        list.setAdapter(adapter);
        // The empty view appears whenever the list has no rows, for example right after
        // doDiscovery clears it.
        list.setEmptyView(findViewById(R.id.emptyview));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        BluetoothActivity.this);
                builder.setIcon(R.drawable.ic_info).setTitle(R.string.tip)
                        .setMessage(R.string.connect_tip)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // position indexes bluetoothDevices, the list the adapter shows.
                                // The lookup happens only when OK is pressed.
                                String address = bluetoothDevices
                                        .get(position).address;
                                // Only a non-null address of exactly 17 characters reaches
                                // getRemoteDevice. Any other value shows the none_found toast, and
                                // no thread starts.
                                if (address != null
                                        && address.length() == 17) {
                                    BluetoothDevice btDevice = mBluetoothAdapter
                                            .getRemoteDevice(address);
                                    if (btDevice != null) {
                                        // Each confirmation builds and starts a new thread and
                                        // replaces the field. The constructor resets connectedfail
                                        // before run begins.
                                        mConnectThread = new ConnectThread(
                                                btDevice);
                                        mConnectThread.start();
                                    }
                                } else
                                    Toast.makeText(
                                            BluetoothActivity.this,
                                            getResources()
                                                    .getString(
                                                            R.string.none_found),
                                            Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        });
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered once for each of four actions. The single
        // unregisterReceiver call in onDestroy removes all four registrations.
        registerReceiver(receiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filter);

        // Register for broadcasts when a device has connected
        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(receiver, filter);

        // Register for broadcasts when a device has disconnected
        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(receiver, filter);
    }

    private void initData() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tsn", MyApp.getInstance().getTsn());
        // Asks the server for the stored on/off state of this device, identified by the app's tsn.
        MyApp.post(HttpConfig.GET_BT_STATUS, "getbluetooth",
                params, new MyResponseListener(this, new VolleyCallback() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        if (obj != null) {
                            int result = obj.optInt("d");
                            // optInt gives 0 when "d" is missing, so only an explicit 1 turns the
                            // toggle on and starts discovery. Every other reply leaves it off.
                            // Clearing toggleByMan around setChecked stops the listener from
                            // posting the value just received back to the server.
                            if (result == 1) {
                                toggleByMan = false;
                                tgl_bluetooth.setChecked(true);
                                toggleByMan = true;
                                initBluetooth();
                            } else {
                                toggleByMan = false;
                                tgl_bluetooth.setChecked(false);
                                toggleByMan = true;
                            }
                        }
                    }
                }));

    }

    /**
     * 初始化蓝牙设置
     * */
    private void initBluetooth() {
        // If Bluetooth is off, this only asks the system to enable it; discovery then starts from
        // onActivityResult. If it is on, discovery starts at once.
        if (!mBluetoothAdapter.isEnabled()) {
            // Request user to turn on bluetooth
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            doDiscovery();
        }
    }

    private void setBluetooth(boolean state) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tsn", MyApp.getInstance().getTsn());
        // The server receives "1" for on and "0" for off.
        params.put("on", state ? "1" : "0");
        MyApp.post(HttpConfig.SET_BT_STATUS, "setbluetooth",
                params, new MyResponseListener(this, new VolleyCallback() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        if (obj != null) {
                            String result = obj.optString("d");
                            if (result != null) {
                                // Any reply other than that exact text reverts the toggle to
                                // !state. optString returns an empty string for a missing "d", so
                                // a missing reply also reverts it. The reply text is shown either
                                // way.
                                if (!result.equals("设置成功")) {
                                    toggleByMan = false;
                                    tgl_bluetooth.setChecked(!state);
                                    toggleByMan = true;
                                }
                                Toast.makeText(BluetoothActivity.this, result,
                                        Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(BluetoothActivity.this,
                                        R.string.generic_error,
                                        Toast.LENGTH_SHORT).show();
                        }
                    }
                }));
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    public void doDiscovery() {
        // Rows from an earlier scan are dropped before scanning. Message 1 opens the searching
        // dialog, which message 3 closes when ACTION_DISCOVERY_FINISHED arrives.
        bluetoothDevices.clear();
        adapter.notifyDataSetChanged();
        mHandler.sendEmptyMessage(1);
        // If we're already discovering, stop it
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter
        mBluetoothAdapter.startDiscovery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the enable screen, or any other request code, starts no discovery.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ENABLE_BT) {
            doDiscovery();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Each found device is appended with the not_connect status. If the extra holds no
                // device, no row is added, but the list is still refreshed.
                if (device != null)
                    bluetoothDevices.add(new BTEntity(device.getName(), device
                            .getAddress(), getResources().getString(
                            R.string.not_connect)));
                adapter.notifyDataSetChanged();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                /**
                 * When discovery is finished
                 * */
                mHandler.sendEmptyMessage(3);
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // Marks the device's row as connected.
                setStatus(((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))
                        .getAddress(), R.string.connected);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // A disconnect that follows a failed attempt is ignored. Otherwise the alarm
                // sounds through message 4 and the row is marked disconnected.
                if (!connectedfail) {
                    mHandler.sendEmptyMessage(4);
                    setStatus(((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))
                            .getAddress(), R.string.disconnected);
                }
            }
        }
    };

    /**
     * Sets the status of the listed row with this address; a device that is not listed changes
     * no row.
     */
    private void setStatus(String address, int status) {
        for (BTEntity device : bluetoothDevices) {
            if (device.address.equals(address))
                device.status = getResources().getString(status);
        }
        adapter.notifyDataSetChanged();
    }

    private ConnectThread mConnectThread;
    /**
     * Owned by the activity: MyHandler starts it on link loss and rewinds it after dismissal, and
     * onDestroy releases it.
     */
    MediaPlayer mp;
    /** Sockets of successful connections, kept open for the anti-loss alarm until onDestroy. */
    private final List<BluetoothSocket> sockets = new ArrayList<BluetoothSocket>();

    private class ConnectThread extends Thread {

        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        @SuppressLint("NewApi")
        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            // The UUID is read only to decide whether a socket is created.
            UUID uuid = null;
            connectedfail = false;
            // Use a temporary object that is later assigned to mmSocket,
            // because mmSocket is final
            BluetoothSocket tmp = null;
            // Get a BluetoothSocket to connect with the given BluetoothDevice
            try {
                // On API levels from ICE_CREAM_SANDWICH_MR1 upward, a socket is created only if
                // the device reports at least one UUID and the first UUID is non-null. If the UUID
                // list is empty, tmp stays null and run reports the failure. On older levels the
                // socket is always attempted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    if (device.getUuids().length > 0) {// 获取设备UUID
                        uuid = device.getUuids()[0].getUuid();
                        if (uuid != null) {
                            // createRfcommSocket is looked up and called by reflection with the
                            // argument 1, so the socket does not depend on the device's UUID.
                            Method m = device.getClass().getMethod(
                                    "createRfcommSocket", int.class);
                            tmp = (BluetoothSocket) m.invoke(device, 1);
                        }
                    }
                } else {
                    Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                    tmp = (BluetoothSocket) m.invoke(device, 1);
                }
            } catch (SecurityException e) {
                connectedfail = true;
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                connectedfail = true;
                e.printStackTrace();
            } catch (Exception e) {
                connectedfail = true;
                e.printStackTrace();
            }
            // Null when no socket could be created; run then reports a failure.
            mmSocket = tmp;
        }

        public void run() {
            // Cancel discovery because it will slow down the connection
            mBluetoothAdapter.cancelDiscovery();
            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                if (mmSocket != null) {
                    mmSocket.connect();
                } else {
                    connectedfail = true;
                    mHandler.obtainMessage(2, mmDevice.getAddress()).sendToTarget();
                    return;
                }
            } catch (IOException connectException) {
                // A first IOException leads to exactly one more connect attempt on the same
                // socket. Only a second failure closes it and sends message 2.
                try {
                    if (mmSocket != null) {
                        mmSocket.connect();
                    }
                } catch (IOException e) {
                    // Unable to connect; close the socket and get out
                    connectedfail = true;
                    try {
                        // mmSocket is non-null here, because a null socket returned earlier before
                        // connect was tried.
                        mmSocket.close();
                    } catch (IOException closeException) {
                    }
                    mHandler.obtainMessage(2, mmDevice.getAddress()).sendToTarget();
                    return;
                }
            } catch (Exception e) {
                connectedfail = true;
                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                }
                mHandler.obtainMessage(2, mmDevice.getAddress()).sendToTarget();
                return;
            }
            // Reached after a successful connect. Failures return earlier and keep the reference.
            synchronized (BluetoothActivity.this) {
                mConnectThread = null;
                sockets.add(mmSocket);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Discovery is cancelled, the alarm player released and every kept socket closed before
        // the receiver is unregistered.
        super.onDestroy();
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        if (mp != null) {
            mp.release();
        }
        synchronized (this) {
            for (BluetoothSocket socket : sockets) {
                try {
                    // A failure to close one socket is ignored so that the remaining sockets are
                    // still closed.
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        // Unregister broadcast listeners
        unregisterReceiver(receiver);
    }

    /**
     * Static with a weak reference, so queued messages do not keep a destroyed activity alive.
     * Codes: 1 shows the searching dialog, 2 marks the row of the address in obj as failed, 3
     * dismisses the searching dialog, 4 sounds the alarm and shows the connection-lost dialog.
     */
    static class MyHandler extends Handler {

        WeakReference<BluetoothActivity> mActivity;

        MyHandler(BluetoothActivity activity) {
            mActivity = new WeakReference<BluetoothActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // Each message 1 creates a new dialog and replaces the reference, so message 3
                // dismisses only the latest one.
                mActivity.get().progressDialog = CustomProgressDialog.create(
                        mActivity.get(),
                        mActivity.get().getResources()
                                .getString(R.string.searching), true, null);
                mActivity.get().progressDialog.show();
                break;
            case 2:
                // msg.obj holds the device address that ConnectThread passed to obtainMessage.
                mActivity.get().setStatus((String) msg.obj, R.string.connect_failure);
                Toast.makeText(mActivity.get(), mActivity.get().getString(R.string.connect_failure), Toast.LENGTH_SHORT).show();
                break;
            case 3:
                if (mActivity.get().progressDialog != null)
                    mActivity.get().progressDialog.dismiss();
                break;
            case 4:
                // The alarm loops until the dialog's OK button stops it.
                mActivity.get().mp.start();
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity.get());
                builder.setIcon(R.drawable.ic_warning)
                        .setMessage(R.string.connect_lost)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After stop, a MediaPlayer must be prepared again before start
                                // can succeed, so this makes the next message 4 able to play.
                                mActivity.get().mp.stop();
                                try {
                                    mActivity.get().mp.prepare();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.create().show();
                break;
            }
            super.handleMessage(msg);
        }

    }
}
