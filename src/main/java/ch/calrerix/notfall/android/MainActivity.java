/*
 * Hosts the app's single screen. It holds a main container for menus, content, settings and
 * mailbox, an emergency bar, and popups stacked in a separate container. Action URIs from menu
 * items, dialogs, fragments and incoming intents are routed through handleActionUrl, which picks a
 * handler by URI kind; handlers swap fragments on the back stack, dial numbers, send alarms or
 * update preferences. Deep-link intents may carry a login token or a master host; onNewIntent and
 * onStart both inspect them and start a config refresh through ConfigUpdateService. While the
 * activity is resumed, local broadcast receivers pass config, resource and message events on to
 * fragments, and a location provider supplies position data for alarms and call logs.
 */
package ch.calrerix.notfall.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import ch.calrerix.notfall.android.auth.AuthenticationContext;
import ch.calrerix.notfall.android.config.Action;
import ch.calrerix.notfall.android.config.Button;
import ch.calrerix.notfall.android.config.ColorScheme;
import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.ConfigUpdateReceiver;
import ch.calrerix.notfall.android.config.ConfigUpdateService;
import ch.calrerix.notfall.android.config.Entry;
import ch.calrerix.notfall.android.config.FileResourceManager;
import ch.calrerix.notfall.android.config.Menu;
import ch.calrerix.notfall.android.config.MenuItem;
import ch.calrerix.notfall.android.config.MenuLayout;
import ch.calrerix.notfall.android.config.NotfallConfig;
import ch.calrerix.notfall.android.config.OrgUnit;
import ch.calrerix.notfall.android.config.Register;
import ch.calrerix.notfall.android.config.ResourceDownloadReceiver;
import ch.calrerix.notfall.android.config.Team;
import ch.calrerix.notfall.android.location.SimpleLocationProvider;
import ch.calrerix.notfall.android.messaging.MailboxService;
import ch.calrerix.notfall.android.ui.AlertDialogUtil;
import ch.calrerix.notfall.android.ui.ColorSchemeApplier;
import ch.calrerix.notfall.android.ui.ToastHelper;
import ch.calrerix.notfall.android.util.CallHelper;
import ch.calrerix.notfall.android.util.PreferenceHelper;
import ch.calrerix.notfall.android.util.RegistrationQuestionStatus;
import ch.calrerix.notfall.android.util.UriHelper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.inject.Inject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

