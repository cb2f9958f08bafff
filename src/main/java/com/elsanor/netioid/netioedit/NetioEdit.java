/*
 * Creates or edits one device entry. The form is filled from a saved instance state, from the
 * database row named by the row id extra, or with defaults for a new entry, and is written back to
 * the database on save. Four inner helpers share the work: UIHelper keeps the certificate widgets,
 * port and save button consistent; NetioTypeHandler holds the chosen device type and runs type
 * detection; NetioCertificateHandler fetches and holds an HTTPS certificate; LoadingDialogManager
 * shows one shared progress dialog. Detection and download results come back through callbacks
 * that either save and finish or show an error. Credentials are encrypted with the session's
 * crypto module when the form becomes a data item, and decrypted when filling the form.
 */
package com.elsanor.netioid.netioedit;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elsanor.netioid.R;
import com.elsanor.netioid.common.DialogClickListener;
import com.elsanor.netioid.common.DialogFactory;
import com.elsanor.netioid.common.LogoBarHandler;
import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.common.MyCertificate;
import com.elsanor.netioid.database.NetioDbAdapter;
import com.elsanor.netioid.netio.ENetioType;
import com.elsanor.netioid.netio.communicator.ArbiterCommunicator;
import com.elsanor.netioid.netio.communicator.IArbiterCommunicatorCallbacks;
import com.elsanor.netioid.netio.data.NetioDataItem;
import com.elsanor.netioid.netio4.xmlcommunicator.CertificateCommunicator;
import com.elsanor.netioid.netio4.xmlcommunicator.CertificateHolder;
import com.elsanor.netioid.netio4.xmlcommunicator.ICertificateCommunicatorCallbacks;
import com.elsanor.netioid.netiolist.NetioList;

import java.security.cert.CertificateEncodingException;

public class NetioEdit extends Activity {
    /**
     * Bundle key for the whole form, stored as one serializable data item across recreation.
     */
    private final static String ENTRY_ITEM = "entry_item";
    /**
     * Key used both for the incoming intent extra and for the saved instance state; a null row id
     * means the entry has no database row yet.
     */
    public static final String ROW_ID = "row_id";

    @SuppressWarnings("squid:S1450")
    private EditText netioName;
    private EditText netioIp;
    private EditText netioPort;
    private EditText netioUsername;
    private EditText netioPassword;
    private NetioTypeHandler netioTypeHandler;
    private CheckBox netioUseHttps;
    private NetioCertificateHandler netioCertificateHandler;
    private Button saveButton;
    private UIHelper uiHelper;
    @SuppressWarnings("squid:S1450")
    private Long rowId;
    private NetioDbAdapter mDbHelper;
    private LoadingDialogManager loadingDialogManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter stays open for the activity's lifetime and is closed in onDestroy.
        mDbHelper = new NetioDbAdapter(this);
        mDbHelper.open();

        setContentView(R.layout.netio_edit);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        LogoBarHandler logoBarHandler = new LogoBarHandler(this);
        logoBarHandler.setTitle(getString(R.string.netioEdit_title));

