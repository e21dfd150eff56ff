/*
 * Runs a five-page wizard inside a dialog that creates or edits a server entry: name, domain, IP
 * address, preferred Wi-Fi network, then a summary page. The pages are stacked as children of one
 * container, and only the page at mCurrentViewIndex is visible. Next, Previous and Abort move that
 * index, and checkButtons relabels and enables the buttons for it. Each input page reports its
 * validity through one shared listener that enables Next, and checkButtons re-reads isValid
 * whenever a page is shown. Leaving the Wi-Fi page saves the server through DataManager before the
 * summary appears, and the owner learns the outcome through ConfigServerDialogListener.
 */
package com.lanbeza.urmetwebserver;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

import java.util.regex.Pattern;

public class ConfigServerDialogFragment extends DialogFragment {
    /**
     * Index of the visible page among mStackedView's children; 0 is the name page and childCount-1
     * (4 once all five pages are added) is the summary page.
     */
    private int mCurrentViewIndex = 0;
    /**
     * Container holding the pages in the order initStackedView adds them; the index checks in the
     * button handlers depend on that order.
     */
    private ViewGroup mStackedView = null;
    private Button mAbortButton = null;
    private Button mNextButton = null;
    private Button mPreviousButton = null;
    private ConfigServerName mConfigServerName = null;
    private ConfigServerDomain mConfigServerDomain = null;
    private ConfigServerDone mConfigServerDone = null;
    private ConfigServerIp mConfigServerIp = null;
    private ConfigServerWifi mConfigServerWifi = null;
    private ConfigServerDialogListener mConfigServerDialogListener = null;
    /**
     * Server being edited, or null when creating a new one. It must be set before onCreateView
     * runs, because initStackedView reads it to prefill the pages and the summary page uses null
     * to choose its new-server wording. saveServer writes into this same object when it is
     * non-null.
     */
    private Server mServer = null;
    public Server getServer() { return mServer; }
    public void setServer(Server server) { mServer = server; }

    public static final String IPADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    private static final String TAG = "ConfigServerDialogFragment";

    /**
     * Callback a page fires whenever a change to its input may have changed its validity.
     */
    private interface ValidStatusChangedListener {
        void onValidStatusChanged(boolean isValid);
    }
    /**
     * Contract each stacked page implements, so checkButtons can read a page's validity without
     * knowing its type.
     */
    private interface ConfigPageView {
        void setValidStatusChangedListener(ValidStatusChangedListener listener);
        boolean isValid();
    }
    /**
     * Shared by all four input pages and only toggles the Next button, so a change on any page
     * affects Next; checkButtons resets Next from the visible page's isValid on every page switch.
     */
    private ValidStatusChangedListener mValidStatusChangedListener = new ValidStatusChangedListener() {
        @Override
        public void onValidStatusChanged(boolean isValid) {
            if(mNextButton!=null)
                mNextButton.setEnabled(isValid);
        }
    };
    /**
     * Callbacks to the owner of this dialog; the fragment never dismisses itself, so closing it is
     * left to the owner.
     */
    public interface ConfigServerDialogListener {
        // Done button clicked
        void onConfigurationDone();
        // Abort button clicked
        void onConfigurationAborted();
        // Server saved
        void onServerSaved();
    }

    /**
     * Inflates the wizard and wires the buttons before the pages exist, so checkButtons in
     * showView can update them. It then builds the pages and shows the first one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.config_server, container, false);

        mStackedView = v.findViewById(R.id.stacked_view);

        setupButtons(v);

        initStackedView();

        // Page 0 is the name page; showView also sets the button states for it.
        showView(0);

        return v;
    }
    /**
     * May be left null; every callback site checks for it before calling.
     */
    public void setConfigServerDialogListener(ConfigServerDialogListener listener) {
        mConfigServerDialogListener = listener;
    }

