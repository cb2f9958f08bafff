/*
 * Shows the user's stored power-outlet device entries from the local database, guards them behind
 * an optional application password, and opens the control screen matching a tapped entry's device
 * type. onCreate opens the database and restores the static session state, then either asks for
 * the application password or derives a key from an empty password; in both cases it continues in
 * onCreateContinue, which checks the key and builds the list. A tap decrypts the entry's stored
 * password (prompting when it is empty), and startNetioActivity chooses an HTTP or XML session
 * data manager and the matching activity. The static sessionManager and sessionDataManager are
 * shared by every instance and carried through the saved-state Bundle. Inner helpers change the
 * application password (re-encrypting every entry), set a debug message level, and run the welcome
 * and licence dialog.
 */
package com.elsanor.netioid.netiolist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elsanor.netioid.R;
import com.elsanor.netioid.common.DialogClickListener;
import com.elsanor.netioid.common.DialogFactory;
import com.elsanor.netioid.common.IPasswordDialogListener;
import com.elsanor.netioid.common.ISaveState;
import com.elsanor.netioid.common.LogoBarHandler;
import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.common.MyCertificate;
import com.elsanor.netioid.common.PasswordDialog;
import com.elsanor.netioid.crypto.CryptoManager;
import com.elsanor.netioid.database.NetioDbAdapter;
import com.elsanor.netioid.netio.ENetioType;
import com.elsanor.netioid.netio.data.NetioDataItem;
import com.elsanor.netioid.netio.session.ISessionDataCallbacks;
import com.elsanor.netioid.netio.session.SessionDataManager;
import com.elsanor.netioid.netio.session.items.OutletSet;
import com.elsanor.netioid.netio.session.items.OutletsGet;
import com.elsanor.netioid.netio.session.items.OutletsSetAll;
import com.elsanor.netioid.netio.session.items.TimerSet;
import com.elsanor.netioid.netio.session.items.WatchdogSet;
import com.elsanor.netioid.netio.session.items.parent.ResponseResult;
import com.elsanor.netioid.netio230.Netio230;
import com.elsanor.netioid.netio230.session.HttpSessionDataManager;
import com.elsanor.netioid.netio4.Netio4;
import com.elsanor.netioid.netio4.session.XmlSessionDataManager;
import com.elsanor.netioid.netioedit.NetioEdit;

/**
 * Receives password dialog results through IPasswordDialogListener, keyed by the id given to the
 * dialog. Every ISessionDataCallbacks method is empty here.
 */
public class NetioList extends Activity implements IPasswordDialogListener, ISessionDataCallbacks {
	/**
	 * Request codes for startActivityForResult. onActivityResult reloads the list for the two edit
	 * codes and reads a result package for the two device codes.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_EDIT = 1;
	private static final int ACTIVITY_NETIO230 = 10;
	private static final int ACTIVITY_NETIO4 = 11;
/**
 * Dialog id for the application password. It lets onPasswordProvided and onPasswordCanceled tell
 * it apart from entry passwords, which are passed with their row id.
 */
public static final int PASSWORD_APPLICATION = -1;
	/**
	 * Static, so it outlives a single activity instance. restoreState creates it when absent, and
	 * the welcome dialog's cancel resets it to null.
	 */
	private static SessionManager sessionManager;
/**
 * Replaced each time a device activity is started, and rebuilt from the Bundle by
 * restoreSessionDataManager when null.
 */
private static SessionDataManager sessionDataManager;