        // The session is restored first so the crypto-module check below sees it after the
        // activity was recreated.
        NetioList.restoreState(savedInstanceState);
        // Without a crypto module, credentials can't be decrypted into the form or encrypted for
        // saving, so the activity cancels instead of showing the form.
        if (NetioList.getSessionManager().getCryptoModule() == null) {
            Messenger.warning("IPCorderEdit:onCreate", "Crypto module not ready. Terminating activity.");
            setResult(RESULT_CANCELED);
            finish();
        } else {
            loadingDialogManager = new LoadingDialogManager();
            netioName = findViewById(R.id.netioEdit_netioName);
            netioIp = findViewById(R.id.netioEdit_netioIp);
            netioPort = findViewById(R.id.netioEdit_netioPort);
            netioUsername = findViewById(R.id.netioEdit_netioUsername);
            netioPassword = findViewById(R.id.netioEdit_netioPassword);
            saveButton = findViewById(R.id.netioEdit_save);
            netioUseHttps = findViewById(R.id.netioEdit_useHttps);
            // Creation order matters. NetioTypeHandler's spinner listener and setNetioType call
            // into uiHelper. Filling the form calls uiHelper.netioTypeChanged, which reads the
            // certificate handler. So all three must exist before the fields are populated.
            uiHelper = new UIHelper();
            netioTypeHandler = new NetioTypeHandler();
            netioCertificateHandler = new NetioCertificateHandler();

            // A recreated activity takes the unsaved form contents from the bundle instead of
            // rereading the database, so edits in progress are kept.
            if (savedInstanceState != null) {
                rowId = (Long) savedInstanceState.getSerializable(ROW_ID);
                setActualDataItem((NetioDataItem) savedInstanceState.getSerializable(ENTRY_ITEM));
            } else {
                Bundle extras = getIntent().getExtras();
                rowId = extras != null ? extras.getLong(ROW_ID) : null;
                populateFieldsFromDB();
            }
            // The listener is registered after the form is filled, so the setChecked call during
            // population does not fire it; that path calls useHttpsChanged itself.
            netioUseHttps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling HTTPS shows or hides the certificate widgets, swaps the default
                    // port between 80 and 443, reapplies the type-specific rules and recomputes
                    // whether saving is allowed.
                    uiHelper.useHttpsChanged(isChecked);
                    uiHelper.adjustPort(isChecked);
                    uiHelper.netioTypeChanged(netioTypeHandler.getNetioType());
                    uiHelper.updateSaveButtonVisibility();
                }
            });
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An entry with an undetected type is not saved directly. Detection runs first
                    // behind the loading dialog, and its callback ends in netioTypeDetected, which
                    // saves or reports the failure.
                    if (netioTypeHandler.getNetioType() == ENetioType.UNKNOWN) {
                        loadingDialogManager.setDisplayed(true);
                        netioTypeHandler.detectNetioType();
                    } else {
                        saveAndTerminate();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // The Messenger is registered only while the activity is between onResume and onPause.
        Messenger.register(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Messenger.unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping drops any certificate download in progress and its pending accept dialog; type
        // detection is cancelled only through the loading dialog.
        netioCertificateHandler.cancelCertificateUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mDbHelper.close();
    }

    /**
     * Builds a data item from the current form. The port falls back to 80 when the field does not
     * parse; for example, an empty field or "80a" gives 80. Username and password are encrypted
     * here, so the item carries them only in encrypted form, including in the saved bundle.
     */
    private NetioDataItem getActualDataItem() {
        int port = 80;
        try {
            port = Integer.parseInt(netioPort.getText().toString());
        } catch (NumberFormatException e) {
            Messenger.info("NetioEdit:NetioDataItem", "Number format error: " + e.getMessage());
        }

        return new NetioDataItem(
                netioName.getText().toString(),
                netioIp.getText().toString(),
                port,
                NetioList.getSessionManager().getCryptoModule().encrypt(netioUsername.getText().toString()),
                NetioList.getSessionManager().getCryptoModule().encrypt(netioPassword.getText().toString()),
                netioTypeHandler.getNetioType(),
                netioUseHttps.isChecked(),
                netioCertificateHandler.getCertificate());
    }

    /**
     * Reverse of getActualDataItem: decrypts the credentials back into the fields. A null item
     * leaves the form unchanged.
     */
    private void setActualDataItem(NetioDataItem dataItem) {
        if (dataItem != null) {
            netioName.setText(dataItem.title);
            netioIp.setText(dataItem.host);
            netioPort.setText(dataItem.port.toString());
            netioUsername.setText(NetioList.getSessionManager().getCryptoModule().decrypt(dataItem.username));
            netioPassword.setText(NetioList.getSessionManager().getCryptoModule().decrypt(dataItem.password));
            netioTypeHandler.setNetioType(dataItem.netioType);
            uiHelper.netioTypeChanged(dataItem.netioType);
            // The certificate is set before useHttpsChanged runs, so the hint arrow wiggles only
            // when the item holds no certificate.
            netioCertificateHandler.setCertificate(dataItem.certificate);
            uiHelper.useHttpsChanged(dataItem.useSsl);
        }
    }

    /**
     * Loads the row for rowId into the form. A new entry instead gets port 80 and type UNKNOWN, so
     * its first save triggers type detection.
     */
    private void populateFieldsFromDB() {
        if (rowId != null) {
            Cursor entry = mDbHelper.fetchNetioEntry(rowId);
            // The activity manages the cursor's lifecycle, so it is not closed here.
            startManagingCursor(entry);
            netioName.setText(entry.getString(entry.getColumnIndexOrThrow("title")));
            netioIp.setText(entry.getString(entry.getColumnIndexOrThrow("ip")));
            netioPort.setText(entry.getString(entry.getColumnIndexOrThrow("port")));
            netioUsername.setText(NetioList.getSessionManager().getCryptoModule().decrypt(
                    entry.getString(entry.getColumnIndexOrThrow("username"))));
            netioPassword.setText(NetioList.getSessionManager().getCryptoModule().decrypt(
                    entry.getString(entry.getColumnIndexOrThrow("password"))));
            // The stored integer is mapped back to a type through ENetioType.getNetioType, and the
            // dependent UI is refreshed right after.
            netioTypeHandler.setNetioType(ENetioType.getNetioType(
                    entry.getInt(entry.getColumnIndex("netio_type"))));
            uiHelper.netioTypeChanged(netioTypeHandler.getNetioType());
            // use_ssl is read as text and parsed as an integer; any non-zero value, for example
            // "1", checks the box, and non-numeric text throws NumberFormatException.
            netioUseHttps.setChecked(Integer.parseInt(
                    entry.getString(entry.getColumnIndexOrThrow("use_ssl"))) != 0);
            // The certificate is restored before useHttpsChanged runs, so the wiggle hint plays
            // only when the row has no certificate.
            netioCertificateHandler.setCertificate(MyCertificate.generate(
                    entry.getBlob(entry.getColumnIndexOrThrow("certificate"))));
            uiHelper.useHttpsChanged(netioUseHttps.isChecked());
        } else {
            netioPort.setText("80");
            netioTypeHandler.setNetioType(ENetioType.UNKNOWN);
        }
    }

    /**
     * Final step of the detection started from the save button. The dialog is hidden first. If
     * detection still gives UNKNOWN, nothing is saved and an error dialog appears, so the user
     * stays on the form.
     */
    private void netioTypeDetected() {
        loadingDialogManager.setDisplayed(false);
        if (netioTypeHandler.getNetioType() == ENetioType.UNKNOWN) {
            DialogFactory.showErrorMessageDialog(this,
                    getResources().getString(R.string.netioList_undetected_netio_type_title),
                    getResources().getString(R.string.netioList_undetected_netio_type_message), true);
        } else {
            saveAndTerminate();
        }
    }

    private void saveAndTerminate() {
        // A blank name is replaced with a default so that every stored entry has a title.
        if (netioName.getText().toString().equals("")) {
            netioName.setText("Netio");
        }
        // The caller gets RESULT_OK, and the row is written before finish() ends the activity.
        setResult(RESULT_OK);
        saveStateToDB();
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Session state goes into the same bundle that onCreate later passes to
        // NetioList.restoreState.
        NetioList.saveState(outState);

        // The form is stored as one item with encrypted credentials. The row id is stored
        // separately because the item doesn't carry it.
        outState.putSerializable(ENTRY_ITEM, getActualDataItem());
        outState.putSerializable(ROW_ID, rowId);
    }

    private void saveStateToDB() {
        // Save the state to the database
        NetioDataItem dataItem = getActualDataItem();
        // New entries are inserted. A non-positive id is not kept, which leaves rowId null, so the
        // next save tries to insert again.
        if (rowId == null) {
            long id = mDbHelper.createNetioEntry(dataItem);
            if (id > 0) {
                rowId = id;
            }
        } else {
            mDbHelper.updateNetioEntry(rowId, dataItem);
        }
    }

    /**
     * Keeps the form's dependent widgets consistent. Certificate section visibility, the hint
     * arrow, the default port and the save button's enabled state are all derived from the HTTPS
     * box, the device type and the certificate.
     */
    private class UIHelper {
        private static final int WIGGLE_DISTANCE = 20; // density-independent pixels
        /**
         * Repeat count. With REVERSE mode the animation runs 9 passes in all, alternating
         * direction.
         */
        private static final int WIGGLE_COUNT = 8;
        /**
         * Duration of each wiggle pass in milliseconds; 9 passes of 300 ms take about 2.7 seconds.
         */
        private static final int WIGGLE_DELAY = 300;
        /**
         * Duration in milliseconds of the arrow's fade-out after the wiggle ends.
         */
        private static final int WIGGLE_FADE_OUT_DELAY = 300;

        private final TextView certificateText;
        private final LinearLayout certificateItems;
        private final ImageView certificateArrow;

        UIHelper() {
            certificateText = findViewById(R.id.netioEdit_certificate);
            certificateItems = findViewById(R.id.netioEdit_certificateItems);
            certificateArrow = findViewById(R.id.netioEdit_certificate_arrow);
        }

        /**
         * Shows the certificate section when HTTPS is on and hides it otherwise. When HTTPS is on
         * but no certificate is held, an arrow slides back and forth toward the section.
         */
        void useHttpsChanged(boolean isChecked) {
            if (isChecked) {
                setCertificateItemsVisibility(View.VISIBLE);
                if (netioCertificateHandler.getCertificate() == null) {
                    // The dp distance is scaled by screen density; for example, 20 dp at density
                    // 2.0 gives 40 pixels, so the arrow moves from 40 px left back to its place.
                    int wiggleDist = (int)(WIGGLE_DISTANCE * getResources().getDisplayMetrics().density);
                    Animation wiggle = new TranslateAnimation(-wiggleDist, 0, 0, 0);
                    wiggle.setRepeatCount(WIGGLE_COUNT);
                    wiggle.setRepeatMode(Animation.REVERSE);
                    wiggle.setDuration(WIGGLE_DELAY);
                    wiggle.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                           // Ignore this event
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // Ignore this event
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Animation fadeOut = new AlphaAnimation(1.f, 0.f);
                            fadeOut.setDuration(WIGGLE_FADE_OUT_DELAY);
                            certificateArrow.startAnimation(fadeOut);
                            certificateArrow.setVisibility(View.GONE);
                        }
                    });
                    // The arrow is visible only during the hint; onAnimationEnd fades it out and
                    // hides it again.
                    certificateArrow.setVisibility(View.VISIBLE);
                    certificateArrow.startAnimation(wiggle);
                }
            } else {
                setCertificateItemsVisibility(View.GONE);
            }
        }

        /**
         * This toggles the enabled state, not visibility. Saving is blocked only for a
         * non-NETIO230 type with HTTPS checked and no certificate held. For example, NETIO4 with
         * HTTPS on and no certificate disables the button, while NETIO230 enables it even if the
         * box stays checked.
         */
        void updateSaveButtonVisibility() {
            saveButton.setEnabled((netioTypeHandler.getNetioType() == ENetioType.NETIO230) ||
                    !netioUseHttps.isChecked() ||
                    (netioCertificateHandler.getCertificate() != null));
        }

        /**
         * Swaps only the default ports and leaves custom ones alone. With HTTPS on, "80" becomes
         * "443"; with HTTPS off or a NETIO230 type, "443" becomes "80". For NETIO230 with the box
         * checked and port "80", the first rule sets "443" and the second turns it back to "80". A
         * port such as "8080" is never touched.
         */
        void adjustPort(boolean useHttps) {
            if (useHttps && netioPort.getText().toString().equals("80")) {
                netioPort.setText("443");
            }
            if (((!useHttps) || (netioTypeHandler.getNetioType() == ENetioType.NETIO230)) &&
                    netioPort.getText().toString().equals("443")) {
                netioPort.setText("80");
            }
        }

        @SuppressWarnings("unused") // False warning - used inside a switch case.
        void netioTypeChanged(ENetioType type) {
            // NETIO230 hides the HTTPS box and the certificate section but leaves the box's
            // checked state as it is. Every other type, UNKNOWN included, shows the box and
            // reapplies its current state.
            switch (type) {
                case NETIO230:
                    netioUseHttps.setVisibility(View.GONE);
                    useHttpsChanged(false);
                    break;
                case NETIO4:
                default:
                    netioUseHttps.setVisibility(View.VISIBLE);
                    useHttpsChanged(netioUseHttps.isChecked());
                    break;
            }
            // Port and save button are recomputed after the visibility change. This uses the
            // checked state even for NETIO230, where adjustPort's type check keeps 443 from
            // sticking.
            adjustPort(netioUseHttps.isChecked());
            updateSaveButtonVisibility();
        }

        private void setCertificateItemsVisibility(int visibility) {
            certificateText.setVisibility(visibility);
            certificateItems.setVisibility(visibility);
        }
    }

    /**
     * Owns the selected device type and keeps it in step with the spinner. It also starts type
     * detection and receives the result through onGotNetioType.
     */
    private class NetioTypeHandler implements IArbiterCommunicatorCallbacks {
        private final Spinner netioTypeSpinner;
        private ENetioType netioType;
        private ArbiterCommunicator arbiterCommunicator; // detects the type of the device

        private NetioTypeHandler() {
            netioTypeSpinner = findViewById(R.id.type_spinner);

            ArrayAdapter<CharSequence> netioTypeAdapter = new ArrayAdapter<>(NetioEdit.this,
                    R.layout.spinner_item);
            netioTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            // Items are added in enum declaration order, so a spinner position equals the type's
            // ordinal; setSelection and the listener both rely on this mapping.
            for (ENetioType type : ENetioType.values()) {
                netioTypeAdapter.add(getTypeString(type));
            }
            netioTypeSpinner.setAdapter(netioTypeAdapter);
            netioType = ENetioType.UNKNOWN;
            netioTypeSpinner.setSelection(netioType.ordinal());
            netioTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position is mapped back to the enum through values(), which is valid
                    // only while the adapter order matches the enum.
                    NetioTypeHandler.this.netioType = ENetioType.values()[position];
                    uiHelper.netioTypeChanged(NetioTypeHandler.this.netioType);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Ignore this event.
                }
            });

        }

        /**
         * Sets the type from code, moves the spinner to match and refreshes the dependent UI.
         */
        private void setNetioType(ENetioType type) {
            netioType = type;
            netioTypeSpinner.setSelection(netioType.ordinal());
            uiHelper.netioTypeChanged(netioType);
        }

        /**
         * Maps each type to its label; UNKNOWN and any unlisted type show the detect label.
         */
        private String getTypeString(ENetioType type) {
            String result;
            switch (type) {
                case NETIO4:
                    result = NetioEdit.this.getResources().getString(R.string.netioEdit_type_netio4);
                    break;
                case NETIO230:
                    result = NetioEdit.this.getResources().getString(R.string.netioEdit_type_netio230);
                    break;
                case UNKNOWN:
                default:
                    result = NetioEdit.this.getResources().getString(R.string.netioEdit_type_detect);
            }
            return result;
        }

        private ENetioType getNetioType() {
            return netioType;
        }

        /**
         * Detection uses the current form contents, so the communicator receives the host, port
         * and encrypted credentials typed so far. A new communicator replaces any earlier
         * reference.
         */
        private synchronized void detectNetioType() {
            arbiterCommunicator = new ArbiterCommunicator(getActualDataItem(), this);
            arbiterCommunicator.getNetioType();
        }

        /**
         * Cancels pending work and drops the communicator; it does nothing if no detection was
         * started.
         */
        private synchronized void cancelDetection() {
            if (arbiterCommunicator != null) {
                arbiterCommunicator.cancelTasks();
                arbiterCommunicator = null;
            }
        }

        /**
         * Detection result: the stored type and UI are updated before netioTypeDetected decides
         * whether to save.
         */
        @Override
        public void onGotNetioType(ENetioType type) {
            netioType = type;
            uiHelper.netioTypeChanged(netioType);
            netioTypeDetected();
        }
    }

    /**
     * Shows at most one loading dialog, shared by type detection and certificate download; when
     * the user cancels it, both are stopped.
     */
    private class LoadingDialogManager implements DialogInterface.OnCancelListener {
        private Dialog loadingDialog;

        /**
         * A repeated show request keeps the dialog already shown, and hiding an absent dialog does
         * nothing, so calls need not be paired.
         */
        private synchronized void setDisplayed(boolean isDisplayed) {
            if (isDisplayed) {
                if (loadingDialog == null) {
                    loadingDialog = DialogFactory.getLoadingDialog(NetioEdit.this, this);
                    loadingDialog.show();
                }
            } else {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The dialog does not record which operation it was shown for, so both are cancelled.
            netioTypeHandler.cancelDetection();
            netioCertificateHandler.cancelCertificateUpdate();
            loadingDialogManager.setDisplayed(false);
        }
    }

    /**
     * Holds the certificate used for HTTPS and drives its download. Its button either deletes the
     * held certificate or starts a fetch, and a fetched certificate is kept only after the user
     * accepts its fingerprint.
     */
    private class NetioCertificateHandler implements View.OnClickListener,
            ICertificateCommunicatorCallbacks {
        private final TextView netioCertificateFingerprint;
        private final Button updateCertificateButton;
        private CertificateCommunicator communicator = null;
        private MyCertificate certificate;
        private Dialog dialog; // Used to keep track of the dialog shown after getting the certificate from the box...

        private NetioCertificateHandler() {
            netioCertificateFingerprint = findViewById(R.id.netioEdit_certificateFingerprint);
            updateCertificateButton = findViewById(R.id.netioEdit_certificateButton);

            updateCertificateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button toggles. With a certificate it clears it; otherwise it starts a
                    // download behind the loading dialog. setFingerprint relabels the button to
                    // match.
                    if (certificate != null) {
                        setCertificate(null);
                    } else {
                        loadingDialogManager.setDisplayed(true);
                        updateCertificate();
                    }
                }
            });
        }

        @Override
        synchronized public void onClick(View v) {
            if (communicator == null) {
                loadingDialogManager.setDisplayed(true);
                updateCertificate();
            }
        }

        /**
         * Download result. The button and loading dialog are reset first for every outcome. The
         * three failure states show error dialogs; any other state turns the returned data into a
         * certificate and asks the user to accept it.
         */
        @Override
        synchronized public void onGotCertificate(final CertificateHolder certHolder) {
            updateCertificateButton.setEnabled(true);
            loadingDialogManager.setDisplayed(false);
            switch (certHolder.state) {
                case NO_RESPONSE:
                    DialogFactory.showErrorMessageDialog(NetioEdit.this,
                            getResources().getString(R.string.netioEdit_certificate_error_title),
                            getResources().getString(
                                    R.string.netioEdit_certificate_download_error_message) + " " +
                                    getResources().getString(
                                            R.string.netioEdit_certificate_no_response_error_message),
                            true);
                    break;

                case ERROR:
                    DialogFactory.showErrorMessageDialog(NetioEdit.this,
                            getResources().getString(R.string.netioEdit_certificate_error_title),
                            getResources().getString(
                                    R.string.netioEdit_certificate_download_error_message),
                            true);
                break;

                case ERROR_OS_VERIFY:
                    DialogFactory.showErrorMessageDialog(NetioEdit.this,
                            getResources().getString(R.string.netioEdit_certificate_error_title),
                            getResources().getString(
                                    R.string.netioEdit_certificate_download_error_message) + " " +
                                    getResources().getString(
                                            R.string.netioEdit_certificate_os_verify_error_message),
                            true);
                break;

                default:
                    final MyCertificate pendingCertificate;
                    try {
                        pendingCertificate = MyCertificate.generate(certHolder.certificate);
                    } catch (CertificateEncodingException e) {
                        // If the certificate can't be built, the error is shown and the break
                        // skips the accept question.
                        DialogFactory.showErrorMessageDialog(NetioEdit.this,
                                getResources().getString(R.string.netioEdit_certificate_error_title),
                                String.format(
                                        getResources().getString(
                                                R.string.netioEdit_certificate_generate_error_message),
                                        e.getMessage()),
                                true);
                    break;
                    }
                    // The dialog is kept in a field so that cancelCertificateUpdate can dismiss it
                    // when the activity stops; each button clears the field after dismissing.
                    dialog = DialogFactory.getYesNoQuestionDialog(NetioEdit.this,
                            getResources().getString(R.string.netioEdit_certificate_accept_title),
                            String.format(getResources().getString(
                                    R.string.netioEdit_certificate_accept_message,
                                    pendingCertificate.getFingerprint())),
                            new DialogClickListener() {
                                @Override
                                public void onClick(View v) {
                                    super.onClick(v);
                                    // Only the yes choice stores the certificate, after which the
                                    // save button's state is recomputed.
                                    setCertificate(pendingCertificate);
                                    uiHelper.updateSaveButtonVisibility();
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            },
                            new DialogClickListener() {
                                @Override
                                public void onClick(View v) {
                                    super.onClick(v);
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            });
                    dialog.show();
            }
        }

        /**
         * Every certificate change goes through setFingerprint, which can reset the certificate to
         * null when its fingerprint is too short.
         */
        private synchronized void setCertificate(MyCertificate certificate) {
            this.certificate = certificate;
            setFingerprint();
        }

        private synchronized MyCertificate getCertificate() {
            return certificate;
        }

        /**
         * The button stays disabled until onGotCertificate or a cancel re-enables it, so it can't
         * start a second download meanwhile. The fetch uses the host, port and credentials
         * currently in the form.
         */
        private synchronized void updateCertificate() {
            updateCertificateButton.setEnabled(false);
            communicator = new CertificateCommunicator(getActualDataItem(), this);
            communicator.getCertificate();
        }

        /**
         * Acts only when a download was started; it also dismisses an accept dialog still on
         * screen.
         */
        private synchronized void cancelCertificateUpdate() {
            if (communicator != null) {
                communicator.cancelTasks();
                updateCertificateButton.setEnabled(true);
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        }

        /**
         * A missing certificate, or a fingerprint that is null or under 10 characters, counts as
         * none and clears the certificate. Otherwise the first and last 8 characters are shown; a
         * 40-character fingerprint shows characters 0–7, " ... ", then 32–39. For 10 to 15
         * characters the two parts overlap.
         */
        private synchronized void setFingerprint() {
            if ((certificate == null) || (certificate.getFingerprint() == null) ||
                    (certificate.getFingerprint().length() < 10)) {
                netioCertificateFingerprint.setText(
                        NetioEdit.this.getResources().getString(R.string.netioEdit_certificate_none));
                certificate = null;
                updateCertificateButton.setText(
                        NetioEdit.this.getResources().getString(R.string.netioEdit_certificate_button_get));
            } else {
                String fpr = certificate.getFingerprint();
                netioCertificateFingerprint.setText(fpr.subSequence(0, 8) + " ... " +
                        fpr.subSequence(fpr.length() - 8, fpr.length()));
                updateCertificateButton.setText(
                        NetioEdit.this.getResources().getString(R.string.netioEdit_certificate_button_delete));
            }
            // Every change of the held certificate ends by recomputing whether saving is allowed.
            uiHelper.updateSaveButtonVisibility();
        }
    }
}
