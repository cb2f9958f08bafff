/*
 * Configures a newly placed app widget by letting the user pick one of the stored devices.
 * onCreate reads the widget id, opens the database and sets up messaging and the crypto manager.
 * If an application password is stored, it shows a password dialog with request id -1 and resumes
 * in onCreateContinue, which checks the password and fills the device list. Picking a device may
 * first ask for that device's password. It then reaches selectNetioId, which re-encrypts the
 * credentials, stores them for the widget, returns RESULT_OK and starts WidgetService. Leaving
 * with Back deletes the widget id in onPause.
 */
package com.elsanor.netioid.widget;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elsanor.netioid.R;
import com.elsanor.netioid.common.DialogClickListener;
import com.elsanor.netioid.common.DialogFactory;
import com.elsanor.netioid.common.IPasswordDialogListener;
import com.elsanor.netioid.common.LogoBarHandler;
import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.common.MyCertificate;
import com.elsanor.netioid.common.PasswordDialog;
import com.elsanor.netioid.crypto.CryptoManager;
import com.elsanor.netioid.database.NetioDbAdapter;
import com.elsanor.netioid.netio.ENetioType;
import com.elsanor.netioid.netio.data.NetioDataItem;
import com.elsanor.netioid.netiolist.NetioList;
import com.elsanor.netioid.netiolist.NetioListAdapter;
import com.elsanor.netioid.netiolist.SessionManager;
import com.elsanor.netioid.widget.action.WidgetActionOutletsGet;

public class WidgetConfiguration extends Activity implements IPasswordDialogListener {

