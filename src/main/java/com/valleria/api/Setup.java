/*
 * Activates the library from an encrypted license and checks connected hardware against it.
 * blActivateLibrary decrypts the license through decryptLicense, reading an external file on
 * shared storage in place of the bundled raw resource when that file opens. It then sets the
 * license type, activation type, demo and full flags and the device-verified flag from fixed line
 * positions, and may show a dialog. verifyDevice later reads a serial number from the device
 * streams and compares it with the licenseLines stored during activation, so activation must come
 * first. sendAndReceive and sGetDevSerNo exchange bytes with the device under a Timer-based
 * timeout that shares the static timedOut flag and the static timer field.
 */
package com.valleria.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Setup 
{
    // Prefix string for logging
    final static String LOG_PREFIX = "Prowess SDK ";
    
    // Tag for logging
    final static String LOG_TAG = LOG_PREFIX + "Setup";
    
    // Flag enabling debug logging
    static volatile boolean debug = false;
    
    // Cipher block size, used for the initialization vector
    private static final int BLOCK_SIZE = 16;

    // Application Title for Dialog
    private static final String APP_TITLE = "Prowess Pride SDK";
    
    /**
     * Shown by showAlert when the license header doesn't match or activation throws.
     */
    private static final String DEMO_MESSAGE = "The Library being used by this Application is a demo version only."
    		+ "\nRights reserved by Acme Devices Inc.";

    private static final String DEMO_LICENSE_MESSAGE = "This License is a Demo Version of Prowess SDK\nPartially Activated";

    private static final String FULL_LICENSE_MESSAGE = "This is a Full Version of Prowess SDK";

    private static final String ILLEGAL_LICENSE_MESSAGE = "This is an Illegal Version of Prowess SDK and is Inactivated";

    /**
     * Hex text that showAlert turns into image bytes for the dialog icon.
     */
    private static String iconHex = "";

    // Product version as a string    
    private static final String SDK_VERSION = "1.02";

    // Flag indicating operation in Demo mode
    private boolean demoMode = false;

    // Flag indicating operation in Full mode
    private boolean fullMode = false;
    
    byte[] responseBuffer = new byte[10];

    // Current operating mode of the Prowess device
    OperatingMode operatingMode = OperatingMode.INVALID_MODE;

    // Flag indicating whether device is already verified or not
    private volatile boolean deviceVerified = false;

    /**
     * Set by doDeviceReset after its first run, so later calls skip the reset exchange.
     */
    private volatile boolean deviceReset = false;
    
	/**
	 * Key text for decryptLicense; its bytes become the AES key, so their count must be a valid
	 * AES key length (16, 24 or 32).
	 */
	private static String LICENSE_KEY = "";

	/**
	 * Static, so all instances share one timer slot; startTimer replaces it and cancelTimer clears
	 * it.
	 */
	private static Timer timer;
	private TimerTask timerTask;
	/**
	 * Delay before the timeout task runs, applied by startTimer to each exchange.
	 */
	private long timeoutMillis = 2000L;

	//default
	LicenseType licenseType = LicenseType.DEMO_MODE;
	ActivationType activationType = ActivationType.INVALID;

	//for verify...
	private InputStream inputStream = null;

	// Tag denoting no error encountered
	final static int NO_ERROR_CODE = 0;

	// Tag denoting that writing to Prowess failed for some reason
	final static int ERROR_CODE = -1;

	// Error return values
	final static int NAK_CODE = -25;
	final static int TIMEOUT_CODE = -52;
	
	// No bytes constant
	private static final byte[] EMPTY_BYTES = "".getBytes();
	
	private static final byte[] EMPTY_KEY_BYTES = "".getBytes();
	
	// Flag signalling timeout waiting for response
	static volatile boolean timedOut = false;

	// Tags denoting response from Prowess hardware
	final static int ACK_CODE = 1;
	
	/**
	 * Set only when activation reaches its end with a matching header; once true,
	 * blActivateLibrary returns true without doing anything.
	 */
	private volatile boolean libraryActivated = false;

	/**
	 * Saved by blActivateLibrary for later use.
	 */
	Context context;
	int pendingCount;

	private String lastMessage = "";

	/**
	 * Every decrypted license line kept by blActivateLibrary; verifyDevice compares the device
	 * serial with each trimmed entry.
	 */
	String[] licenseLines = {};
	
	/**
	 * The stream pair and the ready and connected flags are held for other classes through the
	 * package-level accessors.
	 */
	InputStream inStream = null;
	OutputStream outStream = null;
	boolean ready = false;
	boolean connected = false;

	/**
	 * A new instance starts with no reset and no activation, so it needs its own call to
	 * blActivateLibrary.
	 */
	public Setup() throws Exception 
	{
		deviceReset = false;
		libraryActivated = false;
		if (libraryActivated) {
			throw new Exception();
		}
	}
	
    /**
     * Displays an alert with the Prowess icon and the specified message.
     * @param context Context for displaying the icon and message
     * @param title Title for the dialog
     * @param message Message to display in alert
     */
    private void showAlert(final Context context, String title, String message)
    {
    	byte[] bIcon;

		// If the bytes don't decode as an image, BitmapFactory returns null and the drawable shows
		// nothing.
		bIcon = HexString.hexToBuffer(iconHex);

		Bitmap bitmap = BitmapFactory.decodeByteArray(bIcon, 0, bIcon.length);
    	
    	BitmapDrawable prowessIcon = new BitmapDrawable(context.getResources(), bitmap);
        
        // Back-key dismissal is turned off, so the dialog closes through its positive button,
        // whose listener receives this instance.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(prowessIcon)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton("", new PositiveButtonListener(this));
        
        AlertDialog alert = builder.create();
        alert.show();
    }

	 /**
     * Sends the specified bytes to the Prowess device and optionally reads its response
     * @param bytesToSend Bytes to send to Prowess device
     * @param waitForResponse Flag indicating whether to wait for a response
     * @return Response bytes from the device, or null if none is expected, it timed out or the
     * exchange failed
     */
	private synchronized byte[] sendAndReceive (byte[] bytesToSend, OutputStream outStream, InputStream inStream, boolean waitForResponse)
	{
		int bytesRead = 0;
		// One read of up to 30 bytes is taken, so a longer reply keeps only its first 30 bytes.
		byte[] dataRead = new byte[30];
		byte[] hexResponse = null;

		try 
		{
			if (debug) 
				Log.d(LOG_TAG, "Command is " + HexString.bufferToHex(bytesToSend));
			// Cleared before the timer starts so that a flag left from an earlier exchange can't
			// end this one at once.
			timedOut = false;
			outStream.flush();
			SystemClock.sleep(50);
			// The timer is armed before the write, so the timeout window is measured from before
			// the command goes out.
			startTimer();
			outStream.write(bytesToSend);
			// Locking the input stream keeps other code that locks it, such as verifyDevice, from
			// reading this exchange's reply.
			synchronized (inStream) 
			{
				// Busy-polls available() until a byte arrives or timedOut becomes true; this
				// method only clears the flag, so another thread must set it. With waitForResponse
				// false the body runs once and the loop exits.
				do 
				{
					if (timedOut) 
					{
						cancelTimer();
						if (debug)
						{
							Log.d(LOG_TAG, "No Response ");
						}
						return hexResponse;
					}
				} 
				while (waitForResponse && (inStream.available() <= 0));
				
				cancelTimer();
				// The 500 ms pause lets the rest of the reply arrive so that one read can take all
				// of it.
				SystemClock.sleep(500);
				if (waitForResponse) {
					bytesRead = inStream.read(dataRead);
				}
			} // synchronized

			if ((bytesRead > 0) && waitForResponse) {
				Thread.sleep(500);
				if (debug)
					Log.d(LOG_TAG, "Response is : " + bytesRead + " : "
							+ HexString.bufferToHex(dataRead));
			} else {
				if (debug)
					Log.d(LOG_TAG, "Response is not Expected");

			}
		} catch (Exception e) {
			if (debug) {
				Log.e(LOG_TAG, "sendrecv Exception Generated : " + e);
				e.printStackTrace();
			}
			// Any exception during the exchange, including an I/O failure, gives null.
			return null;
		}

		// Passes the first bytesRead bytes through a HexString round trip, cutting the 30-byte
		// buffer down to the bytes read. With waitForResponse false the result stays null.
		if (waitForResponse) {
			hexResponse = HexString.hexToBuffer(HexString.bufferToHex(
					dataRead, 0, bytesRead));

		}

		return hexResponse;
	}
    
    /**
     * Reads the IV from the start of the stream, decrypts the rest with AES/CFB8 under key and
     * splits the text into lines. In each of the first 10 lines, everything up to and including
     * the first colon is removed and the rest is trimmed: "Name : ABC" becomes "ABC". A line with
     * no colon is only trimmed, because indexOf returns -1 and substring(0) keeps the whole line.
     * Lines after the tenth are returned as decrypted.
     */
    private static String[] decryptLicense(InputStream inStream, String key) throws Exception
    {
        // Define an input buffer
        byte[] inputBuffer = new byte[1024];
        
        // Get initialization vector from the input stream
        byte[] IV = new byte[BLOCK_SIZE];
        // The first BLOCK_SIZE bytes are the IV, so the cipher stream below starts at the
        // ciphertext.
        inStream.read(IV);

    	if (debug)
    		Log.d(LOG_TAG, ">>> Decrypting");
    	
        // Create a cipher for AES in CFB8 mode
        Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");

        // Initialize the cipher for decrypting using the specified key and initialization vector
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(IV));
        
        // Get streams for decrypting
        CipherInputStream cipherInputStream = new CipherInputStream(inStream, cipher);
        
        // Read and decrypt data in input stream
        String decryptedData = "";
        StringBuffer data = new StringBuffer();
        int data_read = -1;
        while( true ) 
        {
            // Reads until the cipher stream reports end of input with -1.
            data_read = cipherInputStream.read(inputBuffer);
            if( data_read < 0 ) {
                break;
            }
            else 
            {
                // Append the data we have read to the input buffer
                decryptedData = new String( inputBuffer, 0, data_read );
                data.append( decryptedData );
            }
        }

        decryptedData = data.toString();
		if (debug)
			Log.d(LOG_TAG, "Decoded Data : \n" + decryptedData);

		// Only the header lines carry a "label:" prefix
		int numLines = 10;

		// String.split drops trailing empty strings, so blank lines at the end of the license
		// don't add entries.
		String[] decryptedLines = decryptedData.split("\n");
		String serialNo;
		if (debug)
			Log.d(LOG_TAG, "Decoded Data Lines: " + decryptedLines.length);
		for (int i = 0; i < decryptedLines.length; i++) 
		{
			if (i < numLines) 
			{
				serialNo = decryptedLines[i];
				int firstOccur = serialNo.indexOf(":");
				serialNo = serialNo.substring(firstOccur + 1);
				decryptedLines[i] = serialNo.trim();
			}
			if (debug)
				Log.d(LOG_TAG, "Data i : " + (i + 1) + " : " + decryptedLines[i].trim());
		}

		if (debug)
			Log.d(LOG_TAG, ">>> Decrypting Over " + decryptedLines.length);

        return decryptedLines;
    }

	/**
	 * Builds a scrollable dialog with no title bar and a black background. It holds an image read
	 * from the class resource named support, a right-aligned white title and the message. After
	 * showing the dialog it passes the dialog and this instance to DialogCloseThread, which runs
	 * on its own thread.
	 */
	private void showInfoDialog(Context context, String title, String message)
	{
		Bitmap b = null;
		InputStream is;
		URL url = Setup.class.getResource("support");
		try
		{
			is = url.openStream();
			b = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch(IOException e)
		{
			// On an I/O failure b stays null and the image view is left empty.
			if (debug)
				Log.i(LOG_TAG, "Image 1 Error");
			e.printStackTrace();
		}
		
		Dialog alert = new Dialog(context);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		LinearLayout layoutFinal = new LinearLayout(context);
		layoutFinal.setOrientation (LinearLayout.VERTICAL);
		layoutFinal.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layoutFinal.setGravity(Gravity.CENTER_HORIZONTAL);
		layoutFinal.setPadding(5, 5, 5, 5);
		layoutFinal.setBackgroundColor(Color.BLACK);
	
		// The scroll view wraps the whole column so that a long message can still be reached.
		ScrollView layoutFinalSV = new ScrollView (context);
		layoutFinalSV.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		LinearLayout layoutAll = new LinearLayout(context);
		layoutAll.setOrientation (LinearLayout.HORIZONTAL);
		layoutAll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layoutAll.setGravity(Gravity.LEFT);
	
		ImageView iv = new ImageView(context);
		iv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		iv.setImageBitmap(b);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		layoutAll.addView(iv);
		layoutFinal.addView(layoutAll);
		
		LinearLayout layoutTitle = new LinearLayout(context);
		layoutTitle.setOrientation (LinearLayout.HORIZONTAL);
		layoutTitle.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layoutTitle.setGravity(Gravity.RIGHT);
		layoutTitle.setPadding(5, 5, 5, 5);
		TextView titleDet = new TextView(context);
		titleDet.setTextColor(Color.WHITE);
		titleDet.setText(title);
		titleDet.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		layoutTitle.addView(titleDet);
		layoutFinal.addView(layoutTitle);
	
		LinearLayout layoutDet = new LinearLayout(context);
		layoutDet.setOrientation (LinearLayout.HORIZONTAL);
		layoutDet.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layoutDet.setGravity(Gravity.LEFT);
		layoutDet.setPadding(5, 5, 5, 5);
		TextView msgDet = new TextView(context);
		msgDet.setTextColor(Color.WHITE);
		msgDet.setText(message);
		msgDet.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		layoutDet.addView(msgDet);
	
		layoutFinal.addView(layoutDet);
		layoutFinalSV.addView(layoutFinal);
		alert.setContentView(layoutFinalSV, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		alert.show();
	
		new DialogCloseThread(this, alert).start();
		
	}
	
	/**
	 * Builds the same layout as showInfoDialog with the default background and text colours, plus
	 * a full-width button at the bottom whose listener gets this instance and the dialog.
	 */
	private void showDialogWithButton(Context context, String title, String message)
	{	
		Bitmap b = null;
		InputStream is;
		URL url = Setup.class.getResource("support");
		try
		{
			is = url.openStream();
		}
		catch(IOException e)
		{
			// When the resource can't be opened, is is set to null before decoding.
			if (debug)
				Log.i(LOG_TAG, "Image not available");
			is = null;
		}
		
		try
		{
			b = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch ( IOException e ) 
		{
			if (debug)
				Log.d(LOG_TAG, "Try......!>>>>>> Bitmap Exception...! Caught");
			e.printStackTrace();
		}
		
		Dialog alert = new Dialog(context);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		LinearLayout layoutFinal = new LinearLayout(context);
		layoutFinal.setOrientation (LinearLayout.VERTICAL);
		layoutFinal.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layoutFinal.setGravity(Gravity.CENTER_HORIZONTAL);
		layoutFinal.setPadding(5, 5, 5, 5);
		
		ScrollView layoutFinalSV = new ScrollView (context);
		layoutFinalSV.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		LinearLayout layoutAll = new LinearLayout(context);
		layoutAll.setOrientation (LinearLayout.HORIZONTAL);
		layoutAll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layoutAll.setGravity(Gravity.LEFT);
	
		ImageView iv = new ImageView(context);
		iv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		iv.setImageBitmap(b);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		layoutAll.addView(iv);
		layoutFinal.addView(layoutAll);
		
		LinearLayout layoutTitle = new LinearLayout(context);
		layoutTitle.setOrientation (LinearLayout.HORIZONTAL);
		layoutTitle.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layoutTitle.setGravity(Gravity.RIGHT);
		layoutTitle.setPadding(5, 5, 5, 5);
		TextView titleDet = new TextView(context);
		titleDet.setText(title);
		titleDet.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		layoutTitle.addView(titleDet);
		layoutFinal.addView(layoutTitle);
	
		LinearLayout layoutDet = new LinearLayout(context);
		layoutDet.setOrientation (LinearLayout.HORIZONTAL);
		layoutDet.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		layoutDet.setGravity(Gravity.LEFT);
		layoutDet.setPadding(5, 5, 5, 5);
		TextView msgDet = new TextView(context);
		msgDet.setText(message);
		msgDet.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		layoutDet.addView(msgDet);
	
		layoutFinal.addView(layoutDet);
	
		layoutFinalSV.addView(layoutFinal);
		alert.setContentView(layoutFinalSV, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	
		// The button is added after setContentView and still appears, because layoutFinal is
		// already part of the dialog's content.
		Button clickButton = new Button(context);
		clickButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		clickButton.setText("");
		layoutFinal.addView(clickButton);
		clickButton.setOnClickListener(new DialogButtonListener(this, alert));
		alert.show();
	}	// showDialogWithButton
	
	/**
	 * Each exchange gets a new TimeoutTask, because a TimerTask can be scheduled only once.
	 */
	private TimerTask createTimerTask() {
		return new TimeoutTask(this);
	}

	/**
	 * Creates a new Timer on every call, replacing the static one. Any exception while scheduling
	 * is swallowed, and the exchange then runs with no timeout task.
	 */
	private void startTimer() {
		try {
			timer = new Timer();
			timerTask = createTimerTask();
			if (debug) {
				Log
						.d(LOG_TAG,
								"<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
			}
			// One-shot: the task runs once, timeoutMillis (2000 ms unless changed) after this
			// call.
			timer.schedule(timerTask, timeoutMillis);
		} catch (Exception e) {
		}
	}

	/**
	 * Cancelling ends the timer thread and drops a task that hasn't run yet. If timer is already
	 * null, the NullPointerException is swallowed, so a second call does nothing.
	 */
	final void cancelTimer() {
		try {
			timer.cancel();
			timerTask = null;
			timer = null;
			if (debug) {
				Log
						.d(LOG_TAG,
								"<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns NO_ERROR_CODE at once if the device is already verified. Otherwise it reads a serial
	 * from the device and succeeds only when that serial equals a trimmed entry of licenseLines,
	 * which also sets the verified flag. Null streams, an IOException or no match give ERROR_CODE.
	 * It holds this instance's lock, so it can't overlap sendAndReceive on the same object.
	 */
	int verifyDevice(String serialNo, OutputStream outStream, InputStream inStream) {
		synchronized (this) {
			int status = NO_ERROR_CODE;

			if (!isDeviceVerified()) {
				boolean verifiedOk = false;				
				
				if ( (inStream != null) && (outStream != null) ) 
				{
					inputStream = inStream;
					byte[] data = new byte[30];
					int bytesRead;
					String serialNum;
					// There are two reply formats. For PRIDE_GEN and LEGEND_GEN, bytes 3 to 22
					// hold a label and the serial separated by a colon. For every other activation
					// type the whole reply is the serial.
					if( (getActivationType() != ActivationType.PRIDE_GEN) && (getActivationType() != ActivationType.LEGEND_GEN) )
					{
						try {
							outStream.flush();
							SystemClock.sleep(100);
							outStream.write(EMPTY_BYTES);
							// Waits a fixed second instead of using the timer, then takes a single
							// read under the stream lock.
							SystemClock.sleep(1000);
							synchronized (inStream) {
								bytesRead = inStream.read(data);
							}
							if (debug)
								Log.d(LOG_TAG, "Response 1 is "
										+ HexString.bufferToHex(data, 0,
												bytesRead));
							byte[] localBuffer = new byte[30];
							// Only the bytes read are copied, so the rest of localBuffer stays
							// zero; trim() later removes those NUL characters because they are at
							// or below space.
							System.arraycopy(data, 0, localBuffer, 0, bytesRead);
							if (debug)
								Log.d(LOG_TAG, "Response 2 is "
										+ HexString.bufferToHex(localBuffer));
							String sn = new String(localBuffer);
							if (debug)
								Log.d(LOG_TAG, "Response 3 is " + sn.trim());
							serialNum = sn.trim();

						} catch (IOException e) {
							if (debug)
								Log.d(LOG_TAG, "Exception Generated...!");
							e.printStackTrace();
							status = ERROR_CODE;
							return status;
						}
					}
					else
					{
						try {
							outStream.flush();
							SystemClock.sleep(100);
							outStream.write(EMPTY_BYTES);
							SystemClock.sleep(1000);
							synchronized (inStream) {
								bytesRead = inStream.read(data);
							}
							if (debug)
								Log.d(LOG_TAG, "Response 1 is "
										+ HexString.bufferToHex(data, 0,
												bytesRead));
							byte[] localBuffer = new byte[30];
							// Copies 20 bytes starting at offset 3 to skip the reply header. For
							// example, header bytes followed by "SN:1234" leave "1234" after the
							// colon.
							System.arraycopy(data, 3, localBuffer, 0, 20);
							if (debug)
								Log.d(LOG_TAG, "Response 2 is "
										+ HexString.bufferToHex(localBuffer));
							String sn = new String(localBuffer);
							if (debug)
								Log.d(LOG_TAG, "Response 3 is " + sn.trim());
							sn = sn.trim();
							int firstOccur = sn.indexOf(":");
							serialNum = sn.substring(firstOccur + 1);

						} catch (IOException e) 
						{
							if (debug)
								Log.d(LOG_TAG, "Exception Generated...!");
							e.printStackTrace();
							status = ERROR_CODE;
							return status;
						}
					}

					String[] deviceList = licenseLines;
					if (debug)
						Log.d(LOG_TAG, ">>>> The device is : " + serialNum);
					// The first exact match ends the search.
					for (int i = 0; i < deviceList.length; i++) {
						String deviceID = (deviceList[i].trim());
						if (serialNum.equals(deviceID)) {
							setDeviceVerified(true);
							verifiedOk = true;
							if (debug)
								Log.d(LOG_TAG, "The impress device " + deviceList[i]
										+ " is verified");
							break;
						}
					}
					if (verifiedOk) {
						if (debug)
							Log.d(LOG_TAG, "The impress device " + serialNum
									+ " is verified");
						setDeviceVerified(true);
						status = NO_ERROR_CODE;
					} else {
						if (debug)
							Log.d(LOG_TAG, "The impress device " + serialNum
									+ " is NOT verified");
						status = ERROR_CODE;
					}
				} else {
					status = ERROR_CODE;
				}
			}
			return status;
		}
	}
	
	void setActivationType(ActivationType type) 
	{
		activationType = type;
	}
	
	void setLicenseType(LicenseType type) 
	{
		licenseType = type;
	}
	
	void setInStream(InputStream stream)
	{
		inStream = stream;
	}

	void setOutStream(OutputStream stream)
	{
		outStream = stream;
	}
	
	/**
	 * Runs once per instance: after the first call deviceReset stays set and later calls only log.
	 * Only LEGEND_ESC, PRIDE_ESC and BOTH_GEN_ESC send the reset exchange. Every path through the
	 * reset marks the device reset and selects PRINTER_MAG_MODE, whether or not a reply arrived.
	 */
	void doDeviceReset(OutputStream outputStream, InputStream inputStream) 
	{
		if (debug)
			Log.d(LOG_TAG, "doDeviceReset");
		if (isDeviceReset()) 
		{
			if (debug)
				Log.d(LOG_TAG, "Already Reset");
		} 
		else 
		{
			if (debug)
				Log.d(LOG_TAG, "Resetting");
			if (getActivationType() == ActivationType.LEGEND_ESC
					|| getActivationType() == ActivationType.PRIDE_ESC
					|| getActivationType() == ActivationType.BOTH_GEN_ESC) 
			{
				byte[] responseResetDevice = sendAndReceive(EMPTY_BYTES, outputStream, inputStream, true);
				if (responseResetDevice != null)
					if (debug)
						Log.d(LOG_TAG, "Reset Deivce : " + HexString.bufferToHex(responseResetDevice));
			}
			
			setDeviceReset(true);
			if (debug)
				Log.d(LOG_TAG, "Device is Reset");
			
			operatingMode = OperatingMode.PRINTER_MAG_MODE;
		}
	}

	void setDemoMode(boolean enable)
	{
		demoMode = enable;
	}
	
	boolean isDemoMode()
	{
		return demoMode;
	}
	
	void setFullMode(boolean enable)
	{
		fullMode = enable;
	}
	
	boolean isFullMode()
	{
		return fullMode;
	}

	public boolean blActivateLibrary(Context context, int iRawFileId) 
	{
		boolean bolSuccess = true;
		String message = "";
		String deviceStr = "";
		String versionFree = "Demo_Version";
		String versionFull = "Full_Version";

		this.context = context;

		if (!libraryActivated) 
		{
			// Activation is only accepted when called from an onCreate method
			if (Thread.currentThread().getStackTrace()[3].getMethodName().contains("onCreate")) 
			{
				if (debug)
					Log.d(LOG_TAG, "onCreate Method Verified");
				try 
				{
		            // Get input data stream
		            InputStream inStream = context.getResources().openRawResource(iRawFileId);
		            BufferedInputStream bufferedInputStream = new BufferedInputStream( inStream);
		            
		            // The raw resource is the default source. If the external file opens,
		            // bufferedInputStream is replaced by it, so the external license takes
		            // priority and the raw resource is not read.
		            File sdCard = Environment.getExternalStorageDirectory();
		            
		            try
		            {
			            if (debug)
			            	Log.e(LOG_TAG, "Location : " + sdCard + "/Prowess/ExtLicense");

			            File licenseFile = new File(sdCard + "/Prowess/ExtLicense");
			            FileInputStream fis;
			            fis = new FileInputStream(licenseFile);
			            bufferedInputStream = new BufferedInputStream(fis);

			            if (debug)
			            	Log.e(LOG_TAG, "<<<<<<<<<<External License Detected>>>>>>>>>>>");
		            }
		            catch (FileNotFoundException exn)
		            {

		            	if (debug)
		            		Log.e(LOG_TAG, "<<<<<<<<<<External License Not Present>>>>>>>>>>>");
		            }

		            if (debug)
						Log.d(LOG_TAG, "Enq/Deq Just Started....!");
		                
		            String[] decryptedLines = decryptLicense(bufferedInputStream, LICENSE_KEY );
		            licenseLines = decryptedLines;

					if (debug) 
					{
						Log.d(LOG_TAG, "Setup  0 Library           : " + decryptedLines[0]);
						Log.d(LOG_TAG, "Setup  1 Cutomer Name      : " + decryptedLines[1]);
						Log.d(LOG_TAG, "Setup  2 Customer Address  : " + decryptedLines[2]);
						Log.d(LOG_TAG, "Setup  3 Customer City     : " + decryptedLines[3]);
						Log.d(LOG_TAG, "Setup  4 Status Alert Box  : " + decryptedLines[4]);
						Log.d(LOG_TAG, "Setup  5 Demo/Full Versoin : " + decryptedLines[5]);
						Log.d(LOG_TAG, "Setup  6 Firmware Version  : " + decryptedLines[6]);
						Log.d(LOG_TAG, "Setup  7 Issue Date        : " + decryptedLines[7] + "\n");
						Log.d(LOG_TAG, "Setup  8 Sreial No Disp    : " + decryptedLines[8]);
						Log.d(LOG_TAG, "Setup  9 Future Use        : " + decryptedLines[9] + "\n");
						Log.d(LOG_TAG, "Setup 10 Extra             : " + decryptedLines[10]);

					}
					
					if (decryptedLines[0].equals("Prowess_Legend_Pride_SDK")) 
					{
						if (debug)
							System.out.println("Prowess_Legend_Pride_SDK");
						
						// Flag indicating customer details to be shown or not
						int alertBox = 1;
						
						int demo = 0;
						
						// Flag indicating library in full operating mode or not
						int full = 0;
						
						if (decryptedLines[4].equals("Dont_Disp_AlertBox"))
			            {
							alertBox = 0;
						}
						else
						{
							alertBox = 1;
						}
						
						if (decryptedLines[5].equals(versionFree)) 
						{
							setLicenseType(LicenseType.DEMO_MODE);
							setDeviceVerified(true);
							demo = 1;
						}
						
						if (decryptedLines[5].equals(versionFull)|| decryptedLines[5].equals("Device_List")|| decryptedLines[5].equals("Validity")) 
						{
							full = 1;
							
							if (decryptedLines[5].equals(versionFull)) 
							{
								setLicenseType(LicenseType.FULL_VERSION);
								setDeviceVerified(true);
							} 
							else if (decryptedLines[5].equals("Device_List")) 
							{
								setLicenseType(LicenseType.DEVICE_LIST);
								setDeviceVerified(false);
								for (int i = 11; i < decryptedLines.length; i++) 
								{
									deviceStr = deviceStr.concat(decryptedLines[i].trim()
											+ "\n");
								}
								deviceStr = "" + "\nLicensed to connect with below devices\n\n" + deviceStr;
							}
					
						}
						if (decryptedLines[6].equals("")) 
						{
							if (debug)
								Log.d(LOG_TAG, "PRD_GEN Activation");
							setActivationType(ActivationType.PRIDE_GEN);
						} 
						else if (decryptedLines[6].equals("")) 
						{
							if (debug)
								Log.d(LOG_TAG, "PRD_ESC Activation");
							setActivationType(ActivationType.PRIDE_ESC);
						} 
						else if (decryptedLines[6].equals("")) 
						{
							if (debug)
								Log.d(LOG_TAG, "LEG_GEN Activation");
							setActivationType(ActivationType.LEGEND_GEN);
						} 
						else if (decryptedLines[6].equals("")) 
						{
							if (debug)
								Log.d(LOG_TAG, "LEG_ESC Activation");
							setActivationType(ActivationType.LEGEND_ESC);
						} 
						else if (decryptedLines[6].equals("BOTH_GEN_ESC")) 
						{
							if (debug)
								Log.d(LOG_TAG, "BOTH_GEN_ESC Activation");
							setActivationType(ActivationType.BOTH_GEN_ESC);
						}
						
						if (alertBox != 0)
						{
							String customerName = decryptedLines[1];
							String customerCity = decryptedLines[3];
							
							if (debug)
							{
								Log.d(LOG_TAG, "Setup Show Aleart Box");
								Log.d(LOG_TAG, "Setup Name: " + customerName);
								Log.d(LOG_TAG, "Setup City: " + customerCity);
							}
							
							// The dialog text is the banner unless neither demo nor full was set,
							// in which case it is the inactivated-license text.
							message = "" + "Acme Devices Inc. \n";
							if( (demo == 0) && (full == 0) )
							{
								message = "This is an Illegal Version of Prowess SDK and is Inactivated";
							}
							
			                String title = APP_TITLE + " " + SDK_VERSION;
			                if (debug)
			                	Log.d(LOG_TAG, ">>>>>>>>>>>>>>> Msg Preparation ????");
							String dispMsg = "";
							if(full != 0)
							{
								if (debug)
				                	Log.d(LOG_TAG, ">>>>>>>>>>>>>>> In Full mode");
								if (decryptedLines[5].equals("Device_List"))
								{
									setLicenseType(LicenseType.DEVICE_LIST);
									if (debug)
					                	Log.d(LOG_TAG, ">>>>>>>>>>>>>>> Type Device_List ");
									dispMsg = "" + "Acme Devices Inc. \n";
									for (int i = 11; i < decryptedLines.length; i++) {
										deviceStr = deviceStr.concat(decryptedLines[i].trim()+ "\n");
									}
									deviceStr = "" + "\nLicensed to connect with below devices\n\n" + deviceStr;
								}
							}
							
							// A DEVICE_LIST license shows dispMsg; every other license shows
							// message, which is also logged.
							if(getLicenseType() == LicenseType.DEVICE_LIST)
							{
								showInfoDialog(context, title, dispMsg);
							}
							else
							{
								showInfoDialog(context, title, message);
								Log.i(LOG_TAG, message);
							}
						}

						// (full != 0 ? 0 : 1) & demo is nonzero only when full is 0 and demo is 1,
						// which means a Demo_Version license.
						if ( ((full != 0 ? 0 : 1) & demo) != 0 )
						{
							if (debug)
								Log.d(LOG_TAG, "Setup Running in Demo Mode " + message);
							setLicenseType(LicenseType.DEMO_MODE);
							setDeviceVerified(true);
							setDemoMode(true);
							setFullMode(false);
							if (debug)
								Log.d(LOG_TAG, "Setup Hi.demo......... " + demoMode);
						}
						else if (full == 0)
						{
							setDemoMode(true);
							setLicenseType(LicenseType.DEMO_MODE);
							setDeviceVerified(true);
							setFullMode(false);
							if (debug)
								Log.d(LOG_TAG, "Setup Improper Library1");
							return false;
						}
						else
						{
							if (debug)
								Log.d(LOG_TAG, "Setup Running in Full Mode " + message);
							// The full branch sets both the full flag and the demo flag.
							setFullMode(true);
							setDemoMode(true);
							if (debug)
								Log.d(LOG_TAG, "Setup Hi.full......... " + fullMode);
						}

						// Only the demo and full paths reach this point, so only they make later
						// calls skip activation.
						operatingMode = OperatingMode.PRINTER_MAG_MODE;
						libraryActivated = true;

					}
					else
					{
						// Fallback for an unknown header: demo mode, BOTH_GEN_ESC and a verified
						// device, with the demo alert shown.
						Log.e(LOG_TAG,"Improper License is Obtained");
						setDemoMode(true);
						setFullMode(false);
						setLicenseType(LicenseType.DEMO_MODE);
						setActivationType(ActivationType.BOTH_GEN_ESC);
						setDeviceVerified(true);
						showAlert(context, APP_TITLE, DEMO_MESSAGE);
						bolSuccess = false;
					}

				} 
				catch (Exception e) 
				{
					// The same fallback as an unknown header, used for any exception during
					// decryption or parsing.
					setDemoMode(true);
					setFullMode(false);
					setLicenseType(LicenseType.DEMO_MODE);
					setActivationType(ActivationType.BOTH_GEN_ESC);
					setDeviceVerified(true);
					showAlert(context, APP_TITLE, DEMO_MESSAGE);
					if (debug)
					{
						Log.d(LOG_TAG, "Setup Activation Exception");
						e.printStackTrace();
					}
					bolSuccess = false;
				}
			} 
			else
			{
                if (debug)
                {
					Log.e(LOG_TAG, "Not in onCreate Method, Library is not Activated");
                }
				bolSuccess = false;
			}
        }
		return bolSuccess;
	}

	void setDeviceReset(boolean reset) {
		deviceReset = reset;
	}

	boolean isDeviceReset() {
		return deviceReset;
	}

	void setDeviceVerified(boolean verified) {
		deviceVerified = verified;
	}

	boolean isDeviceVerified() {
		return deviceVerified;
	}

	LicenseType getLicenseType() {
		return licenseType;
	}

	/**
	 * Setting ready also marks the device connected; clearing ready leaves connected unchanged.
	 */
	void setReady(boolean canStart) {
		ready = canStart;
		if (ready) {
			connected = true;
		}
	}

	ActivationType getActivationType() 
	{
		return activationType;
	}

	void setConnected(boolean isConnected) {
		connected = isConnected;
	}

	InputStream getInStream() {
		return inStream;
	}

	OutputStream getOutStream() {
		return outStream;
	}

	boolean isReady() {
		return ready;
	}	

	boolean isConnected() {
		return connected;
	}

	/**
	 * Asks the device for its serial. If the first exchange gets a reply, the whole reply is
	 * returned as a String without trimming. Otherwise a second exchange runs and its reply, minus
	 * a 3-byte header and trimmed, is returned. The method returns null when both attempts fail.
	 */
	public String sGetDevSerNo(OutputStream outputStream, InputStream inputStream) 
	{
		String serialNo;
		if (debug)
			Log.d(LOG_TAG, "");
		
		// The bytes to send 
		byte[] bytesToSend = {};
		
		byte[] response = sendAndReceive(EMPTY_BYTES, outputStream, inputStream, true);
		
		if (response != null) 
		{
			if (debug)
				Log.d(LOG_TAG, "Cmd_Send_Printer_Id : "+ HexString.bufferToHex(response));
			
			try 
			{
				serialNo = new String(response);
				if (debug)
					Log.d(LOG_TAG, "Cmd_Send_Printer_Id : " + serialNo);
				return serialNo;
			} catch (Exception e) 
			{
				// Do nothing on exception
			}
		} 
		else 
		{
			response = sendAndReceive(bytesToSend, outputStream,inputStream, true);
			if (response != null) 
				if (debug)
					Log.d(LOG_TAG, "" + HexString.bufferToHex(response));
			// A null second reply, or one shorter than 3 bytes, throws inside this try, so the
			// method ends with null.
			try 
			{
				// Skip the 3-byte response header
				byte[] localBuffer = new byte[response.length - 3];
				System.arraycopy(response, 3, localBuffer, 0, response.length - 3);
				serialNo = new String(localBuffer);
				serialNo = serialNo.trim();
				if (debug)
					Log.d(LOG_TAG, "Cmd_Send_Printer_Id : " + serialNo);
				return serialNo;
			} 
			catch (Exception e) 
			{
				// Do nothing on exception
			}
		}
		
		return null;
	}
	
	// Enumeration of the possible operating modes of the Prowess device
	enum OperatingMode
	{
		INVALID_MODE, 
		/**
		 * Selected both by a successful activation and by doDeviceReset.
		 */
		PRINTER_MAG_MODE, 
		FPS_MODE, 
		PRIMARY_SMARTCARD_MODE, 
		SECONDARY_SMARTCARD_MODE, 
		SERIAL_PORT_MODE;
	}

	// Enumeration of possible activation types
	enum ActivationType
	{
		PRIDE_GEN,
		PRIDE_ESC,
		LEGEND_GEN,
		LEGEND_ESC,
		BOTH_GEN_ESC,
		INVALID
	}

	// Enumeration of possible license types
	enum LicenseType
	{
		DEMO_MODE,
		FULL_VERSION,
		/**
		 * With this type the device starts unverified, so verifyDevice must find the serial in the
		 * license lines.
		 */
		DEVICE_LIST,
		VALIDITY
	}
}
