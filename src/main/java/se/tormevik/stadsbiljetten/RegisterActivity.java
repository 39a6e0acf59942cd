/*
 * Runs the registration flow as a state machine of StateHandler objects, one current at a time,
 * held in currentHandler. On the first resume it waits for or runs a database migration off the
 * main thread and then chooses the first real state from stored setup flags, credentials and the
 * start action saved in onCreate. Fragments report integer action codes. Each state either swaps
 * fragments, talks to ServerCommunicator, or hands off to openMainScreen, which finishes this
 * activity. currentState separately records the furthest state reached, and it only moves forward
 * in enum order.
 */
package se.tormevik.stadsbiljetten;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.lang.ref.WeakReference;

import se.tormevik.stadsbiljetten.bimguide.BimGuideHelper;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.database.DatabaseAdapter;
import se.tormevik.stadsbiljetten.database.DatabaseHelper;
import se.tormevik.stadsbiljetten.fragment.AnimationFreeFragment;
import se.tormevik.stadsbiljetten.fragment.RegisterNewPhoneFragment;
import se.tormevik.stadsbiljetten.fragment.RegisterInitFragment;
import se.tormevik.stadsbiljetten.fragment.RegisterPhoneFragment;
import se.tormevik.stadsbiljetten.fragment.WebViewFragment;
import se.tormevik.stadsbiljetten.dialogs.BimDialogFragment;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.dialogs.BimErrorDialogFragment;
import se.tormevik.stadsbiljetten.migration.ApiKeyActivity;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.migration.SecurePrefs;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;

/**
 * Registration flow run as a state machine. Fragments report integer action codes through
 * onResultCode, which posts them to MessageHandler, which hands them to whichever StateHandler is
 * current when the message is delivered.
 */
public class RegisterActivity extends ApiKeyActivity implements PspViewListener {

    /**
     * Debug logging and stack traces happen only when both the debug and log flags in AppConfig
     * are set.
     */
    private static final boolean DEBUG                 = AppConfig.debug && AppConfig.logEnabled;

    /**
     * This handler is created with the activity on the main thread, so posted action codes are
     * handled on that thread's looper. It holds the activity only weakly.
     */
    private final MessageHandler handler = new MessageHandler(this);

    /**
     * Passed on as the backArrow extra when openMainScreen opens the ticket purchase screen.
     */
    boolean showBackArrow;
    /**
     * Cleared by the disable_redirect intent extra. When false, openMainScreen finishes without
     * starting the next screen, except on the new-phone-number path, which returns before the flag
     * is read.
     */
    private boolean redirectEnabled = true;

    /**
     * Looked up again after every setContentView, because each call inflates a new layout and the
     * old reference would point at a detached view.
     */
    private View progressBar = null;
    private View migrationProgressText;

    /**
     * Guards onResume so that the migration check and the initial state run only once per activity
     * instance.
     */
    private boolean initialized;

    /**
     * Forwarded unchanged as the callerId extra to the ticket purchase screen.
     */
    int callerId = -1;

    /**
     * Declaration order matters: setState only moves currentState to a value declared later in
     * this list.
     */
    protected enum State {
        INIT_STATE,
        USER_AGREEMENT_STATE,
        REGISTER_NEW_PHONE_STATE,
        ENTER_PHONE_NUMBER_STATE,
        ENTER_ACTIVATION_CODE,
        ALREADY_REGISTRED_STATE,
        FINISH_STATE,
        MIGRATION_STATE
    }

    /**
     * Tracks the furthest state reached. This is separate from currentHandler, which is the
     * handler that actually receives action codes.
     */
    private State currentState = State.INIT_STATE;

    private StateHandler migrationState           = new MigrationState(State.MIGRATION_STATE);
    private StateHandler initState                = new InitState(State.INIT_STATE);
    private UserAgreementState userAgreementState = new UserAgreementState(State.USER_AGREEMENT_STATE);
    private StateHandler alreadyRegisteredState   = new AlreadyRegisteredState(State.ALREADY_REGISTRED_STATE);
    private StateHandler registerNewPhoneState    = new RegisterNewPhoneState(State.REGISTER_NEW_PHONE_STATE);
    private StateHandler enterPhoneNumberState    = new EnterPhoneNumberState(State.ENTER_PHONE_NUMBER_STATE);
    /**
     * Null until onCreate sets migrationState. onResume does nothing while it is still null.
     */
    private StateHandler currentHandler           = null;
    /**
     * Set only when the start action asks for the last accepted agreement. It puts
     * UserAgreementState into display mode, which shows that stored version without a server call.
     */
    private boolean showingAgreement;

