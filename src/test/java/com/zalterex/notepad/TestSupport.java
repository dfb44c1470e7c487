package com.zalterex.notepad;

import android.provider.CalendarContract;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;

import app.agenda.AppIndex;
import app.calendar.CalendarRepository;
import app.dialogs.NotepadDbHelper;
import app.drivesync.GoogleDriveManager;
import app.notebook.NotebookManager;
import host.calendar.CalendarProviderStandIn;

/**
 * Starts the app as a user would. The app (and Glide) keep process-wide singletons, while
 * Robolectric gives each test a fresh application and files folder, so they are made again before
 * each start.
 */
public final class TestSupport {

    private TestSupport() {}

    public static void resetSingletons() {
        // Glide too: a load of an earlier test must not finish into this one.
        Glide.tearDown();
        NotebookManager.instance = null;
        GoogleDriveManager.instance = null;
        NotepadDbHelper.instance = null;
        AppIndex.instance = new AppIndex();
        try {
            Constructor<CalendarRepository> constructor = CalendarRepository.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            CalendarRepository.instance = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The calendar provider stand-in, registered as the system's would be. */
    public static void registerCalendarProvider() {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
    }

    /** MainActivity started fresh, with the calendar provider in place. */
    public static MainActivity startApp() {
        resetSingletons();
        registerCalendarProvider();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
