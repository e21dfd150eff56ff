/*
 * Drives the server wizard, the chooser dialogs, the home list, the drawer menu and the exit
 * dialog through their views, and checks the stored rows through DataManager after each step. Most
 * tests seed servers with addServer before launch and then get past the welcome dialog with
 * launchPastWelcome. They act by typing into EditTexts and clicking buttons. AppRun.click and
 * AppRun.menu idle the main looper, so fragment changes are in place before each check. The wizard
 * is looked up again by its class-name tag on each use, and tearDown's reset gives each test new
 * singletons.
 */
package com.lanbeza.urmetwebserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerManagementTest {
    /**
     * Set by launch(), or from a controller in the recreate test, and read by every helper below.
     */
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        AppRun.reset();
    }

    private static DataManager data() {
        return DataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Also used by InfoAndCrashReportTest to seed a server; the id -1 marks a new row, and the
     * server gets the given name and domain, a fixed IP, an empty preferred network and non-empty
     * user and password.
     */
    static Server addServer(String name, String domain) {
        Server server = new Server(-1, name, null, domain, null, null, "192.168.1.10", "", "admin", "secret");
        data().saveServer(server);
        return server;
    }

    private void launch() throws Exception {
        activity = AppRun.launchPastWelcome();
    }

    private void menu(MainMenu.MenuOptions option) {
        AppRun.menu(activity, option);
    }

    private View wizard() {
        return AppRun.fragment(activity, ConfigServerDialogFragment.class).getView();
    }

    /**
     * The text is set directly, so the page's input checks react to a text change just as they
     * would to typing.
     */
    private void type(int id, String text) {
        ((EditText) wizard().findViewById(id)).setText(text);
    }

    /**
     * performClick runs the listener even on a disabled view, so this assert is what checks that
     * the page accepted its input.
     */
    private void next() {
        assertTrue(wizard().findViewById(R.id.button_next).isEnabled());
        AppRun.click(wizard(), R.id.button_next);
    }

    /**
     * The four values fill the IP's four fields in order; fewer than four parts throws
     * ArrayIndexOutOfBoundsException.
     */
    private void fillIp(String... parts) {
        int[] ids = {R.id.edit_1, R.id.edit_2, R.id.edit_3, R.id.edit_4};
        for (int i = 0; i < 4; i++) type(ids[i], parts[i]);
    }

    /**
     * The row view is made fresh by the adapter, and the position is passed as the id too.
     */
    private void chooseRow(View dialog, int position) {
        ListView list = dialog.findViewById(R.id.server_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** From the start wizard's Start to the Wi-Fi page, with valid input. */
    private void wizardToWifiPage(String name, String domain) {
        // Start opens the wizard; name, address and IP pages each pass through next(), which
        // requires the page to be valid, leaving the Wi-Fi page on screen.
        AppRun.click(AppRun.fragment(activity, StartWizardDialogFragment.class).getView(), R.id.button_positive);
        type(R.id.server_name, name);
        next();
        type(R.id.server_address, domain);
        next();
        fillIp("192", "168", "1", "20");
        next();
    }

    @Test
    public void startWizardStartOpensServerWizardAndExitOpensExitDialog() throws Exception {
        launch();
        View startWizard = AppRun.fragment(activity, StartWizardDialogFragment.class).getView();
        // Exit opens its dialog while the start wizard stays attached, so the same view can then
        // take the Start click.
        AppRun.click(startWizard, R.id.button_negative);
        assertNotNull(AppRun.fragment(activity, ExitDialogFragment.class));

        AppRun.click(startWizard, R.id.button_positive);
        assertNull(AppRun.fragment(activity, StartWizardDialogFragment.class));
        // Start removes the start wizard and puts the server wizard into main_content.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ConfigServerDialogFragment);
    }

    @Test
    public void addServerSavesItBeforeTheLastPageAndDoneOpensIt() throws Exception {
        launch();
        wizardToWifiPage("Home", "myhome");
        // Next on the Wi-Fi page without a network chosen saves the row before the last page, with
        // an empty preferred network, and the done page names the server's panel address.
        next();
        List<Server> servers = data().getServers();
        assertEquals(1, servers.size());
        assertEquals("Home", servers.get(0).getName());
        assertEquals("myhome", servers.get(0).getDomain());
        assertEquals("192.168.1.20", servers.get(0).getIpAddress());
        assertEquals("", servers.get(0).getPreferredNetwork());
        assertTrue(AppRun.text(wizard(), R.id.config_server_done_text).contains("myhome.panel.example"));

        // Done on the last page is the same button_next, and it opens the new server's view.
        AppRun.click(wizard(), R.id.button_next);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ServerViewFragment);
    }

    @Test
    public void wizardPagesEnableNextOnlyForValidInputAndShowTheirErrors() throws Exception {
        launch();
        menu(MainMenu.MenuOptions.NewServer);
        // A new wizard starts with Next disabled on the name page.
        assertFalse(wizard().findViewById(R.id.button_next).isEnabled());
        type(R.id.server_name, "Home");
        // Typing and then clearing the name produces the empty-field error, which goes away once a
        // name is typed again.
        type(R.id.server_name, "");
        assertEquals(View.VISIBLE, wizard().findViewById(R.id.srv_name_error).getVisibility());
        assertEquals(activity.getString(R.string.name_config_empty_field_error), AppRun.text(wizard(), R.id.srv_name_error));
        type(R.id.server_name, "Home");
        assertNotEquals(View.VISIBLE, wizard().findViewById(R.id.srv_name_error).getVisibility());
        next();

        assertFalse(wizard().findViewById(R.id.button_next).isEnabled());
        // The hyphen makes the address invalid: Next stays off and the invalid-character error
        // shows.
        type(R.id.server_address, "My-Home");
        assertFalse(wizard().findViewById(R.id.button_next).isEnabled());
        assertEquals(activity.getString(R.string.address_config_invalid_char_error), AppRun.text(wizard(), R.id.srv_address_error));
        // Going back and forward again brings the rejected address back with Next still off;
        // clearing it switches to the empty-field error, and a valid name hides the error.
        AppRun.click(wizard(), R.id.button_previous);
        next();
        assertFalse(wizard().findViewById(R.id.button_next).isEnabled());
        type(R.id.server_address, "");
        assertEquals(activity.getString(R.string.address_config_empty_field_error), AppRun.text(wizard(), R.id.srv_address_error));
        type(R.id.server_address, "myhome2");
        assertNotEquals(View.VISIBLE, wizard().findViewById(R.id.srv_address_error).getVisibility());
        next();

        assertFalse(wizard().findViewById(R.id.button_next).isEnabled());
        // One IP field filled out of four gives the empty-field error.
        type(R.id.edit_1, "10");
        assertEquals(activity.getString(R.string.ip_config_empty_field_error), AppRun.text(wizard(), R.id.srv_ip_error));
        // 300 in the third field gives the invalid-value error with Next off; 30 there makes all
        // four fields valid.
        fillIp("10", "0", "300", "1");
        assertFalse(wizard().findViewById(R.id.button_next).isEnabled());
        assertEquals(activity.getString(R.string.ip_config_invalid_value_error), AppRun.text(wizard(), R.id.srv_ip_error));
        type(R.id.edit_3, "30");
        assertTrue(wizard().findViewById(R.id.button_next).isEnabled());
        assertNotEquals(View.VISIBLE, wizard().findViewById(R.id.srv_ip_error).getVisibility());
    }

    @Test
    public void wifiPickerListsNamedNetworksAndTheChosenOneIsSaved() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Three scan results, one with an empty SSID; the picker lists two, so unnamed networks
        // are left out.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Home"), scan(""), scan("Office")));
        launch();
        wizardToWifiPage("Home", "myhome");

        assertEquals(View.GONE, wizard().findViewById(R.id.wifi_area_ssid_settings).getVisibility());
        // Answering yes to Wi-Fi shows the area settings, and yes to the area question then shows
        // the SSID button.
        AppRun.click(wizard(), R.id.rb_wifi_yes);
        assertEquals(View.VISIBLE, wizard().findViewById(R.id.wifi_area_ssid_settings).getVisibility());
        assertEquals(View.GONE, wizard().findViewById(R.id.wifi_ssid_setting).getVisibility());
        AppRun.click(wizard(), R.id.rb_area_yes);
        assertEquals(View.VISIBLE, wizard().findViewById(R.id.wifi_ssid_setting).getVisibility());

        AppRun.click(wizard(), R.id.button_wifi);
        View picker = AppRun.fragment(activity, WifiPickerDialog.class).getView();
        ListView list = picker.findViewById(R.id.wifi_list);
        assertEquals(2, list.getAdapter().getCount());
        // The first network is checked when the picker opens; row 1 is Office, and OK puts it on
        // the wizard's button.
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AppRun.click(picker, R.id.button_ok);
        assertEquals("Office", AppRun.text(wizard(), R.id.button_wifi));

        next();
        assertEquals("Office", data().getServers().get(0).getPreferredNetwork());

        // With one server saved, Edit Server goes straight to the wizard; three next() calls reach
        // the Wi-Fi page, where answering no to the area question clears the saved network on
        // save.
        AppRun.click(wizard(), R.id.button_next);
        menu(MainMenu.MenuOptions.EditServer);
        next();
        next();
        next();
        AppRun.click(wizard(), R.id.rb_area_no);
        next();
        assertEquals("", data().getServers().get(0).getPreferredNetwork());
    }

    private static ScanResult scan(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    @Test
    public void editServerWithSeveralChoosesOneAndUpdatesItsRow() throws Exception {
        addServer("First", "first");
        Server second = addServer("Second", "second");
        launch();
        menu(MainMenu.MenuOptions.EditServer);
        View chooser = AppRun.fragment(activity, ChooseServerDialogFragment.class).getView();
        // Row 1 is the second server in save order, and the edit button opens the wizard filled
        // with that row.
        chooseRow(chooser, 1);
        AppRun.click(chooser, R.id.button_edit);

        assertEquals("Second", AppRun.text(wizard(), R.id.server_name));
        assertEquals("second", AppRun.text(wizard(), R.id.server_address));
        type(R.id.server_name, "Renamed");
        // Four next() calls pass the name, address, IP and Wi-Fi pages and save; the row is
        // updated in place, with its count unchanged and its IP kept.
        next();
        next();
        next();
        next();
        assertEquals(2, data().getServers().size());
        assertEquals("Renamed", data().getServerById(second.getId()).getName());
        assertEquals("192.168.1.10", data().getServerById(second.getId()).getIpAddress());
    }

    @Test
    public void deleteServerConfirmsWithItsAddressRemovesTheRowThenOpensTheOneLeft() throws Exception {
        Server first = addServer("First", "first");
        Server second = addServer("Second", "second");
        launch();
        menu(MainMenu.MenuOptions.DeleteServer);
        // Delete has its own chooser class; the confirm and done dialogs both name the chosen
        // server's panel address.
        View chooser = AppRun.fragment(activity, DeleteServerProcedure.ChooseServerDialog.class).getView();
        chooseRow(chooser, 1);
        AppRun.click(chooser, R.id.button_edit);

        View confirm = AppRun.fragment(activity, DeleteServerProcedure.ConfirmDeleteServerDialog.class).getView();
        assertTrue(AppRun.text(confirm, R.id.delete_server_text).contains("second.panel.example"));
        AppRun.click(confirm, R.id.button_delete);
        assertNull(data().getServerById(second.getId()));
        assertNotNull(data().getServerById(first.getId()));

        View done = AppRun.fragment(activity, DeleteServerProcedure.DoneDeleteServerDialog.class).getView();
        assertTrue(AppRun.text(done, R.id.delete_server_done_text).contains("second.panel.example"));
        AppRun.click(done, R.id.button_done);
        // After the delete, the view opens on the one server left.
        ServerViewFragment view = (ServerViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals(first.getId(), view.getServer().getId());
    }

    @Test
    public void forgetCredentialsClearsUserAndPasswordOfThatRow() throws Exception {
        Server server = addServer("Home", "home");
        launch();
        // With one server, Forget Credentials goes straight to a confirm dialog, and confirming
        // stores empty strings, not null, for user and password.
        menu(MainMenu.MenuOptions.ForgetCredentials);
        View confirm = AppRun.fragment(activity, AlertDialogFragment.class).getView();
        assertTrue(AppRun.text(confirm, R.id.message).contains("home.panel.example"));
        AppRun.click(confirm, R.id.positive_button);
        assertEquals("", data().getServerById(server.getId()).getUsername());
        assertEquals("", data().getServerById(server.getId()).getPassword());
    }

    @Test
    public void forgetCredentialsChooserKeepsItsOkLabelWhenTheActivityIsRecreated() throws Exception {
        addServer("First", "first");
        addServer("Second", "second");
        ActivityController<MainActivity> controller = AppRun.launch();
        activity = controller.get();
        menu(MainMenu.MenuOptions.ForgetCredentials);
        View chooser = AppRun.fragment(activity, ChooseServerDialogFragment.class).getView();
        assertEquals(activity.getString(R.string.alert_button_ok), AppRun.text(chooser, R.id.button_edit));

        // recreate builds a new activity, so its splash is waited out again; the restored chooser
        // must still show OK on its button.
        controller.recreate();
        activity = controller.get();
        AppRun.idle();
        AppRun.waitOutSplash();
        chooser = AppRun.fragment(activity, ChooseServerDialogFragment.class).getView();
        assertEquals(activity.getString(R.string.alert_button_ok), AppRun.text(chooser, R.id.button_edit));
    }

    @Test
    public void homeListsServersNumberedAndOpensTheTappedOne() throws Exception {
        addServer("First", "first");
        Server second = addServer("Second", "second");
        launch();
        ListView list = AppRun.fragment(activity, HomeFragment.class).getView().findViewById(R.id.server_list);
        // Rows are numbered from 1, so position 1 shows "2" along with the second server's name.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2", AppRun.text(row, R.id.list_server_number));
        assertEquals("Second", AppRun.text(row, R.id.list_server_name));
        list.performItemClick(row, 1, 1);
        AppRun.idle();
        ServerViewFragment view = (ServerViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals(second.getId(), view.getServer().getId());
    }

    @Test
    public void homeWithoutServersShowsTheNoListText() throws Exception {
        launch();
        AppRun.click(AppRun.fragment(activity, StartWizardDialogFragment.class).getView(), R.id.button_positive);
        // Back from the wizard with no server saved returns to home, which shows the no-list text,
        // and the start wizard is shown again.
        activity.onBackPressed();
        AppRun.idle();
        assertEquals(View.VISIBLE, AppRun.fragment(activity, HomeFragment.class).getView().findViewById(R.id.nolist_error).getVisibility());
        assertNotNull(AppRun.fragment(activity, StartWizardDialogFragment.class));
    }

    /**
     * Reads the enabled state of each row view the adapter makes, in MenuOptions order.
     */
    private boolean[] enabledRows() {
        ListView list = AppRun.fragment(activity, MainMenu.class).getView().findViewById(R.id.menu_entries);
        boolean[] enabled = new boolean[list.getAdapter().getCount()];
        for (int i = 0; i < enabled.length; i++) enabled[i] = list.getAdapter().getView(i, null, list).isEnabled();
        return enabled;
    }

    @Test
    public void menuRowsAreEnabledByServerCount() throws Exception {
        launch();
        // With no server, rows 0, 2, 3 and 4 are off, and tapping Edit Server opens no chooser.
        assertArrayEquals(new boolean[]{false, true, false, false, false, true, true}, enabledRows());
        menu(MainMenu.MenuOptions.EditServer);
        assertNull(AppRun.fragment(activity, ChooseServerDialogFragment.class));

        wizardToWifiPage("Home", "home");
        next();
        // One saved server turns rows 2, 3 and 4 on.
        assertArrayEquals(new boolean[]{false, true, true, true, true, true, true}, enabledRows());

        addServer("Second", "second");
        // The second server is saved outside the UI, and the menu is read again after showHome;
        // two servers turn row 0 on as well.
        activity.showHome();
        assertArrayEquals(new boolean[]{true, true, true, true, true, true, true}, enabledRows());
    }

    @Test
    public void drawerOpensFromToolbarAndBackClosesItLeavesWizardAndAsksToExitFromHome() throws Exception {
        addServer("First", "first");
        addServer("Second", "second");
        launch();
        // The toolbar's home item opens the drawer, and settleDrawer lets its slide finish before
        // the open state is read.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppRun.settleDrawer(activity);
        assertTrue(activity.isMenuOpen());
        // Back first closes the open drawer, then leaves the wizard for Home, and from Home opens
        // the exit dialog.
        activity.onBackPressed();
        AppRun.settleDrawer(activity);
        assertFalse(activity.isMenuOpen());

        menu(MainMenu.MenuOptions.NewServer);
        activity.onBackPressed();
        AppRun.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof HomeFragment);

        activity.onBackPressed();
        AppRun.idle();
        assertNotNull(AppRun.fragment(activity, ExitDialogFragment.class));
    }

    @Test
    public void exitDialogCancelReopensMenuAndExitFinishes() throws Exception {
        launch();
        menu(MainMenu.MenuOptions.Close);
        // Cancel closes the exit dialog and opens the drawer again.
        AppRun.click(AppRun.fragment(activity, ExitDialogFragment.class).getView(), R.id.negative_button);
        assertNull(AppRun.fragment(activity, ExitDialogFragment.class));
        AppRun.settleDrawer(activity);
        assertTrue(activity.isMenuOpen());

        menu(MainMenu.MenuOptions.Close);
        // Confirming exit finishes the activity.
        AppRun.click(AppRun.fragment(activity, ExitDialogFragment.class).getView(), R.id.positive_button);
        assertTrue(activity.isFinishing());
    }
}