    /**
     * Wires the three buttons and keeps references to them; a button missing from the layout is
     * left unwired and its field stays null, which the other methods check.
     */
    private void setupButtons(View v) {
        if(v == null)
            return;

        // set the listener for the next button
        Button btnNext = v.findViewById(R.id.button_next);
        if(btnNext!=null) {
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mStackedView != null) {
                        // On the summary page (the last index) Next acts as the finish button.
                        if(mCurrentViewIndex==mStackedView.getChildCount()-1) {
                            if(mConfigServerDialogListener!=null) {
                                mConfigServerDialogListener.onConfigurationDone();
                            }
                        } else {
                            // Leaving the Wi-Fi page (index childCount-2, which is 3 with five
                            // pages) saves before moving on, so the summary shown next always
                            // follows a save attempt. Inserting a page after the Wi-Fi page would
                            // move this trigger.
                            if (mCurrentViewIndex==mStackedView.getChildCount()-2) {
                                saveServer();
                            }
                            showNextView();
                        }
                    }
                }
            });
            mNextButton = btnNext;
        }

        // set the listener for the previous button
        Button btnPrev = v.findViewById(R.id.button_previous);
        if(btnPrev!=null) {
            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At index 0 this asks for child -1, which getChildAt returns as null, so
                    // showView leaves everything unchanged.
                    showPreviousView();
                }
            });
            mPreviousButton = btnPrev;
        }

        // set the listener for the abort button
        Button btnAbort = v.findViewById(R.id.button_abort);
        if(btnAbort!=null) {
            btnAbort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before the owner is notified.
                    hideKeyboard();
                    if(mStackedView!=null && mConfigServerDialogListener!=null) {
                        // On the summary page the server has already been saved, so Abort reports
                        // completion rather than an abort; checkButtons makes the button invisible
                        // there as well.
                        if(mCurrentViewIndex==mStackedView.getChildCount()-1) {
                            mConfigServerDialogListener.onConfigurationDone();
                        } else {
                            mConfigServerDialogListener.onConfigurationAborted();
                        }
                    }
                }
            });
            mAbortButton = btnAbort;
        }
    }

    /**
     * Copies the page values into mServer, or into a new Server when creating one, and saves it
     * through DataManager. If the activity, the DataManager, or the name or domain page is
     * missing, it returns without saving or notifying.
     */
    private void saveServer() {
        // The hosting activity is cast to MainActivity, so this fragment expects that activity as
        // its host.
        MainActivity activity = (MainActivity) getActivity();
        if( activity == null)
            return;

        DataManager dataMgr = DataManager.getInstance(activity);
        if( dataMgr == null
        ||  mConfigServerName == null
        ||  mConfigServerDomain == null) {
            return;
        }

        // Editing writes into the object the caller passed to setServer, so the caller's instance
        // holds the new values after the save.
        Server server = mServer;
        if(server==null)
            server = new Server();
        String srvname = mConfigServerName.getName();
        String domain = mConfigServerDomain.getAddress();
        String ip = mConfigServerIp.getIp();
        // getSSID returns an empty string unless both Wi-Fi questions are answered yes, so
        // answering no clears the stored preferred network.
        String preferredNetwork = mConfigServerWifi.getSSID();

        server.setName(srvname);
        server.setDomain(domain);
        server.setIpAddress(ip);
        server.setPreferredNetwork(preferredNetwork);

        dataMgr.saveServer(server);

        if(mConfigServerDialogListener!=null)
            mConfigServerDialogListener.onServerSaved();
    }

    /**
     * Creates the pages with the activity as context and adds them in display order: name, domain,
     * IP, Wi-Fi, summary. Each page is initialised from mServer before its listener is attached,
     * so text set during prefill does not notify Next; the Next state is read from isValid when
     * the page is shown.
     */
    private void initStackedView() {
        FragmentActivity activity = getActivity();
        if(mStackedView==null || activity==null)
            return;

        mConfigServerName = new ConfigServerName(activity);
        mConfigServerName.init(mServer);
        mConfigServerName.setValidStatusChangedListener(mValidStatusChangedListener);

        mConfigServerDomain = new ConfigServerDomain(activity);
        mConfigServerDomain.init(mServer);
        mConfigServerDomain.setValidStatusChangedListener(mValidStatusChangedListener);

        mConfigServerIp = new ConfigServerIp(activity);
        mConfigServerIp.init(mServer);
        mConfigServerIp.setValidStatusChangedListener(mValidStatusChangedListener);

        // The Wi-Fi page needs the activity as its context, because its picker is shown through
        // the activity's support FragmentManager.
        mConfigServerWifi = new ConfigServerWifi(activity);
        mConfigServerWifi.init(mServer);
        mConfigServerWifi.setValidStatusChangedListener(mValidStatusChangedListener);

        // The summary page takes no server data here; showView fills it in each time it becomes
        // visible.
        mConfigServerDone = new ConfigServerDone(activity);

        mStackedView.addView(mConfigServerName);
        mStackedView.addView(mConfigServerDomain);
        mStackedView.addView(mConfigServerIp);
        mStackedView.addView(mConfigServerWifi);
        mStackedView.addView(mConfigServerDone);
    }

    /**
     * Switches to the page at index. An index outside 0..childCount-1 makes getChildAt return null
     * and the call does nothing, which keeps Previous at 0 and Next past the end harmless.
     */
    private void showView(int index) {
        if(mStackedView==null)
            return;
        View v = mStackedView.getChildAt(index);
        if(v==null)
            return;

        hideAllStackedView();
        // The index must be updated before checkButtons, which reads it to set the button labels
        // and states.
        mCurrentViewIndex = index;

        checkButtons();

        // The summary's domain and new/edit flag are set before the page is made visible, because
        // ConfigServerDone builds its text inside setVisibility(VISIBLE).
        if(v instanceof ConfigServerDone) {
            // The typed domain, for example "home1", is shown with the server_domain string
            // resource appended.
            mConfigServerDone.setServerDomain(mConfigServerDomain.getAddress()+getResources().getString(R.string.server_domain));
            mConfigServerDone.setIsNewServer(mServer==null);
        }
        hideKeyboard();

        v.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the soft keyboard using the activity window's token, so it works whichever field had
     * focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * With five pages: on index 0 Previous is disabled; on 1-3 all buttons are active and Next
     * shows the next label. On 4, Abort is invisible, Next shows the done label and Previous is
     * disabled, so a saved server cannot be stepped back into.
     */
    private void checkButtons() {
        if(mAbortButton!=null) {
            if(mCurrentViewIndex == mStackedView.getChildCount()-1) {
                // INVISIBLE rather than GONE keeps the button's layout space.
                mAbortButton.setVisibility(View.INVISIBLE);
            } else {
                mAbortButton.setVisibility(View.VISIBLE);
            }
        }
        if(mNextButton!=null) {
            String nextText = getResources().getString(R.string.config_server_next);
            String doneText = getResources().getString(R.string.config_server_done);
            if(mCurrentViewIndex == (mStackedView.getChildCount()-1)) {
                mNextButton.setText(doneText);
            } else {
                mNextButton.setText(nextText);
            }
            // Enable the next button according to the page's valid state
            View v = mStackedView.getChildAt(mCurrentViewIndex);
            // Next is enabled from the page's own isValid; the summary page always returns true.
            if(v!=null && v instanceof ConfigPageView) {
                mNextButton.setEnabled(((ConfigPageView)v).isValid());
            }
        }
        if(mPreviousButton!=null) {
            mPreviousButton.setEnabled(mCurrentViewIndex != 0 && mCurrentViewIndex != (mStackedView.getChildCount()-1));
        }
    }
    /**
     * GONE removes hidden pages from layout, so only the visible page takes space in the
     * container.
     */
    private void hideAllStackedView() {
        if(mStackedView==null)
            return;

        for(int i=0; i<mStackedView.getChildCount(); i++) {
            View v = mStackedView.getChildAt(i);
            if(v!=null) {
                v.setVisibility(View.GONE);
            }
        }
    }
    private void showNextView() {
        showView(mCurrentViewIndex + 1);
    }
    private void showPreviousView() {
        showView(mCurrentViewIndex - 1);
    }


    @Override
    public void onStart() {
        super.onStart();
        // When the show_edit_server_wizard_full_screen flag is false, the dialog window is
        // stretched to match the parent in both directions; otherwise it keeps the size
        // DialogFragment gives it.
        if(!getResources().getBoolean(R.bool.show_edit_server_wizard_full_screen)) {
            Dialog dialog = getDialog();
            // getDialog is null when the fragment is not shown as a dialog, and then there is no
            // window to size.
            if (dialog == null)
                return;

            Window window = dialog.getWindow();
            if (window == null)
                return;

            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Removes the title bar; window features must be requested before content is added, which
        // DialogFragment does after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Sub-class implementation to configure Server Name
     */
    private class ConfigServerName extends FrameLayout implements ConfigPageView {
        /**
         * Set after init; until then, text changes neither update the error line nor notify Next.
         */
        private ValidStatusChangedListener mListener = null;
        private EditText mNameEdit = null;
        private TextView mError = null;

        /**
         * All three constructors inflate the same layout; initStackedView uses only the
         * single-context one.
         */
        public ConfigServerName(Context context) {
            super(context);
            createView(context);
        }

        public ConfigServerName(Context context, AttributeSet attrs) {
            super(context, attrs);
            createView(context);
        }

        public ConfigServerName(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            createView(context);
        }

        private void createView(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.config_server_name, this, true);
            mNameEdit = findViewById(R.id.server_name);
            mError = findViewById(R.id.srv_name_error);
            if(mNameEdit!=null) {
                mNameEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if(mListener!=null) {
                            // Any non-empty text is valid, even text made only of spaces.
                            boolean isValid = s!=null && s.length()>0;

                            if (!isValid) {
                                // The error line shows while the field is empty and hides once a
                                // character is typed; INVISIBLE keeps its space.
                                mError.setText(getResources().getString(R.string.name_config_empty_field_error));
                                mError.setVisibility(VISIBLE);
                            } else {
                                mError.setVisibility(INVISIBLE);
                            }
                            mListener.onValidStatusChanged(isValid);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }

        @Override
        public void setVisibility(int visibility) {
            super.setVisibility(visibility);
            if(visibility== View.VISIBLE) {
                if(mNameEdit!=null) {
                }
            }
        }

        @Override
        public void setValidStatusChangedListener(ValidStatusChangedListener listener) {
            mListener = listener;
        }

        /**
         * Prefills the name only when editing; for a new server the field stays empty, so Next
         * starts disabled on this page.
         */
        public void init(Server server) {
            if(server!=null) {
                if(mNameEdit!=null) {
                    mNameEdit.setText(server.getName());
                }
            }
        }

        /**
         * Returns the text as typed, without trimming; null only when the layout lacks the field.
         */
        public String getName() {
            return mNameEdit!=null?mNameEdit.getText().toString():null;
        }

        @Override
        public boolean isValid() {
            return mNameEdit!=null && mNameEdit.getText()!=null && mNameEdit.getText().length()>0;
        }
    }

    /**
     * Sub-class implementation to configure Server Domain
     */
    private class ConfigServerDomain extends FrameLayout implements ConfigPageView {
        /**
         * Set after init, so prefilled text does not fire validity updates.
         */
        private ValidStatusChangedListener mListener = null;
        private EditText mAddressEdit = null;
        private TextView mError = null;

        /**
         * Allows only lowercase ASCII letters and digits, at least one: "home1" is accepted, while
         * "Home", "my-home" and "my.home" are rejected.
         */
        private final String SRVNAME_PATTERN = "^[a-z0-9]+$";
        private Pattern pattern = Pattern.compile(SRVNAME_PATTERN);

        public ConfigServerDomain(Context context) {
            super(context);
            createView(context);
        }

        public ConfigServerDomain(Context context, AttributeSet attrs) {
            super(context, attrs);
            createView(context);
        }

        public ConfigServerDomain(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            createView(context);
        }

        private void createView(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.config_server_domain, this, true);
            mAddressEdit = findViewById(R.id.server_address);
            mError = findViewById(R.id.srv_address_error);
            if(mAddressEdit!=null) {
                mAddressEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if(mListener!=null) {
                            boolean isValid = true;
                            if(s==null)
                                isValid = false;
                            else {
                                // Emptiness is checked before the character rule, so an empty
                                // field shows the empty-field message, not the invalid-character
                                // one.
                                if(s.length()==0) {
                                    isValid = false;
                                    mError.setText(getResources().getString(R.string.address_config_empty_field_error));
                                } else if(!pattern.matcher(s).find()) {
                                    isValid = false;
                                    mError.setText(getResources().getString(R.string.address_config_invalid_char_error));
                                }
                            }
                            if (isValid) {
                                mError.setVisibility(INVISIBLE);
                            } else {
                                mError.setVisibility(VISIBLE);
                            }
                            mListener.onValidStatusChanged(isValid);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }

        @Override
        public void setVisibility(int visibility) {
            super.setVisibility(visibility);
            if(visibility== View.VISIBLE) {
                if(mAddressEdit!=null) {
                }
            }
        }

        @Override
        public void setValidStatusChangedListener(ValidStatusChangedListener listener) {
            mListener = listener;
        }

        /**
         * Prefills from the stored domain only when editing.
         */
        public void init(Server server) {
            if(server!=null) {
                if(mAddressEdit!=null)
                    mAddressEdit.setText(server.getDomain());
            }
        }

        /**
         * This raw text is what saveServer stores and what the summary page shows with the
         * server_domain suffix appended.
         */
        public String getAddress() {
            return mAddressEdit!=null?mAddressEdit.getText().toString():null;
        }

        @Override
        public boolean isValid() {
            // Applies the same rule as the text watcher, so checkButtons and the watcher agree on
            // the page's validity.
            return mAddressEdit!=null && mAddressEdit.getText()!=null && mAddressEdit.getText().length()>0 && pattern.matcher(mAddressEdit.getText()).find();
        }
    }

    /**
     * Sub-class implementation to configure Ip Address
     */
    private class ConfigServerIp extends FrameLayout implements ConfigPageView {
        /**
         * Last assembled address, filled by init from the stored server and refreshed each time
         * isValid runs. getIp returns it, so it is current only if isValid has run since the last
         * edit.
         */
        private String ip;

        private EditText mIp1 = null;
        private EditText mIp2 = null;
        private EditText mIp3 = null;
        private EditText mIp4 = null;
        private TextView mError = null;

        private Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
        private ValidStatusChangedListener mValidStatusChangedListener = null;

        public ConfigServerIp(Context context) {
            super(context);
            createView(context);
        }

        public ConfigServerIp(Context context, AttributeSet attrs) {
            super(context, attrs);
            createView(context);
        }

        public ConfigServerIp(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            createView(context);
        }

        /**
         * Fills the four fields only when the stored address splits into exactly four parts;
         * otherwise they stay empty. Each setText fires that field's watcher, which updates the
         * error line and may move focus while the listener is still null.
         */
        public void init(Server server) {
            if(server==null || server.getIpAddress()==null || mIp1==null || mIp2==null || mIp3==null || mIp4==null)
                return;

            ip = server.getIpAddress();
            String[] ipParts = ip.split("\\.");
            if(ipParts.length!=4) {
                return;
            }
            mIp1.setText(ipParts[0]);
            mIp2.setText(ipParts[1]);
            mIp3.setText(ipParts[2]);
            mIp4.setText(ipParts[3]);
        }

        @Override
        public boolean isValid() {
            boolean isValid = false;
            if(mIp1!=null && mIp2!=null && mIp3!=null & mIp4!=null) {
                ip = mIp1.getText().toString() + "." + mIp2.getText().toString() + "." +
                        mIp3.getText().toString() + "." + mIp4.getText().toString();
                isValid = pattern.matcher(ip).find();
            }
            return isValid;
        }

        @Override
        public void setValidStatusChangedListener(ValidStatusChangedListener listener) {
            mValidStatusChangedListener = listener;
        }

        /**
         * Each field's watcher is given the next field to jump to; the fourth has none and closes
         * the keyboard instead.
         */
        private void createView(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.config_server_ip, this, true);
            mIp1 = findViewById(R.id.edit_1);
            mIp2 = findViewById(R.id.edit_2);
            mIp3 = findViewById(R.id.edit_3);
            mIp4 = findViewById(R.id.edit_4);

            setupOnChangeListener(mIp1, mIp2);
            setupOnChangeListener(mIp2, mIp3);
            setupOnChangeListener(mIp3, mIp4);
            setupOnChangeListener(mIp4, null);

            mError = findViewById(R.id.srv_ip_error);
        }

        private void setupOnChangeListener(final EditText editText, final EditText next_field) {
            if(editText!=null) {
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String editIpStr = editText.getText().toString();
                        // Focus the next edit text
                        if(!editIpStr.isEmpty() && count!=0 && Integer.parseInt(editIpStr)<256 &&
                            (editIpStr.length()>=3 || Integer.parseInt(editIpStr)>=26)) {
                            if (next_field != null) {
                                next_field.requestFocus();
                            } else {
                                hideKeyboard();
                            }
                        }

                        // Validity is recomputed from all four fields, not only this one, and
                        // calling isValid also refreshes ip for getIp.
                        boolean isValid = isValid();
                        if(mValidStatusChangedListener!=null)
                            mValidStatusChangedListener.onValidStatusChanged(isValid);

                        // An empty field takes precedence over the value check, so "192.168..10"
                        // shows the empty-field message rather than the invalid-value one.
                        if( (mIp1!=null && mIp1.getText().toString().isEmpty()) ||
                            (mIp2!=null && mIp2.getText().toString().isEmpty()) ||
                            (mIp3!=null && mIp3.getText().toString().isEmpty()) ||
                            (mIp4!=null && mIp4.getText().toString().isEmpty())) {
                            mError.setText(getResources().getString(R.string.ip_config_empty_field_error));
                            mError.setVisibility(VISIBLE);
                        }
                        else {
                            if (!isValid) {
                                mError.setText(getResources().getString(R.string.ip_config_invalid_value_error));
                                mError.setVisibility(VISIBLE);
                            } else {
                                mError.setVisibility(INVISIBLE);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }

        public String getIp() {
            return ip;
        }
    }

    /**
     * Sub-class implementation to configure Wifi settings
     */
    private class ConfigServerWifi extends FrameLayout implements ConfigPageView {
        /**
         * Set by setValidStatusChangedListener; fired after a picker selection and after each
         * radio change.
         */
        private ValidStatusChangedListener mValidStatusChangedListener = null;
        private Server mServer = null;

        private RadioGroup radioGroupHasWifi, radioGroupArea;

        /**
         * SSID chosen in the picker; null until one is picked or init loads the stored one.
         */
        private String mSSID = null;

        public ConfigServerWifi(Context context) {
            super(context);
            createView(context);
        }

        public ConfigServerWifi(Context context, AttributeSet attrs) {
            super(context, attrs);
            createView(context);
        }

        public ConfigServerWifi(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            createView(context);
        }

        /**
         * Opens WifiPickerDialog through the activity's support FragmentManager; does nothing if
         * the page's context is not a FragmentActivity.
         */
        private void showWifiPickerDialog() {
            Context context = getContext();
            // need DialogFragment mechanism
            if(context==null || !(context instanceof FragmentActivity))
                return;

            final WifiPickerDialog dialog = new WifiPickerDialog();
            dialog.setWifiPickerDialogListener(new WifiPickerDialog.WifiPickerDialogListener() {
                @Override
                public void onWifiSelected(ScanResult scanResult) {
                    dialog.dismiss();
                    String ssid = null;
                    // A null scan result clears the selection, which makes the page invalid when
                    // both questions are answered yes.
                    if(scanResult!=null)
                        ssid = scanResult.SSID;
                    setSelectedWifi(ssid);
                    if(mValidStatusChangedListener!=null)
                        mValidStatusChangedListener.onValidStatusChanged(isValid());
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            dialog.show(fm, WifiPickerDialog.class.getName());
        }
        /**
         * Stores the SSID and shows it on the picker button; a null SSID clears mSSID but leaves
         * the button's previous label.
         */
        private void setSelectedWifi(String ssid) {
            // if null deselect the wifi
            mSSID = ssid;
            Button btn = findViewById(R.id.button_wifi);
            if (btn != null && ssid != null) {
                btn.setText(ssid);
            }
        }
        private void createView(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.config_server_wifi, this, true);
            Button btnWifi = findViewById(R.id.button_wifi);
            if(btnWifi!=null) {
                btnWifi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showWifiPickerDialog();
                    }
                });
            }
            // Defaults are checked before the group listeners are attached, so setting them runs
            // no visibility or validity callbacks.
            final RadioButton rbWifiNo = findViewById(R.id.rb_wifi_no);
            if(rbWifiNo!=null) {
                rbWifiNo.setChecked(true);
            }
            final RadioButton rbAreaNo = findViewById(R.id.rb_area_no);
            if(rbAreaNo!=null) {
                rbAreaNo.setChecked(true);
            }
            radioGroupHasWifi = findViewById(R.id.rg_has_wifi);
            if(radioGroupHasWifi!=null) {
                radioGroupHasWifi.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Changing the Wi-Fi answer shows or hides the area block and resets the
                        // area answer to no. Checking rb_area_no fires the area group's listener,
                        // which hides the SSID block.
                        boolean hasWifi = checkedId == R.id.rb_wifi_yes;
                        setAreaSSIDSettingsVisible( hasWifi );
                        if(mValidStatusChangedListener!=null)
                            mValidStatusChangedListener.onValidStatusChanged(isValid());
                        RadioButton rbAreaYes = findViewById(R.id.rb_area_yes);
                        RadioButton rbAreaNo = findViewById(R.id.rb_area_no);
                        rbAreaYes.setChecked(false);
                        rbAreaNo.setChecked(true);
                    }
                });

            }
            radioGroupArea = findViewById(R.id.rg_area);
            if(radioGroupArea!=null) {
                radioGroupArea.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        // The SSID block is visible only while the area answer is yes.
                        setSSIDSettingsVisible( checkedId == R.id.rb_area_yes );
                        if(mValidStatusChangedListener!=null)
                            mValidStatusChangedListener.onValidStatusChanged(isValid());
                    }
                });
            }
        }
        private void setAreaSSIDSettingsVisible( boolean visible ) {
            ViewGroup vgo = findViewById( R.id.wifi_area_ssid_settings );
            if(vgo!=null){
                vgo.setVisibility( visible ? VISIBLE : GONE );
            }
        }
        private void setSSIDSettingsVisible( boolean visible ) {
            ViewGroup vgo = findViewById( R.id.wifi_ssid_setting );
            if(vgo!=null){
                vgo.setVisibility( visible ? VISIBLE : GONE );
            }
        }
        /**
         * Only a non-empty stored SSID preselects yes/yes. Order matters: checking rb_wifi_yes
         * fires the Wi-Fi group listener, which resets the area to no, so rb_area_yes has to be
         * checked afterwards.
         */
        public void init( Server server ) {
            if( server == null )
                return;
            String ssid = server.getPreferredNetwork();
            if( ssid != null && !ssid.isEmpty() ) {
                RadioButton rb_has_wifi = findViewById(R.id.rb_wifi_yes);
                RadioButton rb_area = findViewById(R.id.rb_area_yes);
                if(rb_has_wifi!=null && rb_area!=null) {
                    rb_has_wifi.setChecked(true);
                    rb_area.setChecked(true);
                    setSelectedWifi(ssid);
                }
            }
        }
        /**
         * Returns the picked SSID only when both answers are yes and a network was picked; every
         * other case yields "", which saveServer stores as the preferred network.
         */
        public String getSSID() {
            RadioButton rbWifiYes = findViewById(R.id.rb_wifi_yes);
            RadioButton rbAreaYes = findViewById(R.id.rb_area_yes);
            if( rbAreaYes!=null && rbAreaYes.isChecked() && rbWifiYes.isChecked()) {
                if(mSSID!=null) {
                    return mSSID;
                }
            }
            return "";
        }

        /**
         * Valid unless both answers are yes with no SSID picked: Wi-Fi yes and area no is valid,
         * while yes/yes stays invalid until the picker returns a network. Returns false if either
         * group is missing from the layout.
         */
        @Override
        public boolean isValid() {
            boolean isValid = false;
            RadioGroup rgWifi = findViewById(R.id.rg_has_wifi);
            RadioGroup rgArea = findViewById(R.id.rg_area);
            if(rgWifi!=null && rgArea!=null) {
                boolean isWifiChecked = rgWifi.getCheckedRadioButtonId() == R.id.rb_wifi_yes;
                boolean isAreaChecked = rgArea.getCheckedRadioButtonId() == R.id.rb_area_yes;
                if(!isWifiChecked || !isAreaChecked) {
                    isValid = true;
                }
                else if(isWifiChecked && isAreaChecked) {
                    isValid = mSSID != null;
                }
            }
            return isValid;
        }

        @Override
        public void setValidStatusChangedListener(ValidStatusChangedListener listener) {
            mValidStatusChangedListener = listener;
        }
    }

    /**
     * Sub-class implementation to configure Server Done Screen
     */
    private class ConfigServerDone extends FrameLayout implements ConfigPageView {
        /**
         * Domain text to show, set by showView before the page becomes visible; null is shown as
         * empty.
         */
        private String mServerDomain = null;
        /**
         * True when the wizard started without a server; chooses between the new-server and
         * edit-server wording.
         */
        private boolean mIsNewServer = false;
        public ConfigServerDone(Context context) {
            super(context);
            createView(context);
        }

        public ConfigServerDone(Context context, AttributeSet attrs) {
            super(context, attrs);
            createView(context);
        }

        public ConfigServerDone(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            createView(context);
        }

        private void createView(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.config_server_done, this, true);
        }

        /**
         * The text is rebuilt each time the page is shown, so it reflects the domain as it was
         * when the page was last opened.
         */
        @Override
        public void setVisibility(int visibility) {
            super.setVisibility(visibility);
            if(visibility==VISIBLE) {
                TextView tv = findViewById(R.id.config_server_done_text);
                if(tv!=null) {
                    String serverDomain = "";
                    if(mServerDomain!=null)
                        serverDomain = mServerDomain;
                    String serverName = mIsNewServer?getResources().getString(R.string.done_config_text_new_server):getResources().getString(R.string.done_config_text_edit_server);

                    // done_config_text is a format string that takes the new/edit label first and
                    // the domain second; the result is parsed as HTML, so markup in the resource
                    // is rendered.
                    String text = String.format(getResources().getString(R.string.done_config_text), serverName, serverDomain);
                    tv.setText(Html.fromHtml(text));
                }
            }
        }

        /**
         * This page has no input, so its validity never changes and it keeps no listener.
         */
        @Override
        public void setValidStatusChangedListener(ValidStatusChangedListener listener) {
            // Do nothing
        }

        public void setServerDomain(String serverDomain) {
            mServerDomain = serverDomain;
        }
        public void setIsNewServer(boolean isNewServer) {
            mIsNewServer = isNewServer;
        }

        /**
         * Always valid, which keeps Next, labelled as done here, enabled on the last page.
         */
        @Override
        public boolean isValid() {
            return true;
        }
    }

}
