/*
 * Runs the kiosk settings screen. Most of its buttons finish this activity and open another
 * settings screen, and one shows a sample e-ticket with a QR code. When the kiosk section is
 * visible, it can also run a test payment. In onCreate it finds the bill and coin USB devices and
 * opens serial connections with line settings chosen by product id. A test payment writes a fixed
 * order into shared preferences, shows a dialog and starts one background polling task per device.
 * The devices report back through notifyProgress and onCoinEvent, which add to one shared total on
 * the UI thread. When the total reaches the amount due, or cancel is pressed, the polling flags
 * are cleared so both loops stop, and onDestroy closes both connections.
 */
package net.ixralix.mobkiosk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import java.util.HashMap;
import java.util.Iterator;

import net.ixralix.mobkiosk.acceptor.bill.BillValidator;
import net.ixralix.mobkiosk.acceptor.bill.UpdateListener;
import net.ixralix.mobkiosk.acceptor.bill.BillPoller;
import net.ixralix.mobkiosk.acceptor.coin.CoinListener;
import net.ixralix.mobkiosk.acceptor.coin.AbstractCoinAcceptor;
import net.ixralix.mobkiosk.acceptor.coin.CoinAcceptor;
import net.ixralix.mobkiosk.acceptor.coin.CoinListenerHolder;
import net.ixralix.mobkiosk.usb.SspUsbConnection;
import net.ixralix.mobkiosk.util.ConfirmDialog;
import net.ixralix.mobkiosk.util.KioskUtil;
import net.ixralix.mobkiosk.util.ServiceInfo;
import net.ixralix.mobkiosk.settings.AcmDG600F;
import net.ixralix.mobkiosk.settings.Encashment;
import net.ixralix.mobkiosk.settings.Print;
import net.ixralix.mobkiosk.settings.SettingsDevMode;
import net.ixralix.mobkiosk.settings.SettingsLogs;
import net.ixralix.mobkiosk.settings.SettingsSecMode;
import net.ixralix.mobkiosk.settings.SettingsUpdPIN;
import net.ixralix.mobkiosk.settings.SettingsUpdProfile;
import net.ixralix.mobkiosk.settings.SettingsUpdProfileW;

public class Settings extends Activity implements UpdateListener, CoinListener {
	/**
	 * Set to this activity in onCreate; the polling tasks use it as the context for their error
	 * alert.
	 */
	static Context instance;
	private SharedPreferences prefs;

	/**
	 * Opened in onCreate when a coin device is found; the acceptor built on it is created on the
	 * first test payment and reused after that.
	 */
	SspUsbConnection coinDriver;
	AbstractCoinAcceptor coinAcceptor;

	UsbDevice coinDevice;

	/* BV */
	private BillPoller billPoller;
	/**
	 * Looked up with the "BV" tag in onCreate; the connection opened on it is the one the bill
	 * poller wraps.
	 */
	UsbDevice billDevice;
	SspUsbConnection billDriver;

	TextView outputView;
	TextView insertedView;
	TextView remainView;
	/**
	 * amountDue is parsed from the "Amount" preference when a test payment starts. amountInserted
	 * is set to 0 by each polling task as it starts, and both device listeners add to it.
	 */
	Double amountDue;
	Double amountInserted = 0.0;

	/**
	 * Loop conditions for the two polling tasks: set true just before the tasks start, and cleared
	 * by cancelPayment so each loop ends at its next check.
	 */
	boolean coinPolling = true;
	boolean billPolling = true;
	
	/**
	 * Holds either the payment dialog or the e-ticket dialog; the polling tasks look up their
	 * output views in it, so it must be shown before they run.
	 */
	private Dialog dialog;

	/**
	 * Dismisses the payment dialog and clears both polling flags. The bill validator is disabled
	 * at once if it is still enabled, while the coin acceptor is switched off by its own task
	 * after its loop ends. Called from the cancel button, when the amount due is reached, and
	 * after a task fails.
	 */
	public void cancelPayment() {
		dialog.dismiss();
		Log.d("usb", "ssp/dg600f cancel");
		if (coinPolling) coinPolling = false;
		if (billPolling) billPolling = false;

		if (billPoller != null && billPoller.enabled) {
			billPoller.disable();
		}
	}

