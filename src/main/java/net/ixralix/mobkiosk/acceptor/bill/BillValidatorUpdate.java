/*
 * Programs a bill validator over USB from a firmware file kept in the app's private files, in two
 * stages split by a USB permission request. A worker thread started in onCreate reads sizes from
 * the file header, and programFirmware then sends the 128-byte header and the RAM image and checks
 * a one-byte checksum. On success it stores the sizes and time in the "ICANAPP" preferences and
 * requests permission. permissionReceiver then reopens the device, and finishUpdate,
 * updateFirmware and downloadRam send the remaining data blocks. The fields usbRaw, protocol,
 * response, buffer and dwnlBlockSize are shared by both stages and their threads.
 */
package net.ixralix.mobkiosk.acceptor.bill;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import net.ixralix.mobkiosk.R;
import net.ixralix.mobkiosk.usb.SspUsbConnection;
import net.ixralix.mobkiosk.util.KioskUtil;

public class BillValidatorUpdate extends Activity {

	public static final String TAG = BillValidatorUpdate.class.getSimpleName();

	Context context;
	ProgressDialog progressDialog;
	SspUsbConnection usbRaw;
	private BillPoller protocol;
	/**
	 * Scratch arrays reused by every send and read step; each step replaces them before use, so
	 * they hold no state between steps.
	 */
	byte[] response=null;
	byte[] request=null;
	byte[] buffer;
	/**
	 * Set by programFirmware from the device's reply to command 0x0B, and read by the worker
	 * thread after that call returns.
	 */
	int dwnlBlockSize = 0;
	/**
	 * Name of the file in the app's private files directory; readFirmware reads it, and
	 * updateFirmware deletes it after a successful download.
	 */
	String firmwareFileName = "BVFirmware";

	UsbManager usbManager = null;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Starting ");
		 usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// Broadcasts ACTION_USB_PERMISSION, so the result of requestPermission in the worker
		// thread reaches permissionReceiver.
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		Log.d(TAG, "Before registerReceiver");

		// Registered before the worker thread starts, so the permission result cannot arrive
		// before the receiver is listening; onDestroy unregisters it.
		registerReceiver(permissionReceiver, filter);

