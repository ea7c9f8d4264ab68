/*
 * Streams a firmware image from the bundled asset "bt6800.bin" to a Bluetooth dongle one text line
 * at a time, showing progress and exiting once the dongle confirms. onCreate loads the asset lines
 * into bootArray and wires the buttons; onStart enables Bluetooth, reconnects to the saved address
 * or opens the BTcandidate picker. Confirming the boot dialog writes the bootloader command and
 * sets Machinestate to enterBLD, after which mHandler drives the transfer from each reply: "BLD"
 * sends the current line, ACK advances bootindex and NAK resends it. After the last line a triple
 * ACK sets BootOK, and a timer posts GOTO_EXIT three seconds later, which stops the service and
 * ends the process.
 */
package atbs.bt6000s.boot;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Bt6000sBoot extends Activity {
	private static final String TAG = "atbsDongleBoot";
	private static final boolean D = false;
	private static final String BT_ADDRESS="BTMAC address";
	// Message types sent from the BTService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_CONNECTION_UNSUCCESS = 6;
	
	/**
	 * Values for Machinestate; the handler reads and writes Init, enterBLD, Bootloading, BootOK
	 * and OBDRunning, and GOTO_EXIT doubles as a message type for mHandler.
	 */
	public static final int Init = 10;
	public static final int enterBLD = 11;
	public static final int inBLD = 12;
	public static final int Bootloading = 13;
	public static final int BootOK = 14;
	public static final int Save_Lim = 15;
	public static final int LimSaveOk = 16;
	public static final int Save_ID = 17;
	public static final int IDSaveOk = 18;
	public static final int OBDRunning = 19;
	public static final int GOTO_EXIT = 20;
	
	// Key names received from the BTService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	/**
	 * Static and shared by the button listeners, the dialog and mHandler, so every transition
	 * happens on the main thread.
	 */
	public static int Machinestate;
    
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_UNBOND_DEVICE = 2;
	private static final int REQUEST_ENABLE_BT = 3;
	// Layout Views
	private TextView mTitle;
	/**
	 * One entry per asset line, sent in order; bootindex is the position of the line waiting for
	 * an ACK.
	 */
	private String[] bootArray;
	
	// Name of the connected device
	private String mConnectedDeviceName = null;

	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the services
	public static BTService mioOBDIIService=null;
	
	public static int dheight=240;
	public static int dwidth=320;

	
	BluetoothDevice device;
    private SharedPreferences settings;
    private String btMACaddress=null;
    String bestProv;
    public static int Btconnection=0;

    /**
     * Its own thread only posts GOTO_EXIT back through mHandler, so no views are touched off the
     * main thread.
     */
    Timer timer=new Timer();
    
    private TextView Progresstext;

    ProgressBar myProgressBar;    
	private ArrayAdapter<String> mConversationArrayAdapter;
    private int bootindex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        
		this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		BufferedReader br = null;
		List<String> wordList = new ArrayList<String>();
		settings = getSharedPreferences("dongleoot.dat", MODE_PRIVATE);       
		bootindex=0;
		try{
			// Each line of the asset becomes one element; if reading fails partway, the lines
			// already read are kept and the transfer sends only those.
			br=new BufferedReader(new InputStreamReader(getAssets().open("bt6800.bin")));
			String readLine;
			while((readLine=br.readLine())!=null){
				wordList.add(readLine);
			}
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			try{
				br.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		// Sized to the lines actually read, so an empty asset gives a zero-length array.
		bootArray = new String[wordList.size()];
		wordList.toArray(bootArray);
		
        setContentView(R.layout.activity_dongle_boot);
        mTitle=(TextView)findViewById(android.R.id.title);
		// Initialize the array adapter for the conversation thread
		mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        
		Progresstext=(TextView)findViewById(R.id.progressText);
		myProgressBar=(ProgressBar)findViewById(R.id.progressBar1);
        myProgressBar.setProgress(0);
        Progresstext.setText("0 %");		
        
        // Null until connectDevice saves an address; onStart uses it to reconnect without showing
        // the picker.
        btMACaddress=settings.getString(BT_ADDRESS, null);
        Machinestate=Init;
        
		mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();

	    // Opens the confirm dialog only from Init and warns instead while OBDRunning; in any other
	    // state the click does nothing.
	    findViewById(R.id.startboot).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
    			if(Machinestate==OBDRunning)	{
    	    		Toast.makeText(getApplicationContext(), "Please park vehilce before bootload!!",Toast.LENGTH_LONG).show();        			
    			}else if(Machinestate==Init){
    				BootDialog();
    			}
			}
	    });
	    // Unlike startboot, resets bootindex and opens the dialog in every state except
	    // OBDRunning, so a transfer can be restarted from the first line.
	    findViewById(R.id.button2).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				bootindex=0;
    			if(Machinestate==OBDRunning)	{
    	    		Toast.makeText(getApplicationContext(), "Please park vehilce before bootload!!",Toast.LENGTH_LONG).show();        			
    			}
    			else		BootDialog();

			}
	    });
		if(mBluetoothAdapter==null){
			 Toast.makeText(this, R.string.nonBT, Toast.LENGTH_LONG).show();
		}
	}
    /**
     * Asks for confirmation before entering the bootloader; the negative button only dismisses the
     * dialog.
     */
    private void BootDialog() {
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
        MyAlertDialog.setTitle(R.string.confirmboot);
        DialogInterface.OnClickListener CancelClick=new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which){
            }
        };
        DialogInterface.OnClickListener OkClick=new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which){
            	// Without a service there is nothing to write to, so confirming has no effect.
            	if(mioOBDIIService==null)	return;
            	bootindex=0;
            	// "ATBS\r\n" asks the dongle to enter its bootloader
            	byte[] idb={0x41,0x54,0x42,0x53,0x0d,0x0a};
            	// Set before the write so that the dongle's "BLD" reply, handled in mHandler,
            	// finds the transfer already armed with bootindex at 0.
            	Machinestate=enterBLD;
            	mioOBDIIService.write(idb);
            }
        };
        MyAlertDialog.setPositiveButton(R.string.idbtnYes, OkClick);
        MyAlertDialog.setNegativeButton(R.string.idbtnNo, CancelClick);
        MyAlertDialog.show();
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        boolean ret = super.onPrepareOptionsMenu(menu);
        if(ret){
            // Allow a connection attempt only while a service is there and not connected.
            boolean notConnected = (mioOBDIIService!=null && mioOBDIIService.getState() < 3);
            menu.getItem(0).setEnabled(notConnected);
        }
        return ret;
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(this).inflate(R.menu.option, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The picker's result arrives in onActivityResult under REQUEST_CONNECT_DEVICE_SECURE and
		// is passed to connectDevice.
		case R.id.secure_connect_scan:
			// Launch BTcandidate to see devices and do scan
			Intent serverIntent = new Intent(this, BTcandidate.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Declining to enable Bluetooth finishes the activity, and onDestroy then ends the whole
		// process.
		switch (requestCode) {
		
		case REQUEST_CONNECT_DEVICE_SECURE:
			// When BTCandidate returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, true);
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a serial communication
				setupChat();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Saves the chosen address with commit before connecting, so the next onStart reconnects
	 * straight to it; it expects mioOBDIIService to exist already.
	 */
	private void connectDevice(Intent data, boolean secure) {
		// Get the device MAC address
		String address = data.getExtras().getString(BTcandidate.EXTRA_DEVICE_ADDRESS);
		//storing MAC address
		SharedPreferences.Editor PE=settings.edit();
		PE.putString(BT_ADDRESS, address);
		PE.commit();
		btMACaddress=address;
		// Get the BLuetoothDevice object
		device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mioOBDIIService.connect(device, secure);
	}
	/**
	 * Creates the service before opening the picker, so connectDevice has a service to call when
	 * the picker returns.
	 */
	private void setupChat() {
		//Initialize the BTService to perform bluetooth connections
		mioOBDIIService = new BTService(this, mHandler);
		Intent serverIntent = new Intent(this, BTcandidate.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);

	}
	// Converts a signed byte to its unsigned value
	private int B2I(byte value){
		// Example: byte 0xF0 is -16 in Java; its high bit is set, so 256 is added, giving 240.
		int result=value;
		if ((value&0x80)!=0)	result+=256;
		return result;
	}
	@Override
	public void onStart() {
		super.onStart();
       
		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (mBluetoothAdapter != null) {
			// Enabling Bluetooth is asynchronous, so setup waits for onActivityResult instead of
			// running here.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				// Otherwise, setup the session
			} else {
				// Chooses among three cases: no service and a saved address reconnects directly,
				// no service and no address opens the picker, and an idle service in state 0 is
				// restarted.
				if (mioOBDIIService == null){
					if(btMACaddress!=null){
						device=mBluetoothAdapter.getRemoteDevice(btMACaddress);
						mioOBDIIService=new BTService(this,mHandler);
						mioOBDIIService.connect(device, true);
					}else{
						setupChat();
					}
				}else if (mioOBDIIService != null) {
					// Only if the service is idle (state 0), do we know that we haven't started already
					if (mioOBDIIService.getState() == 0) {
						// Start the Bluetooth service
						mioOBDIIService.start();
					}
				}
			}
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}
	@Override
	public void onStop(){
		super.onStop();
		// Dropping the service here makes the next onStart build a new one and reconnect to the
		// saved address.
		if (mioOBDIIService != null)	{
			mioOBDIIService.stop();
			mioOBDIIService = null;
		}
		if (mBluetoothAdapter!=null && mBluetoothAdapter.isDiscovering())		mBluetoothAdapter.cancelDiscovery();
	}
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the process with the activity, so static fields such as Machinestate and
        // mioOBDIIService start fresh on the next launch.
        System.exit(-1);
    }

	@Override
	public synchronized void onResume() {
		super.onResume();
	}

    /**
     * Receives state changes, dongle replies and notices from BTService and runs them on the main
     * thread, where the views and Machinestate are updated.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                // arg1 carries the service state: 3 connected, 2 connecting, 1 or 0 not connected.
                case 3: // connected
                    mTitle.setText(R.string.title_connected_to);
                    mTitle.append(mConnectedDeviceName);
                    mConversationArrayAdapter.clear();   
                    break;
                case 2: // connecting
                    mTitle.setText(R.string.title_connecting);
                    break;
                case 1:
                case 0:
                    mTitle.setText(R.string.title_not_connected);
                    break;
                }
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                // After BootOK further replies are ignored, so late ACKs cannot restart sending.
                if(Machinestate!=BootOK){
	                // 0x06 = ACK (next line), 0x15 = NAK (resend line)
	                if((readBuf[0]==0x06)||(readBuf[0]==0x15)){
	                	// ACK moves on to the next line, while NAK leaves bootindex unchanged so
	                	// the same line is sent again.
	                	if(readBuf[0]==0x06)	bootindex++;
	                	if(bootindex<bootArray.length){
	    					mioOBDIIService.write(bootArray[bootindex].getBytes());
	    					mioOBDIIService.write("\r\n".getBytes());
	    					myProgressBar.setProgress(101*bootindex/bootArray.length);
	        				// Integer percentage of lines sent, for example 50 of 200 lines gives
	        				// 100*50/200 = 25 %.
	        				Progresstext.setText((100*bootindex/bootArray.length)+" %" );
	        				Machinestate=Bootloading;
	                	}else{
	                		// Once every line has been acknowledged, success needs ACK in the
	                		// first three bytes of the reply; any other reply leaves the state as
	                		// it is.
	                		if((readBuf[1]==0x06)&&(readBuf[2]==0x06)){
		                		Machinestate=BootOK;
		        				Progresstext.setText("Bootload success!" );
			    	            // Keeps the success message on screen for 3000 ms before GOTO_EXIT
			    	            // shuts everything down.
			    	            timer.schedule(new TimerTask() {
			    	                public void run() {
			    	            		Message message=new Message();
			    	            		message.what=GOTO_EXIT;
			    	            		mHandler.sendMessage(message);
			    	                }
			    	            }, 3000);	        		            	                			
	                		}
	                	}
	                }else if(readBuf[0]=='B'&&readBuf[1]=='L'&&readBuf[2]=='D'){
		    					// The bootloader's "BLD" announcement starts the upload by sending
		    					// the line at bootindex, which is 0 after the dialog, each line
		    					// followed by CR LF.
		    					Progresstext.setText("Waiting for uploading!");
		                    	mioOBDIIService.write(bootArray[bootindex].getBytes());
		                    	mioOBDIIService.write("\r\n".getBytes());
		                    	myProgressBar.setProgress(100*bootindex/bootArray.length);
		                		Machinestate=Bootloading;        						
	                }
                }
                break;
            // The stored name is appended to the title when the state changes to connected.
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), getString(R.string.connect2) + mConnectedDeviceName,Toast.LENGTH_SHORT).show();                    
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),Toast.LENGTH_SHORT).show();                    
                break;
            case MESSAGE_CONNECTION_UNSUCCESS:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),Toast.LENGTH_SHORT).show();                    
                break;
            // Stops and drops the service and cancels any discovery before ending the process, the
            // same cleanup onStop performs.
            case GOTO_EXIT:
            	if(mioOBDIIService!=null){
                    mioOBDIIService.stop();
                    mioOBDIIService=null;
            	}
        		if (mBluetoothAdapter.isDiscovering())  mBluetoothAdapter.cancelDiscovery();                                		
                System.exit(-1);
            	break;
            }
        }        
    };
	
}
