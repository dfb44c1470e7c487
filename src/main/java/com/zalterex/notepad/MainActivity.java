package com.zalterex.notepad;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.zalterex.calendar.EventEditFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import app.billing.BillingManager;
import app.calendar.BaseCalendarFragment;
import app.calendar.CalendarAccountListFragment;
import app.calendar.CalendarRepository;
import app.dialogs.NotebookListFragment;
import app.dialogs.NotepadIntents;
import app.drivesync.GoogleDriveManager;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import app.ui.UiUtils;

/**
 * The start: the toolbar as the support action bar, R.id.container for the screens, the drawer
 * with the navigation menu, and the FAB.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 100;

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
        // onCreate: notes
        // onCreate: editor
        // onCreate: checklist
        // onCreate: reminders
        // onCreate: photos
        // onCreate: calendar
        GoogleDriveManager.initialize(this); // the calendar selection reads the sign-in state
        app.calendar.CalendarRepository.init(this);
        fab.setOnClickListener(v -> {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
            if (current instanceof app.calendar.BaseCalendarFragment) {
                app.ui.NewNoteOptionsSheet sheet = app.ui.NewNoteOptionsSheet.newInstanceWithArgs(null,
                        ((app.calendar.BaseCalendarFragment) current).createBundle());
                sheet.show(getSupportFragmentManager(), sheet.getTag());
            }
        });
        android.view.MenuItem calendarItem = navigationView.getMenu().add(android.view.Menu.NONE, R.id.nav_calendar, android.view.Menu.NONE, R.string.nav_calendar);
        calendarItem.setCheckable(true);
        calendarItem.setOnMenuItemClickListener(item -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            showCalendarView(false);
            return true;
        });
        // onCreate: widgets
        // onCreate: settings
        // onCreate: sync and billing
        GoogleDriveManager.initialize(this);
        BillingManager.init(this);
        if (savedInstanceState == null) {
            showFragment(new NotebookListFragment(), false, NotebookListFragment.class.getSimpleName());
            handleIntent(getIntent());
        }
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
        // intents: notes
        // intents: editor
        // intents: checklist
        // intents: reminders
        // intents: photos
        // intents: calendar
        if (NotepadIntents.actionNewCalEvent.equals(action)) {
            EventEditFragment editor = new EventEditFragment();
            Bundle args = new Bundle();
            args.putString("callFor", "EventCreation");
            editor.setArguments(args);
            showFragment(editor, true, "EventEditFragment");
            return true;
        }
        // intents: widgets
        return false;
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
    }

    /** An editor screen owns its own toolbar: the main one goes. */
    public void updateToolbarState() {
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

    // members: notes

    // members: editor

    // members: checklist

    // members: reminders

    // members: photos

    // members: calendar
    /**
     * The main FAB is the calendar's "new" button: it shows over the calendar screens only, and
     * opens the new-item sheet for the shown day or event (see onCreate).
     */
    public void updateFabVisibility() {
        fab.setVisibility(getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof app.calendar.BaseCalendarFragment ? View.VISIBLE : View.GONE);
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
                getSupportFragmentManager().findFragmentById(R.id.container) instanceof app.calendar.BaseCalendarFragment);
    }

    /**
     * Opens the calendar view last chosen in the calendar menu (KEY_LAST_SELECTED_CALENDAR_VIEW:
     * 0 month, 2 schedule, 3 week, 4 day; the month otherwise). When that view is already shown it
     * goes back to today instead.
     */
    public void showCalendarView(boolean addToBackStack) {
        app.calendar.CalendarRepository.instance.loadIfNeeded();
        int index = app.core.PreferenceHelper.getInt2("KEY_LAST_SELECTED_CALENDAR_VIEW", 0, this);
        app.calendar.BaseCalendarFragment view;
        if (index == 2) {
            view = new app.calendar.ScheduleFragment();
        } else if (index == 3) {
            view = new app.calendar.WeekViewFragment();
        } else if (index == 4) {
            view = new com.zalterex.calendar.CalendarFragment();
        } else {
            view = new app.calendar.MonthlyViewFragment();
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current != null && current.getClass() == view.getClass()) {
            ((app.calendar.BaseCalendarFragment) current).reload();
            return;
        }
        showFragment(view, addToBackStack, view.getClass().getSimpleName());
        // With no calendar chosen the views stay empty: say so and offer the calendar list, until
        // the user ticks "do not show again".
        if (hasCalendarPermissions() && app.calendar.CalendarRepository.instance.getSelectedIds().isEmpty()
                && !app.core.PreferenceHelper.getBoolean2("DontShowMsgNoAccountSelection", false, this)) {
            app.calendar.AccountNotAvailableDialog dialog = new app.calendar.AccountNotAvailableDialog();
            Bundle args = new Bundle();
            args.putString("CallFor", "NoAccountSelected");
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "AccountNotAvailableDialog");
        }
    }

    // members: widgets

    // members: settings

    // members: sync and billing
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
        updateNavigationMenu();
        invalidateOptionsMenu();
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
        updateNavigationMenu();
    }

    public void refreshPremiumStatus() {
        updateNavigationMenu();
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
    }
}