		Log.d(TAG, "After registerReceiver ");
		this.context = this;
		prefs = context.getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);
		setContentView(R.layout.download);
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		UsbDevice deviceBV = KioskUtil.findUsbDevice("BV", context);
		Log.d(TAG, "deviceBV : " + deviceBV);
		// Product id 0x2426 takes the three-argument create; any other validator takes the default
		// one.
		if(usbRaw==null && deviceBV != null){
			if (deviceBV.getProductId() == 0x2426) {
				usbRaw = SspUsbConnection.create(deviceBV, usbManager.openDevice(deviceBV), 3);
			} else {
				usbRaw = SspUsbConnection.create(deviceBV, usbManager.openDevice(deviceBV));
			}
		}
		// With no device found, protocol stays null and the worker thread skips programming.
		if (usbRaw != null) {
			protocol = new BillPoller(context, usbRaw);
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Firmware Updating...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
        // The user cannot close the dialog; the worker thread dismisses it when it ends, on
        // success or on failure.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

		Thread myThread = new Thread() {
			@Override
			public void run() {
				// A missing or unreadable file gives null, and the thread then only dismisses the
				// dialog. The header reads below need at least 64 bytes.
				byte[] fData = readFirmware();
				if (fData != null) {
					int totalRamSize = 0;
					int numRamBlocks = 0;
					int currentRamBlock = 0;
					int numCurBytes = 0;
					int numBytesActual = 0;
					int dBlockSize = 0;
					int blockSizeInBytes = 4096;
					String tmpStr = "";
					for (int j = 0; j < 32; j++) {
						tmpStr += String.format("%x", fData[j]) + " ";
					}
					Log.d("usb", "ITL BV/SH type : ITL fData: " + tmpStr);

					//Total RAM size
					int total = 0;
					// Big-endian 32-bit RAM size from bytes 7..10. For example, 00 00 12 A0 gives
					// 4768, which makes 37 full 128-byte RAM blocks, with 32 bytes left for
					// programFirmware to send as a remainder.
					total += (fData[7] & 0xFF) << 8 * 3;
					total += (fData[8] & 0xFF) << 8 * 2;
					total += (fData[9] & 0xFF) << 8;
					total += (fData[10] & 0xFF);
					totalRamSize = total;
					numRamBlocks = total / 128;
					Log.d("usb", "totalRamSize : " + totalRamSize);
					Log.d("usb", "numRamBlocks : " + numRamBlocks);

					//Update length = CurBytes
					numCurBytes += (fData[17] & 0xFF) << 8 * 3;
					numCurBytes += (fData[18] & 0xFF) << 8 * 2;
					numCurBytes += (fData[19] & 0xFF) << 8;
					numCurBytes += (fData[20] & 0xFF);
					Log.d("usb", "numCurBytes : " + numCurBytes);

					numBytesActual = numCurBytes;
					//Block size for device
					dBlockSize = (fData[62] & 0xFF) * 256 + (fData[63] & 0xFF);
					Log.d("usb", "dBlockSize : " + dBlockSize);
					if (dBlockSize != 0) {
						blockSizeInBytes = dBlockSize;
					}
					// Rounds up: 10000 bytes in 4096-byte blocks gives 2 full blocks plus 1808
					// bytes, so 3 blocks.
					int numberOfBlocks = numBytesActual / blockSizeInBytes;
					if (numBytesActual % blockSizeInBytes != 0) {
						numberOfBlocks++;
					}
					Log.d("usb", "NumberOfBlocks : " + numberOfBlocks);
					// Short-circuits, so programFirmware never runs with a null protocol.
					boolean programmed = protocol != null && programFirmware(usbRaw, totalRamSize, numRamBlocks, numCurBytes, blockSizeInBytes, numberOfBlocks, currentRamBlock);
					String message = "";
					if (programmed) {
						// The download and its block count take the block size the device reported.
						if (dwnlBlockSize != 0) {
							blockSizeInBytes = dwnlBlockSize;
							// Same rounding up as above: 10000 bytes with a device block size of
							// 2048 gives (10000 + 2047) / 2048 = 5.
							numberOfBlocks = (numBytesActual + blockSizeInBytes - 1) / blockSizeInBytes;
						}
						Log.d("usb", "dwnlBlockSize : " + blockSizeInBytes);
						message = "DOWNLOAD_COMPLETE!";
						// downloadRam reads these sizes back. execTime starts the 3-second window
						// that permissionReceiver and finishUpdate check.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("isFWComplete", true);
						editor.putLong("execTime", System.currentTimeMillis());
						editor.putInt("dwnlBlockSize", blockSizeInBytes);
						editor.putInt("NumberOfBlocks", numberOfBlocks);
						editor.putInt("totalRamSize", totalRamSize);
						editor.apply();
						// The permission result, delivered through mPermissionIntent, starts the
						// second stage in permissionReceiver.
						usbManager.requestPermission(KioskUtil.findUsbDevice("BV", context), mPermissionIntent);
					} else {
						message = "Error! downloadRAM failed!";
					}
					Log.d("usb", message);
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};

		myThread.start();
	}

	/**
	 * Returns true only if the device answers F0 to the 0x0B and 0x00 commands and then sends back
	 * a byte equal to fData[16] within 5 s. Every other path logs the cause and returns false.
	 */
	private boolean programFirmware(SspUsbConnection connection, int totalRamSize, int numRamBlocks,
			int numCurBytes, int blockSizeInBytes, int numberOfBlocks, int blockToWrite) {
		byte[] sendData = new byte[2];
		byte[] fData = readFirmware();
		sendData[0] = 0x0B;
		sendData[1] = 0x03;
		request = sendData;
		protocol.sendCommand(0x0B, request);
		response = protocol.getReply(0x0B);

		// A first reply byte of F0 counts as success; a null reply or any other first byte falls
		// to the final else branch.
		if (response != null && String.format("%02X", response[0]).equals("F0")) {
			if (response.length < 3) {
				Log.d("usb", "Error 0x0B 0x03 no dwnlBlockSize!");
				return false;
			}
			// The block size comes little-endian from reply bytes 1..2: F0 00 10 gives 0x1000, so
			// 4096.
			dwnlBlockSize = response[1] & 0xFF; //low byte
			dwnlBlockSize += (response[2] & 0xFF) << 8; //hi byte
			Log.d("usb", "dwnlBlockSize : " + dwnlBlockSize);
/***************   programm RAM Header  *********************************/
			sendData = new byte[128];
			for (int i = 0; i < 128; i++) {
				sendData[i] = fData[i];
			}
			protocol.sleep(10);
			BillPoller.logBytes("Program Header", sendData);
			protocol.sendCommand(0x00, sendData);
			protocol.sleep(10);
			response = protocol.getReply(0x00);
			BillPoller.logBytes("rxData Program Header", response);

			if (response != null && String.format("%02X", response[0]).equals("F0")) {
				int baudRateDescribed = 0;
				// If fData[5] is not 0x09 or 0x0A, the baud rate is read big-endian from bytes
				// 68..71, for example 00 01 C2 00 gives 115200. A zero result, or a skipped read,
				// falls back to 38400.
				if (fData[5] != 0x09 && fData[5] != 0x0A) {
					int BRD = 0;
					for (int j = 0; j < 4; j++) {
						BRD += (long) (fData[68 + j] & 0xFF) << 8 * (3 - j);
					}
					Log.d("usb", "baud:" + BRD);
					baudRateDescribed = BRD;
				}
				if (baudRateDescribed == 0) {
					baudRateDescribed = 38400;
				}
				Log.d("usb", "baud:" + baudRateDescribed);
				connection.setBaudRate(baudRateDescribed);
				// Waits 10 s, plus 500 ms more, after the baud change before the raw blocks; an
				// interruption cuts only the 10 s wait short.
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
				protocol.sleep(500);
/********************  program RAM Blocks  **************************************/
				int currentRamBlock = 0;
				sendData = new byte[128];

				// RAM block k starts right after the header, at file offset 128 + 128·k; block 2
				// covers bytes 384..511. Each block goes straight to the out endpoint, not through
				// sendCommand, and each successful write is followed by a buffer purge.
				for (currentRamBlock = 0; currentRamBlock < numRamBlocks; currentRamBlock++) {
					for (int a = 0; a < 128; a++) {
						sendData[a] = fData[currentRamBlock * 128 + 128 + a];
					}
					BillPoller.logBytes("Program RAM Block(" + sendData.length + ") # "
							+ currentRamBlock, sendData);
					int txLen = connection.connection.bulkTransfer(connection.outEndpoint, sendData, sendData.length, 5000);
					if (txLen < 1) {
						Log.d("usb", "Error writeRaw! currentRamBlock#" + currentRamBlock);
						return false;
					} else {
						purgeHwBuffers(true, true);
					}
				}

				// The tail that does not fill a 128-byte block: 4768 % 128 = 32 bytes, taken from
				// offset 128 + 37·128 = 4864.
				int lastBlockSize = totalRamSize % 128;
				Log.d("usb", "remainder: " + lastBlockSize);
				if (lastBlockSize != 0) {
					buffer = new byte[lastBlockSize];
					for (int i = 0; i < lastBlockSize; i++) {
						buffer[i] = fData[numRamBlocks * 128 + 128 + i];
					}
					BillPoller.logBytes("Program Block remainder", buffer);
					if (!protocol.sendCommand(-1, buffer)) {
						Log.d("usb", "Error writeRaw! remainder currentRamBlock#" + currentRamBlock);
						return false;
					}
				}
				// Reads one byte at a time, each read waiting up to 100 ms, for up to 5 s, and
				// leaves the loop as soon as a positive byte equals fData[16]. As a signed byte,
				// only values 1..127 pass the positive test.
				response = new byte[1];
				long endTime = System.currentTimeMillis() + 5000;
				while (System.currentTimeMillis() < endTime) {
					connection.connection.bulkTransfer(connection.inEndpoint, response, response.length, 100);
					if (response != null && response[0] > 0) {
						BillPoller.logBytes("rxData checkSum", response);
						if (response[0] != fData[16]) {

						} else {
							break;
						}
					}
				}

				// Afterwards, the last byte read decides the result; a timeout with no match
				// returns false.
				if (response == null) {
					Log.d("usb", "Error read checkSum : ");
					return false;
				} else if (response[0] != fData[16]) {
					String message = "Error checkSum is not correct : [" + fData[16] + "]!=[" + response[0] + "]";
					Log.d("usb", message);
					return false;
				}
				Log.d("usb", "CheckSum is correct : [" + fData[16] + "]==[" + response[0] + "]");
				return true;
			} else {
				String errResp = "response==null!";
				if (response != null) {
					errResp = String.format("%02X", response[0]);
				}
				String message = "Error BillValidator Programm Header : " + errResp;
				Log.d("usb", message);
			}
		} else {
			String errResp = "response==null!";
			if (response != null) {
				errResp = String.format("%02X", response[0]);
			}
			String message = "Error: BillValidator.sendRequest((int) 0x0B, sendData) : " + errResp;
			Log.d("usb", message);
		}
		return false;
	}
	/**
	 * Any exception from usbRaw is caught and logged, and the method then returns false.
	 */
	private boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) {
		boolean result = false;
		try {
			result = usbRaw.purgeHwBuffers(purgeWriteBuffers, purgeWriteBuffers);
		} catch (Exception e) {
			Log.d("usb", "Error purgeHwBuffers : " + e.toString());
		}
		return result;
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks; any exception, such as a missing file,
	 * is logged and gives null.
	 */
	private byte[] readFirmware() {
		byte[] d = null;
		try {
			InputStream fin = context.openFileInput(firmwareFileName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = fin.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			d = bos.toByteArray();

		} catch (Exception e) {
			Log.d("usb", "Error openFirmware file : " + e.toString());
		}
		return d;
	}

	/**
	 * Second stage, run after the permission grant. It resets the baud rate to 38400 and takes the
	 * sizes saved by the first stage, using 4096 when the block size is 0. It sends fData[6] and
	 * then the 128-byte header, and each must be answered with 0x32. Each data block is then sent
	 * with its XOR checksum, which the device must echo back.
	 */
	private boolean downloadRam(SspUsbConnection connection) {
		connection.setBaudRate(38400);
		byte[] fData = readFirmware();
		int dwnlBlockSize = prefs.getInt("dwnlBlockSize", 0);
		int numbersOfBlocks = prefs.getInt("NumberOfBlocks", 0);
		int totalRamSize = prefs.getInt("totalRamSize", 0);
		dwnlBlockSize = dwnlBlockSize==0?4096:dwnlBlockSize;
		// Creates protocol only if none exists; here it is used only for its sleep calls.
		if (connection != null && protocol == null) {
			protocol = new BillPoller(context, connection);
		}
		buffer = new byte[1];
		// A one-byte handshake: fData[6] alone, and the next byte read must be 0x32.
		buffer[0] = fData[6];
		BillPoller.logBytes("blockToWrite ACK", buffer);
		int txLen = connection.connection.bulkTransfer(connection.outEndpoint, buffer, buffer.length, 5000);
		if (txLen < 1) {
			Log.d("usb", "Error writeRaw fData[6]");
			return false;
		} else {
			response = new byte[1];
			int rxDataLen = connection.connection.bulkTransfer(connection.inEndpoint, response, response.length, 5000);
			BillPoller.logBytes("rxData ACK read:" + rxDataLen, response);
			if (response == null) {
				Log.d("usb", "Error ACK response rxData==null : ");
				return false;
			} else if (response[0] != 0x32) {
				String message = "Error ACK response is not 0x32 : " + response[0];
				Log.d("usb", message);
				return false;
			} else {
				int i = 0;
				buffer = new byte[128];
				for (i = 0; i < 128; i++) {
					buffer[i] = fData[i];

				}
				BillPoller.logBytes("Program Header", buffer);
				txLen = connection.connection.bulkTransfer(connection.outEndpoint, buffer, buffer.length, 5000);
				if (txLen < 1) {
					Log.d("usb", "Error writeRaw Program Header Raw");
					return false;
				} else {
					response = new byte[1];
					rxDataLen = connection.connection.bulkTransfer(connection.inEndpoint, response, response.length, 5000);
					BillPoller.logBytes("rxData Program Header Raw Response read:" + rxDataLen, response);
					if (response == null) {
						Log.d("usb", "Error read Program Header Raw Response : ");
						return false;
					} else if (response[0] != 0x32) {
						String message = "Error ACK response is not 0x32 : " + response[0];
						Log.d("usb", message);
						return false;
					} else {
						protocol.sleep(10);
					}
				}
			}

			// With a saved NumberOfBlocks of 0, no block is sent, and the method returns true
			// after the header.
			for (int cur_block = 1; cur_block <= numbersOfBlocks; cur_block++) {
				// Download data starts after the 128-byte header and the RAM image. With
				// totalRamSize 4768 and 4096-byte blocks, block 2 starts at 128 + 4768 + 4096 =
				// 8992. The last block takes only what is left of the file.
				int offset = 128 + totalRamSize + (cur_block - 1) * dwnlBlockSize;
				int blockSize = Math.min(dwnlBlockSize, fData.length - offset);
				// XOR of the block's bytes: 01 02 03 gives 01^02 = 03, then 03^03 = 00.
				byte chk = 0;
				for (int n = 0; n < blockSize; ) {

					byte c = fData[offset + n++];
					chk ^= c;

				}

				buffer = new byte[blockSize];
				for (int m = 0; m < blockSize; m++) {
					buffer[m] = fData[offset + m];
				}
				Log.d("usb", "cur_block:" + cur_block + " (" + buffer.length + ") chk : " + chk);
				// These bulk transfers wait up to 5 s, like the ones above.
				txLen = connection.connection.bulkTransfer(connection.outEndpoint, buffer, buffer.length, 5000);
				if (txLen < 1) {
					Log.d("usb", "Error writeRaw! cur_block #" + cur_block);
					return false;
				} else {
					// Waits 1 ms between a block and its checksum byte.
					protocol.sleep(1);
					buffer = new byte[1];
					buffer[0] = chk;
					txLen = connection.connection.bulkTransfer(connection.outEndpoint, buffer, buffer.length, 5000);
					if (txLen < 1) {
						Log.d("usb", "Error writeRaw chk");
						return false;
					}
					response = new byte[1];
					rxDataLen = connection.connection.bulkTransfer(connection.inEndpoint, response, response.length, 5000);
					BillPoller.logBytes("rxData chk", response);
					if (response == null) {
						Log.d("usb", "Error read chk : ");
						return false;
					} else if (response[0] != chk) {
						Log.d("usb", "Error chk is npot correct : " + response[0]);
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Needs both endpoints, and sets 8 data bits, parity 0 and 2 stop bits before downloading. The
	 * file is deleted only after a successful download, so a failed run leaves it in place for
	 * another try.
	 */
	private boolean updateFirmware(SspUsbConnection connection) {
		if (connection != null) {
			if (connection.outEndpoint != null && connection.inEndpoint != null) {
				Log.d("usb", "myBV.outEndpoint: " + connection.outEndpoint + " myBV.inEndpoint:" + connection.inEndpoint);
				connection.setDataBits(8);
				connection.setParity(0);
				connection.setStopBits(2);
				if (downloadRam(connection)) {
					File firmwareFile = new File(context.getFilesDir(), firmwareFileName);
					firmwareFile.delete();
					return true;
				}

			}
		}
		return false;
	}

	/**
	 * Downloads only if execTime is under 3000 ms old: 2 s old runs it, 5 s old skips it and
	 * returns false. In both cases it clears the flag and the sizes, so a later permission
	 * broadcast repeats nothing.
	 */
	private boolean finishUpdate(SspUsbConnection connection) {
		Log.d("usb", "isFWComplete");
		boolean updated = false;
		long lastup = prefs.getLong("execTime", 0);
		Long elapsed = System.currentTimeMillis() - lastup;
		if (elapsed < 3000) {
			Log.d("usb", "isFWComplete is running");
			updated = updateFirmware(connection);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isFWComplete", false);
		editor.putInt("dwnlBlockSize", 0);
		editor.putInt("NumberOfBlocks", 0);
		editor.putInt("totalRamSize", 0);
		editor.apply();
		Log.d("usb", "isFWComplete end! ");

		return updated;
	}

	/**
	 * On a denied permission, it shows an alert that leads back to BillValidator and does nothing
	 * else.
	 */
	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {

							//call method to set up device communication
							long lastup = prefs.getLong("execTime", 0);
							long elapsed = System.currentTimeMillis() - lastup;
							boolean hasNewFirmware = prefs.getBoolean("isFWComplete", false);
							// The receiver acts only when permission was granted, isFWComplete is
							// set and execTime is under 3 s old. It then reopens the device as
							// onCreate does (interface 3 for product id 0x2426) and downloads on a
							// worker thread, off the main thread.
							if (hasNewFirmware && elapsed < 3000) new Thread() { public void run() {
								try {
									// Waits 1 s before the device is looked up and opened again.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
                                usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
								UsbDevice deviceBV = KioskUtil.findUsbDevice("BV", context);
								usbRaw = deviceBV.getProductId() == 0x2426 ? SspUsbConnection.create(deviceBV, usbManager.openDevice(deviceBV), 3)
										: SspUsbConnection.create(deviceBV, usbManager.openDevice(deviceBV));
								Log.d("usb", "try to net.ixralix.mobkiosk.acceptor.UsbRaw.createUsbRaw ...");

								String message;
								String title;
								Intent intentNext;
								if (usbRaw != null) {
									Log.d("usb", "myBV != null");
									boolean ok = finishUpdate(usbRaw);
									if (ok) {
										title = "The Firmware was successfully updated!";
										message = "The Firmware was successfully updated!" + "\nClick Ok button to return ";
										intentNext = new Intent(getApplicationContext(), BillValidator.class);
									} else {
										title = "Not successful Operation!";
										message = "The Firmware update is not successful.";
										intentNext = new Intent(getApplicationContext(), BillValidator.class);
									}
								} else {
									Log.d("usb", "mUsbConnection==null");
									message = "The Firmware update is not successful.";
									title = "Not successful Operation!";
									intentNext = new Intent(getApplicationContext(), BillValidator.class);
								}
								// The alert is shown on the UI thread; every outcome leads back to
								// BillValidator.
								runOnUiThread(() -> KioskUtil.showAlert(context, title, message, intentNext));
							}}.start();
						}
					} else {
						KioskUtil.showAlert(context, "Permission denied for device!", "Confirm Permission then repeat operation.", new Intent(getApplicationContext(), BillValidator.class));
						Log.d(TAG, "permission denied for device " + device);
					}
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(permissionReceiver);
	}
}