    private NetioDbAdapter mDbHelper;
private LogoBarHandler logoBarHandler;
    private ListView netioList;
    private NetioListAdapter netioListAdapter;
private WelcomeDialogHandler welcomeDialogHandler;
/**
 * Set just before a device activity is launched from a tap and cleared in onResume. onBackPressed
 * reads it to decide whether to log out.
 */
private boolean activityExecuted;
/**
 * Mixed into both the master key hash and the IPC key, so the stored hashes depend on this
 * device's id.
 */
private String deviceId;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// An instance launched on top of an existing task finishes at once. Only the task root
		// opens the database and drives the static session.
		if (!isTaskRoot()) {
			finish();
		} else {
	        mDbHelper = new NetioDbAdapter(this);
	        mDbHelper.open();
	        
	        setContentView(R.layout.netio_list);
	        getWindow().setFormat(PixelFormat.RGBA_8888);
	        logoBarHandler = new LogoBarHandler(this);
	        logoBarHandler.setTitle(getString(R.string.netioList_title));
			final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	        deviceId = tm.getDeviceId();

	        // Registered before the first log call so the stored message level already applies to
	        // it.
	        registerMessenger();
	        Messenger.info("Netioid", "onCreate");

	        // Must run before the crypto check below, because it creates sessionManager when it is
	        // still null.
	        restoreState(savedInstanceState);

	        welcomeDialogHandler = new WelcomeDialogHandler();
	        welcomeDialogHandler.restoreState(savedInstanceState);
	        
	        // The "password" setting holds the master key hash written by changePassword, not the
	        // plain password.
	        Cursor entry = mDbHelper.fetchSettingEntry("password");
	        startManagingCursor(entry);
	    	// sessionManager is static and outlives this activity instance. An initialized
	    	// CryptoManager means the password was already checked, so no prompt is shown again.
	    	if (sessionManager.getCryptoManager() == null || !sessionManager.getCryptoManager().isInitialized()) {
		        // When a hash is stored, CryptoManager is built from it and onCreate returns.
		        // Start-up resumes in onPasswordProvided, which calls onCreateContinue with the
		        // typed password. Cancelling finishes the activity.
		        if (entry.getCount() >= 1) {
		        	String password = entry.getString(entry.getColumnIndexOrThrow("value"));
			        sessionManager.setCryptoManager(new CryptoManager(password));
			        PasswordDialog passwordDialog = new PasswordDialog(this);
			        passwordDialog.getPassword(this, R.style.FullHeightDialog, getResources().getString(R.string.netioList_application_password), PASSWORD_APPLICATION);
			        
			        Messenger.info("Netioid", "onCreate - password dialog");
			        return;
		        }
		
		        // Without a stored password, the master key comes from an empty password, and
		        // onCreateContinue("") below checks against that same key.
		        sessionManager.setCryptoManager(new CryptoManager(getMasterKeyHash("", deviceId)));
	    	}
			onCreateContinue("");
		}
    }

	/**
	 * Second half of start-up, reached directly or after the password dialog. It checks the key
	 * once, then wires the list, the empty-list button, the context menu and the welcome dialog.
	 */
	private void onCreateContinue(String password) {
		if (!sessionManager.getCryptoManager().isInitialized()) {
	        // The hash of the typed password must equal the master key held by CryptoManager. Only
	        // then is the separate IPC key derived from the same password and installed.
	        if (sessionManager.getCryptoManager().isValidMasterKey(getMasterKeyHash(password, deviceId))) {
	        	sessionManager.getCryptoManager().initIpcKey(getIPCKey(password, deviceId));
	        } else {
	        	// Clearing the manager makes the next onCreate build a new one and prompt again.
	        	// The dialog's OK finishes the activity through FatalErrorClickOk.
	        	sessionManager.setCryptoManager(null);
				DialogClickListener clickHandler = new FatalErrorClickOk();
				Dialog dialog = DialogFactory.getErrorMessageDialog(this,
						getResources().getString(R.string.netioList_wrong_password_title),
						getResources().getString(R.string.netioList_wrong_password_message),
						false,
						clickHandler);
				clickHandler.manageDialog(dialog);
				dialog.show();
	
	        	return;
	        }
		}

        netioList = (ListView) findViewById(R.id.netioList);
        netioList.setEmptyView(findViewById(android.R.id.empty));
        
        netioListAdapter = new NetioListAdapter(this);
        netioList.setAdapter(netioListAdapter);

        netioList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
	                    public void onItemClick(final AdapterView<?> adapterView, final View view, int position, final long id) {
							// Uses the same monitor as onBackPressed, so the check on
							// activityExecuted and the launch here do not interleave.
							synchronized (NetioList.this) {
				                    	if (sessionManager == null) {
											Messenger.error(getResources().getString(R.string.netioList_session_manager_error_title),
													getResources().getString(R.string.netioList_session_manager_error_message));
										} else {
				                    		// The adapter item id is used directly as the database
				                    		// row id of the entry.
				                    		Cursor entry = mDbHelper.fetchNetioEntry(id);
				                    		startManagingCursor(entry);
				    						String title = entry.getString(entry.getColumnIndexOrThrow("title"));
				                    		String password = sessionManager.getCryptoModule().decrypt(
							    						entry.getString(entry.getColumnIndexOrThrow("password")));
				                    		// A null or empty stored password means none was
				                    		// saved. The prompt uses the row id as its dialog id,
				                    		// so onPasswordProvided passes the typed password on
				                    		// to startNetioActivity.
				                    		if (password == null || password.equals("")) {
				            			        PasswordDialog passwordDialog = new PasswordDialog(NetioList.this);
				            			        passwordDialog.getPassword(NetioList.this, R.style.FullHeightDialog, getResources().getString(R.string.netioList_password_title, title), id);
				                    		} else {
				                    			// Marked before launching, so a back press while the
				                    			// child starts skips the logout.
				                    			activityExecuted = true;
				                    			startNetioActivity(id, password);
				                    		}
										}
						}
					}
				});

		fillNetioTitles();
		
        handleAddNetioButton();
        
        registerForContextMenu(netioList);
        
        welcomeDialogHandler.handleWelcomeDialog();
		
        Messenger.info("Netioid", "created");
	}

	/**
	 * Reads the "message_level" setting written by DebugModeSetter. If it is present, the named
	 * level is applied and a short notice is shown; if it is absent, messages are set to NONE.
	 */
	private void registerMessenger() {
		Messenger.register(this);
		Cursor entry = mDbHelper.fetchSettingEntry("message_level");
		startManagingCursor(entry);
		if (entry.getCount() >= 1) {
			String messageLevelName = entry.getString(entry.getColumnIndexOrThrow("value"));
			Messenger.setMessageLevel(Messenger.MessageLevel.getMessageLevel(messageLevelName));
			Messenger.shortMessage("Debug mode enabled.");
		} else {
			Messenger.setMessageLevel(Messenger.MessageLevel.NONE);
		}
	}
    
    @Override
    public void onResume() {
        super.onResume();
        // Registered again because onPause unregisters this activity from Messenger.
        Messenger.register(this);
        Messenger.info("Netioid", "onResume");
        // Returning here means any child activity has ended, so back presses may log out again.
        activityExecuted = false;
    }
    
    @Override
    public void onPause() {
        Messenger.info("Netioid", "onPause");
        super.onPause();
        Messenger.unregister(this);
    }

    @Override
    public void onDestroy() {
        Messenger.info("Netioid", "onDestroy");
    	super.onDestroy();
    	// mDbHelper stays null for an instance that finished early because it was not the task
    	// root.
    	if (mDbHelper != null) {
    		mDbHelper.close();
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Messenger.info("Netioid", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        saveState(outState);
        // Null for the same early-finishing instance, since the handler is only built on the task
        // root.
        if (welcomeDialogHandler != null) {
        	welcomeDialogHandler.saveState(outState);
        }
    }
    
    /**
     * Static, so it works on the shared managers with no instance. Each manager writes its own
     * keys into outState.
     */
    public static void saveState(Bundle outState) {
    	if (sessionManager != null) {
            sessionManager.saveState(outState);
    	}
    	if (sessionDataManager != null) {
    		sessionDataManager.saveState(outState);
    	}
    }

	/**
	 * Builds the session manager if needed and hands it the Bundle. The session data manager is
	 * rebuilt from the Bundle only when it is missing, as after the process has been recreated.
	 */
	public static void restoreState(Bundle inState) {
		if (sessionManager == null) {
			sessionManager = new SessionManager();
		}
	    sessionManager.restoreState(inState);
		if (sessionDataManager == null) {
			restoreSessionDataManager(inState);
		}
    	new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				return null;
			}
    	};
	}
    
    public static SessionManager getSessionManager() {
    	return sessionManager;
    }
    
    /**
     * Logs an error and shows a short message when the manager is missing, but still returns null
     * to the caller.
     */
    public static SessionDataManager getSessionDataManager() {
    	if (sessionDataManager == null) {
    		Messenger.error("Internal Error", "Uninitialized SessionDataManager! Death is near..");
    		
    		Messenger.shortMessage("Internal error.");
    	}
    	return sessionDataManager;
    }
    
    @Override
    public void onBackPressed() {
		// When a child activity was just launched, logout is skipped and a warning is logged.
		// Otherwise the current session logs out. super.onBackPressed runs in both cases.
		synchronized (this) {
			if (activityExecuted) {
				Messenger.warning("Back button ignored", "Child activity already started, ignoring back button.");
			} else {
				if (sessionDataManager != null) {
					sessionDataManager.logout();
				}
			}
		}
        super.onBackPressed();
    }
    
	/**
	 * The "save_state_type" string written with the state picks the concrete class by comparing it
	 * with each class's getSaveStateType. The new manager starts with a null data item and
	 * restoreState then fills it.
	 */
	private static void restoreSessionDataManager(Bundle inState) {
		Messenger.info("Netioid", "restoreSessionDataManager, instate present: " + (inState != null));
		if (inState != null) {
			String saveStateType = inState.getString("save_state_type");
			Messenger.info("Netioid", "restoreSessionDataManager, saveStateType: " + saveStateType);
			if (saveStateType != null) {
				if (HttpSessionDataManager.getSaveStateType().equals(saveStateType)) {
					sessionDataManager = new HttpSessionDataManager(null);
				}
				if (XmlSessionDataManager.getSaveStateType().equals(saveStateType)) {
					sessionDataManager = new XmlSessionDataManager(null);
				}
				sessionDataManager.restoreState(inState);
			}
		}
	}
    
    /**
     * Rebuilds the adapter from scratch: clearList, then one row per database entry. The do-while
     * reads the current row before moving, so it expects the cursor to start on the first row.
     */
    private void fillNetioTitles() {
		try {
			Cursor cursor = mDbHelper.fetchAllNetioEntries();
			startManagingCursor(cursor);
			
			netioListAdapter.clearList();
			if (cursor.getCount() > 0) {
				do {
					long netioId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String ip = cursor.getString(cursor.getColumnIndexOrThrow("ip"));
					int port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
					if (port != 80 && !ip.equals("")) {
						ip += ":" + port;
					}
					netioListAdapter.addView(netioId, title, ip);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			Messenger.error("NetioList", "Database error. " + e.getMessage() + ". This might happen after application update from private/alpha release when no DB upgrade was provided for the private/alpha release version.");
			DialogClickListener clickHandler = new FatalErrorClickOk();
			Dialog dialog = DialogFactory.getErrorMessageDialog(this,
					getResources().getString(R.string.netioList_database_error_title),
					getResources().getString(R.string.netioList_database_error_message),
					false,
					clickHandler);
			clickHandler.manageDialog(dialog);
			dialog.show();
		}
	}    
	
	/**
	 * The button sits inside the empty view, so it is visible only while there are no entries.
	 */
	private void handleAddNetioButton() {
		Button button = (Button) findViewById(R.id.netioList_empty_button);
		button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						createNetioConfig();
				}
			});
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.netio_list_options_menu, menu);
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        case R.id.add_netio:
        	createNetioConfig();
            return true;
        case R.id.application_password:
        	changeApplicationPassword();
            return true;
        default:
            return super.onOptionsItemSelected(item);
	    }
	}
	
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.netio_list_context_menu, menu);
	}
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	// For a list item, the menu info's id is the same row id the adapter was given in addView.
    	AdapterView.AdapterContextMenuInfo info;
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.edit:
        	Intent i = new Intent(this, NetioEdit.class);
            // The "row_id" extra tells NetioEdit to edit an existing row. createNetioConfig leaves
            // it out to create a new one.
            i.putExtra("row_id", info.id);
            startActivityForResult(i, ACTIVITY_EDIT);
            return true;
        case R.id.delete:
        	mDbHelper.deleteNetioEntry(info.id);
        	// Reloads the list so the deleted row disappears at once.
        	fillNetioTitles();
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }
    
    private void createNetioConfig() {
        Intent i = new Intent(this, NetioEdit.class);
        startActivityForResult(i, ACTIVITY_CREATE);
    }
    
    /**
     * Builds a NetioDataItem from the stored row. The username is decrypted here; the password
     * arrives already decrypted or typed. use_ssl counts as true when nonzero, and the stored
     * certificate blob goes through MyCertificate.generate.
     */
    private void startNetioActivity(long netioId, String password) {
		Cursor entry = mDbHelper.fetchNetioEntry(netioId);
		startManagingCursor(entry);
		
		ENetioType netioType = ENetioType.getNetioType(entry.getInt(entry.getColumnIndex("netio_type")));
		NetioDataItem dataItem = new NetioDataItem(
				entry.getString(entry.getColumnIndexOrThrow("title")),
				entry.getString(entry.getColumnIndexOrThrow("ip")),
				entry.getInt(entry.getColumnIndexOrThrow("port")),
				getSessionManager().getCryptoManager().decrypt(
						entry.getString(entry.getColumnIndexOrThrow("username"))),
				password,
				netioType,
				entry.getInt(entry.getColumnIndexOrThrow("use_ssl")) != 0,
				MyCertificate.generate(entry.getBlob(entry.getColumnIndexOrThrow("certificate")))
				);
		// Recorded in the shared session manager before launching, so the child activity can reach
		// the selected entry.
		sessionManager.setActualNetioDataItem(dataItem);
		sessionManager.setActualNetioId(netioId);
		// The device type selects both the session data manager (HTTP or XML) and the activity.
		// UNKNOWN only shows an error dialog and starts nothing.
		switch (netioType) {
			case UNKNOWN:
				DialogFactory.showErrorMessageDialog(this,
						getResources().getString(R.string.netioList_unknown_netio_type_title),
						getResources().getString(R.string.netioList_unknown_netio_type_message),
						true
					);
				break;
			case NETIO230: {
				// Replaces the static manager, which later saveState calls write to the Bundle
				// under its own save-state type.
				sessionDataManager = new HttpSessionDataManager(dataItem);
				Intent netio = new Intent(this, Netio230.class);
				netio.putExtra("netio_data_item", dataItem);
				startActivityForResult(netio, ACTIVITY_NETIO230);
				break;
			}
			case NETIO4: {
				sessionDataManager = new XmlSessionDataManager(dataItem);
				Intent netio = new Intent(this, Netio4.class);
				netio.putExtra("netio_data_item", dataItem);
				startActivityForResult(netio, ACTIVITY_NETIO4);
				break;
			}
		}
    }

    private void changeApplicationPassword() {
    	PasswordChangeManager passwordChangeManager = new PasswordChangeManager();
    	passwordChangeManager.executePasswordChange();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Messenger.info("Netioid", "onActivityResult");
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled results are ignored. Edit results reload the list, and device results pass
		// their "result_package" chain to handleNetioFinish.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				case ACTIVITY_CREATE:
				case ACTIVITY_EDIT:
					fillNetioTitles();
					break;
				case ACTIVITY_NETIO230:
				case ACTIVITY_NETIO4: {
					Bundle extras = intent.getExtras();
					// Missing extras become a null package, which handleNetioFinish skips.
					handleNetioFinish(extras == null ? null : (ContextPackageResult)extras.getSerializable("result_package"));
					break;
				}
			}
		}
	}

	/**
	 * Walks the singly linked chain through next until null, showing an error dialog for each
	 * ContextPackageMessage and skipping other package types. For example, a chain of message,
	 * other, message shows two dialogs.
	 */
	private void handleNetioFinish(ContextPackageResult resultPackage) {
		Messenger.info("Netioid", "handleIPCHomeFinish");
		while (resultPackage != null) {
			if (resultPackage instanceof ContextPackageMessage) {
				ContextPackageMessage error = (ContextPackageMessage)resultPackage;
				DialogFactory.showErrorMessageDialog(this, error.title, error.message, true);
			}
			
			resultPackage = resultPackage.next;
		}
	}

	/**
	 * Registered as a session callback, but this screen does not react to communication state.
	 */
	@Override
	public void onCommunicationState(boolean communicationIsActive) {
		// Not used
	}

	@Override
	public void onLoggedIn(ResponseResult loginResult) {
		// Not relevant
	}

	@Override
	public void onLoggedOut(ResponseResult loginoutResult) {
		// Not relevant
	}

	@Override
	public void onOutletsGet(OutletsGet outletsGet) {
		// Not relevant
	}
	
	@Override
	public void onOutletSet(OutletSet outletSet) {
		// Not relevant
	}

	@Override
	public void onTimerSet(TimerSet timerSet) {
		// Not relevant
	}

	@Override
	public void onWatchdogSet(WatchdogSet watchdogSet) {
		// Not relevant
	}

	@Override
	public void onOutletsSetAll(OutletsSetAll outletSet) {
		// Not relevant
	}

	@Override
	public void onPushReceived(ResponseResult pushResult) {
		// Not relevant
	}

	@Override
	public void onPasswordCanceled(long id) {
		if (id == PASSWORD_APPLICATION) {
			finish();
		}
	}
    
    @Override
	public void onPasswordProvided(long id, String password) {
    	if (id == PASSWORD_APPLICATION) {
        	
        	onCreateContinue(password);
    	} else {
			startNetioActivity(id, password);
    	}
	}
    
    /**
     * Pads passwords shorter than 10 characters with the start of a fixed string up to length 10,
     * then hashes password plus device id. For example, "abc" takes 7 characters and becomes
     * "abcnetioLi". A password of 10 or more characters is used unchanged.
     */
    public static String getMasterKeyHash(String password, String deviceId) {
    	if (password.length() < 10) {
    		String prefix = "netioList_application_name";
    		password += prefix.substring(0, 10 - password.length());
    	}
    	return CryptoManager.hash(password + deviceId);
    }
    
    /**
     * Same padding as getMasterKeyHash but with a different fixed string and the device id placed
     * first, so one password gives two unrelated hashes. For example, "abc" becomes "abcnetio_l"
     * and the hash input is deviceId + "abcnetio_l".
     */
    public static String getIPCKey(String password, String deviceId) {
    	if (password.length() < 10) {
    		String prefix = "netio_list_item";
    		password += prefix.substring(0, 10 - password.length());
    	}
    	return CryptoManager.hash(deviceId + password);
    }
    
    /**
     * Lets the password-change dialog double as a switch for the debug message level, which
     * registerMessenger reads at the next start.
     */
    private class DebugModeSetter {
		/**
		 * Checks if the arguments are passed in a special way to set the debug message level.
		 * The first two arguments serve as key, the last one is used as message level.
		 * A matching level is stored in the settings (level NONE removes the setting).
		 *  
		 * @return true if the arguments matched the debug mode pattern
		 */
		private boolean isDebugModeWithSet(String oldPassword, String newPassword, String confirmedPassword) {
			boolean isDebug = oldPassword.equals("debug") && newPassword.equals("level") && (confirmedPassword.equals(Messenger.MessageLevel.NONE.getText()) ||
					confirmedPassword.equals(Messenger.MessageLevel.INFO.getText()) ||
					confirmedPassword.equals(Messenger.MessageLevel.WARNING.getText()) ||
					confirmedPassword.equals(Messenger.MessageLevel.ERROR.getText()) 
					);
			if (isDebug) {
				if (confirmedPassword.equals(Messenger.MessageLevel.NONE.getText())) {
					mDbHelper.deleteSetting("message_level");
				} else {
					Cursor cursor = mDbHelper.fetchSettingEntry("message_level");
					startManagingCursor(cursor);
					// The setting may not exist yet, so it is created on first use and updated
					// afterwards.
					if (cursor.getCount() == 0) {
						mDbHelper.createSetting("message_level", confirmedPassword);
					} else {
						mDbHelper.updateSetting("message_level", confirmedPassword);
					}
				}
			}
			return isDebug;
		}
    }
    
	/**
	 * Runs the application password change dialog and, on success, writes the new hash and
	 * re-encrypts every stored entry.
	 */
	private class PasswordChangeManager {
		private Dialog dialog;
		
		/**
		 * The OK handler tests in a fixed order: the debug pattern, then the old password, then
		 * that new and confirmed passwords match, then the change itself. A debug match never
		 * reaches password validation.
		 */
		private void executePasswordChange() {
			dialog = new Dialog(NetioList.this, R.style.FullHeightDialog);
			dialog.setContentView(R.layout.netio_application_password);
			TextView title = (TextView) dialog.findViewById(R.id.title);
			title.setText(getResources().getString(R.string.netioList_application_password));
			dialog.setCancelable(true);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// No action
							}
						}
					);
			Button okButton = (Button) dialog.findViewById(R.id.netioList_ok_button);

			okButton.setOnClickListener(
					new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								EditText oldPasswordEditText = (EditText)dialog.findViewById(R.id.netioList_password_old);
								String oldPassword = oldPasswordEditText.getText().toString();
								EditText newPasswordEditText = (EditText)dialog.findViewById(R.id.netioList_password_new);
								String newPassword = newPasswordEditText.getText().toString();
								EditText confirmPasswordEditText = (EditText)dialog.findViewById(R.id.netioList_password_confirm);
								String confirmedPassword = confirmPasswordEditText.getText().toString();
								DebugModeSetter debugModeSetter = new DebugModeSetter();
								
								// A debug setting ends with a dialog that finishes the activity,
								// so the new level is read at the next start.
								if (debugModeSetter.isDebugModeWithSet(oldPassword, newPassword, confirmedPassword)) {
									DialogClickListener clickHandler = new FatalErrorClickOk();
									Dialog dialog = DialogFactory.getErrorMessageDialog(NetioList.this,
											"Debug mode set",
											"Debug message level was changed. The application will now terminate.",
											false,
											clickHandler);
									clickHandler.manageDialog(dialog);
									dialog.show();
								} else if (!validateOldPassword(oldPassword)) {
									DialogFactory.showErrorMessageDialog(
											NetioList.this,
											getResources().getString(R.string.netioList_password_dialog_wrong_password_title),
											getResources().getString(R.string.netioList_password_dialog_wrong_password_message),
											true
									);
								} else if (!newPassword.equals(confirmedPassword)) {
										DialogFactory.showErrorMessageDialog(NetioList.this,
												getResources().getString(R.string.netioList_password_dialog_password_missmatch_title),
												getResources().getString(R.string.netioList_password_dialog_password_missmatch_message),
												true
										);
								} else {
										// On success the crypto manager is cleared and the
										// activity finishes, so the next start builds keys from
										// the new password. On failure an error dialog is shown
										// and the app keeps running.
										boolean result = changePassword(newPassword);
										dialog.dismiss();
										if (result) {
											sessionManager.setCryptoManager(null);
											
											DialogClickListener clickHandler = new FatalErrorClickOk();
											Dialog dialog = DialogFactory.getErrorMessageDialog(NetioList.this,
													getResources().getString(R.string.netioList_password_dialog_password_changed_title),
													getResources().getString(R.string.netioList_password_dialog_password_changed_message),
													false,
													clickHandler);
											clickHandler.manageDialog(dialog);
											dialog.show();
										} else {
											DialogFactory.showErrorMessageDialog(NetioList.this,
													getResources().getString(R.string.netioList_password_dialog_password_change_error_title),
													getResources().getString(R.string.netioList_password_dialog_password_change_error_message),
													true
											);
										}
									}
							    }
						}
				);
			dialog.show();
		}

		/**
		 * Compares the master key hash of the typed old password with the stored hash. When no
		 * password is stored, any old password is accepted.
		 */
		private boolean validateOldPassword(String oldPassword) {
			synchronized (this) {
				boolean valid = true;
				Cursor entry = mDbHelper.fetchSettingEntry("password");
				startManagingCursor(entry);
				if (entry.getCount() >= 1) {
					String hashedPassword = entry.getString(entry.getColumnIndexOrThrow("value"));
					valid = getMasterKeyHash(oldPassword, deviceId).equals(hashedPassword);
				}
				return valid;
			}
		}

		/**
		 * An empty new password removes the setting and stores nothing. Otherwise the hash is
		 * created or updated. Each entry's username and password are then decrypted with the
		 * current module and encrypted with a manager keyed only by the new IPC key.
		 */
		private boolean changePassword(String newPassword) {
			synchronized (this) {
				boolean result = true;
			
				if (newPassword.equals("")) {
					mDbHelper.deleteSetting("password");
				}
	
				Cursor entry = mDbHelper.fetchSettingEntry("password");
				startManagingCursor(entry);
				if (entry.getCount() == 0) {
					if (!newPassword.equals("")) {
						result &= mDbHelper.createSetting("password", getMasterKeyHash(newPassword, deviceId));
					}
				} else {
					result &= mDbHelper.updateSetting("password", getMasterKeyHash(newPassword, deviceId));
				}
	
				// Entries are re-encrypted only if the password setting was written. Otherwise
				// they keep their old encryption.
				if (result) {
					Cursor cursor = mDbHelper.fetchAllNetioEntries();
					startManagingCursor(cursor);
					if (cursor.getCount() > 0) {
						CryptoManager newCryptoManager = new CryptoManager(null);
						newCryptoManager.initIpcKey(getIPCKey(newPassword, deviceId));
						
						// Re-encrypt the stored credentials of every entry with the new key
						do {
							long netioId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
							ENetioType netioType = ENetioType.getNetioType(cursor.getInt(cursor.getColumnIndex("netio_type")));
							NetioDataItem dataItem = new NetioDataItem(
									cursor.getString(cursor.getColumnIndexOrThrow("title")),
									cursor.getString(cursor.getColumnIndexOrThrow("ip")),
									Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("port"))),
									newCryptoManager.encrypt(sessionManager.getCryptoModule().decrypt(
											cursor.getString(cursor.getColumnIndexOrThrow("username")))),
									newCryptoManager.encrypt(sessionManager.getCryptoModule().decrypt(
											cursor.getString(cursor.getColumnIndexOrThrow("password")))),
									netioType, 
								Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("use_ssl"))) != 0,
								MyCertificate.generate(cursor.getBlob(cursor.getColumnIndexOrThrow("certificate")))
							);
							// Each update is ANDed into the result, and the loop keeps going after
							// a failed row, so later rows are still updated.
							result &= mDbHelper.updateNetioEntry(netioId, dataItem);
						} while (cursor.moveToNext());
					}
				}
				return result;
			}
		}
	}
    
    /**
     * Finishes the activity after the base listener's handling. Used for every dialog after which
     * the activity cannot go on.
     */
    private class FatalErrorClickOk extends DialogClickListener {
    	@Override
		public void onClick(View v) {
    		super.onClick(v);
    		finish();
    	}
    }
    
    /**
     * Shows the welcome and licence dialog until the user agrees to the licence, and optionally
     * hides it for good. It stores its choices as settings and its handled flag in the Bundle.
     */
    private class WelcomeDialogHandler implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener, ISaveState {
    	/**
    	 * Compared with the stored settings. Raising either value shows the dialog again, even to
    	 * users who had hidden it or agreed before.
    	 */
    	private static final String WELCOME_DIALOG_VERSION = "2";
    	private static final String LICENCE_VERSION = "1";
    	private static final String WELCOME_DIALOG_HANDLED = "welcome_dialog_handled";
    	private LinearLayout recomendations_title;
    	private LinearLayout safety_title;
    	private LinearLayout licence_title;
    	private ImageView recomendations_rollout;
    	private ImageView safety_rollout;
    	private ImageView licence_rollout;
    	private LinearLayout recomendations;
    	private LinearLayout safety;
    	private LinearLayout licence;
    	private CheckBox licenceAgree;
    	private CheckBox neverShow;
    	private Button buttonOk;
		private Dialog dialog;
		/**
		 * Saved with the instance state, so a recreated activity does not show the dialog again
		 * after OK.
		 */
		private boolean handled = false;
		
		/**
		 * Shows the dialog unless the hide setting equals WELCOME_DIALOG_VERSION and the licence
		 * setting equals LICENCE_VERSION. Matching values pre-check their boxes. For example, hide
		 * "2" with no licence setting shows the dialog with never-show checked and OK disabled.
		 */
		private void handleWelcomeDialog() {
			if (!handled) {
				boolean showDialog = false;
				boolean neverShowChecked = false;
				boolean licenceAgreeChecked = false;
				Cursor cursor = mDbHelper.fetchSettingEntry("welcome_dialog_hide");
				startManagingCursor(cursor);
				if (cursor.getCount() >= 1) {
					String welcomeDialogVersion = cursor.getString(cursor.getColumnIndexOrThrow("value"));
					if (!WELCOME_DIALOG_VERSION.equals(welcomeDialogVersion)) {
						showDialog = true;
					} else {
						neverShowChecked = true;
					}
				} else {
					showDialog = true;
				}
				
				cursor = mDbHelper.fetchSettingEntry("welcome_dialog_licence");
				startManagingCursor(cursor);
				if (cursor.getCount() >= 1) {
					String licenceVersion = cursor.getString(cursor.getColumnIndexOrThrow("value"));
					if (!LICENCE_VERSION.equals(licenceVersion)) {
						showDialog = true;
					} else {
						licenceAgreeChecked = true;
					}
				} else {
					showDialog = true;
				}
				
				if (showDialog) {
					dialog = new Dialog(NetioList.this, R.style.FullHeightDialog);
					dialog.setContentView(R.layout.welcome_dialog);
					dialog.setCancelable(true);
			        dialog.setOnCancelListener(this);
					
					recomendations_title = (LinearLayout)dialog.findViewById(R.id.recomendations_title);
					safety_title = (LinearLayout)dialog.findViewById(R.id.safety_title);
					licence_title = (LinearLayout)dialog.findViewById(R.id.licence_title);
					recomendations_rollout = (ImageView)dialog.findViewById(R.id.recomendations_rollout);
					safety_rollout = (ImageView)dialog.findViewById(R.id.safety_rollout);
					licence_rollout = (ImageView)dialog.findViewById(R.id.licence_rollout);
					recomendations = (LinearLayout)dialog.findViewById(R.id.recomendations);
					safety = (LinearLayout)dialog.findViewById(R.id.safety);
					licence = (LinearLayout)dialog.findViewById(R.id.licence);
					licenceAgree = (CheckBox)dialog.findViewById(R.id.checkbox_licence);
					neverShow = (CheckBox)dialog.findViewById(R.id.checkbox_never_show);
					buttonOk = (Button)dialog.findViewById(R.id.button_ok);
					
					recomendations_title.setOnClickListener(this);
					safety_title.setOnClickListener(this);
					licence_title.setOnClickListener(this);
					licenceAgree.setOnCheckedChangeListener(this);
					buttonOk.setOnClickListener(this);
					
					neverShow.setChecked(neverShowChecked);
					licenceAgree.setChecked(licenceAgreeChecked);
					// OK starts enabled only when the licence was already agreed to at this
					// version.
					buttonOk.setEnabled(licenceAgree.isChecked());
					
						dialog.show();
				}
			}
		}
		
		@Override
		public void onClick(View v) {
			if (v == recomendations_title) {
				handleRollout(recomendations_rollout, recomendations);
			} else if (v == safety_title) {
				handleRollout(safety_rollout, safety);
			} else if (v == licence_title) {
				handleRollout(licence_rollout, licence);
			} else {
				mDbHelper.deleteSetting("welcome_dialog_licence");
				if (licenceAgree.isChecked()) {
					mDbHelper.createSetting("welcome_dialog_licence", LICENCE_VERSION);
				}
				mDbHelper.deleteSetting("welcome_dialog_hide");
				if (neverShow.isChecked()) {
					mDbHelper.createSetting("welcome_dialog_hide", WELCOME_DIALOG_VERSION);
				}
				handled = true;
				dialog.dismiss();
			}
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Keeps OK enabled only while the licence box is checked.
			if (buttonView == licenceAgree) {
				buttonOk.setEnabled(licenceAgree.isChecked());
			} 
		}

		@Override
		public void saveState(Bundle outState) {
			outState.putBoolean(WELCOME_DIALOG_HANDLED, handled);
		}
		
		@Override
		public void restoreState(Bundle inState) {
	        if (inState != null && inState.containsKey(WELCOME_DIALOG_HANDLED)) {
	            handled = inState.getBoolean(WELCOME_DIALOG_HANDLED);
	        }
		}

		/**
		 * Toggles the arrow drawable's level between 0 and 1. Level 1 shows the section and level
		 * 0 hides it.
		 */
		private void handleRollout(ImageView rollout, LinearLayout text) {
			int level = rollout.getDrawable().getLevel() == 0 ? 1 : 0;
			rollout.getDrawable().setLevel(level);
			if (level != 0) {
				text.setVisibility(View.VISIBLE);
			} else {
				text.setVisibility(View.GONE);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the welcome dialog drops the shared session manager and closes the
			// activity, so the licence must be accepted before use.
			if (this.dialog == dialog) {
				sessionManager = null;
				finish();
			}
		}

    }
}