/**
 * RoboGuice inflates activity_main as the content view. The class implements the listener
 * interfaces of its fragments and dialogs, so those call back into the handlers below instead of
 * navigating themselves. The layout supplies the container ids looked up throughout:
 * fragment_container, emergency_bar_container, emergency_container and header_bar_container.
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends RoboFragmentActivity implements
        EmergencyCallFragment.EmergencyCallFragmentListener,
        CrisisResponseTeamFragment.CrisisResponseTeamFragmentListener,
        NavigationRootFragment.MainMenuFragmentListener,
        NavigationFragment.NavigationFragmentListener,
        NavigationBoxFragment.NavigationBoxFragmentListener,
        SelectOrgUnitDialogFragment.SelectOrgUnitDialogFragmentListener,
        SelectCrisisResponseTeamDialogFragment.SelectCrisisResponseTeamDialogFragmentListener,
        ActionUrlHandler, HeaderBarFragment.HeaderBarListener, UserInformationFragment.UserInformationListener,
        ConfigChangeNotifier, EmergencyBarFragment.EmergencyBarListener, OnNavigationChangedListener {

    /**
     * Request code for the fine location permission request; it is the only code
     * onRequestPermissionsResult handles itself, and any other code goes to the superclass.
     */
    static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

    /**
     * Shares the value 1 with PERMISSION_REQUEST_FINE_LOCATION; the two stay apart only because
     * permission results and activity results arrive through separate callbacks.
     */
    static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Request code passed to the Play Services error dialog in checkPlayServices, so its outcome
     * can be told apart from other activity results.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Bundle key under which onRestoreInstanceState reads the location provider as a Parcelable.
     */
    static final String SIMPLE_LOCATION_PROVIDER_KEY = "simpleLocationProvider";

    /**
     * The extra keys below are prefixed with the fully qualified class name so they cannot clash
     * with extras that other components put on the same intent.
     */
    private static final String PREFIX = MainActivity.class.getName();

    /**
     * Consumed once in onResumeFragments and then removed from the intent, so the action runs a
     * single time.
     */
    static final String EXTRA_INITIAL_ACTION = PREFIX + ".INITIAL_ACTION";
    /**
     * Read by newMessagesReceiver; a broadcast without this extra shows nothing.
     */
    static final String EXTRA_MESSAGE = PREFIX + ".MESSAGE";
    /**
     * Built from the package name; it is the action newMessagesReceiver filters on while the
     * activity is resumed.
     */
    static final String BROADCAST_NEW_MESSAGE_RECEIVED =
            MainActivity.class.getPackage().getName() + ".NEW_MESSAGES_RECEIVED_EVENT";

    /**
     * Filled in by RoboGuice injection; configManager is the source of the current NotfallConfig
     * and of the selected org unit, team and content filter used when action URIs are resolved.
     */
    @Inject
    private ConfigManager configManager;

    /**
     * Supplies the selected login token that is passed into every menu action URI and into the
     * call log entry.
     */
    @Inject private AuthenticationContext authenticationContext;

    @Inject private FileResourceManager fileResourceManager;

    @Inject
    private MailboxService mailboxService;

    @InjectView(R.id.emergency_bar_container)
    private ViewGroup emergencyBar;

    /**
     * Last login token for which a config update was started. onStart compares the intent's token
     * with it, so a token already sent from onNewIntent or handleLoginAction is not sent a second
     * time when onStart sees the same intent.
     */
    private String newlyReceivedLoginToken = null;

    /**
     * Set when the login token changes; the reset to the root view waits until the next popup
     * dismissal or close click, which pop to the root and clear the flag.
     */
    private boolean mustGoToRootView;

    /**
     * Fragments registered through registerForConfigChangeNotifications; configUpdateReceiver
     * notifies each of them. Being a set, a second registration of the same fragment has no
     * effect.
     */
    private HashSet<ConfigAwareFragment> configAwareFragments = new HashSet<>();

    /**
     * Created in onResume unless one was restored from saved state; onPause, onStop and the alarm
     * and call-log code rely on onResume having set it.
     */
    private SimpleLocationProvider simpleLocationProvider;

    /**
     * Static, so it outlives recreation of the activity within the same process; the registration
     * prompt in onStart therefore shows at most once per process.
     */
    public static boolean didAskForRegister = false;

    /**
     * Registered on the LocalBroadcastManager in onResume and removed in onPause, so messages
     * broadcast while the activity is paused are not shown.
     */
    private final BroadcastReceiver newMessagesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra(EXTRA_MESSAGE);

            if (message != null) {
                // runOnUiThread keeps the dialog on the UI thread whichever thread delivers the
                // broadcast; called on the UI thread it runs the block at once.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlarmMessage(message);
                    }
                });
            }
        }
    };

    /**
     * Forwards only to the fragment currently shown in fragment_container, and only if it
     * implements ConfigAwareFragment, unlike the config receiver, which notifies every registered
     * fragment.
     */
    private final ResourceDownloadReceiver resourceDownloadReceiver = new ResourceDownloadReceiver() {
        @Override
        public void onResourcesDownloaded() {
            ConfigAwareFragment configAwareFragment = getConfigAwareFragment();
            if (configAwareFragment != null) {
                configAwareFragment.onResourcesDownloaded();
            }
        }
    };

    /**
     * Fans config events out to every registered fragment; it is only registered between onResume
     * and onPause.
     */
    private final ConfigUpdateReceiver configUpdateReceiver = new ConfigUpdateReceiver() {
        @Override
        public void onConfigUpdated() {
            for (ConfigAwareFragment f : configAwareFragments) {
                f.onConfigChanged();
            }
        }

        @Override
        public void onTokenChanged() {
            // Only a flag is set here; navigation is reset later by dismissPopupFragments or
            // onCloseClicked, so the screen the user is on is not torn down mid-use.
            mustGoToRootView = true;
        }

        @Override
        public void onOrgUnitChanged() {
            for (ConfigAwareFragment f : configAwareFragments) {
                f.onSelectedOrgUnitChanged();
            }
        }

        @Override
        public void onTeamChanged() {
            for (ConfigAwareFragment f : configAwareFragments) {
                f.onSelectedTeamChanged();
            }
        }

        @Override
        public void onVersionCheckRequired() {
            // checkVersion throttles itself to one check per six hours, so repeated broadcasts do
            // not stack upgrade dialogs.
            checkVersion();
        }

        @Override
        public void onRegistrationFailed() { showRegistrationFailedDialog(); }
    };

    /**
     * Builds centred TextViews styled with the colour scheme of the config current at creation
     * time. The layout is inflated with a null parent, so layout parameters from the XML root are
     * not applied.
     */
    private ViewSwitcher.ViewFactory textViewFactory = new ViewSwitcher.ViewFactory() {
        @Override
        public View makeView() {
            ColorSchemeApplier colorSchemeApplier = new ColorSchemeApplier(configManager.getConfig().getColorScheme());
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.bottom_bar_text_view, null);
            textView.setGravity(Gravity.CENTER);
            colorSchemeApplier.apply(textView);
            return textView;
        }
    };

    private NotfallConfig getConfig() {
        return configManager.getConfig();
    }

    /**
     * Time of the last version check that passed the six-hour throttle; null until the first
     * check. checkVersion is synchronized because it reads and writes this field.
     */
    private Date askedForUpgrade = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on first creation; after recreation the FragmentManager restores its fragments
        // itself, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            Menu mainMenu = getConfig().getMainMenu();
            // A NAVIGATION_ROOT main menu gets a NavigationRootFragment; any other layout gets a
            // NavigationBoxFragment built with the flag true. Either one is tagged with
            // NavigationRootFragment's class name.
            Fragment fragment = mainMenu.getLayout() == MenuLayout.NAVIGATION_ROOT ? NavigationRootFragment.newInstance()
                    : NavigationBoxFragment.newInstance(mainMenu, null, true);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment, NavigationRootFragment.class.getName())
                    .commit();
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.emergency_bar_container, new EmergencyBarFragment())
                    .commit();
        }

        // The returned availability is ignored here; the call only shows the resolution dialog or
        // writes a log line.
        checkPlayServices();

        // Runs the commits above synchronously, so the root and emergency bar fragments exist
        // before onStart and onResume use the fragment manager.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The restored provider is kept by onResume, which creates a new one only when this leaves
        // the field null.
        simpleLocationProvider = savedInstanceState.getParcelable(SIMPLE_LOCATION_PROVIDER_KEY);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Overwritten on every new intent, so the field becomes null when the new intent carries
        // no login token.
        newlyReceivedLoginToken = getLoginTokenFromIntent(intent);

        if (newlyReceivedLoginToken != null) {
            Ln.i("onNewIntent: Login token received, forcing configuration update with new token");

            ToastHelper.makeToast(this, configManager.getConfig().getTexts().getText("LoginTokenUpdated"), Toast.LENGTH_LONG).show();

            // new token has been received, override current token
            startService(ConfigUpdateService.buildConfigUpdateIntent(getApplicationContext(), newlyReceivedLoginToken));
        }

        checkAndChangeMasterhost(intent);

        // getIntent in onStart and onResumeFragments must see the new intent, including its
        // initial action extra and its cleared data.
        setIntent(intent);
    }

    private void checkAndChangeMasterhost(Intent intent)
    {
        String masterhost = getMasterhostFromIntent(intent);

        if (masterhost != null && Arrays.asList(getResources().getStringArray(R.array.master_hosts)).contains(masterhost)) {
            try {
                PreferenceHelper preferenceHelper = new PreferenceHelper(getApplicationContext());

                Uri oldConfigUri = Uri.parse(getString(R.string.config_url));
                Uri.Builder uriBuilder = Uri.parse(oldConfigUri.getScheme() + "://" + masterhost).buildUpon();
                uriBuilder.encodedPath(oldConfigUri.getEncodedPath());

                // Each key is appended once with getQueryParameter, which returns the first value
                // of that key, so a key repeated in config_url keeps only its first value.
                for (String key : oldConfigUri.getQueryParameterNames()) uriBuilder.appendQueryParameter(key, oldConfigUri.getQueryParameter(key));

                Uri newConfigUri = uriBuilder.build();

                // Stored authentication and config are cleared before the new URL is saved, so
                // nothing fetched from the old host remains once the switch is stored.
                authenticationContext.clear();
                configManager.clear();
                preferenceHelper.setPrefConfigUrl(newConfigUri);
                // the activity keeps its intent: without its data, a later onStart does not switch again
                intent.setData(null);
            } catch (Exception ex) {
                // Any failure, including a parsing one, is only logged; the intent data is not
                // cleared in that case, so a later call tries the switch again.
                Ln.e(ex);
            }
        }
    }

    /**
     * When the platform reports that a rationale should be shown, a dialog with the configured
     * text comes first and the request starts only from its OK button. Dismissing it any other way
     * skips the request until the next onStart.
     */
    private void requestPermissions() {

        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            final NotfallConfig config = configManager.getConfig();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(config.getTexts().getText("Ortungsinformation"));
            builder.setPositiveButton(config.getTexts().getText("Ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                            PERMISSION_REQUEST_FINE_LOCATION);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_FINE_LOCATION);
        }

    }

    /**
     * A grant is only logged; location updates begin through startUpdates in onResume, not here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(MainActivity.class.getSimpleName(), "onRequestPermissionResult called with requestCode = " + requestCode);
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                Ln.i("Permission for ACCESS_FINE_LOCATION requested.");
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    private boolean hasPermissionForFineLocation() {
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onStart() {
        super.onStart();


        // Notification channels exist only from API 26 on. Creating the same channel id again on
        // every start leaves an existing channel in place, so settings the user changed survive.
        // The channel uses high importance, bypasses Do Not Disturb and shows a red light.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setBypassDnd(true);
            channel.setShowBadge(true);
            channel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(channel);
        }

        // getIntent may already hold an intent delivered through onNewIntent.
        String loginToken = getLoginTokenFromIntent(getIntent());

        // The token is used only if it differs from the one last sent; otherwise, and when the
        // intent has no token, a plain config update request is started with the flag false, so
        // every start triggers one update request.
        if (loginToken != null && !loginToken.equals(newlyReceivedLoginToken)) {
            Ln.i("onStart: Login token received, forcing configuration update with new token");

            ToastHelper.makeToast(this, configManager.getConfig().getTexts().getText("LoginTokenUpdated"), Toast.LENGTH_LONG).show();

            // new token has been received, override current token
            startService(ConfigUpdateService.buildConfigUpdateIntent(getApplicationContext(), loginToken));
            newlyReceivedLoginToken = loginToken;
        } else {
            startService(ConfigUpdateService.buildConfigUpdateIntent(getApplicationContext(), false));
        }

        // Launch intents are checked here; an intent that already switched hosts had its data
        // cleared, so it does not switch a second time.
        checkAndChangeMasterhost(getIntent());
        // The prompt appears only when neither the intent nor the authentication context has a
        // token, and at most once per process because of the static flag.
        if (!didAskForRegister && loginToken == null &&
                authenticationContext.getSelectedToken() == null)
        {
            promptForRegistration();
            didAskForRegister = true;
        }

        // Asked again on each start until the permission is granted.
        if (!hasPermissionForFineLocation()) {
            requestPermissions();
        }
    }

    /**
     * Chooses the prompt from the stored status: NEVER_ASKED shows the registerFirst alert,
     * ASK_LATER shows the register alert, and any other status shows nothing. The status is set to
     * DO_NOT_ASK_AGAIN before the dialog appears; only the register and register-reminder actions
     * set it back.
     */
    private void promptForRegistration()
    {
        PreferenceHelper preferenceHelper = new PreferenceHelper(getApplicationContext());

        RegistrationQuestionStatus status = preferenceHelper.getRegistrationQuestionStatus();

        NotfallConfig config = getConfig();

        Register register = null;

        if (status == RegistrationQuestionStatus.NEVER_ASKED) {
            register = config.getAlerts().getRegisterFirst();
        } else if (status == RegistrationQuestionStatus.ASK_LATER) {
            register = config.getAlerts().getRegister();
        } else {
            return;
        }

        preferenceHelper.setRegistrationQuestionStatus(RegistrationQuestionStatus.DO_NOT_ASK_AGAIN);

        // Buttons map by position: index 0 becomes the negative button, 1 the positive and 2 the
        // neutral one; further entries are ignored. An empty list gives a dialog with no buttons.
        List<Button> buttons = register.getButtons();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(register.getTitel());
        builder.setMessage(register.getText());

        if (buttons.size() > 0) {
            final Button firstButton = buttons.get(0);
            builder.setNegativeButton(firstButton.getText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String action = firstButton.getAction();
                    if (action != null) {
                        // The button action goes through the same dispatcher as any other action
                        // URI; a button without an action only closes the dialog.
                        MainActivity.this.handleActionUrl(Uri.parse(action));
                    }
                }
            });
        }

        if (buttons.size() > 1) {
            final Button secondButton = buttons.get(1);
            builder.setPositiveButton(secondButton.getText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String action = secondButton.getAction();
                    if (action != null) {
                        MainActivity.this.handleActionUrl(Uri.parse(action));
                    }
                }
            });
        }

        if (buttons.size() > 2) {
            final Button thirdButton = buttons.get(2);
            builder.setNeutralButton(thirdButton.getText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String action = thirdButton.getAction();
                    if (action != null) {
                        MainActivity.this.handleActionUrl(Uri.parse(action));
                    }
                }
            });
        }

        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only when nothing was restored; a restored provider is reused.
        if (simpleLocationProvider == null) {
            simpleLocationProvider = new SimpleLocationProvider();
        }

        // Started on every resume and stopped in onPause, so the location is only tracked while
        // the activity is in the foreground.
        this.simpleLocationProvider.startUpdates(this);

        // Receivers are live only while resumed; LocalBroadcastManager does not queue broadcasts
        // for unregistered receivers, so events sent during a pause are lost.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        resourceDownloadReceiver.registerReceiver(lbm);
        configUpdateReceiver.registerReceiver(lbm);
        lbm.registerReceiver(newMessagesReceiver, new IntentFilter(BROADCAST_NEW_MESSAGE_RECEIVED));

        ColorScheme colorScheme = getConfig().getColorScheme();
        if (colorScheme != null) {
            // Applied from the root view down on every resume, so a colour scheme changed by a
            // config update shows up the next time the activity comes to the front.
            new ColorSchemeApplier(colorScheme).apply(findViewById(R.id.emergency_bar_container).getRootView());
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The extra is removed before the action runs, so a later resume with the same intent does
        // not repeat it. The stack is popped to the root first, so the action opens on top of the
        // main menu.
        if (getIntent().hasExtra(EXTRA_INITIAL_ACTION)) {
            String action = getIntent().getStringExtra(EXTRA_INITIAL_ACTION);
            getIntent().removeExtra(EXTRA_INITIAL_ACTION);
            Ln.d("Processing initial action received in intent: " + action);

            popToRoot();

            handleActionUrl(Uri.parse(action));
        }
    }

    @Override
    protected void onPause() {
        // Mirrors the registrations in onResume; the receivers must be removed before
        // super.onPause.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

        resourceDownloadReceiver.unregisterReceiver(lbm);
        configUpdateReceiver.unregisterReceiver(lbm);
        lbm.unregisterReceiver(newMessagesReceiver);

        simpleLocationProvider.stopUpdates();

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stops updates again in onStop as well as in onPause.
        simpleLocationProvider.stopUpdates();

        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Predicates are tested in a fixed order and the first match wins, with tel URIs first.
     * Emergency and call-first actions pass false, so they always reopen their popup instead of
     * toggling it. The result is false only when no predicate matches.
     */
    @Override
    public boolean handleActionUrl(Uri actionUri) {
        Ln.i("Handle action Uri: " + actionUri);

        boolean handled = true;

        if (CallHelper.isTelUri(actionUri)) {
            handlePhoneAction(actionUri);
        } else if (UriHelper.isEmergencyAction(actionUri)) {
            showEmergencyCallPopupFragment(false);
        } else if (UriHelper.isCallFirstAction(actionUri)) {
            showCrisisResponseTeamsFragment(false);
        } else if (UriHelper.isAlarmAction(actionUri)) {
            handleAlarmAction(actionUri);
        } else if (UriHelper.isViewAction(actionUri)) {
            handleViewAction(actionUri);
        }  else if (UriHelper.isViewOnlineAction(actionUri)) {
            handleViewActionOnline(actionUri);
        } else if (UriHelper.isMenuAction(actionUri)) {
            handleMenuAction(actionUri);
        } else if (UriHelper.isMailboxAction(actionUri)) {
            handleMailboxAction(actionUri);
        } else if (UriHelper.isLoginAction(actionUri)) {
            handleLoginAction(actionUri);
        } else if (UriHelper.isRegisterAction(actionUri)) {
            handleRegisterAction(actionUri);
        } else if (UriHelper.isRegisterReminderAction(actionUri)) {
            handleRegisterReminderAction(actionUri);
        } else if (UriHelper.isBrowserAction(actionUri)) {
            handleBrowserAction(actionUri);
        } else if (UriHelper.isVoidAction(actionUri)) {
            handleVoidAction();
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Rebuilds a navigation path from the root without animation. Menu URIs are looked up in the
     * current menu, displayed, and become the parent and the next menu to search. View URIs show
     * content but leave the current menu unchanged, and other kinds are skipped. Example: [menu A,
     * menu B, view C] pushes A, B inside A, then C. An unknown URI stops the walk. The result is
     * true in every case.
     */
    @Override
    public boolean handleActionPath(List<Uri> actionUris) {
        NotfallConfig config = getConfig();

        if (actionUris.size() == 0) {
            popToRoot();

            return true;
        } else {
            // The stack is cleared first so the path is replayed on top of the root menu, not on
            // top of whatever is showing.
            popToRoot();

            Menu currentMenu = config.getMainMenu();
            MenuItem parentMenuItem = null;

            for (Uri actionUri : actionUris) {
                if (UriHelper.isMenuAction(actionUri)) {
                    MenuItem menuItem = currentMenu.getMenuItemForAction(actionUri,
                            authenticationContext.getSelectedToken(),
                            configManager.getCurrentContentFilter(),
                            configManager.getSelectOrgUnitIdAsString());
                    if (menuItem != null) {
                        displayMenuItemFromMenu(menuItem, parentMenuItem, false);
                        parentMenuItem = menuItem;
                        // The search moves into the submenu of the URI just matched, so the next
                        // URI must belong to that submenu.
                        currentMenu = config.getSubMenus().getSubMenu(actionUri);
                    } else {
                        Ln.w("Invalid path specification, action uri not found in menu: " + actionUri);
                        return true;
                    }
                } else if (UriHelper.isViewAction(actionUri) || UriHelper.isViewOnlineAction(actionUri)) {
                    MenuItem menuItem = currentMenu.getMenuItemForAction(actionUri,
                            authenticationContext.getSelectedToken(),
                            configManager.getCurrentContentFilter(),
                            configManager.getSelectOrgUnitIdAsString());
                    if (menuItem == null) {
                        Ln.w("Invalid path specification, action uri not found in menu: " + actionUri);
                        return true;
                    }
                    displayMenuItemFromMenu(menuItem, parentMenuItem, false);
                }
            }

            return true;
        }
    }

    /**
     * Dials first, then logs the call in the background with the last known location.
     */
    private void handlePhoneAction(Uri actionUri) {
        CallHelper.dialNumber(this, actionUri);

        doLogPhoneCallAsync(actionUri);
    }

    /**
     * Builds the alarm request from the action's query parameters by filling in placeholders. A
     * missing team or org unit becomes an empty string, and a missing location fix also becomes
     * empty. A dialogtitel parameter routes the request through a prompt; without one it is sent
     * at once.
     */
    private void handleAlarmAction(Uri actionUri) {
        // SendAlarm
        Team team = configManager.getSelectedTeamForCurrentContext();
        String teamId;
        if (team == null) {
            teamId = "";
        } else {
            teamId = String.valueOf(team.getId());
        }
        OrgUnit selectedOrgUnit = configManager.getSelectedOrgUnit();
        String orgUnitId;
        if (  selectedOrgUnit == null) {
            orgUnitId = "";
        } else {
            orgUnitId = String.valueOf(selectedOrgUnit.getId());
        }
        Location currentLocation = this.simpleLocationProvider.getCurrentLocation();
        String locationInfo;
        if (currentLocation == null) {
            locationInfo = "";
        } else {
            // Location is encoded as latitude;longitude;accuracy, for example 47.1;8.5;12.0.
            locationInfo = String.valueOf(currentLocation.getLatitude()) + ";"
                    + String.valueOf(currentLocation.getLongitude()) + ";"
                    + String.valueOf(currentLocation.getAccuracy());
        }

        // Initial capacity 8 is only a sizing hint; the map grows for more parameters.
        Map<String, String> parameterMap = new HashMap<>(8);
        for (String key : actionUri.getQueryParameterNames()) {
            String parameterValue = actionUri.getQueryParameter(key);
            // A parameter that refers to __KRISENTEAM__ with no selected team, or to __STANDORT__
            // with no selected org unit, aborts the whole alarm with one error message before
            // anything is sent.
            if ((parameterValue.indexOf("__KRISENTEAM__") >= 0 && teamId == "") ||
                    (parameterValue.indexOf("__STANDORT__") >= 0 && orgUnitId == "")) {

                Ln.w("Alarm action requested from content, but no selected org unit");
                NotfallConfig currentConfig = configManager.getConfig();
                AlertDialogUtil.showErrorMessage(this,
                        currentConfig.getTexts().getText("MissingOrganisation"),
                        currentConfig.getTexts().getText("Ok"));
                return;
            }

            // Placeholders are replaced wherever they occur: with team 5 and org unit 12,
            // "t=__KRISENTEAM__&o=__STANDORT__" becomes "t=5&o=12". __TEXT__ is left for
            // promptUserForAlarmMessage to fill.
            String value = parameterValue
                    .replace("__KRISENTEAM__", teamId)
                    .replace("__STANDORT__", orgUnitId)
                    .replace("__LOCATION__", locationInfo);

            parameterMap.put(key, value);
        }

        // The parameter map doubles as dialog settings: dialogtitel and dialogtext are read by the
        // prompt and sent along with the rest.
        if (parameterMap.containsKey("dialogtitel")) {
            promptUserForAlarmMessage(parameterMap);
        } else {
            doSendAlarmToTeamsAsync(parameterMap);
        }
    }

    /**
     * A missing or empty token parameter does nothing. A present token starts a config update and
     * is recorded, so onStart does not start it again if the same token is in the activity's
     * intent.
     */
    private void handleLoginAction(Uri actionUri) {
        String loginToken = Uri.parse(actionUri.toString()).getQueryParameter("token");

        if (loginToken != null && loginToken.length() > 0) {
            Ln.i("onStart: Login token received, forcing configuration update with new token");

            ToastHelper.makeToast(this, configManager.getConfig().getTexts().getText("LoginTokenUpdated"), Toast.LENGTH_LONG).show();

            // new token has been received, override current token
            startService(ConfigUpdateService.buildConfigUpdateIntent(getApplicationContext(), loginToken));
            newlyReceivedLoginToken = loginToken;
        }
    }

    /**
     * Resets the status to NEVER_ASKED, so the next prompt would use the registerFirst alert, then
     * opens settings at the register URL from the config. The static didAskForRegister flag still
     * holds the prompt back until the process restarts.
     */
    private void handleRegisterAction(Uri actionUri)
    {
        PreferenceHelper preferenceHelper = new PreferenceHelper(getApplicationContext());
        preferenceHelper.setRegistrationQuestionStatus(RegistrationQuestionStatus.NEVER_ASKED);
        SettingsFragment settingsFragment = SettingsFragment.newInstance(Uri.parse(getConfig().getRegisterUrl().getAction()));
        openSettingsFragment(settingsFragment);

    }

    /**
     * ASK_LATER makes the next prompt use the register alert instead of the registerFirst one.
     */
    private void handleRegisterReminderAction(Uri actionUri)
    {
        PreferenceHelper preferenceHelper = new PreferenceHelper(getApplicationContext());
        preferenceHelper.setRegistrationQuestionStatus(RegistrationQuestionStatus.ASK_LATER);
    }

    private void handleVoidAction() {
        popToRoot();
    }

    /**
     * An optional teams filter is parsed as an integer and used to switch the org unit before the
     * mailbox URL is built, so the URL reflects the switched unit. A non-numeric filter is logged
     * and the mailbox is not opened.
     */
    private void handleMailboxAction(Uri actionUri) {
        String teamsFilterAsStr = UriHelper.getTeamsFilterFromMailboxAction(actionUri);

        if (teamsFilterAsStr != null) {
            try
            {
                int teamsFilter = Integer.parseInt(teamsFilterAsStr);
                configManager.switchToOrgUnit(teamsFilter);
            }
            catch (NumberFormatException ex)
            {
                Ln.e(ex, "Failed to parse clientId from incoming action: " + actionUri);
                return;
            }
        }

        NotfallConfig currentConfig = configManager.getConfig();
        String mailboxUrl = currentConfig.getMailboxUrl(authenticationContext.getSelectedToken(), configManager.getCurrentContentFilter(),
                configManager.getSelectOrgUnitIdAsString());
        if (mailboxUrl == null) {
            Ln.e("Mailbox Url is not set in current configuration");
        }

        // Replaces the main content and goes on the back stack, so Back returns to the screen that
        // was shown before.
        MailboxFragment fragment = MailboxFragment.newInstance(mailboxUrl, currentConfig.getMailboxTitle());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        ft.replace(R.id.fragment_container, fragment, MailboxFragment.class.getName());
        ft.addToBackStack(null).commit();
    }

    private void handleViewAction(Uri actionUri) {
        displayContent(actionUri, true);
    }

    private void handleViewActionOnline(Uri actionUri) { displayContentOnline(actionUri, true); }

    private void handleMenuAction(Uri actionUri) {
        displayMenu(actionUri, true);
    }

    /**
     * The action is converted into an external URL and handed to whichever app handles
     * ACTION_VIEW.
     */
    private void handleBrowserAction(Uri actionUri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(UriHelper.convertBrowserAction(actionUri)));
        startActivity(i);
    }

    /**
     * Joins the team descriptions with ", " and replaces every {0}; for teams A and B, "Alarm {0}"
     * becomes "Alarm A, B". An empty list replaces {0} with an empty string.
     */
    private String substituteTeamNames(List<Team> teams, String alarmText) {
        List<String> teamNames = new ArrayList<>(teams.size());

        for (Team team : teams) {
            teamNames.add(team.getDescription());
        }

        String commaSeparatedTeamNames = StringUtils.join(teamNames, ", ");

        return alarmText.replace("{0}", commaSeparatedTeamNames);
    }

    /**
     * Only the first tel action of the entry is dialled; an entry without one is logged and
     * nothing is dialled.
     */
    private void callPerson(Entry entry) {
        List<Action> phoneActions = entry.getActionsForActionType("tel");

        if (phoneActions.isEmpty()) {
            Ln.w("Entry has no associated phone numbers: " + entry);
        } else {
            CallHelper.dialNumber(this, phoneActions.get(0).getAction());
        }
    }

    /**
     * A token is taken only from data URIs with the app scheme and the host login; any other
     * intent, or a missing token parameter, yields null.
     */
    private String getLoginTokenFromIntent(Intent intent) {
        String appScheme = getString(R.string.app_scheme);
        String loginToken = null;
        Uri dataUri = intent.getData();

        if (dataUri != null && appScheme.equals(dataUri.getScheme()) &&
                "login".equals(dataUri.getHost())) {
            loginToken = intent.getData().getQueryParameter("token");
        }

        return loginToken;
    }

    /**
     * Same shape as getLoginTokenFromIntent, but it matches the host masterhost and reads the name
     * parameter.
     */
    private String getMasterhostFromIntent(Intent intent) {
        String appScheme = getString(R.string.app_scheme);
        String masterhost = null;
        Uri dataUri = intent.getData();

        if (dataUri != null && appScheme.equals(dataUri.getScheme()) &&
                "masterhost".equals(dataUri.getHost())) {
            masterhost = dataUri.getQueryParameter("name");
        }

        return masterhost;
    }

    /**
     * Returns false for any result other than SUCCESS. Errors the user can resolve show the Play
     * Services dialog; any other error is only logged.
     */
    private boolean checkPlayServices() {
        boolean available = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Ln.i("Play Services not supported on this device, push-to-sync is deactivated");
            }

            available = false;
        }

        return available;
    }

    /**
     * Pops the first back stack entry inclusively, which empties the stack and leaves only the
     * fragments onCreate added without a back stack entry. popBackStackImmediate finishes before
     * returning, so callers can add new transactions on top of the root right away. An empty stack
     * is left as is.
     */
    private void popToRoot() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            int rootBackStackEntryId = getSupportFragmentManager().getBackStackEntryAt(0).getId();
            getSupportFragmentManager().popBackStackImmediate(rootBackStackEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Pops each named popup state that is present; inclusive popping also removes any entries
     * above it. Afterwards a pending reset from a token change is carried out.
     */
    private void dismissPopupFragments() {
        if (getSupportFragmentManager().popBackStackImmediate("EmergencyCall", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            Ln.d("Popped EmergencyCall state from Fragment stack");
        }
        if (getSupportFragmentManager().popBackStackImmediate("CrisisResponseTeam", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            Ln.d("Popped CrisisResponseTeam state from Fragment stack");
        }
        if (getSupportFragmentManager().popBackStackImmediate("CrisisResponseTeams", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            Ln.d("Popped CrisisResponseTeams state from Fragment stack");
        }
        if (mustGoToRootView) {
            popToRoot();
            mustGoToRootView = false;
        }
    }

    /**
     * With dismissIfExists true the call toggles: an open emergency popup is closed. Otherwise
     * other popups are closed and the fragment is added, not replaced, in emergency_container, so
     * the content underneath stays. Its back stack name is the one dismissPopupFragments pops.
     */
    private void showEmergencyCallPopupFragment(boolean dismissIfExists) {
        if (dismissIfExists && getSupportFragmentManager().findFragmentByTag(EmergencyCallFragment.class.getName()) != null) {
            dismissPopupFragments();
        } else {
            dismissPopupFragments();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.fade_to_inactive,
                    0, R.anim.slide_out_to_bottom);
            ft.add(R.id.emergency_container, new EmergencyCallFragment(), EmergencyCallFragment.class.getName()).addToBackStack("EmergencyCall").commit();
        }
    }

    /**
     * Same toggle as the emergency popup. With no teams for the selected org unit nothing is
     * shown, though open popups have already been dismissed; with one or more teams the team
     * fragment is added under the name CrisisResponseTeam.
     */
    private void showCrisisResponseTeamsFragment(boolean dismissIfExists) {
        if (dismissIfExists && getSupportFragmentManager().findFragmentByTag(CrisisResponseTeamFragment.class.getName()) != null) {
            dismissPopupFragments();
        } else {
            dismissPopupFragments();

            List<Team> teams = configManager.getAvailableTeamsForSelectedOrgUnit();

            if (teams.size() == 0) {
                // No dialog to display
                return;
            } else if (teams.size() == 1) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.fade_to_inactive,
                        0, R.anim.slide_out_to_bottom);
                ft.add(R.id.emergency_container, new CrisisResponseTeamFragment(), CrisisResponseTeamFragment.class.getName())
                        .addToBackStack("CrisisResponseTeam").commit();
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.fade_to_inactive,
                        0, R.anim.slide_out_to_bottom);
                ft.add(R.id.emergency_container, new CrisisResponseTeamFragment(), CrisisResponseTeamFragment.class.getName())
                        .addToBackStack("CrisisResponseTeam").commit();
            }
        }
    }

    @Override
    public void onMainMenuItemClicked(NavigationRootFragment navigationRootFragment, Menu mainMenu, MenuItem menuItem) {
        // Items of the root menu have no parent item and open with animation.
        displayMenuItemFromMenu(menuItem, null, true);
    }

    /**
     * The emergency bar fragment is removed in the same transaction that shows settings, so Back
     * restores the bar and the previous screen together.
     */
    @Override
    public void onSettingsClicked() {
        SettingsFragment settingsFragment = SettingsFragment.newInstance(null);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        ft.remove(getSupportFragmentManager().findFragmentById(R.id.emergency_bar_container));
        ft.replace(R.id.fragment_container, settingsFragment, SettingsFragment.class.getName()).addToBackStack("SettingsMenu").commit();
    }

    /**
     * Same transaction as onSettingsClicked, but for a settings fragment the caller prepared, such
     * as the one for the register URL.
     */
    private void openSettingsFragment(SettingsFragment settingsFragment)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        ft.remove(getSupportFragmentManager().findFragmentById(R.id.emergency_bar_container));
        ft.replace(R.id.fragment_container, settingsFragment, SettingsFragment.class.getName()).addToBackStack("SettingsMenu").commit();
    }

    @Override
    public void onAuthContextClicked() {
        SelectOrgUnitDialogFragment selectOrgUnitDialogFragment = new SelectOrgUnitDialogFragment();
        // Shown as a dialog fragment tagged SelectOrgUnit; the choice comes back through
        // onSelectOrgUnit.
        selectOrgUnitDialogFragment.show(getSupportFragmentManager(), "SelectOrgUnit");
    }

    @Override
    public void onSelectOrgUnit(String token, OrgUnit orgUnit) {
        // The org unit is passed on by its description together with the token; config listeners
        // are told through the broadcast receiver.
        configManager.switchOrgUnit(token, orgUnit.getDescription());
    }


    @Override
    public void onSubMenuItemClicked(NavigationFragment navigationFragment, Menu subMenu, MenuItem menuItem) {
        // Both overloads pass the clicked fragment's parent item along, so the next screen knows
        // the path it was reached by.
        displayMenuItemFromMenu(menuItem, navigationFragment.getParentMenuItem(), true);
    }

    @Override
    public void onSubMenuItemClicked(NavigationBoxFragment navigationFragment, Menu subMenu, MenuItem menuItem) {
        displayMenuItemFromMenu(menuItem, navigationFragment.getParentMenuItem(), true);
    }

    @Override
    public void onDialNumberRequested(String phoneNumber) {
        // The number string is parsed as a URI and handled like any phone action, call logging
        // included.
        handlePhoneAction(Uri.parse(phoneNumber));
    }

    @Override
    public void onSelectCrisisResponseTeamClicked() {
        SelectCrisisResponseTeamDialogFragment selectCrisisResponseTeamDialogFragment = new SelectCrisisResponseTeamDialogFragment();
        selectCrisisResponseTeamDialogFragment.show(getSupportFragmentManager(), "SelectCrisisResponseTeam");
    }

    @Override
    public void onCrisisResponseTeamSelected(Team team, Boolean isOneOfManyTeams) {
        // The team is stored in the config manager, which is read again for the next alarm action.
        configManager.setSelectedTeam(team);
    }

    /**
     * Opens the submenu of the URI without a parent item. NAVIGATION and NAVIGATION_THEMA both use
     * NavigationFragment and NAVIGATION_BOX uses NavigationBoxFragment; any other layout,
     * NAVIGATION_ROOT included, throws IllegalArgumentException.
     */
    private void displayMenu(Uri actionUri, boolean animated) {
        NotfallConfig config = getConfig();

        Menu menu = config.getSubMenus().getSubMenu(actionUri);
        Fragment fragment;
        switch (menu.getLayout()) {
            case NAVIGATION:
            case NAVIGATION_THEMA:
                fragment = NavigationFragment.newInstance(menu, null);
                break;
            case NAVIGATION_BOX:
                fragment = NavigationBoxFragment.newInstance(menu, null, false);
                break;
            default:
                throw new IllegalArgumentException("Can not display a menu with layout: " + menu.getLayout());
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animated) {
            ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
        ft.replace(R.id.fragment_container, fragment, NavigationFragment.class.getName());
        ft.addToBackStack(null).commit();
    }

    /**
     * Resolves the item's action URI with the selected token, content filter and org unit, then
     * dispatches in the order menu, view, online view; an item of any other kind is only logged.
     */
    private void displayMenuItemFromMenu(MenuItem menuItem, MenuItem parentMenuItem, boolean animated) {
        String selectedOrgUnitId = configManager.getSelectOrgUnitIdAsString();

        if (UriHelper.isMenuAction(menuItem.getActionUri(authenticationContext.getSelectedToken(), configManager.getCurrentContentFilter(), selectedOrgUnitId))) {
            displayNavigation(menuItem, parentMenuItem, animated);
        } else if (UriHelper.isViewAction(menuItem.getActionUri(authenticationContext.getSelectedToken(), configManager.getCurrentContentFilter(), selectedOrgUnitId))) {
            displayContentFromMenu(menuItem, parentMenuItem, animated);
        } else if (UriHelper.isViewOnlineAction(menuItem.getActionUri(authenticationContext.getSelectedToken(), configManager.getCurrentContentFilter(), selectedOrgUnitId))) {
            displayContentFromMenuOnline(menuItem, parentMenuItem, animated);
        } else {
            Ln.w("Unhandled menu item: " + menuItem);
        }
    }

    /**
     * Same layout switch as displayMenu, but the new fragment gets the clicked item as its parent.
     * A URI with no submenu is logged and nothing is pushed.
     */
    private void displayNavigation(MenuItem menuItem, MenuItem parentMenuItem, boolean animated) {
        String selectedOrgUnitId = configManager.getSelectOrgUnitIdAsString();

        NotfallConfig config = getConfig();
        Menu nextMenu = config.getSubMenus().getSubMenu(menuItem.getActionUri(authenticationContext.getSelectedToken(),
                configManager.getCurrentContentFilter(), selectedOrgUnitId));

        if (nextMenu == null) {
            Ln.w("Menu item could not be resolved from main menu: ", menuItem);
        } else {
            Fragment fragment;
            switch (nextMenu.getLayout()) {
                case NAVIGATION:
                case NAVIGATION_THEMA:
                    fragment = NavigationFragment.newInstance(nextMenu, menuItem);
                    break;
                case NAVIGATION_BOX:
                    fragment = NavigationBoxFragment.newInstance(nextMenu, menuItem, false);
                    break;
                default:
                    throw new IllegalArgumentException("Can not display a menu with layout: " + nextMenu.getLayout());
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (animated) {
                ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                        R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
            ft.replace(R.id.fragment_container, fragment, NavigationFragment.class.getName());
            ft.addToBackStack(null).commit();
        }
    }

    /**
     * An icon named in the view action URI takes precedence over the menu item's own icon.
     */
    private void displayContentFromMenu(MenuItem menuItem, MenuItem parentMenuItem, boolean animated) {
        String selectedOrgUnitId = configManager.getSelectOrgUnitIdAsString();

        Uri actionUri = menuItem.getActionUri(authenticationContext.getSelectedToken(),
                configManager.getCurrentContentFilter(), selectedOrgUnitId);

        String iconFromUri = UriHelper.getIconFromViewAction(actionUri);

        if (iconFromUri == null)
            iconFromUri =  menuItem.getIconResourceName();

        ContentFragment fragment = ContentFragment.newInstance(actionUri, iconFromUri);



        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animated) {
            ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
        ft.replace(R.id.fragment_container, fragment, ContentFragment.class.getName());
        ft.addToBackStack(null).commit();
    }

    /**
     * Online counterpart of displayContentFromMenu with the same icon precedence, using
     * ContentOnlineFragment.
     */
    private void displayContentFromMenuOnline(MenuItem menuItem, MenuItem parentMenuItem, boolean animated) {
        String selectedOrgUnitId = configManager.getSelectOrgUnitIdAsString();

        Uri actionUri = menuItem.getActionUri(authenticationContext.getSelectedToken(),
                configManager.getCurrentContentFilter(), selectedOrgUnitId);

        String iconFromUri = UriHelper.getIconFromViewAction(actionUri);

        if (iconFromUri == null)
            iconFromUri = menuItem.getIconResourceName();

        ContentOnlineFragment fragment = ContentOnlineFragment.newInstance(actionUri, iconFromUri);



        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animated) {
            ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
        ft.replace(R.id.fragment_container, fragment, ContentFragment.class.getName());
        ft.addToBackStack(null).commit();
    }

    /**
     * Without a menu item, the icon can only come from the URI and may be null.
     */
    private void displayContent(Uri actionUri, boolean animated) {
        ContentFragment fragment = ContentFragment.newInstance(actionUri, UriHelper.getIconFromViewAction(actionUri));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animated) {
            ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
        ft.replace(R.id.fragment_container, fragment, ContentFragment.class.getName());
        ft.addToBackStack(null).commit();
    }

    private void displayContentOnline(Uri actionUri, boolean animated) {
        ContentOnlineFragment fragment = ContentOnlineFragment.newInstance(actionUri, UriHelper.getIconFromViewAction(actionUri));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animated) {
            ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
        ft.replace(R.id.fragment_container, fragment, ContentOnlineFragment.class.getName());
        ft.addToBackStack(null).commit();
    }

    /**
     * Empty string when the main container shows no navigation-aware fragment.
     */
    private String getActionBarTitle() {
        NavigationAwareFragment fragment = getNavigationAwareFragment();
        return fragment != null? fragment.getNavigationTitle(): "";
    }

    /**
     * Null when the main container is empty or its fragment does not implement
     * NavigationAwareFragment.
     */
    private NavigationAwareFragment getNavigationAwareFragment() {
        Fragment displayedFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return displayedFragment != null && displayedFragment instanceof NavigationAwareFragment?
                (NavigationAwareFragment) displayedFragment: null;
    }

    private ConfigAwareFragment getConfigAwareFragment() {
        Fragment displayedFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return displayedFragment != null && displayedFragment instanceof ConfigAwareFragment?
                (ConfigAwareFragment) displayedFragment: null;
    }

    /**
     * The shown fragment gets the first chance with handleBack(false); only if it declines, or
     * none is shown, does default handling pop the back stack or finish the activity.
     */
    @Override
    public void onBackPressed() {
        NavigationAwareFragment naf = getNavigationAwareFragment();

        if (naf != null) {
            boolean didHandle = naf.handleBack(false);
            if (!didHandle) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }


    void dumpFragmentBackStack() {
    }


    /**
     * Titles and button labels come from the config texts, so they change with the config.
     */
    private void showAlarmMessage(String message) {
        AlertDialogUtil.showInfoMessage(this,
                getConfig().getTexts().getText("Message_Titel"),
                message,
                getConfig().getTexts().getText("Ok"));
    }

    /**
     * The timestamp is set before the version comparison, so a check that finds no upgrade also
     * blocks the next one for six hours. Example: last check at 10:00, a request at 15:00 is
     * ignored and one at 16:01 runs. A minimal version of 42 against an installed versionCode of
     * 41 prompts; 42 does not.
     */
    private synchronized void checkVersion() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, -6);

        if (askedForUpgrade == null || askedForUpgrade.before(calendar.getTime())) {
            askedForUpgrade = Calendar.getInstance().getTime();
            PackageInfo packageInfo;
            try {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // The app's own package should always be found, so a lookup failure becomes an
                // unchecked exception.
                throw new IllegalStateException("Unable to determine version code", e);
            }

            int currentVersionCode = packageInfo.versionCode;
            if (getConfig().getAppUpdates().getMinimalAppVersion() > currentVersionCode) {
                promptUserForUpgrade();
            }
        }
    }

    /**
     * The update button opens the configured update action with ACTION_VIEW; cancel only closes
     * the dialog.
     */
    private void promptUserForUpgrade() {
        final NotfallConfig config = getConfig();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(config.getTexts().getText("UpdateText"));
        builder.setPositiveButton(config.getTexts().getText("Update"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getAppUpdates().getUpdateAction()));
                startActivity(updateIntent);
            }
        });
        builder.setNegativeButton(config.getTexts().getText("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showRegistrationFailedDialog() {
        AlertDialogUtil.showErrorMessage(this,
                configManager.getConfig().getTexts().getText("RegistrierungUngueltig"),
                configManager.getConfig().getTexts().getText("Ok"));
    }

    /**
     * Without dialogtext the user types the message, and Send replaces __TEXT__ in every parameter
     * before sending. An empty field sends nothing, though the dialog still closes, since
     * AlertDialog buttons dismiss on click. With dialogtext the preset text is shown and the map
     * is sent unchanged, with any __TEXT__ left in place.
     */
    private void promptUserForAlarmMessage(final Map<String, String> parameterMap) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(parameterMap.get("dialogtitel"));

        String presetMessage = parameterMap.get("dialogtext");
        if (presetMessage == null) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_alarm_message_prompt, null);
            ((EditText)dialogView.findViewById(R.id.alarm_message_edit_text)).setHint(
                    configManager.getConfig().getTexts().getText("Message_TextBoxPlaceholder"));
            builder.setView(dialogView);
            builder.setPositiveButton(configManager.getConfig().getTexts().getText("Send"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditText messageEditText = ((AlertDialog)dialog).findViewById(R.id.alarm_message_edit_text);
                    if (messageEditText.length() > 0) {
                        String alarmMessage = messageEditText.getText().toString();
                        // Only values of existing keys are replaced, which is not a structural
                        // change, so iterating keySet while calling put is allowed.
                        for (String key : parameterMap.keySet()) {
                            String value = parameterMap.get(key);
                            if (value.contains("__TEXT__")) {
                                parameterMap.put(key, value.replace("__TEXT__", alarmMessage));
                            }
                        }
                        doSendAlarmToTeamsAsync(parameterMap);
                        dialog.dismiss();
                    }
                }
            });
        } else {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_alarm_message_predefined_text, null);
            TextView textView = dialogView.findViewById(R.id.alarm_message_text_view);
            textView.setText(presetMessage);
            builder.setView(dialogView);
            builder.setPositiveButton(configManager.getConfig().getTexts().getText("Send"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doSendAlarmToTeamsAsync(parameterMap);
                    dialog.dismiss();
                }
            });
        }

        builder.setNegativeButton(configManager.getConfig().getTexts().getText("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Shows an indeterminate progress dialog while the mailbox service sends the alarm in the
     * background. Both callbacks dismiss it: an exception or a false result shows the failure
     * message, and true shows a success toast.
     */
    private void doSendAlarmToTeamsAsync(final Map<String, String> parameterMap) {
        final ProgressDialog progressDialog = ProgressDialog.show(this,
                getConfig().getTexts().getText("InProgress"),
                configManager.getConfig().getTexts().getText("Message_Sending"), true);

        new RoboAsyncTask<Boolean>(this) {
            @Override
            public Boolean call() throws Exception {
                return mailboxService.sendAlarmToTeam(parameterMap);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                Ln.e(e, "Failed to send alarm message");
                progressDialog.dismiss();
                AlertDialogUtil.showErrorMessage(getContext(),
                        configManager.getConfig().getTexts().getText("Message_Sent_Failure"),
                        getConfig().getTexts().getText("Ok"));
            }

            @Override
            protected void onSuccess(Boolean success) throws Exception {
                progressDialog.dismiss();

                if (success) {
                    ToastHelper.makeToast(getContext(), configManager.getConfig().getTexts().getText("Message_Sent_Success"), Toast.LENGTH_LONG).show();
                } else {
                    AlertDialogUtil.showErrorMessage(getContext(),
                            configManager.getConfig().getTexts().getText("Message_Sent_Failure"),
                            getConfig().getTexts().getText("Ok"));
                }
            }
        }.execute();
    }


    /**
     * The location is read before the task starts, so the background code works on a fixed
     * snapshot. The body is a JSON object of eight fields with Type fixed to 3 and a UTC ISO-8601
     * timestamp; absent values are written as JSON null by Jackson's default settings.
     */
    private void doLogPhoneCallAsync(final Uri actionUri) {
        final Location currentLocation = this.simpleLocationProvider.getCurrentLocation();
        new RoboAsyncTask<Boolean>(this) {
            @Override
            public Boolean call() throws Exception {
                Map<String, String> map = new HashMap<>(8);
                map.put("Timestamp", DateTime.now(DateTimeZone.UTC).toString());
                map.put("Token", authenticationContext.getSelectedToken());
                map.put("Type", "3");
                map.put("Action", actionUri.toString());
                map.put("JsonMetadata", null);
                map.put("Latitude", currentLocation != null ? String.valueOf(currentLocation.getLatitude()) : null);
                map.put("Longitude", currentLocation != null ? String.valueOf(currentLocation.getLongitude()) : null);
                map.put("Accuracy", currentLocation != null ? String.valueOf(currentLocation.getAccuracy()) : null);

                URL loggingUri = new URL(configManager.getConfig().getLoggingApiUrl());
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection)loggingUri.openConnection();
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestMethod("POST");
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);

                    ObjectMapper mapper = new ObjectMapper();
                    mapper.writeValue(conn.getOutputStream(), map);
                    int sc = conn.getResponseCode();
                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, is logged and returns false.
                    if (sc == HttpURLConnection.HTTP_OK) {
                        // the entry carries the login token, so it is not logged
                        Ln.i("Successfully sent log entry to logging api.");
                        return true;
                    } else {
                        Ln.e("Got HTTP status code %d when attempting to log entry via logging api.", sc);
                        return false;
                    }
                } finally {
                    // The connection is released whether the request succeeded, failed or threw.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                Ln.e(e, "Call to logging api failed.");
            }

            // The result is not used; failures are only logged in onException.
            @Override
            protected void onSuccess(Boolean success) throws Exception {
                // nothing to do here
            }
        }.execute();
    }

    /**
     * The shown fragment gets handleBack(true) first; if it declines, the top entry is popped at
     * once when the stack has any. With no navigation-aware fragment a pop is queued
     * asynchronously instead.
     */
    @Override
    public void onReturnToPreviousClicked() {
        NavigationAwareFragment naf = getNavigationAwareFragment();

        if (naf != null && !naf.handleBack(true)) {
            if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        } else if (naf == null) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Toggles the crisis scenario screen: when it is shown, or no navigation-aware fragment is,
     * one back entry is popped. Otherwise the header shows a loading indicator, the scenario URL
     * is built from token, filter and org unit, and the fragment slides in from the top under the
     * back stack name CrisisScenariosLoad.
     */
    @Override
    public void onSwitchScenariosClicked() {
        Log.d(getClass().getName(), "Scenario Switch Event received");
        NavigationAwareFragment naf = getNavigationAwareFragment();

        if(naf == null || naf instanceof CrisisScenarioFragment) {
            getSupportFragmentManager().popBackStack();
        } else {
            HeaderBarFragment.SetLoadingIndicator(getApplicationContext(), true, "App.Krisenszenarien");

            NotfallConfig config = configManager.getConfig();

            String selectedToken = authenticationContext.getSelectedToken();
            Set<String> contentFilter = configManager.getCurrentContentFilter();

            OrgUnit selectedOrgUnit = configManager.getSelectedOrgUnit();
            String selectedOrgUnitId;
            if (selectedOrgUnit != null) {
                selectedOrgUnitId = String.valueOf(selectedOrgUnit.getId());
            } else {
                // An empty id stands in when no org unit is selected, matching what
                // handleAlarmAction substitutes.
                selectedOrgUnitId = "";
            }

            Uri targetUri = config.getKrisenszenarienUrl(selectedToken, contentFilter, selectedOrgUnitId);

            if(targetUri == null) {
                Log.w("Crisis Scenarios", "Tried to show crisis scenarios but element in config was null.");
                return;
            }
            String navigationTitle = config.getKrisenszenarienTitel();
            CrisisScenarioFragment crisisScenarioFragment = CrisisScenarioFragment.newInstance(targetUri, navigationTitle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_to_bottom,
                    R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
            ft.replace(R.id.fragment_container, crisisScenarioFragment, CrisisScenarioFragment.class.getName());
            ft.addToBackStack("CrisisScenariosLoad").commit();
        }
    }

    /**
     * After a token change, closing returns to the root menu; otherwise it removes just the top
     * entry.
     */
    @Override
    public void onCloseClicked() {
        if (mustGoToRootView) {
            popToRoot();
            mustGoToRootView = false;
        } else {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Fragments register themselves; each one must unregister before it goes away, or the set
     * keeps a reference to it.
     */
    @Override
    public void registerForConfigChangeNotifications(ConfigAwareFragment fragment) {
        configAwareFragments.add(fragment);
    }

    @Override
    public void unregisterForConfigChangeNotifications(ConfigAwareFragment fragment) {
        configAwareFragments.remove(fragment);
    }

    @Override
    public void onEmergencyButtonClicked() {
        // Passes true so the emergency button closes an open emergency popup instead of reopening
        // it.
        showEmergencyCallPopupFragment(true);
    }

    @Override
    public void onTeamButtonClicked() {
        // Passes true so the team button toggles its popup the same way.
        showCrisisResponseTeamsFragment(true);
    }

    /**
     * Forwards the navigation state to the header bar together with the current colour scheme. If
     * no header bar fragment is in its container, the update is dropped.
     */
    @Override
    public void onNavigationChanged(NavigationAwareFragment fragment, String applicationIcon, String title, String scenarioSwitcherIcon, boolean canClose, boolean canGoBack) {
        HeaderBarFragment headerBarFragment = (HeaderBarFragment) getSupportFragmentManager().findFragmentById(R.id.header_bar_container);

        if (headerBarFragment != null) {
            NotfallConfig config = configManager.getConfig();

            headerBarFragment.updateState(title, applicationIcon, scenarioSwitcherIcon, config.getColorScheme(), canClose, canGoBack);
        }
    }
}