	/**
	 * Called by the coin acceptor from the polling thread, so all view updates are posted to the
	 * UI thread. An accepted coin's value comes from getCoinValue(code). For example, with
	 * 50000.00 due and 49990.00 inserted, a coin worth 10 gives 50000.00, shows 0.00 remaining and
	 * ends the payment. An overpayment shows a negative remainder.
	 */
	@Override
	public void onCoinEvent(final Boolean accepted, final String msg,
			int eventCounter, final int code) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				outputView.setText(msg);
				if (accepted) {
					Log.d("usb", "dg600f " + code);
					amountInserted +=  coinAcceptor.getCoinValue(code);

					insertedView.setText(String.format("%.2f DH", amountInserted));

					String amountRemain = "<u>"+String.format("%.2f DH", amountDue - amountInserted) +"</u>";
					remainView.setText(Html.fromHtml(amountRemain));

					outputView.setTextColor(Color.parseColor("#1f5326"));

					if (amountInserted >= amountDue)
						cancelPayment();

				} else {
					outputView.setTextColor(Color.GRAY);
				}
			}
		});

		Log.d("usb", "coin Observ update(): " + msg + " eventCounter:"+eventCounter+" code:" + code);
	}

	/**
	 * Bill counterpart of onCoinEvent: an accepted note's value is looked up in
	 * billPoller.channelValues by channel. The status is logged as two hex digits of its low byte.
	 */
	@Override
	public void notifyProgress(final Boolean accepted, final String msg,
			int eventCounter, final int status, final int channel) {
		Log.d("ssp",
				"notifyBillObservers was received: " + String.format("%02X", status & 0xff) 
				+ " subcode "+ channel);	

		this.runOnUiThread(new Runnable() {
			public void run() {
				TextView textView = outputView;
				textView.setText(msg);

				if (accepted) {
					
					amountInserted += billPoller.channelValues.get(channel);

					insertedView.setText(String.format("%.2f DH", amountInserted));
					
					String amountRemain = "<u>"+String.format("%.2f DH", amountDue - amountInserted) +"</u>";
					
					remainView.setText(Html.fromHtml(amountRemain));
					
					textView.setTextColor(Color.parseColor("#1f5326"));
					
					if (amountInserted >= amountDue)
						cancelPayment();
				} else {

					// For a refused event, status 204 gets its own colour. 235 and 0xef get the
					// colour used for accepted money, and any other status is shown in gray.
					if (status == 204) {
						textView.setTextColor(Color.parseColor("#FCDC83"));
					} 
					else if (status != 235 && status != 0xef && status != 235) {
						textView.setTextColor(Color.GRAY);
					} else {
						textView.setTextColor(Color.parseColor("#1f5326"));
					}
				}
			}
		});
	}

	/**
	 * Polls the bill validator off the UI thread until billPolling is cleared or a poll returns
	 * nothing. It records the reason for a failure so onPostExecute can report it.
	 */
	private class BillPollTask extends AsyncTask<String, Void, String> {
		
		boolean failed = false;

		String errorMessage = "";

	    protected String doInBackground(String... urls) {
	    	Log.d("usb","PollingBill ...");
	    	
	    	// Both tasks assign these shared view fields from the already shown dialog before any
	    	// device event can arrive.
	    	outputView = (TextView)dialog.findViewById(R.id.outputStr);
	    	insertedView = (TextView)dialog.findViewById(R.id.inserted);
	    	remainView = (TextView)dialog.findViewById(R.id.remain);

	    	amountInserted = 0.00;

			Log.d("ssp", "BillValidator.observers.size():" + billPoller.observers.size());
			// Polling starts only if enable(true) succeeds; otherwise the task ends at once with
			// an initialization error.
			if (billPoller.enable(true)) {
				while (billPolling) {
					// The 500 ms pause sets the poll rate, so a cancel takes effect within about
					// one interval.
					billPoller.sleep(500);
					try {
						byte[] lastPoll = billPoller.poll();
						if (lastPoll != null) {
							// Only replies whose first byte is 0xF0 and that carry more than that
							// one byte are passed to handlePoll; any other reply is skipped.
							if (lastPoll[0] == (byte) 0xF0 && lastPoll.length > 1) {
								billPoller.handlePoll(lastPoll);
							}
						} else {
							// A null reply ends the loop as a failure, while an exception is only
							// logged and polling goes on.
							failed = true;
							errorMessage = "Bill Validator polling failure!";							
							break;
						}
					} catch (Exception e) {
						Log.d("ssp", "Error Warning " + e.toString());
					}
				}
				// The validator is disabled only if cancelPayment has not already done it.
				billPoller.sleep(50);
				if (billPoller.enabled)
					billPoller.disable();
			} else {
				failed = true;
				errorMessage = "Bill Validator initialization error!";
			}
 		
	    return "0";
	    }

	    protected void onPreExecute() {	    	
			
	    }

	    protected void onProgressUpdate(Void... progress) {
	    }

	    /**
	     * Runs on the UI thread after the loop: the dialog is closed, and on failure the payment
	     * is cancelled and an alert leads back to IndexForm.
	     */
	    protected void onPostExecute(String result) {
	    	if (dialog != null) dialog.dismiss();
    		if (failed) {
    			cancelPayment();
    			
    			KioskUtil.showAlert(instance, "Error", errorMessage, new Intent(getApplicationContext(), IndexForm.class));			
    		}
	    }
	}

	/**
	 * Same shape as BillPollTask for the coin acceptor. Instead of a fixed sleep, pause() is
	 * called before each readCoinData().
	 */
	private class CoinPollTask extends AsyncTask<String, Void, String> {
		
		boolean failed = false;
		String errorMessage = "";
		
	    protected String doInBackground(String... urls) {
	    	Log.d("usb","PollingCoin ...");
	    	
	    	outputView = (TextView)dialog.findViewById(R.id.outputStr);
	    	insertedView = (TextView)dialog.findViewById(R.id.inserted);
	    	remainView = (TextView)dialog.findViewById(R.id.remain);

	    	amountInserted = 0.00;

			Log.d("usb", "CA.observers.size():" + coinAcceptor.listeners.size());
			if (coinAcceptor.enable(true)) {					
				// After a successful enable, the task pauses once before its first read.
				coinAcceptor.pause();
				
				Log.d("usb", "after init ...");	

				while (coinPolling) {
					try {															
						coinAcceptor.pause();
	
						byte[] lastPoll = coinAcceptor.readCoinData();

						if (lastPoll != null ){
							coinAcceptor.handleStatus(lastPoll);
						} else {
							failed = true;
							errorMessage = "dg6 Coin Acceptor polling failure!";							
							break;
						}
	
					} catch (Exception e) {
						Log.d("usb", "dg6 Coin Acceptor Error Warning " + e.toString());
					}
				}

				// Once the loop stops, for a cancel or a failure, the device is told to stop
				// accepting coins.
				coinAcceptor.setAccepting(false);

			} else {
				failed = true;
				errorMessage = "Coin Acceptor initialization error!";

				Log.d("usb", "dg6 Coin Acceptor initialization error! ");
			}
    	
	    return "0";
	    }

	    protected void onPreExecute() {	    	

	    }

	    protected void onProgressUpdate(Void... progress) {}

	    protected void onPostExecute(String result) {
	    	if (dialog != null) dialog.dismiss();
	    	if (failed) {
	    		cancelPayment();
				
	    		KioskUtil.showAlert(instance, "Error", errorMessage, new Intent(getApplicationContext(), IndexForm.class));			
	    	}
	    }
	}

	/**
	 * Back does not return to the previous screen: it finishes this one and opens IndexForm.
	 */
	@Override
	public void onBackPressed() {

		finish();

		startActivity(new Intent(getApplicationContext(),IndexForm.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Settings.instance = this;

		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		this.setTitle("PM Recharger " + Html.fromHtml("&#187;") + " Settings");

		prefs = this.getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);

		setContentView(R.layout.settings);

		Button b1 = (Button) findViewById(R.id.Printer);

		b1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();

				startActivity(new Intent(getApplicationContext(),Print.class));
			}
		});

		Button btn1 = (Button) findViewById(R.id.updateDevMode);

		// The developer-mode button is made visible only when ServiceMode is 1; otherwise it keeps
		// its layout visibility.
		if (prefs.getInt("ServiceMode", 0) == 1)
			btn1.setVisibility(View.VISIBLE);

		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
				startActivity(new Intent(getApplicationContext(),SettingsDevMode.class));
			}
		});

		Button btn2 = (Button) findViewById(R.id.updateSecMode);

		btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();

				startActivity(new Intent(getApplicationContext(),SettingsSecMode.class));
			}
		});

		Button btn3 = (Button) findViewById(R.id.updatePIN);

		btn3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();

				startActivity(new Intent(getApplicationContext(),SettingsUpdPIN.class));
			}
		});

		Button btn4 = (Button) findViewById(R.id.updateProfile);

		btn4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

				// ServiceMode 1 opens SettingsUpdProfile; any other value opens
				// SettingsUpdProfileW.
				if (prefs.getInt("ServiceMode", 0) == 1)
					startActivity(new Intent(getApplicationContext(),SettingsUpdProfile.class));
				else
					startActivity(new Intent(getApplicationContext(),SettingsUpdProfileW.class));
			}
		});

		Button btn8 = (Button) findViewById(R.id.sampleTicket);

		btn8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes a fixed sample order under the same keys the receipt code reads below.
				// apply() updates the in-memory preferences at once, so the reads that follow see
				// these values.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("Amount","100.00");
				editor.putString("Params","1 0611223344;22 02");
				editor.putString("Par1", "0611223344");
				editor.putString("Par2", "02");
				editor.putInt("Service", 100);
				editor.putInt("ProductCode", 2);
				editor.putString("ProductName", "*2 Heures Jawal");
				editor.apply();
				
				String msg = "Recharge acceptee. Le client "+prefs.getString("Par1", "")+" a ete credite de " + prefs.getString("Amount", "") + " DH. Oper : 0504075913144301";;
	    		
	    		dialog = new Dialog(Settings.this);
		    	dialog.setContentView(R.layout.print);
		    	dialog.setTitle("e-Ticket");
		    	
		    	ImageView imageView = (ImageView)dialog.findViewById(R.id.barcode);
		    	TextView resultDisplay = (TextView)dialog.findViewById(R.id.eTicket);
		    	
		    	
		    	// Finds the service whose id matches the "Service" preference, 100 as just
		    	// written, and uses its name on the receipt.
		    	ServiceInfo srv = KioskUtil.findServiceById(KioskUtil.getMyServices(prefs), prefs.getInt("Service", 0));

		    	String text = KioskUtil.buildReceipt(System.currentTimeMillis(), prefs.getInt("PointId", 0), 
		    		prefs.getString("Footer", ""), Html.fromHtml(srv.getName()).toString(), prefs.getString("Par1", ""), 
		    		prefs.getString("ProductName", ""), prefs.getString("Amount", ""), msg);
		    	
		    	resultDisplay.setText(text);

		    	Log.d("barecode", "generate a QR code");

		        try {
		            // Encodes the receipt text as a 200 by 200 QR code, then draws it onto a
		            // same-size bitmap through a paint with alpha 220 of 255. An encoding error is
		            // only logged, and the ticket text is still shown.
		            Bitmap bitmap = KioskUtil.encodeBarcode(text, BarcodeFormat.QR_CODE, 200, 200);

		            Bitmap logoBitm = BitmapFactory.decodeResource(getResources(),  R.drawable.logo00);
		            Paint paint = new Paint();
		            paint.setAlpha(220);

		            Bitmap overlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
		            Canvas canvas = new Canvas(overlay);
		            canvas.drawBitmap(bitmap, new Matrix(), paint);

		            imageView.setImageBitmap(overlay);

		        } catch (Exception e) {
		        	Log.d("barecode", "Exception e: "+e.toString());
		        }
		        
		        TextView statusDisplay = (TextView)dialog.findViewById(R.id.response);
		        
		    	statusDisplay.setText(msg);
		        
		    	Button btCancel = (Button)dialog.findViewById(R.id.toMenu);

		    	btCancel.setText(R.string.Exit);
		    	
		    	btCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		    	
		    	dialog.show();
			}
		});
		
		Button btn9 = (Button) findViewById(R.id.toLogs);

		btn9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				startActivity(new Intent(getApplicationContext(),SettingsLogs.class));
			}
		});

		// The iterator is used only to test whether any USB device is attached; that test also
		// decides below whether the kiosk section is shown.
		UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		
		final HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		Log.d("usb", "deviceList: " + deviceIterator.hasNext());

		if (billDevice == null) {
			Log.d("usb", "deviceBV == null!");
			billDevice = KioskUtil.findUsbDevice("BV", this);
		}
		Log.d("usb", "deviceBV: " + billDevice);
		if (billDevice != null && billDriver == null) {
			// Product id 9254 is opened with the three-argument create and 3; any other product
			// uses the two-argument form.
			if (billDevice.getProductId() == 9254) {
				billDriver = SspUsbConnection.create(billDevice, mUsbManager.openDevice(billDevice),3);
			} else {
				billDriver = SspUsbConnection.create(billDevice, mUsbManager.openDevice(billDevice));	
			}
			if (billDriver != null) {
				// Line settings depend on product id. 0xEA60, which is 60000, gets parity 0 and 2
				// stop bits, and 9254 gets 9600 baud, parity 0 and 1 stop bit. Other products keep
				// whatever create set.
				if (billDevice.getProductId() == 0xEA60) {
					billDriver.setParity(0);
					billDriver.setStopBits(2);	
				} else if (billDevice.getProductId() == 9254) {
					billDriver.setBaudRate(9600);
					billDriver.setParity(0);
					billDriver.setStopBits(1);	
				}

				Log.d("usb", "myBV.outEndpoint: "+billDriver.outEndpoint + " myBV.inEndpoint:" + billDriver.inEndpoint);
			}
		}
		if (coinDevice == null) {
			Log.d("usb", "deviceCA == null!");
			coinDevice = KioskUtil.findUsbDevice("CA", this);
		}
		// Same steps for the coin device, using 5 for product 9254 and parity 2 for both known
		// products.
		if (coinDevice != null && coinDriver == null) {
			if (coinDevice.getProductId() == 9254) {
				coinDriver = SspUsbConnection.create(coinDevice, mUsbManager.openDevice(coinDevice),5);
			} else {
				coinDriver = SspUsbConnection.create(coinDevice, mUsbManager.openDevice(coinDevice));	
			}

			if (coinDriver != null) {
				if (coinDriver.device.getProductId() == 0xEA60) {
					coinDriver.setParity(2);
					coinDriver.setStopBits(1);	
				}
				if (coinDriver.device.getProductId() == 9254) {
					coinDriver.setBaudRate(9600);
					coinDriver.setParity(2);
					coinDriver.setStopBits(1);	
				}
				Log.d("usb", "myCA.outEndpoint: "+coinDriver.outEndpoint + " myCA.inEndpoint:" + coinDriver.inEndpoint+" deviceCA.getProductId(): "+coinDevice.getProductId());
			}
		}

		// The kiosk block is shown when KioskMode is 2 or when at least one USB device is
		// attached.
		if (prefs.getInt("KioskMode", 0) == 2 || deviceIterator.hasNext()) {

			Button btn6 = (Button) findViewById(R.id.buttonPoll);

			final Context context = this;

			final LinearLayout l = (LinearLayout) findViewById(R.id.KioskMode);
			l.setVisibility(View.VISIBLE);

			btn6.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The test payment stores an amount of 50000.00 and parses it straight back
					// into amountDue.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("Amount","50000.00");
					editor.putString("Params","1 0611223344;22 02");
					editor.putString("Par1", "0611223344");
					editor.putString("Par2", "02");
					editor.putInt("Service", 100);
					editor.putInt("ProductCode", 2);
					editor.putString("ProductName", "*2 Heures Jawal");
					editor.apply();

					amountDue = Double.parseDouble(prefs.getString("Amount", ""));

					coinPolling = true;
					billPolling = true;
					
					// Any earlier dialog is dismissed before the field is replaced, so it is not
					// left open.
					if (dialog != null) dialog.dismiss();
					
					dialog = new ConfirmDialog(context, prefs,"Title", "Description", new Intent(getApplicationContext(),Settings.class));
					
					// The dialog cannot be cancelled by back or by an outside touch, so the cancel
					// button is the only way to stop a payment by hand.
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					
					Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
					cancelButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelPayment();
						}
					});

					// The bill poller is built once and reused, reset on each run, and this
					// activity is added as an observer only when none is registered, so repeat
					// runs add no duplicates.
					if (billDriver != null) {
						if (billPoller == null)
							billPoller = new BillPoller(context, billDriver);
						if (billPoller != null) {
							billPoller.reset();
							if (billPoller.observers.size() == 0) 
								billPoller.addObserver(Settings.this);
							
							// Both tasks use the thread pool executor so they run at the same
							// time; on the default serial executor the coin task would wait until
							// the bill loop ended.
							new BillPollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						}
					}
					
					if (coinDriver != null) {
						if (coinAcceptor == null ) {
							// Since && binds tighter than ||, either vendor and product pair
							// selects the "dg600f" driver, and any other device gets "cctalk".
							if (coinDriver.device.getVendorId() == 4292 && coinDriver.device.getProductId() == 60000 ||
							coinDriver.device.getVendorId() == 1003 && coinDriver.device.getProductId() == 9254)
								coinAcceptor = AbstractCoinAcceptor.create("dg600f", context, coinDriver);
							else
								coinAcceptor = AbstractCoinAcceptor.create("cctalk", context, coinDriver);
						}
						if (coinAcceptor != null) {
							// After the acceptor's listeners are cleared, this activity is added
							// only when CoinListenerHolder.listeners is empty.
							coinAcceptor.clearListeners();
							if (CoinListenerHolder.listeners.size() == 0) {
								coinAcceptor.addListener(Settings.this);
							}
							new CoinPollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						}
					}
				}
			});

			ImageView encashBtn = (ImageView) findViewById(R.id.encash);

			encashBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					startActivity(new Intent(getApplicationContext(),Encashment.class));
				}
			});

			ImageView imgCA = (ImageView) findViewById(R.id.imgCA);
			// The same vendor 1003 and product 9254 test picks the icon here and the screen opened
			// on tap.
			if (coinDriver!= null && coinDriver.device.getVendorId() == 1003 && coinDriver.device.getProductId() == 9254)
				imgCA.setImageDrawable(getResources().getDrawable(R.drawable.dg600f));

			imgCA.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					if (coinDriver!= null && coinDriver.device.getVendorId() == 1003 && coinDriver.device.getProductId() == 9254)
						startActivity(new Intent(getApplicationContext(),AcmDG600F.class));
					else
						startActivity(new Intent(getApplicationContext(),CoinAcceptor.class));
				}
			});

			ImageView imgBV = (ImageView) findViewById(R.id.nv10usb);

			imgBV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();					
					startActivity(new Intent(getApplicationContext(),BillValidator.class));
				}
			});
			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes any connection opened in onCreate.
		if (coinDriver!= null) coinDriver.close();
		if (billDriver!= null) billDriver.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		// The up button only finishes this activity, unlike back, which also starts IndexForm.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
