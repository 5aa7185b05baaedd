/*
 * Drives a tabbed log-in and sign-up screen that sends every account request to BackendManager as
 * a service intent and learns the outcome only through broadcasts. onCreate finds the views, wires
 * the listeners, picks the starting tab from the INITIAL_TAB extra, hooks up a hidden Facebook SDK
 * LoginButton and registers the inner receiver. The loggingIn and signingUp flags are shared by
 * every path. A request sets one of them, the set...ButtonState methods read them to grey out
 * buttons, and the receiver or the Facebook cancel and error callbacks clear them. Validation and
 * backend failures both end in Alert dialogs whose click listeners clear password fields and may
 * fetch an anonymous access token.
 */
package com.calrato.android.videoslideshow.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.util.TimedProgressDialog;
import com.calrato.android.videoslideshow.BackendManager;
import com.calrato.android.videoslideshow.FacebookHelper;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.VideoSlideshowApplication;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.android.videoslideshow.dialogs.Alert;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.HashMap;

/**
 * Acts as its own tab listener, create-account click listener and TextWatcher for the five sign-up
 * fields, so a single afterTextChanged re-evaluates the create-account button after any sign-up
 * edit.
 */
@SuppressLint("ParserError")
public class LogInOrSignUpActivity
extends SherlockActivity
implements ActionBar.OnNavigationListener,
           ActionBar.TabListener,
           Button.OnClickListener,
           TextWatcher {

  
    private ActionBar.Tab logInTab;
    private ActionBar.Tab signUpTab;
    /**
     * Stays false while the tabs are added in onCreate, so any onTabSelected fired by addTab is
     * ignored until the starting tab has been chosen.
     */
    private boolean tabsInitialized = false;
    private View logInView;
    private EditText logInEmailField;
    private EditText logInPasswordField;
    private Button logInButton;
    private TextView logInBadEmail;
    private EditText signUpEmailField;
    private EditText signUpPasswordField;
    private EditText confirmPasswordField;
    private EditText firstNameField;
    private EditText lastNameField;
    private View signUpView;
    private Button createAccountButton;
    private Drawable iconCheck;
    private Drawable iconExclamation;
    /**
     * True from the moment a log-in request starts until the receiver or a Facebook cancel or
     * error resets it. While it is true both log-in buttons are unclickable, which keeps a second
     * request from starting.
     */
    private boolean loggingIn = false;
    /**
     * Plays the same role as loggingIn for the sign-up side; unlike the other state fields it is
     * package-private.
     */
    boolean signingUp = false;

    /**
     * Created in onCreate before registerForBroadcasts runs, and unregistered from the application
     * context in onDestroy.
     */
    public BroadcastReceiver receiver;
    /**
     * Holds the most recent progress dialog, which the receiver dismisses on any result and onStop
     * dismisses when the screen goes away.
     */
    private TimedProgressDialog progressDialog;
    /**
     * Intent extra key whose int value is a view id, R.id.log_in_view or R.id.sign_up_view, naming
     * the tab to show first.
     */
    public static final String INITIAL_TAB = "InitialTab";

    /**
     * Dismiss handler for sign-up errors: empties both password fields and requests an anonymous
     * token if no user is stored.
     */
    public DialogInterface.OnClickListener signUpPasswordClearingListener;
    /**
     * Dismiss handler for log-in errors: empties the password and logs out of Facebook unless the
     * user chose to connect accounts.
     */
    public DialogInterface.OnClickListener logInPasswordClearingListener;
    /**
     * Handler for the "Connect Accounts" button after a failed Facebook log-in; it switches to the
     * log-in tab and arms userWantsToConnectAccounts.
     */
    public DialogInterface.OnClickListener facebookAccountConnectingListener;

    /**
     * Once true, logInUser attaches the current Facebook token to the email log-in; nothing in
     * this class sets it back to false.
     */
    private boolean userWantsToConnectAccounts = false;

    public static final int LOGIN_FOR_SIGN_UP_RESULT = 1289347;

    public static final int LOGIN_FOR_UPGRADE_SCREEN = 1289348;

    /**
     * The user never taps this button directly; onClickLogInWithFacebook calls performClick on it
     * so the SDK runs its login flow and reports back through mCallBackManager.
     */
    private LoginButton mHiddenFacebookSDKButton;
    /**
     * Must exist before onActivityResult forwards to it, which is why setupFacebookHooksForLogin
     * is called from onCreate.
     */
    private CallbackManager mCallBackManager;
    private FacebookHelper facebookHelper;
    private Button facebookLoginButton;
    private Button facebookSignUpButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        facebookHelper = new FacebookHelper(this);

        setContentView(R.layout.log_in_or_sign_up);

        logInView = findViewById(R.id.log_in_view);
        signUpView = findViewById(R.id.sign_up_view);
        
        facebookLoginButton = (Button) findViewById(R.id.log_in_with_facebook_button);        
        logInEmailField = (EditText) findViewById(R.id.logInEmailField);
        logInButton = (Button) findViewById(R.id.logInButton);
        logInPasswordField = (EditText) findViewById(R.id.logInPasswordField);
        // Password input types draw in a monospace face by default; setting Typeface.DEFAULT makes
        // the password fields match the email field.
        logInPasswordField.setTypeface(Typeface.DEFAULT);
        
        logInBadEmail = (TextView) findViewById(R.id.logInBadEmail);
        iconCheck = getResources().getDrawable(R.drawable.icon_check);
        iconExclamation = getResources().getDrawable(R.drawable.icon_exclamation);
        
        facebookSignUpButton = (Button) findViewById(R.id.sign_up_with_facebook_button);
        firstNameField = (EditText) findViewById(R.id.firstNameField);
        // Explicit next-focus ids chain first name to last name and email to password to
        // confirmation, so the keyboard's next action walks the form in order.
        firstNameField.setNextFocusDownId(R.id.lastNameField);
        lastNameField = (EditText) findViewById(R.id.lastNameField);
        signUpEmailField = (EditText) findViewById(R.id.signUpEmailField);
        signUpEmailField.setNextFocusDownId(R.id.signUpPasswordField);
        createAccountButton = (Button) findViewById(R.id.createAccountButton);
        signUpPasswordField = (EditText) findViewById(R.id.signUpPasswordField);
        signUpPasswordField.setNextFocusDownId(R.id.confirmPasswordField);
        confirmPasswordField = (EditText) findViewById(R.id.confirmPasswordField);
        signUpPasswordField.setTypeface(Typeface.DEFAULT);
        confirmPasswordField.setTypeface(Typeface.DEFAULT);

        // Listeners are added only after every field has been found, and the four button-state
        // calls come after that, because those calls read the fields' text.
        this.addListeners();

        this.setLogInButtonState();
        this.setFacebookLogInButtonState();
        this.setCreateAccountButtonState();
        this.setFacebookSignUpButtonState();

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Tabs are added only when the bar has none. Both addTab calls run while tabsInitialized
        // is false, so the selection callbacks they trigger change no visibility.
        if (actionBar.getNavigationItemCount() == 0) {
            logInTab = actionBar.newTab();
            logInTab.setText(this.getResources().getString(R.string.log_in_tab_title));
            logInTab.setTabListener(this);
            actionBar.addTab(logInTab);

            signUpTab = actionBar.newTab();
            signUpTab.setText(this.getResources().getString(R.string.sign_up_tab_title));
            signUpTab.setTabListener(this);
            actionBar.addTab(signUpTab);
        }

        // Defaults to the log-in tab at index 0; an unrecognised extra value falls to the default
        // case and keeps these defaults.
        int initialTabResource = R.id.log_in_view;
        int initialTabIndex = 0;
        ActionBar.Tab initialTab = logInTab;
        ActionBar.Tab hiddenTab = signUpTab;
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // Bundle.getInt returns 0 when the key is missing, so extras without INITIAL_TAB reach
            // the default case and open the log-in tab.
            initialTabResource = bundle.getInt(INITIAL_TAB);
        }

        switch (initialTabResource) {
            case R.id.log_in_view:
                initialTabIndex = 0;
                initialTab = logInTab;
                hiddenTab = signUpTab;
                break;
            case R.id.sign_up_view:
                initialTabIndex = 1;
                initialTab = signUpTab;
                hiddenTab = logInTab;
                break;
            default:
                break;
        }
        // Set before selecting, so the onTabSelected call that follows is honoured.
        tabsInitialized = true;
        actionBar.setSelectedNavigationItem(initialTabIndex);
        // The views are hidden and shown by hand because setSelectedNavigationItem may fire no
        // selection callback, for example when index 0 is already selected. Hiding first leaves
        // exactly one view visible.
        this.onTabUnselected(hiddenTab, null);
        this.onTabSelected(initialTab, null);

        // Must run before any Facebook button can be tapped, since it creates the callback manager
        // and registers the callback on the hidden button.
        setupFacebookHooksForLogin();

        // The receiver is created before registration; registerForBroadcasts only logs a null
        // receiver and registers anyway.
        receiver = new LogInOrSignUpActivityBroadcastReceiver();
        this.registerForBroadcasts();

    }
    
    private void setupFacebookHooksForLogin() {
        // ----- Facebook Login (SignIn)
        mHiddenFacebookSDKButton = (LoginButton) findViewById(R.id.login_button);
        
        // Requests the permissions listed in FacebookHelper.loginPermissions; a missing email
        // grant shows up later as the REPORT_LOGIN_WITH_FACEBOOK_FAILURE_EMAIL_UNAUTHORIZED
        // broadcast.
        mHiddenFacebookSDKButton.setReadPermissions(FacebookHelper.loginPermissions);
        
        mCallBackManager = CallbackManager.Factory.create();
        FacebookCallback<LoginResult> fbCallback = new FacebookCallback<LoginResult>() {
            // Only the access token string leaves the SDK result and is passed to BackendManager.
            // loggingIn stays true until the receiver gets the backend's answer.
            @Override
            public void onSuccess(LoginResult loginResult) {
                String fbAccessTokenStr = loginResult.getAccessToken().getToken();
                ANLog.info("FB login success");
                loggingIn = true;
                setLogInButtonState();
                setFacebookLogInButtonState();
                progressDialog = new TimedProgressDialog().show(LogInOrSignUpActivity.this, null, "Logging you in with Facebook ID...", 60f);
                logInCalratoUserWithFacebookToken(fbAccessTokenStr);
            }

            // Clears both flags, since onClickLogInWithFacebook may have set either one, and
            // refreshes the log-in and create-account buttons without showing a dialog.
            @Override
            public void onCancel() {
                ANLog.info("Facebook login cancelled");
                loggingIn = false;
                signingUp = false;
                setLogInButtonState();
                setFacebookLogInButtonState();
                setCreateAccountButtonState();
            }

            // Logs the exception text when there is one, resets the flags as onCancel does, then
            // tells the user to retry.
            @Override
            public void onError(FacebookException exception) {
                if ((exception != null) && (exception.toString() != null)) {
                    ANLog.info(exception.toString());
                }
                loggingIn = false;
                signingUp = false;
                setLogInButtonState();
                setFacebookLogInButtonState();
                setCreateAccountButtonState();
                Alert.alert(LogInOrSignUpActivity.this, "Unable to Log In With Facebook", "Please try again.");
            }
        };
        // Ties the callback to the manager; results reach it only through the forwarding in
        // onActivityResult.
        mHiddenFacebookSDKButton.registerCallback(mCallBackManager, fbCallback);
    }
    
    /* addListeners()
     * 
     * Adds OnChange and OnClick listeners to the corresponding views
     * 
     */
    private void addListeners() {
        // Shared by both log-in fields, so any edit re-runs setLogInButtonState, which checks the
        // email pattern and a non-blank password.
        TextWatcher loginFieldTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                setLogInButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        };

        logInEmailField.addTextChangedListener(loginFieldTextWatcher);

        logInEmailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                // Validation runs only when focus leaves the field, so the icon and the bad-email
                // message do not change while the user types.
                if (!hasFocus) {
                    // Add icon and position to EditText
                    int iconSize = (int) Math.floor(logInEmailField.getTextSize());
                    // A match puts the check icon at the end of the field and hides the error
                    // text. Anything else, including empty text, shows the exclamation icon and
                    // the message.
                    if(Patterns.EMAIL_ADDRESS.matcher(((TextView) view).getText().toString()).matches()) {
                        iconCheck.setBounds(0, 0, iconSize, iconSize); 
                        logInEmailField.setCompoundDrawables(null, null, iconCheck, null);
                        logInBadEmail.setVisibility(View.GONE);
                    }
                    else {
                        iconExclamation.setBounds(0, 0, iconSize, iconSize); 
                        logInEmailField.setCompoundDrawables(null, null, iconExclamation, null);
                        logInBadEmail.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        logInPasswordField.addTextChangedListener(loginFieldTextWatcher);

        logInPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(
                    TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts either the soft keyboard's Done action or a hardware Enter key-down; an
                // Enter key-up and other actions fall through unhandled.
                if ((actionId == EditorInfo.IME_ACTION_DONE) 
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Submits only when the form is valid, but reports the event as handled either
                    // way, so the keyboard's default handling of Done is skipped even for invalid
                    // input.
                    if (isValidForLogIn()) {
                        onClickLogIn(logInButton);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // While the field has focus the hint states the length rule, and it goes back to a plain
        // label when focus leaves.
        signUpPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    signUpPasswordField.setHint("Minimum of 6 characters");
                }
                else {
                    signUpPasswordField.setHint("Password");
                }
            }
        });

        // These five fields share the activity's own TextWatcher, so the create-account button
        // follows all of them.
        firstNameField.addTextChangedListener(this);

        lastNameField.addTextChangedListener(this);

        signUpEmailField.addTextChangedListener(this);

        signUpPasswordField.addTextChangedListener(this);

        confirmPasswordField.addTextChangedListener(this);

        createAccountButton.setOnClickListener(this);

        signUpPasswordClearingListener = new DialogInterface.OnClickListener( ) {
            public void onClick(DialogInterface dialog, int which) {
                signUpPasswordField.setText("");
                confirmPasswordField.setText("");
                // Runs when the dialog is dismissed, so a failed sign-up with no stored user
                // leaves a fresh anonymous token request behind.
                resetAnonymousAccessTokenIfNecessary();
            }
        };

        logInPasswordClearingListener = new DialogInterface.OnClickListener( ) {
            public void onClick(DialogInterface dialog, int which) {
                logInPasswordField.setText("");
                // Keeps the Facebook session alive while accounts are being connected, because
                // logInUser still needs its token.
                if (!userWantsToConnectAccounts) {
                    FacebookHelper.logoutFacebook();
                }
            }
        };

        facebookAccountConnectingListener = new DialogInterface.OnClickListener( ) {
            public void onClick(DialogInterface dialog, int which) {
                logInPasswordField.setText("");
                resetAnonymousAccessTokenIfNecessary();
                userWantsToConnectAccounts = true;
                // Switches the bar's selection and also the visible views, mirroring the manual
                // tab setup in onCreate.
                getSupportActionBar().setSelectedNavigationItem(0);
                onTabUnselected(signUpTab, null);
                onTabSelected(logInTab, null);
            }
        };

        // Same Done and Enter handling as the log-in password field, but it runs isValidForSignUp,
        // which shows its own alert when the form fails.
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(
                    TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if ((actionId == EditorInfo.IME_ACTION_DONE) 
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (isValidForSignUp()) {
                        // onClick compares by identity, so passing createAccountButton is what
                        // makes it start account creation.
                        onClick(createAccountButton);
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    /* 
     * Implement TextWatcher
     */
    public void afterTextChanged(Editable e) {
        // Runs after every edit of any sign-up field and only toggles the button; no alerts appear
        // while the user types.
        this.setCreateAccountButtonState();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /* registerForBroadcasts() 
     * 
     * Registers this activity for notifications from the BackendManager
     */
    public void registerForBroadcasts() {
        if(this.receiver == null) {
            ANLog.err("receiver is null");
        }
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_SUCCESS");
        filters.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE");
        filters.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE_NO_INTERNET_CONNECTION");
        filters.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE_BAD_ACCESS_TOKEN");
        filters.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE_SERVICE_UNAVAILABLE");
        filters.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE_UNAUTHORIZED");
        filters.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_WITH_FACEBOOK_FAILURE_UNAUTHORIZED");
        filters.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_WITH_FACEBOOK_FAILURE_EMAIL_UNAUTHORIZED");
        filters.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_WITH_FACEBOOK_FAILURE_BAD_REQUEST");
        filters.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_ANONYMOUS_ACCESS_TOKEN_SERVICE_UNAVAILABLE");
        filters.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_REGISTRATION_FAILURE");
        filters.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_REGISTRATION_FAILURE_NO_INTERNET_CONNECTION");

        // Registered on the application context, so onDestroy must unregister from that same
        // context. The permission argument limits delivery to senders holding
        // VideoSlideshowApplication.BROADCAST_PERMISSION.
        this.getApplicationContext().registerReceiver(this.receiver, filters, VideoSlideshowApplication.BROADCAST_PERMISSION, null);
    }

    /* 
     * Overrides the configurationChanged event handler
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*
     * Unregister the broadcast receiver when tearing down this activity
     */
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the exception is swallowed so teardown always reaches super.onDestroy.
        try {
            this.getApplicationContext().unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException e) { }

        super.onDestroy();
    }

    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        super.onResume();

        // Reports each resume of this screen to the Tracker.
        Tracker.getInstance().trackActivity(this);
    }

    public void onStop() {
        // Dismisses any open progress dialog when the activity is no longer visible.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        super.onStop();
    }

    /* setLogInButtonState
     *
     * sets the log in button state
     */
    private void setLogInButtonState() {
        // The button is clickable and black only when the email matches the pattern, the password
        // is not blank and no log-in is running; otherwise it is unclickable and grey.
        if (this.isValidForLogIn() && !loggingIn) {
            this.logInButton.setClickable(true);
            this.logInButton.setTextColor(Color.BLACK);
        }
        else {
            this.logInButton.setClickable(false);
            this.logInButton.setTextColor(Color.GRAY);
        }
    }

    /* setFacebookLogInButtonState
     *
     * sets the Facebook log in button state
     */
    private void setFacebookLogInButtonState() {
        // Depends on loggingIn alone; signingUp is not consulted here.
        if (!loggingIn) {
            this.facebookLoginButton.setClickable(true);
        }
        else {
            this.facebookLoginButton.setClickable(false);
        }
    }
    
    /* setFacebookSignUpButtonState
     *
     * sets the Facebook sign up button state
     */
    private void setFacebookSignUpButtonState() {
        if (!signingUp) {
            this.facebookSignUpButton.setClickable(true);
        }
        else {
            this.facebookSignUpButton.setClickable(false);
        }
    }

    /* setCreateAccountButtonState
     * 
     * sets create account button state
     */
    private void setCreateAccountButtonState() {
        // Uses the filled-in check rather than full validation, so a short or mismatched password
        // still enables the button and is caught on click by isValidForSignUp.
        if (this.signUpFieldsAreFilledIn() && !signingUp) {
            this.createAccountButton.setClickable(true);
            this.createAccountButton.setTextColor(Color.BLACK);
        }
        else {
            this.createAccountButton.setClickable(false);
            this.createAccountButton.setTextColor(Color.GRAY);
        }
    }

    /*
     * Implement the Button.OnClickListener interface
     */
    public void onClick(View view) {
        // Identity check; any other view passed to this listener is ignored.
        if (view == createAccountButton) {
            this.startAccountCreation();
        }
    }

    /* startAccountCreation() 
     *
     * checks if the register fields are valid, calls onOkClick() if so
     */
    private void startAccountCreation() {
        // Each value is trimmed and written back so the fields show exactly what will be validated
        // and sent; a first name of "  Ann " becomes "Ann".
        String firstName        = this.firstNameField.getText().toString().trim();
        this.firstNameField.setText(firstName);
        String lastName         = this.lastNameField.getText().toString().trim();
        this.lastNameField.setText(lastName);
        String emailAddress     = this.signUpEmailField.getText().toString().trim();
        this.signUpEmailField.setText(emailAddress);
        String password         = this.signUpPasswordField.getText().toString().trim();
        this.signUpPasswordField.setText(password);
        String confirmPassword  = this.confirmPasswordField.getText().toString().trim();
        this.confirmPasswordField.setText(confirmPassword);

        // Hides the soft keyboard before any alert or progress dialog appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // On failure isValidForSignUp has already shown its alert, so nothing else happens here
        // and the flags stay as they were.
        if(this.isValidForSignUp()) {
            Tracker.getInstance().trackEvent("login_and_register", "signup_clicked", "button");
            HashMap<String, String> signupValues = new HashMap<String, String>(2);
            signupValues.put("firstName", firstName);
            signupValues.put("lastName", lastName);
            signupValues.put("email", emailAddress);
            signupValues.put("password", password);
            signupValues.put("confirmPassword", confirmPassword);

            // Both the broadcast receiver and this method run on the main thread, so the flags
            // below are set before any registration result can clear them.
            this.onOkClick(signupValues);

            signingUp = true;
            setCreateAccountButtonState();
            setFacebookSignUpButtonState();
            progressDialog = new TimedProgressDialog().show(LogInOrSignUpActivity.this, null, "Creating your account...", 60f);
        }
    }

    // Called when action is okayed
    public void onOkClick(HashMap<String, String> dialogInput) {
        // Copies the map's values into service extras under the same keys; a key missing from the
        // map yields a null extra.
        Intent intent = new Intent(this, BackendManager.class);
        intent.putExtra("firstName", dialogInput.get("firstName"));
        intent.putExtra("lastName", dialogInput.get("lastName"));
        intent.putExtra("email", dialogInput.get("email"));
        intent.putExtra("password", dialogInput.get("password"));
        intent.putExtra("confirmPassword", dialogInput.get("confirmPassword"));
        // The action string selects BackendManager's registration work; the outcome comes back as
        // a REPORT_REGISTRATION_* broadcast.
        intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_REGISTER_USER");
        this.startService(intent);
    }

    // called when action is canceled
    public void onCancelClick() { }

    /* isValidForLogIn()
     *
     * the login fields are valid
     */
    private boolean isValidForLogIn() {
        // The email must match Patterns.EMAIL_ADDRESS untrimmed, so a trailing space fails here
        // even though onClickLogIn would trim it. The password needs only one non-blank character.
        return 
            Patterns.EMAIL_ADDRESS.matcher(this.logInEmailField.getText().toString()).matches() &&
                this.logInPasswordField.getText().toString().trim().length() > 0;
    }

    /* onClickLogIn()
     * 
     * handles clicks for buttons in the Log In view
     */    
    public void onClickLogIn(View view) {
        // Only the log-in button starts a request; the editor-action path passes that button to
        // get here.
        if (view == logInButton) {
            String emailAddress = this.logInEmailField.getText().toString().trim();
            this.logInEmailField.setText(emailAddress);
            String password     = this.logInPasswordField.getText().toString().trim();
            this.logInPasswordField.setText(password);

            // Starts the Tracker on demand before recording the event.
            if (!Tracker.isStarted()) {
                Tracker.getInstance().start(this);
            }
            Tracker.getInstance().trackEvent("login_and_register", "logged_in_calrato", "button");
            // The request goes out first; the flags and the progress dialog are set on this thread
            // before any broadcast can be handled.
            logInUser(emailAddress, password);
            loggingIn = true;
            setLogInButtonState();
            setFacebookLogInButtonState();
            progressDialog = new TimedProgressDialog().show(LogInOrSignUpActivity.this, null, "Logging you in...", 60f);
        }
    }

    /* logInUser
     * 
     * asks the BackendManager via an intent to log in with the
     * user-specified email address and password
     */
    private void logInUser(String email, String password) {
        Intent intent = new Intent(this, BackendManager.class);
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        // When accounts are being connected, the Facebook token is sent along with the email
        // log-in.
        if (userWantsToConnectAccounts) {
            intent.putExtra("facebookTokenToConnectAccounts", FacebookHelper.getFacebookToken());
        }
        intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_LOGIN_USER");
        this.startService(intent);
    }
    
    /**
     * Sends the SDK token to BackendManager; failures come back as REPORT_LOGIN_WITH_FACEBOOK_*
     * broadcasts.
     */
    private void logInCalratoUserWithFacebookToken(String facebookToken) {
        Intent intent = new Intent(this, BackendManager.class);
        intent.putExtra("facebookToken", facebookToken);
        intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_LOGIN_USER_WITH_FACEBOOK");
        this.startService(intent);
    }

    /* emailIsValid() 
     * 
     * is the email field valid?
     */ 
    private boolean emailIsValid() {
        // The match is untrimmed, so surrounding spaces make the address invalid until
        // startAccountCreation trims them.
        return Patterns.EMAIL_ADDRESS.matcher(this.signUpEmailField.getText().toString()).matches();
    }

    /* signUpFieldsAreFilledIn
     * 
     * signup fields have at least been filled in
     */
    private boolean signUpFieldsAreFilledIn() {
        // All five fields must be non-blank after trimming and the email must match; a field
        // holding "   " counts as empty.
        return 
            this.firstNameField.getText().toString().trim().length() > 0 &&
                this.lastNameField.getText().toString().trim().length() > 0 &&
                this.emailIsValid() &&
                this.signUpPasswordField.getText().toString().trim().length() > 0 &&
                this.confirmPasswordField.getText().toString().trim().length() > 0;
    }

    /* isValidForSignUp()
     * 
     * signup fields make sense?
     */
    private boolean isValidForSignUp() {
        // Checks run in order and the first failure wins; that failure also decides whether the
        // password fields are cleared when its alert is dismissed.
        boolean clearPasswordFieldsOnError = true;
        String badTitle = null;
        String badMessage = null;

        // An invalid email is reported before missing fields, and signUpFieldsAreFilledIn also
        // requires a valid email, so the missing-field branch fires only with a good address.
        if(!this.emailIsValid()) {
            badTitle = "Invalid Email Address";
            badMessage = "Please check the email address field.";
        }
        else if(!this.signUpFieldsAreFilledIn()) {
            badTitle = "Something's Missing";
            badMessage = "Please fill in all the fields to sign up.";
        }
        else if(this.signUpPasswordField.getText().toString().trim().length() < 6 || this.signUpPasswordField.getText().toString().trim().length() < 6) {
            badTitle = "Password Is Too Short";
            badMessage = "The password must have at least 6 characters.";
            clearPasswordFieldsOnError = false;
        }
        else if(!this.signUpPasswordField.getText().toString().trim().equals(this.confirmPasswordField.getText().toString().trim())) {
            badTitle = "Passwords Don't Match";
            badMessage = "Please correct text in the password fields.";
            clearPasswordFieldsOnError = false;
        }
        else if(!Patterns.EMAIL_ADDRESS.matcher(this.signUpEmailField.getText().toString()).matches()) {
            badTitle = "Invalid Email Address";
            badMessage = "Please check the email field and enter a valid email address.";
        }

        // Alerts are shown as a side effect, so any caller of this method may open a dialog. Email
        // and missing-field errors clear the passwords on dismissal; length and mismatch errors
        // keep them.
        if(badMessage != null) {
            if (clearPasswordFieldsOnError) {
                Alert.alert(this, badTitle, badMessage, signUpPasswordClearingListener);
            } else {
                Alert.alert(this, badTitle, badMessage);
            }
            return false;
        }
        else {
            return true;
        }
    }

    /* Implement the method required by ActionBar.OnNavigationListener */
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // The bar uses tabs mode, so list navigation never selects anything here.
        return false;
    }

    /*
     * ActionBar: onTabSelected
     * 
     */
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Ignored until onCreate has chosen the starting tab; the tab is compared with equals
        // against the two stored tabs.
        if (tabsInitialized) {
            if (tab.equals(logInTab)) {
                this.logInView.setVisibility(View.VISIBLE);
                Tracker.getInstance().trackEvent("login_and_register", "log_in_selected", "tab");
            } else if (tab.equals(signUpTab)) {
                this.signUpView.setVisibility(View.VISIBLE);
                Tracker.getInstance().trackEvent("login_and_register", "sign_up_selected", "tab");
            }
        }
    }

    /*
     * ActionBar: onTabUnselected
     * 
     */
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Has no tabsInitialized guard, so hiding a view works even during setup.
        if (tab.equals(logInTab)) {
            this.logInView.setVisibility(View.GONE);            
        } else if (tab.equals(signUpTab)) {
            this.signUpView.setVisibility(View.GONE);            
        }

    }

    /*
     * ActionBar: onTabReselected
     * 
     */
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Reselecting a tab only logs its title.
        ANLog.info(tab.getText() + " reselected");
    }
    
    public void onClickLogInWithFacebook(View view) {
        // Serves both Facebook buttons: the log-in one sets loggingIn and the sign-up one sets
        // signingUp. The button states are then refreshed and the hidden SDK button is clicked to
        // start the login.
        if ((view == facebookLoginButton) || (view == facebookSignUpButton)) {
            if (view == facebookLoginButton) {
                loggingIn = true;
            } else {
                signingUp = true;
            }
            setLogInButtonState();
            setCreateAccountButtonState();
            setFacebookLogInButtonState();
            Tracker.getInstance().trackEvent("login_and_register", "logged_in_facebook", "button");
            mHiddenFacebookSDKButton.performClick();
        }
    }
    
    /* facebookEmailNotAuthorized
     * 
     * helper method when facebook login fails b/c of bad email permissions
     */
    
    public void facebookEmailNotAuthorized() {
        // Uses logInPasswordClearingListener, so dismissing the alert also logs out of Facebook
        // unless accounts are being connected, which lets the user retry and grant the email
        // permission.
        Alert.alert(this, 
            "Login Unsuccessful", 
            "To log in with Facebook, Calrato needs permission to see your email address. " +
                "Go to your Facebook account > Settings > App Settings, and remove the Calrato app first. " +
                "Then try logging in again, but be sure to allow access to your email address.",
            logInPasswordClearingListener
        ); 
    }

    /* dontLogInWithFacebook
     * 
     * Offers to connect accounts after a failed Facebook Log In
     */

    public void dontLogInWithFacebook() {
        String failureTitle = "Log In With Facebook Failed";
        String bodyMessage = "Sorry, logging into Calrato with your Facebook account failed.\n\n"+
                "If you have an Calrato account with the same email address as your Facebook account, tap \"Connect Accounts\" and log into Calrato to enable the Facebook account.";
        // "OK" clears the password and logs out of Facebook; "Connect Accounts" switches to the
        // log-in tab and arms account linking.
        Alert.alertWithCustomButtons(
                this,
                failureTitle,
                bodyMessage,
                "OK",
                "Connect Accounts", 
                logInPasswordClearingListener, 
                facebookAccountConnectingListener
            );

        // The flags are reset here as well, though the receiver also resets them after calling
        // this method.
        this.loggingIn = false;
        this.setLogInButtonState();
        setFacebookLogInButtonState();
    }

    /**
     * Forwards activity results to the Facebook callback manager
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This forwarding is what lets the Facebook SDK's login screen deliver its result to
        // fbCallback.
        super.onActivityResult(requestCode, resultCode, data);
        mCallBackManager.onActivityResult(requestCode, resultCode, data);  
    }

    protected void resetAnonymousAccessTokenIfNecessary() {
        // A stored current user means no anonymous token is needed; a fresh one is requested from
        // BackendManager only when no user exists.
        User u = ORMHelper.userDao.getCurrentUser();
        if (u == null) {
            // re-fetch anonymous access token

            Intent intent = new Intent(this.getApplicationContext(), BackendManager.class);
            intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_ANONYMOUS_ACCESS_TOKEN");
            this.getApplicationContext().startService(intent);
        }
    }

    /*
     * LogInOrSignUpActivityBroadcastReceiver
     * Receives login and registration results from the backend manager.
     */
    class LogInOrSignUpActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            final String action = intent.getAction();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Success returns RESULT_OK to the caller and closes the screen; the flag reset at the
            // end still runs.
            if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_SUCCESS")) {
                invalidateOptionsMenu();
                LogInOrSignUpActivity.this.setResult(Activity.RESULT_OK);
                finish();
            }
            else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE_UNAUTHORIZED")) {
                resetAnonymousAccessTokenIfNecessary();
                Alert.alert(
                              LogInOrSignUpActivity.this,
                              "Hmm...", 
                              "Your email and password were not recognized. Please try again.",
                              logInPasswordClearingListener 
                            );
            }
            else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE_BAD_ACCESS_TOKEN")) {
                // Always requests a new anonymous token, unlike the unauthorized branch, which
                // first checks for a stored user.
                Intent fetchAnonymousTokenIntent = new Intent(LogInOrSignUpActivity.this.getApplicationContext(), BackendManager.class);
                fetchAnonymousTokenIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_ANONYMOUS_ACCESS_TOKEN");
                LogInOrSignUpActivity.this.getApplicationContext().startService(fetchAnonymousTokenIntent);
                Alert.alert(
                            LogInOrSignUpActivity.this, 
                            "Hmm...", 
                            "Your email and password were not recognized. Please try again.",
                            LogInOrSignUpActivity.this.logInPasswordClearingListener
                        );
            }
            else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_WITH_FACEBOOK_FAILURE_UNAUTHORIZED")) {
                // Logs out of Facebook first so the next attempt starts a new SDK session.
                FacebookHelper.logoutFacebook();
                resetAnonymousAccessTokenIfNecessary();
                Alert.alert(
                            LogInOrSignUpActivity.this, 
                            "Hmm...", 
                            "Your Facebook account could not be used to log into Calrato. Please try again.",
                            LogInOrSignUpActivity.this.logInPasswordClearingListener
                        );
            }
            else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_WITH_FACEBOOK_FAILURE_EMAIL_UNAUTHORIZED")) {
                LogInOrSignUpActivity.this.facebookEmailNotAuthorized();
            }
            else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE_NO_INTERNET_CONNECTION")) {
                Alert.alert(
                            LogInOrSignUpActivity.this, 
                            "Hmm...", 
                        "We were unable to log you in. Please check your Internet connection and try again.",
                        LogInOrSignUpActivity.this.logInPasswordClearingListener
                        );
            }
            else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_ANONYMOUS_ACCESS_TOKEN_SERVICE_UNAVAILABLE")) {
                Alert.alert(
                            LogInOrSignUpActivity.this, 
                            "Hmm...", 
                            "There was a problem connecting to Calrato. Please try again later.",
                            LogInOrSignUpActivity.this.logInPasswordClearingListener
                        );
            }
            else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE_SERVICE_UNAVAILABLE") || action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE")) {
                // When the alert is dismissed this activity closes and a new instance opens on the
                // log-in tab, starting over with fresh state.
                final DialogInterface.OnClickListener showLoginDialogListener = new DialogInterface.OnClickListener( ) {
                    public void onClick(DialogInterface dialog, int which) {
                        LogInOrSignUpActivity.this.finish();
                        Intent loginIntent = new Intent(); 
                        loginIntent = new Intent();             
                        loginIntent.setClass(LogInOrSignUpActivity.this, LogInOrSignUpActivity.class);
                        loginIntent.putExtra(LogInOrSignUpActivity.INITIAL_TAB, R.id.log_in_view);
                        startActivity(loginIntent);
                    }
                };

                Alert.alert(
                            LogInOrSignUpActivity.this, 
                            "Hmm...", 
                        "There was a problem logging in. Please try again later.",
                        showLoginDialogListener
                        );
            }
            else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_WITH_FACEBOOK_FAILURE_BAD_REQUEST")) {
                LogInOrSignUpActivity.this.dontLogInWithFacebook();
            }
            else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_REGISTRATION_FAILURE")) {
                // A "message" extra from BackendManager replaces the generic text when present.
                String message = "We were unable to create your account. Please try again later.";
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String backenderrormessage = extras.getString("message");
                    if (backenderrormessage != null) {
                        message = backenderrormessage;
                    }
                }
                Alert.alert(
                            LogInOrSignUpActivity.this, 
                            "Hmm...", 
                        message,
                            LogInOrSignUpActivity.this.signUpPasswordClearingListener
                        );
            }
            else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_REGISTRATION_FAILURE_NO_INTERNET_CONNECTION")) {
                Alert.alert(
                            LogInOrSignUpActivity.this, 
                            "Hmm...", 
                            "We were unable to create your account. Please check your Internet connection and try again.",
                            LogInOrSignUpActivity.this.signUpPasswordClearingListener
                        );
            }

            // Runs after every action, matched or not, so any broadcast on the registered filter
            // re-enables the buttons.
            loggingIn = false;
            setLogInButtonState();
            setFacebookLogInButtonState();
            signingUp = false;
            setCreateAccountButtonState();
            setFacebookSignUpButtonState();
        }
    }
}
