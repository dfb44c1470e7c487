package com.zalterex.notepad;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.zalterex.calendar.CalendarFragment;
import com.zalterex.calendar.EventDetailFragment;
import com.zalterex.calendar.EventEditFragment;
import com.zalterex.calendar.widgets.MonthWidgetProvider;
import com.zalterex.notepad.unlock.ConfirmBiometricActivity;
import com.zalterex.notepad.unlock.PinConfirmActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import app.billing.BillingManager;
import app.calendar.AccountNotAvailableDialog;
import app.calendar.BaseCalendarFragment;
import app.calendar.CalendarAccountListFragment;
import app.calendar.CalendarRepository;
import app.calendar.MonthlyViewFragment;
import app.calendar.ScheduleFragment;
import app.calendar.WeekViewFragment;
import app.checklist.ChecklistNoteFragment;
import app.core.PreferenceHelper;
import app.dialogs.NoteEditorFragment;
import app.dialogs.NoteListFragment;
import app.dialogs.NotebookListFragment;
import app.dialogs.NotepadIntents;
import app.drivesync.GoogleDriveManager;
import app.notebook.NoteOpener;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import app.storage.AppStorage;
import app.ui.NewNoteOptionsSheet;
import app.ui.UiUtils;
import notepad.scan.ScanNoteFragment;
import notepad.settings.SettingsFragment;