    private void exitScreen(){
        super.onBackPressed();
    }

    /**
     * Disables the up arrow and clears the icon on every call, so each state shows only its title.
     */
    private void setActionBarTitle(String title) {
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(title);
            ab.setIcon(null);
        }
    }

    /**
     * Each subclass ties one State value to what happens on entry and on incoming action codes.
     * The default onAction ignores every code.
     */
    public abstract class StateHandler {
        State state;

        public StateHandler(State state){
            this.state = state;
        }

        public abstract void onEnter();

        public void onAction(int action){
        }

        public State getState() {
            return state;
        }
    }


    /**
     * Uses the error's key and value as the dialog's title and text. Both buttons only dismiss it.
     */
    private void showErrorDialog(KeyValueHolder error) {
        final BimErrorDialogFragment dialog =
                BimErrorDialogFragment.newInstance(error.getKey(),
                        error.getValue(),
                        R.string.dialog_default_ok,
                        0);
        dialog.setListener(new BimDialogListener() {
            @Override
            public void onPositive() {
                dialog.dismiss();
            }

            @Override
            public void onNegative() {
                dialog.dismiss();
            }

            @Override
            public void onDismiss() {}
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Persisted in PreferenceStore rather than a field; handleInitialState and openMainScreen read
     * it back from there.
     */
    private void setStartAction(String action){
        PreferenceStore.setRegisterActivityStartAction(this, action);
    }

    private AnimationFreeFragment currentFragment;

    /**
     * A back stack entry is added only when the fromSettings extra is absent or false.
     */
    private void showWebViewFragment(String agreementUrl){
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        
        ft.replace(R.id.register_activity_bim_fragment_content, currentFragment = WebViewFragment.newInstance(agreementUrl, !showingAgreement), "TicketPurchaseWebViewFragment");
        if(!getIntent().getBooleanExtra("fromSettings", false)){
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Shown in its own activity because this one exits right after loadLibs fails.
     */
    private void showReinstallDialog(){
        final Intent dialogIntent = new Intent(this, BimGlobalDialogActivity.class);

        dialogIntent.setAction("BimGlobalDialogActivity.ACTION_SHOW_DIALOG");
        dialogIntent.putExtra("title", getString(R.string.error_dialog_reinstall_title));
        dialogIntent.putExtra("message", getString(R.string.error_dialog_reinstall_body));

        startActivity(dialogIntent);
    }

    /**
     * Runs the migration on a background thread with the progress views shown. onPostExecute runs
     * on the main thread, so handleInitialState can change fragments there.
     */
    private void migrateDatabaseAsync() {
        showProgress();
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                if(DEBUG) Log.d("Bim","starting migrateDatabase in DatabaseHelper from RegisterActivity");
                DatabaseHelper.migrate(getApplicationContext());
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                hideProgress();

                if(DEBUG) Log.d("Bim","finished migrateDatabase in DatabaseHelper from RegisterActivity");
                handleInitialState();
            }
        }.execute();
    }

    /**
     * Used when a migration is already in progress: a background thread blocks until it ends, then
     * the flow continues exactly as in migrateDatabaseAsync.
     */
    private void waitForMigration() {
        showProgress();
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {

                if(DEBUG) Log.d("Bim","Waiting for already ongoing migrateDatabase in DatabaseHelper from RegisterActivity");
                DatabaseHelper.waitForMigration();

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                hideProgress();
                if(DEBUG) Log.d("Bim","Finished waiting for already ongoing migrateDatabase in DatabaseHelper from RegisterActivity");
                handleInitialState();
            }
        }.execute();
    }

    /**
     * Example: with the setup flag set, credentials present and start action
     * show_last_accepted_user_agreement, this picks UserAgreementState in display mode. Without
     * credentials the start action is ignored and EnterPhoneNumberState is picked.
     */
    private void handleInitialState() {

        if(DEBUG) Log.d("Bim","Handling initial state");

        final String action = PreferenceStore.getRegisterActivityStartAction(this);

        boolean setupDone = isInitialized();

        if (!setupDone) {
            // Stores 99999 encrypted under the last synch duration key. This repeats on every pass
            // until the setup flag is set.
            SecurePrefs.putEncrypted(this, R.string.pref_key_last_synch_duration_key, String.valueOf(99999));

            setActionBarTitle(getString(R.string.register_screen_actionbar_register_title_str));
            setState(initState);
        } else {
            final boolean hasCredentials = hasCredentials();
            if(!hasCredentials) {
                setState(enterPhoneNumberState);
            }
            else if(!TextUtils.isEmpty(action) && action.equals("se.tormevik.stadsbiljetten.register_new_phonenumber")) {
                setState(registerNewPhoneState);
            }
            else if (!TextUtils.isEmpty(action) && action.equals("se.tormevik.stadsbiljetten.show_last_accepted_user_agreement")){
                showingAgreement = true;
                setState(userAgreementState);
            }else {
                setState(alreadyRegisteredState);
            }
        }
    }

    /**
     * Both progress helpers rely on onCreate having bound migrationProgressText. They are only
     * reached through the migration paths that onResume starts after onCreate.
     */
    private void hideProgress() {
        migrationProgressText.setVisibility(View.GONE);
        setProgressVisible(false);
    }

    private void showProgress() {
        migrationProgressText.setVisibility(View.VISIBLE);
        setProgressVisible(true);
    }

    /**
     * First-run screen. Code 16 leaves the activity, code 17 asks the user about the agreement,
     * and other codes are ignored.
     */
    public class InitState extends StateHandler{

        public InitState(State state) {
            super(state);
        }

        @Override
        public void onEnter() {
            showInitFragment();
        }

        @Override
        public void onAction(int action) {
            if(16 == action || currentHandler == null){
                exitScreen();
            }
            else if(17 == action){
                showUserAgreementDialog();
            }
        }
    }

    public class UserAgreementState extends StateHandler{

        /**
         * Set by showUserAgreementDialog before this state is entered. When true, a newer
         * agreement version is marked accepted without showing its page.
         */
        private boolean agreed;

        public UserAgreementState(State state) {
            super(state);
        }

        @Override
        public void onEnter() {

            // Progress is shown before either branch and hidden again on every outcome except
            // onCancel.
            setProgressVisible(true);

            final String appId = PreferenceStore.getAppId(RegisterActivity.this);
            final String guid = PreferenceStore.getGuid(RegisterActivity.this);

            // Display mode shows the stored accepted version without asking the server or changing
            // any stored flag.
            if(showingAgreement){
                final int lastAcceptedAgreement = PreferenceStore.getUserAgreementAcceptedVersion(getApplicationContext());
                setActionBarTitle(getString(R.string.register_screen_user_agreement_actionbar_title_str));
                String agreementUrl = ServerCommunicator.getInstance().getAgreementUrl(lastAcceptedAgreement);
                showWebViewFragment(agreementUrl);
                setProgressVisible(false);
            }else {
                ServerCommunicator.getInstance().requestUserAuth(appId, guid, new ResponseListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(KeyValueHolder result) {
                        try {
                            setProgressVisible(false);
                            showErrorDialog(result);
                            // After the error dialog is shown, the flow returns to the init
                            // screen.
                            setState(initState);
                        } catch (Exception e) {
                            if (DEBUG) e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(Object result, Object extra) {
                        try {
                            // A result that is not an Integer throws here and is caught below.
                            int newAgreementVersion = (Integer) result;

                            setProgressVisible(false);

                            // Example: accepted flag set with version 3 and the server reports 3,
                            // so the flow goes straight to phone entry. If the server reports 4,
                            // it stores 4, clears the accepted flag, then shows page 4 unless the
                            // user agreed in the dialog.
                            if (PreferenceStore.isUserAgreementAccepted(RegisterActivity.this) &&
                                    newAgreementVersion <= PreferenceStore.getUserAgreementAcceptedVersion(RegisterActivity.this)) {
                                setState(enterPhoneNumberState);
                            }else {
                                setActionBarTitle(getString(R.string.register_screen_user_agreement_actionbar_title_str));

                                PreferenceStore.setUserAgreementAcceptedVersion(RegisterActivity.this, (Integer) result);
                                PreferenceStore.setUserAgreementAccepted(RegisterActivity.this, false);

                                if (!isAgreed()) {
                                    String agreementUrl = ServerCommunicator.getInstance().getAgreementUrl((Integer) result);
                                    showWebViewFragment(agreementUrl);
                                } else {
                                    PreferenceStore.setUserAgreementAccepted(RegisterActivity.this, true);
                                    setState(enterPhoneNumberState);
                                }
                            }
                        } catch (Exception e) {
                            // The exception is only printed in debug builds; the screen stays as
                            // it is.
                            if(DEBUG) e.printStackTrace();
                        }
                    }

                }, getResources().openRawResource(R.raw.keystore));
            }
        }

        @Override
        public void onAction(int action) {
            // Code 13 records acceptance. Codes 16 and 21 both leave without recording it.
            if(13 == action){
                PreferenceStore.setUserAgreementAccepted(RegisterActivity.this, true);
                setState(enterPhoneNumberState);
            }
            else if(16 == action){
                exitScreen();
            }
            else if(21 == action){
                exitScreen();
            }
        }

        public void setAgreed(boolean agreed) {
            this.agreed = agreed;
        }

        public boolean isAgreed() {
            return agreed;
        }
    }

    public class AlreadyRegisteredState extends StateHandler{
        public AlreadyRegisteredState(State state) {
            super(state);
        }

        @Override
        public void onEnter() {
            // openMainScreen finishes this activity on every path.
            openMainScreen();
        }

        @Override
        public void onAction(int action){
            if(16 == action){
                exitScreen();
            }
        }
    }

    public class RegisterNewPhoneState extends StateHandler{
        public RegisterNewPhoneState(State state) {
            super(state);
        }

        @Override
        public void onEnter() {
            // The layout is inflated again, so progressBar must be looked up again before the
            // fragment is shown.
            setContentView(R.layout.register_activity);
            setActionBarTitle(getString(R.string.register_new_phone_screen_actionbar_title_str));

            progressBar = findViewById(R.id.register_activity_progressBarLayout);
            showNewPhoneFragment();
        }

        @Override
        public void onAction(int action){
            if(16 == action){
                // RESULT_CANCELED is reported to the caller before leaving.
                setResult(RESULT_CANCELED);
                exitScreen();
            }
        }
    }



    public class EnterPhoneNumberState extends StateHandler{
        public EnterPhoneNumberState(State state) {
            super(state);
        }

        @Override
        public void onEnter() {
            // The screen shown depends on the intent's own action, not the stored start action.
            startFromAction();
        }

        @Override
        public void onAction(int action){
            if(16 == action){
                // Clearing the accepted flag means UserAgreementState will not skip the agreement
                // page on its next server check.
                PreferenceStore.setUserAgreementAccepted(RegisterActivity.this, false);
                exitScreen();
            }
            else {
                // Leaving pops back to the agreement page when it was shown; its codes are
                // handled as in the agreement state.
                userAgreementState.onAction(action);
            }
        }
    }

    private void showInitFragment() {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        
        ft.replace(R.id.register_activity_bim_fragment_content, currentFragment = RegisterInitFragment.newInstance(PreferenceStore.getApplicationLanguage(this)), "RegisterInitFragment");
        // No back stack entry is added for the init fragment, unlike the phone and agreement
        // fragments.
        ft.commit();
    }

    private void showRegisterFragment(){
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
     
        ft.replace(R.id.register_activity_bim_fragment_content, currentFragment = RegisterPhoneFragment.newInstance(PreferenceStore.getApplicationLanguage(this)), "RegisterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showNewPhoneFragment(){
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        
        ft.replace(R.id.register_activity_bim_fragment_content, currentFragment = RegisterNewPhoneFragment.newInstance(PreferenceStore.getApplicationLanguage(this)), "RegisterNewPhoneFragment");
        if(!getIntent().getBooleanExtra("fromSettings", false)){
            ft.addToBackStack(null);
        }
        ft.commit();

        // Clears the stored new phone number once the fragment transaction is committed.
        PreferenceStore.setNewRegisterPhoneNumber(this, "");
    }

    /**
     * Both answers enter UserAgreementState. Declining also calls resetUserAgreement and leaves
     * agreed false, so the page is shown unless the stored accepted version already covers the
     * server's.
     */
    private void showUserAgreementDialog() {
        final BimDialogFragment dialog =
                BimDialogFragment.newInstance(R.string.show_user_agreement_dialog_title,
                        R.string.show_user_agreement_dialog_message,
                        R.string.show_user_agreement_dialog_ok_btn,
                        R.string.show_user_agreement_dialog_negative_btn);

        dialog.setListener(new BimDialogListener() {
            @Override
            public void onPositive() {
                dialog.dismiss();
                userAgreementState.setAgreed(true);
                setState(userAgreementState);
            }

            @Override
            public void onNegative() {
                dialog.dismiss();
                userAgreementState.setAgreed(false);
                PreferenceStore.resetUserAgreement(RegisterActivity.this);
                setState(userAgreementState);
            }

            @Override
            public void onDismiss() {

            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    private boolean isInitialized() {
        // A false flag sends handleInitialState to the init screen.
        return PreferenceStore.getInitRegisterPhoneInitiated(this);
    }

    private boolean hasCredentials(){
        // Example: a confirmed registration with a non-empty app id still fails with a 5-character
        // guid, since the guid needs at least 6 characters.
        return PreferenceStore.isApplicationRegisteredAndConfirmed(this) &&
               PreferenceStore.getAppId(this).length() > 0 &&
               PreferenceStore.getGuid(this).length() > 5;
    }

    private void openMainScreen() {
        Intent open = null;
        // Branches on the stored start action, not on the intent.
        switch(PreferenceStore.getRegisterActivityStartAction(this)){

            case "se.tormevik.stadsbiljetten.register_new_phonenumber":
                // Finishes before starting the purchase screen with NEW_TASK and CLEAR_TOP and no
                // transition. It returns early, so redirectEnabled is never consulted here.
                setResult(RESULT_OK);
                open = new Intent(this, TicketPurchaseActivity.class);
                open.putExtra("registeredNewNumber", true);
                open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(open);
                overridePendingTransition(0,0);
                return;

            case "se.tormevik.stadsbiljetten.ticketarchive.START":
                open = new Intent(this, TicketArchiveActivity.class);
                open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The archive screen is opened with its own intent action and the same task flags.
                open.setAction("se.cytatia.intent.action.ticketarchive");
                break;

            case "se.tormevik.stadsbiljetten.ticketpurchase.START":
            default:
                // The purchase start action and any unknown action both open the purchase screen
                // with the back arrow and caller id extras.
                open = new Intent(this, TicketPurchaseActivity.class);
                open.putExtra("backArrow", showBackArrow);
                open.putExtra("callerId", callerId);
                break;
        }

        if(redirectEnabled)
            startActivity(open);

        // finish runs either way, so with redirect disabled the activity simply closes.
        finish();
    }

    private void startFromAction(){
        final String action = getIntent().getAction();

        // When the intent has no action, nothing is shown, because onCreate's default start action
        // is kept only in preferences.
        if(action != null) {
            if(action.equals("se.tormevik.stadsbiljetten.register_new_phonenumber")){
                setContentView(R.layout.register_activity);
                setActionBarTitle(getString(R.string.register_new_phone_screen_actionbar_title_str));
                progressBar = findViewById(R.id.register_activity_progressBarLayout);
                showNewPhoneFragment();
            }else {
                try {
                    boolean hasCredentials = hasCredentials();

                    if (hasCredentials) {
                        openMainScreen();
                    } else {
                        setContentView(R.layout.register_activity);
                        setActionBarTitle(getString(R.string.register_screen_register_number_title_str));

                        progressBar = findViewById(R.id.register_activity_progressBarLayout);
                        showRegisterFragment();
                    }
                } catch (Exception e) {

                    // The catch path repeats the credential check but uses the register actionbar
                    // title instead of the register-number title.
                    boolean hasCredentials = hasCredentials();
                    if(hasCredentials) {
                        openMainScreen();
                    }else {
                        setContentView(R.layout.register_activity);
                        setActionBarTitle(getString(R.string.register_screen_actionbar_register_title_str));

                        progressBar = findViewById(R.id.register_activity_progressBarLayout);
                        showRegisterFragment();
                    }
                }
            }
        }
    }

    @Override
    public void refreshView() {
        // Any refresh request from a fragment ends the registration screen through openMainScreen.
        openMainScreen();
    }

    /**
     * Routes action codes from the fragments to the current state handler
     * through the message handler, unless the flow is finished.
     *
     * @param actionCode the action code to route
     */
    @Override
    public void onResultCode(int actionCode) {
        // Posting defers handling until the current main-thread work returns. The code then
        // reaches whichever handler is current at delivery. Codes are dropped when the current
        // state is FINISH_STATE.
        if(currentHandler.getState() != State.FINISH_STATE) {
            Message msg = new Message();
            msg.arg1 = actionCode;
            msg.what = MessageHandler.ON_ACTION_MESSAGE;
            handler.sendMessage(msg);
        }
    }

    /**
     * Switches to the given state handler and enters it.
     * The recorded state only moves forward in the order of the State enum,
     * so changing that order changes this behaviour.
     *
     * @param statehandler the handler to switch to
     */
    public void setState(StateHandler statehandler) {
        currentHandler = statehandler;

        // Example: onCreate enters MIGRATION_STATE (ordinal 7). A later setState with initState
        // (ordinal 0) changes currentHandler but leaves currentState at MIGRATION_STATE.
        if(currentState == null || statehandler.state.ordinal() > currentState.ordinal()){
            currentState = statehandler.state;
        }

        // onEnter runs after currentHandler is switched, so codes posted during entry go to the
        // new handler.
        currentHandler.onEnter(); //Calling current enter-method in statehandler
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // INVISIBLE keeps the bar's layout space. A null bar, before onCreate binds it, is
        // ignored.
        if(progressBar != null) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void resetToInit(){
        setState(initState);
    }

    @Override
    public void selectPage(int page) {
       // Only page 1 has an effect: it sets ENTER_ACTIVATION_CODE directly, bypassing the
       // forward-only rule in setState.
       if(page == 1){
           currentState = State.ENTER_ACTIVATION_CODE;
       }
    }

    public StateHandler getCurrentHandler() {
        return currentHandler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes only for request code 1 with result code 999. Other results go to super alone.
        if (requestCode == 1){
            if(resultCode == 999){
                finish();
            }
        }
    }

    /**
     * Statehandler methods
     */

    public class MigrationState extends StateHandler{
        public MigrationState(State state) {
            super(state);
        }

        /**
         * Used while migration is pending: entry does nothing, actions are ignored, and
         * onBackPressed does nothing while it is current.
         */
        @Override
        public void onEnter() {

        }

        @Override
        public void onAction(int action) {

        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until handleInitialState has moved past the migration state.
        if(currentHandler != migrationState) {
            setProgressVisible(false);

            if(currentFragment != null){
                // While a fragment is showing, Back becomes a request for content position 2 on it
                // instead of the default back handling.
                currentFragment.setContentPosition(2);
            }else {
                exitScreen();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without an intent action, the flow defaults to the ticket purchase start action.
        final String action = getIntent().getAction() == null ? "se.tormevik.stadsbiljetten.ticketpurchase.START" : getIntent().getAction();

        // Stored before super.onCreate, so the value is already saved when the base class runs.
        setStartAction(action);
        super.onCreate(savedInstanceState);
        // If the database libraries fail to load, the reinstall dialog opens and the screen closes
        // without further setup.
        if(!DatabaseAdapter.loadLibs(this)){
            showReinstallDialog();
            exitScreen();
            return;
        }

        AppConfig.getInstance().getTicketStore(this).refreshBootTimes();

        redirectEnabled = !getIntent().getBooleanExtra("disable_redirect", false);

        setContentView(R.layout.register_activity);

        // Entering the migration state makes currentHandler non-null, which onResume needs. It
        // also blocks Back until the initial state is handled.
        setState(migrationState);

        // Bound after setContentView because findViewById needs the inflated layout.
        progressBar = findViewById(R.id.register_activity_progressBarLayout);
        migrationProgressText = findViewById(R.id.register_activity_migration_progress_text);

        BimGuideHelper.show(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for every item, so no menu item is consumed here.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(currentHandler != null){
            // First resume only: wait for a running migration, start one if needed, or go straight
            // to handleInitialState.
            if(!initialized) {
                initialized = true;

                if(DatabaseHelper.isMigrating()) {
                    setActionBarTitle(getString(R.string.register_activity_migrating_database_title));
                    waitForMigration();
                }
                else if(DatabaseHelper.needsMigration(getApplicationContext())){
                    setActionBarTitle(getString(R.string.register_activity_migrating_database_title));
                    migrateDatabaseAsync();
                }else {
                    if(DEBUG) Log.d("Bim","not migrating database in onResume so handling initial state");
                    handleInitialState();
                }
            }
        }
    }


    /**
     * Handler to route messages from fragments to Activity
     */

    private static class MessageHandler extends Handler {
        /**
         * Message code for routed fragment actions; arg1 carries the action code.
         */
        public static final int ON_ACTION_MESSAGE = 0x0101;

        /**
         * A weak reference lets the activity be collected while messages are still queued. Such
         * messages are then dropped.
         */
        private final WeakReference<RegisterActivity> activityRef;

        public MessageHandler(RegisterActivity activity) {
            activityRef = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case ON_ACTION_MESSAGE:
                        // Reads currentHandler at delivery time, not when the code was posted.
                        activity.currentHandler.onAction(msg.arg1);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }
}
