/*
 * Hosts a navigation drawer menu and one main content area that switches between a server list, a
 * single server's view, a server configuration editor and an info page. Startup runs from onCreate
 * through the permission check into showSplashScreen. If default SharedPreferences hold a pending
 * notification ("extra_server_id" and "extra_event_id"), that server opens and the keys are
 * removed. Otherwise a splash shows and, three seconds later, a page is chosen by how many servers
 * DataManager holds. Fragments are found by tags made from their class names. The connection-type
 * icon is shown or hidden as those fragments and the drawer change.
 */
package com.lanbeza.urmetwebserver;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.MyElkronHomeHandler;
import com.lanbeza.urmetwebserver.data.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The three listener interfaces let the drawer menu, the server list and the server view call back
 * here for row picks, server choice, popups and page-loading events.
 */
public class MainActivity extends AppCompatActivity implements MainMenu.MainMenuListener, HomeFragment.ServerSelectedListener, ServerViewFragment.ServerViewListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Shows whether the open server view connects locally (home drawable) or remotely (tree
     * drawable); hidden whenever the drawer, the config editor or the info page covers the server
     * view.
     */
    private ImageView mServerTypeImage;
    /**
     * Kept so a later call can cancel the pending page-choosing task before scheduling a new one.
     */
    private Timer mStopSplashScreenTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The listener is bound to this activity, so it is not called after the activity stops;
        // only the fact that a token arrived is logged.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // the token itself is not logged
                        Log.e("newToken", "token received");
                    }
                });

        // Registration also runs again after each server deletion in onMenuRowSelected.
        MyElkronHomeHandler.RegisterForPushNotifications(this);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Only logged; isMenuOpen, closeMenu and openMenu each check mDrawerLayout for null
        // themselves.
        if (mDrawerLayout == null) {
            Log.e(TAG, "cannot found DrawerLayout");
        }

        mServerTypeImage = findViewById(R.id.connection_type);

        // set menu fragment and menu rows
        MainMenu menuFragment = new MainMenu();
        // The tag set here is what getMenuFragment searches for later; the listener is set on the
        // instance directly, so it does not wait for the asynchronous commit.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_drawer, menuFragment, MainMenu.class.getName())
                .commit();

        menuFragment.setMainMenuListener(this);
        // Makes the drawer as wide as the screen; onConfigurationChanged calls this again because
        // widthPixels changes on rotation.
        setMenuToFullScreen();

        // Besides driving the drawer indicator, this subclass keeps the connection icon in step
        // with the drawer. lastOffset is the previous slide offset, isSettling is true while the
        // drawer animates to rest, handleSettlingBegin marks the first slide event of a settle,
        // and isOpened records the last fully open or closed state.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.string.access_opened_drawer_text,
                R.string.access_closed_drawer_text) {

            private float lastOffset;
            private boolean isSettling;
            private boolean handleSettlingBegin;
            private boolean isOpened;

            /**
             * Called when a drawer has settled in a completely closed state.
             *
             * @param drawerView
             */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Makes the framework call onPrepareOptionsMenu again so the toolbar items are
                // rebuilt for the new drawer state.
                invalidateOptionsMenu();
                isOpened = false;
                // While settling, the icon was already decided by onDrawerSlide when the settle
                // began, so it is not changed a second time here.
                if (!isSettling) checkAndShowConnectionIcon();
            }

            /**
             * Called when a drawer has settled in a completely open state.
             * The drawer is interactive at this point.
             *
             * @param drawerView Drawer view that is now open
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                isOpened = true;
                if (!isSettling) hideConnectionIcon();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Only the first slide event of each settle is examined, and its direction decides
                // the icon early. An open drawer moving toward closed (offset 0.9 then 0.8) shows
                // the icon again. A closed drawer moving toward open (0.1 then 0.2) hides it.
                if (handleSettlingBegin) {
                    handleSettlingBegin = false;
                    if (isOpened) {
                        if (lastOffset > slideOffset) checkAndShowConnectionIcon();
                    } else {
                        if (lastOffset < slideOffset) hideConnectionIcon();
                    }
                }
                // Updated on every slide, not only during a settle, so the first settling event
                // compares against the latest offset.
                lastOffset = slideOffset;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // Any other state (idle or dragging) clears isSettling; handleSettlingBegin is
                // cleared only by the next slide event.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    isSettling = true;
                    handleSettlingBegin = true;
                } else isSettling = false;
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // create action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null; home-as-up displays the drawer indicator, and the
        // title is hidden.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // check required permission
        if (checkPermission()) {
            showSplashScreen();
        }
    }

    /**
     * Checks if some permissions are missing and asks for missing permissions
     * @return <code>true</code> if all the permissions are granted
     * or <code>false</code> if some permissions are missing and takes action to check again for granted permissions.
     */
    private boolean checkPermission() {

        // Collects only the Wi-Fi and location permissions not yet granted. Returns false whenever
        // a request is made, because the answer comes later through onRequestPermissionsResult
        // with request code 1.
        List<String> permissionsToRequest = new ArrayList<>();
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.CHANGE_WIFI_STATE);
        }
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if(permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Callback of requestPermissions
     * @param requestCode The request code passed in requestPermissions
     * @param permissions The requested permissions
     * @param grantResults The grant results for the corresponding permissions which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Startup goes on whatever the request code or grant results are, so the splash and page
        // choice follow even if the user denied every permission.
        showSplashScreen();
    }

    /**
     * Initialize application splash screen
     */
    void showSplashScreen() {
        // check if the activity was created by a notification
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An id of 0 (the default) means no pending notification; only positive ids are acted on.
        long notifyServerId = sharedPreferences.getLong("extra_server_id", 0);
        String notifyEventId = sharedPreferences.getString("extra_event_id", null);
        if(notifyServerId > 0) {
            // activity was created by a notification => open corresponding server
            sharedPreferences.edit().remove("extra_server_id").remove("extra_event_id").commit();
            showServer(notifyServerId, notifyEventId);

        } else {
            startSplashScreenDelayed();

        }
    }

    private void startSplashScreenDelayed() {
        // A zero-delay post queues the work on the calling thread's looper, so it runs after the
        // current callback (onCreate or the permission result) returns rather than inside it.
        new Handler().postDelayed(() -> {
            startSplashScreen();                     // show splash screen
            startStopSplashScreenTimer();   // create timer delay to stop splash screen

        }, 0);
    }

    /**
     * Start a timer that after 3 seconds shows the initial activity.
     * If this method is called when the timer is already running it destroys the timer and create a new one.
     */
    private void startStopSplashScreenTimer() {
        // if timer is running, cancel it and start a new one
        if(mStopSplashScreenTimer != null) {
            // cancel stops the old task from firing, and purge drops the cancelled task from the
            // timer's queue before a new timer replaces it.
            mStopSplashScreenTimer.cancel();
            mStopSplashScreenTimer.purge();
        }
        // A java.util.Timer runs its task on its own background thread, which is why the task
        // hands its body to UIThreadDispatcher.
        mStopSplashScreenTimer = new Timer();
        mStopSplashScreenTimer.schedule(createStopSplashScreenTimerTask(), 3000);
    }

    /**
     * TimerTask that opens some page (if there is only one server opens it, if there are multiple servers opens Home,
     * if there are no servers shows the start wizard) and starts the welcome dialog
     * @return The TimerTask object
     */
    private TimerTask createStopSplashScreenTimerTask() {
        return new TimerTask() {
            public void run() {
                // The body touches fragments and dialogs, which must not happen on the Timer's
                // thread.
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        DataManager dataManager = DataManager.getInstance(getApplicationContext());
                        List<Server> servers = dataManager.getServers();
                        // Choice by server count. With one server it opens directly, and the
                        // splash stays until the server view reports onPageLoaded. With none it
                        // shows the start wizard. With two or more it shows the list.
                        int numberOfServers = servers.size();

                        long notifyServerId = sharedPreferences.getLong("extra_server_id", 0);
                        // A notification stored while the splash was up already opened its server,
                        // so this returns early and the welcome dialog is skipped as well.
                        if(notifyServerId > 0) {
                            // activity was created by a notification => do nothing
                            return;

                        } else if( numberOfServers == 1) {
                            // Remove SplashScreen and show ServerView
                            showServer(servers.get(0).getId());
                        } else if (numberOfServers == 0) {
                            // Remove SplashScreen and show start wizard dialog
                            showStartWizardDialog();
                            stopSplashScreen();
                        } else {
                            // Remove SplashScreen and show Home
                            showHome();
                            stopSplashScreen();
                        }

                        // The welcome dialog shows unless "pref_key_do_not_ask" is true; it
                        // defaults to false, so it shows on first run. It is shown after the page
                        // choice so it sits above the home list or wizard.
                        boolean hideWelcome = sharedPreferences.getBoolean("pref_key_do_not_ask", false);
                        if (!hideWelcome) {
                            // Show welcome dialog
                            showWelcomeDialog();
                        }

                    }});
            }
        };
    }

    /**
     * This method is called to handle user notification requests when the app is already in foreground
     */
    @Override
    protected void onResume() {
        // Repeats the notification check from showSplashScreen but without the splash fallback. It
        // covers notifications stored while the activity is already running.
        super.onResume();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        long notifyServerId = sharedPreferences.getLong("extra_server_id", 0);
        String notifyEventId = sharedPreferences.getString("extra_event_id", null);
        if(notifyServerId > 0) {
            // activity was created by a notification => open corresponding server
            sharedPreferences.edit().remove("extra_server_id").remove("extra_event_id").commit();
            showServer(notifyServerId, notifyEventId);
        }
    }

    /**
     * Override to support drawer menu and other fragments stack
     * Manage back press to close menu or go back to previous fragment
     */
    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it.
        if(isMenuOpen()) {
            closeMenu();
        } else {

            // get current fragment in back stack and perform the right action
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_content);

            // The pop is queued, not immediate. With two or more servers and no server view, no
            // page is chosen here; whatever the pop reveals stays.
            if(f instanceof ConfigServerDialogFragment) {
                dismissServerConfig(false);
                // if there is server view, then show it
                if(getServerViewFragment() != null) {
                    // A delay of 0 makes the icon visible at once.
                    showConnectionIcon(0);

                } else {
                    DataManager dataManager = DataManager.getInstance(this);
                    if(dataManager == null) return;
                    List<Server> servers = dataManager.getServers();
                    // if there is no server, then go to home and show dialog to insert server configuration
                    if(servers.size() == 0) {
                        showHome();
                        showStartWizardDialog();

                        // if there is one server only then go to it
                    } else if(servers.size() == 1) {
                        showServer(servers.get(0).getId());
                    }
                }


            } else if(f instanceof HomeFragment) {
                // exit dialog
                showExitDialog(false);

            } else if(f instanceof ServerViewFragment) {
                // if there are multiple servers then go home
                if(DataManager.getInstance(this).getServers().size() > 1) showHome();
                    // go back or go to exit dialog
                else showExitDialog(false);

            } else if(f instanceof InfoFragment) {
                dismissInfo();

            }

            // Runs for every branch; the icon returns only if a server view exists and no config
            // or info fragment is found by tag.
            checkAndShowConnectionIcon();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must learn of the change so its indicator matches the new configuration, and
        // the drawer width is recomputed for the new screen width.
        mDrawerToggle.onConfigurationChanged(newConfig);
        setMenuToFullScreen();
    }

    /** Called from HomeFragment
     * a server has been selected
     */
    @Override
    public void onServerSelected(long serverId, String eventId) {
        // The event id comes from the list and reaches ServerViewFragment unchanged; it may be
        // null.
        showServer(serverId, eventId);
    }

    /** Called when the server list has been loaded
     *
     */
    @Override
    public void onServersLoaded() {
        // Null when the menu fragment is not attached, in which case nothing is refreshed.
        MainMenu menuFragment = getMenuFragment();
        if(menuFragment != null) menuFragment.checkMenuItemsStatus();
    }

    /** Called from MainMenu
     * menu row has been selected with a touch
     */
    @Override
    public void onMenuRowSelected(int itemPosition) {
        // The drawer closes first so the page or dialog opened below is not hidden behind it.
        closeMenu();
        // itemPosition indexes MenuOptions by declaration order, so the menu rows must be listed
        // in that same order. A position past the last constant throws
        // ArrayIndexOutOfBoundsException.
        MainMenu.MenuOptions selectedOption = MainMenu.MenuOptions.values()[itemPosition];
        switch (selectedOption) {
            case ServerList:
                dismissInfo();
                // Immediate pops, so the following calls act on the fragment that was underneath.
                // Logging out before showHome lets the server view end its session before it is
                // replaced.
                dismissServerConfig(true);
                logoutFromServer();
                showHome();
                break;

            case NewServer:
                dismissInfo();
                dismissServerConfig(true);
                // A null server opens the editor for a new server.
                showServerConfig(null);
                break;

            case EditServer:
                dismissInfo();
                final DataManager dataManager = DataManager.getInstance(this);
                List<Server> servers = dataManager.getServers();
                // Exactly one server is edited directly; any other count, including zero, goes
                // through the choose-server dialog.
                if(servers.size() == 1) {
                    dismissServerConfig(true);
                    showServerConfig(servers.get(0));
                } else {

                    // show a dialog with a list of servers
                    final ChooseServerDialogFragment dialog = new ChooseServerDialogFragment();
                    dialog.setChooseServerToEditDialogListener(new ChooseServerDialogFragment.ChooseServerToEditDialogListener() {
                        @Override
                        public void onEdit(Server server) {
                            dismissServerConfig(true);
                            dialog.dismiss();
                            showServerConfig(server);
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                            // Cancelling returns the user to the drawer they came from.
                            openMenu();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), ChooseServerDialogFragment.class.getName() );
                }

                break;

            case DeleteServer:
                dismissInfo();
                // The procedure drives its own dialogs and calls back. onServerDeleted refreshes
                // the lists, logs out if the deleted server is the one on screen, and registers
                // for push again. onDoneDialogClosed then picks the page. onCancel reopens the
                // drawer.
                new DeleteServerProcedure(getSupportFragmentManager(), new DeleteServerProcedure.DeleteServerProcedureListener() {
                    @Override
                    public void onServerDeleted(Server server) {
                        onServersChanged();
                        ServerViewFragment currentServerViewFragment = getServerViewFragment();
                        if (currentServerViewFragment != null) {
                            if (currentServerViewFragment.getServer().getId() == server.getId()) {
                                logoutFromServer();
                            }
                        }
                        MyElkronHomeHandler.RegisterForPushNotifications(MainActivity.this);
                    }

                    @Override
                    public void onDoneDialogClosed(Server server) {
                        final DataManager dataManager = DataManager.getInstance(MainActivity.this);
                        // Without a server there is nothing to compare, so the page stays as it
                        // is.
                        if (dataManager == null || server == null) return;

                        ConfigServerDialogFragment configServerDialogFragment = getConfigServerDialogFragment();
                        // An editor open for the deleted server is popped immediately, so later
                        // lookups no longer find it.
                        if (configServerDialogFragment != null &&
                                configServerDialogFragment.getServer() != null &&
                                configServerDialogFragment.getServer().getId() == server.getId()) {
                            dismissServerConfig(true);
                        }

                        ServerViewFragment currentServerViewFragment = getServerViewFragment();
                        // Example: the view shows server 5 and server 7 was deleted, so the view
                        // stays and the drawer reopens. If server 5 itself was deleted, the list
                        // shows, then the wizard if no servers remain, or the drawer otherwise.
                        if (currentServerViewFragment != null) {
                            if (currentServerViewFragment.getServer().getId() != server.getId()) {
                                openMenu();
                            } else {
                                // close server config fragment
                                dismissServerConfig(false);
                                showHome();
                                if (dataManager.getServers().size() == 0) {
                                    showStartWizardDialog();
                                } else {
                                    openMenu();
                                }
                            }
                        } else {
                            // Without a server view, an editor for a new server or for a different
                            // server stays open and only the drawer reopens.
                            if (configServerDialogFragment != null &&
                                    (configServerDialogFragment.getServer() == null ||
                                            configServerDialogFragment.getServer().getId() != server.getId())) {
                                openMenu();
                                return;
                            }

                            // close server config fragment
                            dismissServerConfig(false);
                            // Otherwise the page is picked by remaining count. One remaining opens
                            // it. Zero shows the list plus the wizard. Two or more show the list
                            // with the drawer open.
                            if (dataManager.getServers().size() == 1) {
                                showServer(dataManager.getServers().get(0).getId());
                            } else {
                                showHome();
                                if (dataManager.getServers().size() == 0) {
                                    showStartWizardDialog();
                                } else {
                                    openMenu();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        openMenu();
                    }
                }).startProcedure(DataManager.getInstance(this));
                break;

            case ForgetCredentials:
                dismissInfo();
                final DataManager dataManager2 = DataManager.getInstance(this);
                final List<Server> servers2 = dataManager2.getServers();
                // With one server the confirmation appears directly. The message is the format
                // string filled with the server's domain plus the server_domain suffix.
                if (servers2.size() == 1) {
                    showAlertDialog(null,
                            String.format(getString(R.string.alert_confirm_forget_message), servers2.get(0).getDomain() + getResources().getString(R.string.server_domain)),
                            getString(R.string.forget_button_ok),
                            getString(R.string.alert_cancel_button),
                            new AlertDialogFragment.AlertDialogListener() {
                                // Left empty because the five-argument showAlertDialog passes
                                // hasCheckbox false, so the dialog has no checkbox.
                                @Override
                                public void onChecked() {
                                }

                                @Override
                                public void onOkClicked() {
                                    DataManager.getInstance(getApplication()).forgetCredentialsForServer(servers2.get(0));
                                }
                            });
                } else {
                    // This constructor takes the string id for the dialog's confirm button, unlike
                    // the edit flow's no-argument form.
                    final ChooseServerDialogFragment dialog = new ChooseServerDialogFragment(R.string.alert_button_ok);
                    dialog.setChooseServerToEditDialogListener(new ChooseServerDialogFragment.ChooseServerToEditDialogListener() {
                        @Override
                        public void onEdit(final Server server) {
                            // Any open editor is popped immediately before the confirmation
                            // appears.
                            dismissServerConfig(true);
                            dialog.dismiss();

                            String message = String.format(getString(R.string.alert_confirm_forget_message), server.getDomain() + getResources().getString(R.string.server_domain));
                            showAlertDialog(null, message, getString(R.string.forget_button_ok), getString(R.string.alert_cancel_button), new AlertDialogFragment.AlertDialogListener() {
                                @Override
                                public void onChecked() {
                                }

                                @Override
                                public void onOkClicked() {
                                    DataManager.getInstance(getApplication()).forgetCredentialsForServer(server);

                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                            openMenu();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), ChooseServerDialogFragment.class.getName() );
                }
                break;

            case About:
                showInfo();
                break;

            case Close:
                // fromMenu true makes a cancelled exit reopen the drawer.
                showExitDialog(true);
                break;

            default:
                break;
        }
    }

    public boolean isMenuOpen() {
        View drawer = findViewById(R.id.navigation_drawer);
        // False when either the drawer view or the layout is missing, which also covers a null
        // mDrawerLayout.
        return drawer != null && mDrawerLayout != null && mDrawerLayout.isDrawerOpen(drawer);
    }

    public void closeMenu() {
        View drawer = findViewById(R.id.navigation_drawer);
        if (drawer != null && mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(drawer);
        }
    }

    public void openMenu() {
        View drawer = findViewById(R.id.navigation_drawer);
        if (drawer != null && mDrawerLayout != null) {
            mDrawerLayout.openDrawer(drawer);
            // Opening from code hides the icon at once; the drawer callbacks handle swipes by the
            // user.
            hideConnectionIcon();
        }
    }

    public void toggleMenu() {
        if(isMenuOpen()) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    public void showHome() {
        // An existing list fragment is reused with its earlier listener, and only a new one gets a
        // listener. commitAllowingStateLoss lets this run from timer and dialog callbacks after
        // state is saved. executePendingTransactions applies the replace before returning, so
        // later tag lookups already see the server view gone.
        closeMenu();
        hideConnectionIcon();
        HomeFragment homeFragment = getHomeFragment();
        if(homeFragment == null) {
            homeFragment = new HomeFragment();
            homeFragment.setServerSelectedListener(this);
        }
        // Stopped here because the list has no page-loaded callback to stop it later.
        stopSplashScreen();
        // replace fragment and update the back stack
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_content, homeFragment, HomeFragment.class.getName()).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    public void showServer(long serverId) {
        showServer(serverId, null);
    }

    public void showServer(long serverId, String eventId) {
        DataManager dataManager = DataManager.getInstance(this);
        // An unknown id or a missing DataManager leaves the screen and icon unchanged.
        if(dataManager == null) return;
        Server server = dataManager.getServerById(serverId);
        if(server == null) return;

        ServerViewFragment.CONNECTION_TYPE connType = ServerViewFragment.CONNECTION_TYPE.REMOTE;
        if(server.getIpAddress() == null || !server.getIpAddress().matches("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$") ||
                server.getPreferredNetwork() == null || server.getPreferredNetwork().equals("") ) {
            // remote server
            connType = ServerViewFragment.CONNECTION_TYPE.REMOTE;
        } else {
            // local server
            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // getSSID wraps a readable name in double quotes, so they are stripped before the
                // compare, for example "HomeNet" in quotes becomes HomeNet.
                String name = wifiInfo.getSSID().replaceAll("\"", "");

                String preferredNetwork = server.getPreferredNetwork();
                if (preferredNetwork != null && preferredNetwork.equals(name)) {
                    connType = ServerViewFragment.CONNECTION_TYPE.LOCAL;
                }
            }
        }

        // The image is set now, but it becomes visible only after the delay below.
        if(connType == ServerViewFragment.CONNECTION_TYPE.LOCAL) {
            mServerTypeImage.setImageResource(R.drawable.ic_home);
        } else {
            mServerTypeImage.setImageResource(R.drawable.ic_tree);
        }
        // A new fragment is built on every call and replaces whatever is in main_content, without
        // a back stack entry.
        ServerViewFragment serverViewFragment = new ServerViewFragment();
        serverViewFragment.setServerViewListener(this);
        serverViewFragment.setServer(server);
        serverViewFragment.setServerType(connType);
        serverViewFragment.setEventId(eventId);

        // replace fragment and update the back stack
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_content, serverViewFragment, ServerViewFragment.class.getName()).commitAllowingStateLoss();

        // Made visible after one second, once the new view has had time to appear.
        showConnectionIcon(1000);
    }

    public void showServerConfig(final Server server) {
        // Hidden because the editor covers the server view.
        hideConnectionIcon();
        final ConfigServerDialogFragment configServerDialogFragment = new ConfigServerDialogFragment();
        configServerDialogFragment.setConfigServerDialogListener(new ConfigServerDialogFragment.ConfigServerDialogListener() {
            @Override
            public void onServerSaved() {
                onServersChanged();
                logoutFromServer();
            }

            @Override
            public void onConfigurationDone() {
                // close server config fragment
                dismissServerConfig(false);
                DataManager dataManager = DataManager.getInstance(MainActivity.this);
                if(dataManager == null) return;
                if(dataManager.getServers().size() == 1) {
                    startSplashScreen();
                    showServer(dataManager.getServers().get(0).getId());
                } else if(dataManager.getServers().size() > 1) {
                    showHome();
                }
            }

            @Override
            public void onConfigurationAborted() {
                // Treated as back, so onBackPressed's editor branch pops it and chooses the next
                // page.
                onBackPressed();
            }
        });

        configServerDialogFragment.setServer(server);
        // A boolean resource picks the form. In dialog form the fragment has no container, so
        // dismissServerConfig and onBackPressed, which look in main_content, only ever act on the
        // full-screen form.
        if(!getResources().getBoolean(R.bool.show_edit_server_wizard_full_screen) ) {
            // show dialog
            configServerDialogFragment.show(getSupportFragmentManager(), ConfigServerDialogFragment.class.getName());
        } else {
            // add fragment to fill the screen and add the transaction to the back stack
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            getSupportFragmentManager().findFragmentById(R.id.main_content);
            // Full-screen form is added on top with a back stack entry, not replaced, so popping
            // it reveals the page underneath unchanged.
            ft.addToBackStack(null);
            ft.add(R.id.main_content, configServerDialogFragment, ConfigServerDialogFragment.class.getName());
            ft.commit();
            // Applies the transaction now so the editor is the top fragment when this returns.
            getSupportFragmentManager().executePendingTransactions();
        }

    }

    public void dismissServerConfig(boolean removeFromStack) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Acts only when the editor is on top of main_content. True pops synchronously so the
        // caller's next step sees the page underneath. False queues the pop.
        if(f instanceof ConfigServerDialogFragment) {
            if(removeFromStack) {
                getSupportFragmentManager().popBackStackImmediate();
            } else {
                getSupportFragmentManager().popBackStack();
            }

        }
    }

    public void showInfo() {
        // Only one info page at a time; a second call while it exists does nothing.
        InfoFragment infoFragment = getInfoFragment();
        if(infoFragment == null) {
            hideConnectionIcon();
            infoFragment = new InfoFragment();
            infoFragment.setInfoListener(new InfoFragment.InfoListener() {
                @Override
                public void onDone() {
                    // Done behaves like back, which pops the info page through dismissInfo.
                    onBackPressed();
                }
            });

            // add fragment to fill the screen and hide the current fragment
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment serverFragmentView = getSupportFragmentManager().findFragmentById(R.id.main_content);
            ft.addToBackStack(null);
            // The current page is hidden rather than removed, and the back stack entry restores
            // and reshows it when the info page pops.
            ft.hide(serverFragmentView);
            ft.add(R.id.main_content, infoFragment, InfoFragment.class.getName());
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    public void dismissInfo() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Pops only when the info page is on top, so other pages are left alone.
        if(f instanceof InfoFragment) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    public void showExitDialog(final boolean fromMenu) {

        // Exit logs out of any open server before finishing. Cancel dismisses the dialog, and the
        // drawer reopens only when the request came from the menu.
        final ExitDialogFragment exitDialogFragment = new ExitDialogFragment();
        exitDialogFragment.setExitDialogListener(new ExitDialogFragment.ExitDialogListener() {
            @Override
            public void onExit() {
                logoutFromServer();
                finish();
            }

            @Override
            public void onCancel() {
                exitDialogFragment.dismiss();
                if(fromMenu) openMenu();
            }
        });
        exitDialogFragment.show(getSupportFragmentManager(), ExitDialogFragment.class.getName());
    }

    public void showAlertDialog(int messageId, int positiveId) {
        // The splash is stopped first so it does not cover the alert; the negative button text is
        // null.
        stopSplashScreen();
        showAlertDialog(getString(messageId), getString(positiveId), null);
    }

    public void showAlertDialog(String message, String positiveString, String negativeString) {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        // AlertDialogFragment reads its texts from these argument keys; this form sets no title.
        args.putString("message_key", message);
        args.putString("positive_key", positiveString);
        args.putString("negative_key", negativeString);
        alertDialog.setArguments(args);

        alertDialog.show(getSupportFragmentManager(), AlertDialogFragment.class.getName());
    }

    public void showAlertDialog(String titleString, String messageString, String yesString, String noString, AlertDialogFragment.AlertDialogListener listener) {
        showAlertDialog(titleString, messageString, yesString, noString, false, listener);
    }

    public void showAlertDialog(String titleString, String messageString, String yesString, String noString, boolean hasCheckbox, AlertDialogFragment.AlertDialogListener listener) {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title_key", titleString);
        args.putString("message_key", messageString);
        args.putString("positive_key", yesString);
        args.putString("negative_key", noString);
        // Whether the dialog shows its do-not-ask-again checkbox.
        args.putBoolean("do_not_ask_again", hasCheckbox);
        alertDialog.setArguments(args);

        alertDialog.show(getSupportFragmentManager(), AlertDialogFragment.class.getName());
        alertDialog.setListener(listener);
    }

    public void showWelcomeDialog() {
        final WelcomeDialogFragment welcomeDialogFragment = new WelcomeDialogFragment();
        // show can throw IllegalStateException once the activity's state is saved, for example
        // when the splash timer fires in the background; the error is printed and no dialog
        // appears.
        try {
            welcomeDialogFragment.show(getSupportFragmentManager(), WelcomeDialogFragment.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setMenuToFullScreen() {
        View drawer = findViewById(R.id.navigation_drawer);
        if(drawer != null ) {
            // widthPixels is the width in the current orientation.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawer.getLayoutParams() ;
            lp.width = screenWidth;
            drawer.setLayoutParams(lp);
        }
    }

    private void checkAndShowConnectionIcon() {
        // The icon comes back only when a server view is present and neither the editor nor the
        // info page is found.
        if(getServerViewFragment() != null && getConfigServerDialogFragment() == null && getInfoFragment() == null) {
            showConnectionIcon(0);
        }
    }

    private void showConnectionIcon(int delay) {
        if(delay > 0) {
            // With interval equal to the duration, the timer just waits once and then shows the
            // icon through the zero-delay path.
            new CountDownTimer(delay, delay) {
                public void onTick(long millisUntilFinished) { /* nothing */ }
                public void onFinish() {
                    showConnectionIcon(0);
                }
            }.start();
        } else {
            mServerTypeImage.setVisibility(View.VISIBLE);
        }
    }
    private void hideConnectionIcon() {
        // INVISIBLE keeps the icon's layout space, so the toolbar does not shift when it
        // reappears.
        mServerTypeImage.setVisibility(View.INVISIBLE);
    }

    private void logoutFromServer() {
        ServerViewFragment serverViewFragment = getServerViewFragment();
        // Does nothing when no server view is present.
        if(serverViewFragment != null) serverViewFragment.logout();
    }

    private MainMenu getMenuFragment() {
        // These lookups use the class-name tags given when each fragment was added, and each
        // returns null when its fragment is absent.
        return (MainMenu) getSupportFragmentManager().findFragmentByTag(MainMenu.class.getName());
    }
    private HomeFragment getHomeFragment() {
        return (HomeFragment) getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
    }
    private ServerViewFragment getServerViewFragment() {
        return (ServerViewFragment) getSupportFragmentManager().findFragmentByTag(ServerViewFragment.class.getName());
    }
    private ConfigServerDialogFragment getConfigServerDialogFragment() {
        return (ConfigServerDialogFragment) getSupportFragmentManager().findFragmentByTag(ConfigServerDialogFragment.class.getName());
    }
    private InfoFragment getInfoFragment() {
        return (InfoFragment) getSupportFragmentManager().findFragmentByTag(InfoFragment.class.getName());
    }

    public void startSplashScreen() {
        // Page-loading callbacks and several navigation paths use these two wrappers.
        SplashScreenDialog.showSplash(this);
    }

    public void stopSplashScreen() {
        SplashScreenDialog.hideSplash(this);
    }

    private void onServersChanged() {
        // reload the server list shown in home
        HomeFragment homeFragment = getHomeFragment();
        // Each part refreshes only when its fragment is attached.
        if (homeFragment != null) homeFragment.reloadServerList();
        // update the status of the menu items
        MainMenu menuFragment = getMenuFragment();
        if (menuFragment != null) menuFragment.checkMenuItemsStatus();
    }

    private void showStartWizardDialog() {
        final StartWizardDialogFragment startWizardDialogFragment = new StartWizardDialogFragment();
        // Not cancelable, so back and outside taps leave it up. Exit opens the exit dialog above
        // the wizard without dismissing it.
        startWizardDialogFragment.setCancelable(false);
        startWizardDialogFragment.setStartWizardDialogListener(new StartWizardDialogFragment.StartWizardDialogListener() {
            @Override
            public void onExit() {
                showExitDialog(false);
            }

            @Override
            public void onStart() {
                startWizardDialogFragment.dismiss();
                showServerConfig(null);
            }
        });
        try {
            startWizardDialogFragment.show(getSupportFragmentManager(), StartWizardDialogFragment.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only API 16 devices whose manufacturer is "LGE" inflate this menu; on all others the
        // toolbar has no items, and true is still returned.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0) {
            getMenuInflater().inflate(R.menu.menu_web_app_view, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home/up press. A menu_home press toggles the drawer and then
        // still falls through to super.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else if (item.getItemId() == R.id.menu_home) {
            toggleMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Same device check as onCreateOptionsMenu, where menu_home exists. It gets a custom icon
        // and is disabled.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0) {
            MenuItem item = menu.findItem(R.id.menu_home);
            item.setIcon(R.drawable.lge_menu_shape);
            item.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Manage popups when webapp ask for it
     * @param title the title of the alert dialog
     * @param message the message of the alert dialog
     * @param yesMessage the positive button title
     * @param noMessage the negative button title
     * @param hasCheckbox true if the notification has the "Do not ask again" checkbox
     * @param listener the listener for OK button
     */
    @Override
    public void showPopup(int title, int message, int yesMessage, int noMessage, boolean hasCheckbox, AlertDialogFragment.AlertDialogListener listener) {
        // Resource ids below 1 mean "no text" and are passed on as null. For example, noMessage 0
        // gives a null negative text.
        showAlertDialog(title < 1 ? null : getString(title), message < 1 ? null : getString(message),
                yesMessage < 1 ? null : getString(yesMessage), noMessage < 1 ? null : getString(noMessage), hasCheckbox, listener);
    }

    /**
     * Called when page is loaded in the webapp
     */
    @Override
    public void onPageLoaded() {
        // The server view reports page progress here, and the splash follows it.
        stopSplashScreen();
    }

    @Override
    public void onPageLoading() {
        startSplashScreen();
    }
    /**
     * Manage onPause method
     */
    @Override
    protected void onPause() {
        try {
            // The splash dialog is torn down whenever the activity pauses; any error is printed so
            // super.onPause still runs.
            SplashScreenDialog.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }
}