/**
 * The start: the toolbar as the support action bar, R.id.container for the screens, the drawer
 * with the navigation menu, and the FAB.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 100;
    /** PinConfirmActivity's result: the app opens only on RESULT_OK. */
    private static final int REQUEST_PIN_UNLOCK = 10003;
    /** SettingsFragment's request for PinSetActivity (AppStorage.setPinLock). */
    private static final int REQUEST_PIN_SET = 10002;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private FloatingActionButton fab;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        fab = findViewById(R.id.fab_main);
        setupActionBar();
        NotebookManager.init(this);
        NotebookManager.instance.createDefaultNotebooks();
        // Drive comes before the calendar selection, which reads the sign-in state.
        GoogleDriveManager.initialize(this);
        BillingManager.init(this);
        CalendarRepository.init(this);
        fab.setOnClickListener(v -> {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
            // Over a note list the new note goes into its notebook ("" for All notes: the default one).
            NewNoteOptionsSheet sheet = current instanceof BaseCalendarFragment
                    ? NewNoteOptionsSheet.newInstanceWithArgs(null, ((BaseCalendarFragment) current).createBundle())
                    : NewNoteOptionsSheet.newInstanceFor(current instanceof NoteListFragment
                            ? current.getArguments().getString("NotebookPath") : "");
            sheet.show(getSupportFragmentManager(), sheet.getTag());
        });
        addDrawerItem(R.id.nav_notebooks, R.string.notebook, () -> {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showFragment(new NotebookListFragment(), false, NotebookListFragment.class.getSimpleName());
        });
        addDrawerItem(R.id.nav_calendar, R.string.nav_calendar, () -> showCalendarView(false)).setCheckable(true);
        addDrawerItem(R.id.nav_settings, R.string.nav_settings,
                () -> loadFragment(new SettingsFragment(), true, SettingsFragment.class.getSimpleName()));
        addDrawerItem(R.id.nav_account, R.string.sign_in, () -> {
            if (isSignedIn()) {
                GoogleDriveManager.instance.signOut(this::updateAccountItems);
            } else {
                GoogleDriveManager.instance.startSignIn();
            }
        });
        addDrawerItem(R.id.nav_sync, R.string.sync, this::startSync);
        addDrawerItem(R.id.nav_premium, R.string.premium, this::offerPremium);
        updateAccountItems();
        if (savedInstanceState == null) {
            askToUnlock();
            showFragment(new NotebookListFragment(), false, NotebookListFragment.class.getSimpleName());
            handleIntent(getIntent());
        }
    }

    /** A drawer entry that closes the drawer and runs its action. */
    private MenuItem addDrawerItem(int id, int title, Runnable action) {
        return navigationView.getMenu().add(Menu.NONE, id, Menu.NONE, title).setOnMenuItemClickListener(item -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            action.run();
            return true;
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Opens what the launching intent asks for (shortcuts, notifications, widgets, shares, the
     * quick-add actions) over the notebook list; false when it asks for nothing.
     */
    private boolean handleIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        if ("LaunchNotebook".equals(action)) {
            // A notebook's home-screen shortcut: its note list over the notebook list.
            Bundle arguments = new Bundle();
            arguments.putString("NotebookPath", intent.getStringExtra("NotebookPath"));
            NoteListFragment noteList = new NoteListFragment();
            noteList.setArguments(arguments);
            showFragment(noteList, true, "NoteListFragment");
            return true;
        }
        if (NotepadIntents.actionNewTextNote.equals(action) || NotepadIntents.actionNewDrawing.equals(action)
                || NotepadIntents.actionNewAudioRecord.equals(action) || NotepadIntents.actionNewCamImage.equals(action)
                || NotepadIntents.actionNewVideo.equals(action) || NotepadIntents.actionNewAttachFile.equals(action)
                || Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)
                || Intent.ACTION_VIEW.equals(action)) {
            // The new editor reads this intent itself (handleIncomingIntent) and then empties it.
            showFragment(NoteEditorFragment.newInstance(null, intent.getStringExtra("NotebookPath")), true,
                    NoteEditorFragment.class.getSimpleName());
            return true;
        }
        if ("LaunchNote".equals(action) && intent.getStringExtra("notePath") != null) {
            NoteOpener.openNote(NotebookManager.instance.getNoteFromPath(intent.getStringExtra("notePath")), this);
            return true;
        }
        if (NotepadIntents.actionNewTasks.equals(action)) {
            Fragment fragment = ChecklistNoteFragment.newInstance(null, intent.getStringExtra("NotebookPath"));
            showFragment(fragment, true, ChecklistNoteFragment.class.getSimpleName());
            return true;
        }
        if ("ReminderNotification".equals(intent.getStringExtra("callFrom")) && intent.getStringExtra("notePath") != null) {
            NoteOpener.openNote(NotebookManager.instance.getNoteFromPath(intent.getStringExtra("notePath")), this);
            return true;
        }
        if ("CalendarEventReminderNotification".equals(intent.getStringExtra("callFrom"))) {
            showEventDetails(intent.getLongExtra("calendarEventStartTime", System.currentTimeMillis()),
                    intent.getLongExtra("calendarEventId", 0));
            return true;
        }
        if (NotepadIntents.actionNewScan.equals(action)) {
            showFragment(ScanNoteFragment.newInstanceWithBundle(null, intent.getStringExtra("NotebookPath"), null), true,
                    ScanNoteFragment.class.getSimpleName());
            return true;
        }
        if (NotepadIntents.actionNewCalEvent.equals(action)) {
            EventEditFragment editor = new EventEditFragment();
            Bundle args = new Bundle();
            args.putString("callFor", "EventCreation");
            editor.setArguments(args);
            showFragment(editor, true, "EventEditFragment");
            return true;
        }
        if ("MonthWidgetOnEventClick".equals(intent.getStringExtra("callFrom"))) {
            // "<millis>/WidgetDayEvent" or "<millis>/WidgetDayNoEvent": the tapped day's view.
            String dayAction = intent.getStringExtra(MonthWidgetProvider.pendingAction);
            Bundle args = new Bundle();
            args.putLong("CurrDay", Long.parseLong(dayAction.split("/")[0]));
            CalendarFragment dayView = new CalendarFragment();
            dayView.setArguments(args);
            showFragment(dayView, true, CalendarFragment.class.getSimpleName());
            return true;
        }
        if ("ScheduleWidgetOnEventClick".equals(intent.getStringExtra("callFrom"))) {
            showEventDetails(intent.getLongExtra("CurDate", 0), intent.getLongExtra("EventId", 0));
            return true;
        }
        return false;
    }

    private void showEventDetails(long date, long eventId) {
        Bundle args = new Bundle();
        args.putLong("CurDate", date);
        args.putLong("EventId", eventId);
        EventDetailFragment details = new EventDetailFragment();
        details.setArguments(args);
        showFragment(details, true, "EventDetailFragment");
    }

    /** Shows a screen in R.id.container. */
    public void showFragment(Fragment fragment, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    public void loadFragment(Fragment fragment, boolean addToBackStack, String tag) {
        showFragment(fragment, addToBackStack, tag);
    }

    /** Makes the main toolbar the support action bar, with the drawer toggle. */
    public void setupActionBar() {
        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.VISIBLE);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /** Shows the main toolbar again, after a screen that set its own toolbar. */
    public void showToolbar() {
        if (getSupportActionBar() == null || toolbar.getVisibility() != View.VISIBLE) {
            setupActionBar();
        }
        getSupportActionBar().show();
    }

    public void updateToolbar() {
        showToolbar();
        invalidateOptionsMenu();
        updateFabVisibility();
    }

    /**
     * An editor screen owns its own toolbar: the main one goes. A screen restored with the
     * activity calls this before the activity has its views; its view calls it again.
     */
    public void updateToolbarState() {
        if (toolbar == null) {
            return;
        }
        toolbar.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
    }

    public void restoreToolbarState() {
        setupActionBar();
    }

    public void setActionBarShown(boolean shown) {
        toolbar.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void onEditorOpened() {
        updateToolbarState();
    }

    public void onNotebookOpened() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void updateStatusBarColor() {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }

    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isDarkTheme() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the permissions that are missing; true when all are granted already. */
    private boolean requestPermissions(String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    public boolean hasNotificationPermission() {
        return Build.VERSION.SDK_INT < 33 || hasPermission(Manifest.permission.POST_NOTIFICATIONS);
    }

    public boolean requestNotificationPermission() {
        return hasNotificationPermission() || requestPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Opens the system screen that grants exact alarms, when they are not allowed. */
    public void showExactAlarmPermissionIfNeeded() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
            startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    public boolean hasCalendarPermissions() {
        return hasPermission(Manifest.permission.READ_CALENDAR)
                && hasPermission(Manifest.permission.WRITE_CALENDAR);
    }

    public void requestCalendarPermission() {
        requestPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    public boolean requestAudioPermission() {
        return requestPermissions(Manifest.permission.RECORD_AUDIO);
    }

    public boolean requestCameraPermission() {
        return requestPermissions(Manifest.permission.CAMERA);
    }

    public boolean checkCameraPermission() {
        return requestCameraPermission();
    }

    /** The Up arrow of a screen that shows its own toolbar (the tasks note) goes back, as Back does. */
    @Override
    public boolean onSupportNavigateUp() {
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    /**
     * The main FAB is the "new" button: it shows over the calendar screens, the notebook list and
     * the note lists but Trash's, and opens the new-item sheet for the shown day, event or
     * notebook (see onCreate).
     */
    public void updateFabVisibility() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        fab.setVisibility(current instanceof BaseCalendarFragment || current instanceof NotebookListFragment
                || current instanceof NoteListFragment
                && !NotebookManager.instance.isTrash(((NoteListFragment) current).getNotebook())
                ? View.VISIBLE : View.GONE);
    }

    public void restoreFabVisibility() {
        updateFabVisibility();
    }

    /**
     * Once the calendar permission is granted, the calendar selection is built and the calendar
     * screen shown (the calendar list or a view, which asked for it) loads again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (Arrays.asList(permissions).contains(Manifest.permission.READ_CALENDAR) && hasCalendarPermissions()
                && (current instanceof CalendarAccountListFragment || current instanceof BaseCalendarFragment)) {
            CalendarRepository.instance.loadIfNeeded();
            getSupportFragmentManager().beginTransaction().detach(current).commitNow();
            getSupportFragmentManager().beginTransaction().attach(current).commitNow();
        }
    }

    /**
     * The calendar screens title themselves through setTitle. Once a screen has set the action
     * bar's title directly (the notebook list does), the toolbar no longer follows the window
     * title, so it is handed on here.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Marks the drawer's calendar entry while a calendar screen is shown.
     */
    public void updateNavigationMenu() {
        navigationView.getMenu().findItem(R.id.nav_calendar).setChecked(
                getSupportFragmentManager().findFragmentById(R.id.container) instanceof BaseCalendarFragment);
    }

    /**
     * Opens the calendar view last chosen in the calendar menu (KEY_LAST_SELECTED_CALENDAR_VIEW:
     * 0 month, 2 schedule, 3 week, 4 day; the month otherwise). When that view is already shown it
     * goes back to today instead.
     */
    public void showCalendarView(boolean addToBackStack) {
        CalendarRepository.instance.loadIfNeeded();
        int index = PreferenceHelper.getInt("KEY_LAST_SELECTED_CALENDAR_VIEW", 0, this);
        BaseCalendarFragment view;
        if (index == 2) {
            view = new ScheduleFragment();
        } else if (index == 3) {
            view = new WeekViewFragment();
        } else if (index == 4) {
            view = new CalendarFragment();
        } else {
            view = new MonthlyViewFragment();
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current != null && current.getClass() == view.getClass()) {
            ((BaseCalendarFragment) current).reload();
            return;
        }
        showFragment(view, addToBackStack, view.getClass().getSimpleName());
        // With no calendar chosen the views stay empty: say so and offer the calendar list, until
        // the user ticks "do not show again".
        if (hasCalendarPermissions() && CalendarRepository.instance.getSelectedIds().isEmpty()
                && !PreferenceHelper.getBoolean("DontShowMsgNoAccountSelection", false, this)) {
            AccountNotAvailableDialog dialog = new AccountNotAvailableDialog();
            Bundle args = new Bundle();
            args.putString("CallFor", "NoAccountSelected");
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "AccountNotAvailableDialog");
        }
    }

    /**
     * The app theme of the settings (app_theme_pref2: 0 follows the system, 1 dark, 2 light),
     * taken at each start: the settings' restart dialog has the app started again to apply it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String theme = PreferenceHelper.getString("app_theme_pref2", "0", newBase);
        getDelegate().setLocalNightMode("1".equals(theme) ? AppCompatDelegate.MODE_NIGHT_YES
                : "2".equals(theme) ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        super.attachBaseContext(newBase);
    }

    /** The app lock of the settings: the PIN when one is set, else the biometric when it is on. */
    private void askToUnlock() {
        if (AppStorage.isPinEnabled(this)) {
            startActivityForResult(new Intent(this, PinConfirmActivity.class), REQUEST_PIN_UNLOCK);
        } else if (PreferenceHelper.getBoolean("pref_key_enable_biometric", false, this)) {
            ConfirmBiometricActivity.launch(this, REQUEST_PIN_UNLOCK);
        }
    }

    public boolean isSignedIn() {
        return GoogleDriveManager.instance != null && GoogleDriveManager.instance.isSignedIn();
    }

    /** The signed-in Google account's address, or null. */
    public String getSyncAccountName() {
        return isSignedIn() ? GoogleDriveManager.instance.getAccountEmail() : null;
    }

    public void showMessage(String message) {
        UiUtils.showToast(this, message);
    }

    /** After signing out: the drawer and the lists show the local state again. */
    public void applyFirstNoteSort() {
        refreshAfterAccountChange();
    }

    /** After signing in: the drawer and the lists show the account. */
    public void applySecondNoteSort() {
        refreshAfterAccountChange();
    }

    private void refreshAfterAccountChange() {
        updateAccountItems();
        invalidateOptionsMenu();
    }

    /** The drawer's account entry signs in, or out of the signed-in account; the premium entry shows its state. */
    private void updateAccountItems() {
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_account).setTitle(isSignedIn()
                ? getString(R.string.sign_out, getSyncAccountName()) : getString(R.string.sign_in));
        menu.findItem(R.id.nav_premium).setTitle(BillingManager.instance.hasSubscription
                ? R.string.premium_active : R.string.premium);
    }

    /** The subscription offers from the store; a chosen one goes to the purchase flow. */
    private void offerPremium() {
        BillingManager.instance.querySkuDetails((result, details) -> runOnUiThread(() -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
                showMessage(getString(R.string.premium_unavailable));
                return;
            }
            String[] offers = new String[details.size()];
            for (int i = 0; i < offers.length; i++) {
                offers[i] = details.get(i).getTitle() + " " + details.get(i).getPrice();
            }
            new AlertDialog.Builder(this).setTitle(R.string.premium_choose).setItems(offers, (dialog, which) ->
                    BillingManager.instance.launchPurchase(details.get(which), (purchaseResult, purchases) -> runOnUiThread(() -> {
                        try {
                            if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                BillingManager.instance.verifyPurchases(purchases);
                            }
                        } catch (BillingManager.VerificationException e) {
                            showMessage(e.getMessage());
                        }
                    }))).show();
        }));
    }

    /** Syncs the notebooks with Drive in the background, or asks to sign in first. */
    public void startSync() {
        if (!isSignedIn()) {
            GoogleDriveManager.instance.startSignIn();
            return;
        }
        UiUtils.showToast(this, getString(R.string.sync_started));
        final ArrayList<Notebook> notebooks = NotebookManager.instance.getNotebooks();
        new Thread(() -> {
            try {
                GoogleDriveManager.instance.sync(notebooks, new GoogleDriveManager.SyncProgressListener() {
                    @Override public void onProgress(int permille) { }
                    @Override public void onItemStart() { }
                    @Override public void onStepDone() { }
                    @Override public void onComplete() {
                        runOnUiThread(() -> {
                            UiUtils.showToast(MainActivity.this, getString(R.string.sync_done));
                            Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
                            if (current instanceof NotebookListFragment) {
                                ((NotebookListFragment) current).refreshList();
                            }
                        });
                    }
                }, MainActivity.this);
            } catch (IOException e) {
                UiUtils.showToast(MainActivity.this, getString(R.string.sync_failed) + e.getMessage());
            }
        }).start();
    }

    public void enablePremium() {
        updateAccountItems();
    }

    public void refreshPremiumStatus() {
        updateAccountItems();
    }

    /** No ad library is in the app, so no interstitial is ever loaded and none shows. */
    public void showInterstitialIfReady() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && GoogleDriveManager.instance != null) {
            GoogleDriveManager.instance.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == REQUEST_PIN_UNLOCK && resultCode != RESULT_OK) {
            finish();
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (requestCode == REQUEST_PIN_SET && current instanceof SettingsFragment) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }
}