	private ListView netioList;
	private NetioListAdapter netioListAdapter;
	private NetioDbAdapter mDbHelper;
	/**
	 * Static, so it is shared by all instances of this activity; onCreate assigns a new one, and
	 * the item click listener checks it for null before use.
	 */
	private static SessionManager sessionManager;
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries the extra; it keys the stored
	 * widget entry and is the id deleted on cancel.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Decrypted user name of the device last clicked; selectNetioId reads it, so a click must set
	 * it before a device password is answered.
	 */
	private String actUsername = null;
	private String deviceId;
	/**
	 * Set only by onBackPressed; onPause reads it to decide whether to delete the widget id.
	 */
	private volatile boolean canceled = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_configuraton);

		// Initialize the logo bar
		LogoBarHandler logoBarHandler = new LogoBarHandler(this);
		logoBarHandler.setTitle(getString(R.string.netioList_title));

		// Find the intent that launched the activity - try to get widget ID
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras there is no widget id to configure, so the activity finishes at once.
		if (extras != null) {
			// Extract appWidgetId
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// Create return value
			setResult(RESULT_CANCELED, null);

			// Create the database helper
			mDbHelper = new NetioDbAdapter(this);
			// Opened here and closed in onDestroy, which checks for null because the no-extras
			// path never creates it.
			mDbHelper.open();

			// Get the device ID
			TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			// The device id is combined with the password in every getMasterKeyHash and getIPCKey
			// call below.
			deviceId = tm.getDeviceId();

			// Get session manager
			sessionManager = new SessionManager();

			// Initialize the messenger
			registerMessenger();
			Messenger.info("Netioid", "onCreate");

			// Get the password
			Cursor entry = mDbHelper.fetchSettingEntry("password");
			startManagingCursor(entry);

			// If password was set, ask for password (session manager was not set before)
			if (sessionManager.getCryptoManager() == null) {
				// A stored password setting means an application password exists. The crypto
				// manager is built from the stored value, and setup stops until the dialog answers
				// through onPasswordProvided with request id -1.
				if (entry.getCount() >= 1) {
					// Set the crypto
					sessionManager.setCryptoManager(
							new CryptoManager(entry.getString(entry.getColumnIndexOrThrow("value"))));
					// Create password dialog
					PasswordDialog dlg = new PasswordDialog(this);
					dlg.getPassword(this, R.style.FullHeightDialog,
							getResources().getString(R.string.netioList_application_password), -1);
					Messenger.info("Netioid", "onCreate - password dialog");
					return;
				} else {
					// Set the crypto
					sessionManager.setCryptoManager(
							new CryptoManager(NetioList.getMasterKeyHash("", deviceId)));
				}
			}

			// No application password is stored, so setup continues with an empty password.
			onCreateContinue("");
		} else {
			// No extras, finish
			finish();
		}

	}

	private void onCreateContinue(String password) {
		// Validation runs only while the crypto manager is not initialized. A matching master key
		// hash leads to initIpcKey with a key derived from the same password and device id.
		if (!sessionManager.getCryptoManager().isInitialized()) {
			// Validate password
			if (sessionManager.getCryptoManager().isValidMasterKey(
					NetioList.getMasterKeyHash(password, deviceId))) {
				// Ok, correct password
				sessionManager.getCryptoManager().initIpcKey(
						NetioList.getIPCKey(password, deviceId));
			} else {
				// Not correct password, finish the activity
				sessionManager.setCryptoManager(null);
				// A wrong password drops the crypto manager and shows an error dialog whose OK
				// handler finishes the activity.
				DialogClickListener clickHandler = new FatalErrorClickOk();
				Dialog dlg = DialogFactory.getErrorMessageDialog(this,
						getResources().getString(R.string.netioList_wrong_password_title),
						getResources().getString(R.string.netioList_wrong_password_message),
						false, clickHandler);
				clickHandler.manageDialog(dlg);
				dlg.show();
				return;
			}
		}

		// Set the layout
		netioList = (ListView)findViewById(R.id.netioList);
		// The empty view shows while the adapter holds no devices.
		netioList.setEmptyView(findViewById(android.R.id.empty));
		netioListAdapter = new NetioListAdapter(this);
		netioList.setAdapter(netioListAdapter);

		// Setup listener
		netioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Retrieve the session manager
				if (sessionManager == null) {
					Messenger.error(
							getResources().getString(R.string.netioList_session_manager_error_title),
							getResources().getString(R.string.netioList_session_manager_error_message));
				} else {
					// The id given by the list is used both as the row id for fetchNetioEntry and
					// as the password dialog request id.
					Cursor entry = mDbHelper.fetchNetioEntry(id);
					startManagingCursor(entry);
					String title = entry.getString(entry.getColumnIndexOrThrow("title"));
					actUsername = sessionManager.getCryptoModule().decrypt(
							entry.getString(entry.getColumnIndexOrThrow("username")));
					String password = sessionManager.getCryptoModule().decrypt(
							entry.getString(entry.getColumnIndexOrThrow("password")));

					// An empty decrypted password means none is stored. The dialog's request id is
					// the row id, so onPasswordProvided routes the answer to selectNetioId.
					if (password.equals("")) {
						// Password is not stored, ask for it
						PasswordDialog dlg = new PasswordDialog(WidgetConfiguration.this);
						dlg.getPassword(WidgetConfiguration.this, R.style.FullHeightDialog,
								getResources().getString(R.string.netioList_password_title, title), id);
					} else {
						// Password is stored, don't ask for it
						selectNetioId(id, password);
					}
				}
			}
		});

		// Get data
		if (!fillNetioTitles()) {
			// There are no netios available
			DialogClickListener clickHandler = new FatalErrorClickOk();
			// fillNetioTitles returned false because there are no stored devices, so an error
			// dialog finishes the activity on OK.
			Dialog dlg = DialogFactory.getErrorMessageDialog(this,
					getResources().getString(R.string.netio_widget_no_device_added_title),
					getResources().getString(R.string.netio_widget_no_device_added_message),
					false, clickHandler);
			clickHandler.manageDialog(dlg);
			dlg.show();
		}
	}

	public void onDestroy() {
		Messenger.info("WidgetConfiguration", "onDestroy");
		super.onDestroy();
		// Close the database
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	/**
	 * The widget id is deleted only when Back set canceled; other ways out leave it allocated.
	 */
	@Override
	protected void onPause() {
		// If user has choosen to close without widget, remove from the list of
		// widgets
		if (canceled)
			removeWidget(appWidgetId);
		super.onPause();
	}

	public void removeWidget(int widgetID) {
		AppWidgetHost appWidgetHost = new AppWidgetHost(WidgetConfiguration.this, 1);
		appWidgetHost.deleteAppWidgetId(widgetID);
	}

	@Override
	public void onBackPressed() {
		// Set before super, so that onPause, which follows as the activity finishes, sees it.
		canceled = true;
		super.onBackPressed();
	}

	/**
	 * Rebuilds the adapter from all device rows and returns whether any exist.
	 */
	private boolean fillNetioTitles() {
		Cursor entry = mDbHelper.fetchAllNetioEntries();
		startManagingCursor(entry);
		netioListAdapter.clearList();

		// The do-while reads the current row before moving, so it relies on the cursor already
		// sitting on the first row when the count is above zero.
		if (entry.getCount() > 0) {
			do {
				long rowId = entry.getLong(entry.getColumnIndexOrThrow("_id"));
				String title = entry.getString(entry.getColumnIndexOrThrow("title"));
				String ip = entry.getString(entry.getColumnIndexOrThrow("ip"));
				int port = entry.getInt(entry.getColumnIndexOrThrow("port"));
				// Example: ip "box" with port 8080 shows as "box:8080"; port 80 or an empty ip
				// leaves the ip unchanged.
				if (port != 80 && !ip.equals(""))
					ip = ip + ":" + port;
				netioListAdapter.addView(rowId, title, ip);
			} while (entry.moveToNext());
		}
		return entry.getCount() > 0;

	}

	private void selectNetioId(long id, String password) {
		Messenger.info("WidgetConfiguration", "selectNetioId - Creating entry for widget " + appWidgetId);

		// Recreate session manager for widget
		SessionManager sm;
		// A separate session manager keyed from an empty password and the device id only, so the
		// widget's stored credentials do not depend on the application password.
		sm = new SessionManager();
		sm.setCryptoManager(new CryptoManager(
				NetioList.getMasterKeyHash("", deviceId)));
		sm.getCryptoManager().initIpcKey(
				NetioList.getIPCKey("", deviceId));

		// Fetch all data
		Cursor entry = mDbHelper.fetchNetioEntry(id);
		startManagingCursor(entry);

		ENetioType netioType = ENetioType.UNKNOWN;
		// getColumnIndex returns -1 for a missing column, so rows without netio_type keep UNKNOWN.
		if (entry.getColumnIndex("netio_type") > 0) {
			int netioTypeInt = entry.getInt(entry.getColumnIndex("netio_type"));
			netioType = ENetioType.getNetioType(netioTypeInt);
		}

		// The username and password are encrypted with sm's module rather than the activity's
		// session; actUsername comes from the last item click.
		NetioDataItem widgetNetio = new NetioDataItem(
				entry.getString(entry.getColumnIndexOrThrow("title")),
				entry.getString(entry.getColumnIndexOrThrow("ip")),
				entry.getInt(entry.getColumnIndexOrThrow("port")),
				sm.getCryptoModule().encrypt(actUsername),
				sm.getCryptoModule().encrypt(password),
				netioType,
				entry.getInt(entry.getColumnIndexOrThrow("use_ssl")) != 0,
				MyCertificate.generate(entry.getBlob(entry.getColumnIndexOrThrow("certificate"))));

		// Store the values
		mDbHelper.createNetioWidgetEntry(appWidgetId, widgetNetio);

		// Create the result
		Intent resultValue = new Intent();
		// The host receives the widget id back with RESULT_OK; if the activity ends any other way,
		// the RESULT_CANCELED set in onCreate stands.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);

		// Starts the first content fetch for the new widget before the activity closes.
		updateWidget();
		finish();
	}

	private void updateWidget() {
		// Get the appWidgetId
		int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// For an invalid id no service is started.
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Prepare intent with data
			Context context = getApplicationContext();
			Intent i = new Intent(context, WidgetService.class);
			// The action travels to WidgetService as an intent extra under KEY_WIDGET_ACTION.
			WidgetActionOutletsGet action = new WidgetActionOutletsGet(appWidgetId);
			i.putExtra(WidgetConstants.KEY_WIDGET_ACTION, action);

			// Start the service to update the widget's contents
			startService(i);
		}
	}

	/**
	 * OK handler for unrecoverable states: after the base click handling it finishes the activity.
	 */
	private class FatalErrorClickOk extends DialogClickListener {
		public void onClick(View v) {
			super.onClick(v);
			finish();
		}
	}

	/*
	 * Register a messenger.
	 */
	private void registerMessenger() {
		// Register the status handler to get status messages
		Messenger.register(this);
		// Get the message level from the settings
		Cursor msgLevel = mDbHelper.fetchSettingEntry(
				"message_level");
		startManagingCursor(msgLevel);
		// A stored message_level setting chooses the level and announces debug mode; without it,
		// messages are set to NONE.
		if (msgLevel.getCount() >= 1) {
			String level = msgLevel.getString(
					msgLevel.getColumnIndexOrThrow(
							"value"));
			Messenger.setMessageLevel(Messenger.MessageLevel.getMessageLevel(level));
			Messenger.shortMessage("Debug mode enabled.");
		} else
			Messenger.setMessageLevel(Messenger.MessageLevel.NONE);
	}

	/*
	 * Password provided callback
	 */
	@Override
	public void onPasswordProvided(long requestId, String password) {
		// Request id -1 marks the application password asked in onCreate; any other value is the
		// device row id from a list click.
		if (requestId == -1)
			// Continue creating activity
			onCreateContinue(password);
		else
			// Select the device
			selectNetioId(requestId, password);
	}

	/**
	 * Canceling a device password does nothing and leaves the list open; canceling the application
	 * password finishes the activity.
	 */
	@Override
	public void onPasswordCanceled(long requestId) {
		// Application password not provided, close the activity
		if (requestId == -1)
			finish();
	}
}
