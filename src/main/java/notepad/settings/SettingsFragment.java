/*
 * Builds the notepad's settings screen from a preference XML resource and wires each preference to
 * its behaviour: the default notebook list, the PIN and biometric lock switches, new-note colour,
 * data import, alarm reset, notification clearing, a persistent quick-action notification toolbar,
 * the app theme and calendar account settings. Most handlers run when a preference is clicked or
 * changed. Import and PIN setup start another activity, and their results come back in
 * onActivityResult, told apart by the two request codes. The pinPreference field is shared by the
 * listeners set up in onCreatePreferences and by onResume, which re-syncs its checked state on
 * every return to the screen. The host activity is cast to MainActivity in several places.
 */
package notepad.settings;

import app.core.PreferenceHelper;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RemoteViews;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.broadcastreceivers.DoneBroadcastReciever;
import com.zalterex.notepad.uiutils.CustomColorPreference;

import app.alarms.AlarmIds;
import app.dialogs.NotepadIntents;
import app.calendar.CalendarAccountListFragment;
import app.notebook.NotebookManager;
import app.notebook.Notebook;
import app.storage.AppStorage;
import app.backup.BackupManager;
import app.ui.ColorPickerDialog;
import app.ui.UiUtils;

import java.io.InputStream;
import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult; the two
     * values must differ so a finished file pick is not taken for a finished PIN setup.
     */
    private static int filePickRequestCode = 10001;
    private static int pinRequestCode = 10002;
    /**
     * Kept as a field because both the PIN change listener and onResume update it after
     * onCreatePreferences has looked it up.
     */
    private SwitchPreference pinPreference;

    /**
     * Asks for any openable file of any MIME type through a system chooser. The chosen file's Uri
     * arrives in onActivityResult under filePickRequestCode, where it is handed to the backup
     * importer.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), filePickRequestCode);
    }

    /**
     * Shown after a theme change; pressing OK finishes the host activity so that the new theme is
     * applied only when the user launches the app again.
     */
    private void showRestartDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setMessage("App will exit now to apply the theme. Plaese launch the app again");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        dialog.show();
    }



    /**
     * Shows or removes the ongoing quick-action notification. Both notify and cancel use the same
     * tag and id pair, so a later call replaces or removes the notification an earlier call
     * posted.
     */
    private void updateNotificationToolbar(boolean visible) {

        Context context = getContext();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Hiding needs only the tag and id, so no views or intents are built.
        if(!visible) {
            notificationManager.cancel(NotepadIntents.notificationToolbarTag, NotepadIntents.alarmRequestCode);
            return;
        }

        // The package name serves as the channel id, and the app name as both channel name and
        // description.
        String channelId = context.getPackageName();
        String mChannelName = context.getString(R.string.app_name);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_newnote_toolbar);


        // The remove button sends a broadcast to DoneBroadcastReciever, carrying the toolbar's id
        // as noteAlarmId.
        Intent removeIntent = new Intent(context, DoneBroadcastReciever.class);
        removeIntent.putExtra("noteAlarmId", NotepadIntents.alarmRequestCode);
        PendingIntent removePendingIntent = PendingIntent.getBroadcast(context, NotepadIntents.alarmRequestCode, removeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.removeToolbar, removePendingIntent);


        // Every PendingIntent below uses the same request code. They stay separate because each
        // activity intent carries a different action, and Android matches PendingIntents on the
        // intent's action, component and data as well as the request code. Two buttons given the
        // same action would share one PendingIntent, and FLAG_UPDATE_CURRENT would let the later
        // one overwrite it.
        Intent imageIntent = new Intent(context, MainActivity.class);
        imageIntent.setAction(NotepadIntents.actionNewCamImage);
        PendingIntent imagePendingIntent = PendingIntent.getActivity(context, NotepadIntents.alarmRequestCode, imageIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.addCamImage, imagePendingIntent);


        Intent audioIntent = new Intent(context, MainActivity.class);
        audioIntent.setAction(NotepadIntents.actionNewAudioRecord);
        PendingIntent audioPendingIntent = PendingIntent.getActivity(context, NotepadIntents.alarmRequestCode, audioIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.addAudioRecording, audioPendingIntent);


        Intent drawingIntent = new Intent(context, MainActivity.class);
        drawingIntent.setAction(NotepadIntents.actionNewDrawing);
        PendingIntent drawingPendingIntent = PendingIntent.getActivity(context, NotepadIntents.alarmRequestCode, drawingIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.addDrawing, drawingPendingIntent);


        Intent scanNoteIntent = new Intent(context, MainActivity.class);
        scanNoteIntent.setAction(NotepadIntents.actionNewScan);
        PendingIntent scanNotePendingIntent = PendingIntent.getActivity(context, NotepadIntents.alarmRequestCode, scanNoteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.addScanNote, scanNotePendingIntent);


        Intent calEventIntent = new Intent(context, MainActivity.class);
        calEventIntent.setAction(NotepadIntents.actionNewCalEvent);
        PendingIntent calEventPendingIntent = PendingIntent.getActivity(context, NotepadIntents.alarmRequestCode, calEventIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.addEvent, calEventPendingIntent);


        Intent taskNoteIntent = new Intent(context, MainActivity.class);
        taskNoteIntent.setAction(NotepadIntents.actionNewTasks);
        PendingIntent taskNotePendingIntent = PendingIntent.getActivity(context, NotepadIntents.alarmRequestCode, taskNoteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.addTaskNote, taskNotePendingIntent);


        Intent textNoteIntent = new Intent(context, MainActivity.class);
        textNoteIntent.setAction(NotepadIntents.actionNewTextNote);
        PendingIntent textNotePendingIntent = PendingIntent.getActivity(context, NotepadIntents.alarmRequestCode, textNoteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.addTextNote, textNotePendingIntent);

        // Ongoing with auto-cancel off, so tapping or swiping does not dismiss it; only the remove
        // button or a cancel call takes it away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setContent(remoteViews);


        Notification notification = builder.build();
        // Creating a channel that already exists does not reset an importance the user has
        // changed. Creating it again on each show is harmless.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, mChannelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(mChannelName);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
        builder.setChannelId(channelId);
        notificationManager.notify(NotepadIntents.notificationToolbarTag, NotepadIntents.alarmRequestCode, notification);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Each preference looked up below by key must exist in this XML, or the casts and calls
        // that follow fail with a null reference.
        setPreferencesFromResource(R.xml.root_preferences, rootKey);

        // Shown labels are notebook names, while the value stored for the choice is the notebook's
        // folder name. Trash is left out. With no notebooks both arrays are empty and the list
        // offers nothing.
        ListPreference listPref = (ListPreference) findPreference("default_notebook");
        ArrayList<Notebook> notebooks = NotebookManager.instance.getNotebooksExcludingTrash();
        String[] entries = new String[notebooks.size()];
        String[] entryValues = new String[notebooks.size()];

        for(int i=0; i< notebooks.size(); i++) {
            entries[i] = notebooks.get(i).getName();
            entryValues[i] = notebooks.get(i).getFolderName();
        }
        listPref.setEntries(entries);
        listPref.setEntryValues(entryValues);


        // Pin settings
        pinPreference = (SwitchPreference) findPreference("pref_key_set_pattern");

        // The switch starts from the stored boolean under its own key, defaulting to off when the
        // key has never been written.
        boolean pinEnabled = PreferenceHelper.getBoolean("pref_key_set_pattern", false, getContext());
        if(pinEnabled) {
            pinPreference.setChecked(true);
        } else {
            pinPreference.setChecked(false);
        }


        // Returning false stops the framework from applying the new value itself. The switch is
        // instead set with setChecked, which also stores it when the preference persists its
        // value. Turning it on starts PIN setup under pinRequestCode. Turning it off clears the
        // PIN, hides the switch and shows a notice.
        pinPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = (boolean) newValue;
                if(value) {
                    AppStorage.setPinLock(getActivity(), pinRequestCode);
                    pinPreference.setChecked(true);
                } else {
                    AppStorage.clearPin(getActivity());
                    pinPreference.setChecked(false);
                    pinPreference.setVisible(false);
                    UiUtils.showErrorDialog(getActivity(), "We have stopped support to enable/disable PIN! You can continue to use biometric to set authentication");
                }
                return false;
            }
        });

        // The switch is shown only while a PIN is actually set, so users without one never see it.
        if(AppStorage.isPinEnabled(getActivity())) {
            pinPreference.setVisible(true);
        } else {
            pinPreference.setVisible(false);
        }

        SwitchPreference enableBiometricPreference = (SwitchPreference) findPreference("pref_key_enable_biometric");
        boolean biometricEnabled = PreferenceHelper.getBoolean("pref_key_enable_biometric", false, getContext());

        // Any change to the biometric switch first clears the PIN and hides the PIN switch, even
        // when the capability check below then fails. Biometric and device-credential
        // authenticators are both accepted, so a screen lock alone passes the check.
        enableBiometricPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference1, Object newValue) {

                AppStorage.clearPin(getActivity());
                pinPreference.setVisible(false);
                BiometricManager biometricManager = BiometricManager.from(getActivity());
                if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL) != BiometricManager.BIOMETRIC_SUCCESS) {
                    UiUtils.showErrorDialog(getActivity(), "Biometric support not available on this device");
                    // Without a usable biometric or screen lock only turning the lock off is
                    // stored. The other path returns false.
                    return !(boolean) newValue;
                }
                // Like the PIN switch, the state is applied through setChecked and the framework's
                // own update is refused by returning false.
                boolean value = (boolean) newValue;
                if (value) {
                    enableBiometricPreference.setChecked(true);
                } else {
                    enableBiometricPreference.setChecked(false);
                }
                return false;
            }
        });


        SwitchPreferenceCompat randomNoteColor = (SwitchPreferenceCompat) findPreference("new_note_color_random");

        // Random colouring defaults to on. While it is on, the fixed-colour preference is both
        // disabled and hidden, and the summary says so.
        boolean random = PreferenceHelper.getBoolean("new_note_color_random", true, getContext());
        String summary = "Random";
        CustomColorPreference colorPreference = (CustomColorPreference) findPreference("new_note_default_color_str");

        if(random) {
            colorPreference.setEnabled(false);
            colorPreference.setVisible(false);
        } else {
            colorPreference.setEnabled(true);
            colorPreference.setVisible(true);
            summary = "Select New Note Color below";
        }

        randomNoteColor.setSummary(summary);

        // The picker opens on the colour preference's current default, and a picked colour is
        // handed to the preference through setColor. The click is reported as handled.
        colorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(new ColorPickerDialog.ColorSelectionListener() {
                    @Override
                    public void onColorSelected(String color) {
                        colorPreference.setColor(color);
                    }
                });
                colorPickerDialog.setInitialColor2(colorPreference.getDefaultColor());
                colorPickerDialog.show(getFragmentManager(), "NoteColorDialogFragment");
                return true;
            }
        });

        // Keeps the colour preference's visibility and the summary in step with the switch. It
        // returns true, so the new value is stored as usual, unlike the lock switches.
        randomNoteColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = (boolean) newValue;
                if(value) {
                    colorPreference.setEnabled(false);
                    randomNoteColor.setSummary("Random");
                    colorPreference.setVisible(false);
                } else {
                    colorPreference.setEnabled(true);
                    randomNoteColor.setSummary("Select New Note Color below");
                    colorPreference.setVisible(true);
                }
                return true;
            }
        });

        // The file picker opens only after the user confirms replacing all data; Cancel just
        // closes the dialog.
        findPreference("ImportData").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setMessage("All data will be replaced. Please use this option to import data from app version 1.11 and below. Do you really want to continue?");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Replace", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInner, int which) {
                        dialog.dismiss();
                        openFilePicker();
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            }
        });


        // After confirmation, alarms are reset only if MainActivity reports notification
        // permission; otherwise a toast explains why nothing happened. An exception here,
        // including a failed cast when the host is not MainActivity, is printed and otherwise
        // ignored.
        findPreference("ResetAlarms").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setMessage("Use this if any reminders set by you are not appearing in notifications." +
                        " All reminders will set again. Do you really want to continue?");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {

                        // checking for notification permission
                        dialog.dismiss();
                        try {
                            boolean hasPermission = ((MainActivity) getActivity()).hasNotificationPermission();
                            if(hasPermission) {
                                AlarmIds.resetAlarms(getContext());
                                UiUtils.showToast(getActivity(), "Reset success!");
                            } else {
                                UiUtils.showToast(getActivity(), "Notification permission required");
                                return;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            }
        });

        // Cancels every notification this app has posted, the quick-action toolbar included. The
        // show_notification_toolbar switch keeps its stored value.
        findPreference("ClearNotifications").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context context = getContext().getApplicationContext();
                NotificationManager nMgr = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancelAll();
                return true;
            }
        });

        // The switch changes only when notification permission is present. With permission, the
        // toolbar is posted or removed and true lets the new value be stored. Without it, false
        // keeps the old value.
        findPreference("show_notification_toolbar").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // checking for notification permission
                boolean targetState = (boolean) newValue;
                boolean hasPermission = ((MainActivity) getActivity()).hasNotificationPermission();
                if(hasPermission) {
                    updateNotificationToolbar(targetState);
                    return true;
                } else {
                    UiUtils.showToast(getActivity(), "Notification permission required");
                    return false;
                }
            }
        });

        // Restarting is offered only when the chosen theme differs from the current one;
        // re-picking the same entry does nothing. For example, choosing a new entry stores it
        // through setValue, shows the restart dialog, and then the returned true stores the same
        // value again.
        ListPreference appThemePreference = (ListPreference) findPreference("app_theme_pref2");
        appThemePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(!appThemePreference.getValue().equals(newValue)) {
                    appThemePreference.setValue((String) newValue);
                    showRestartDialog();
                }
                return true;
            }
        });

        // Opens the calendar account list inside MainActivity, passing true to loadFragment.
        findPreference("launch_event_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Fragment eventsFragment = new CalendarAccountListFragment();
                ((MainActivity) getActivity()).loadFragment(eventsFragment, true, eventsFragment.getTag());
                return true;
            }
        });
    }

    /**
     * Handles the results of both activities this fragment starts; any other request code, or a
     * cancelled result, falls through with no effect.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // If the file selection was successful
        if (requestCode == filePickRequestCode && resultCode == Activity.RESULT_OK) {
            // Get the URI of the selected file
            Uri uri = resultData.getData();
            // Opening the stream or importing may fail, for example when the provider cannot
            // supply the Uri's content. Any exception is printed and reported to the user with a
            // toast, and only a full import shows the success toast.
            try {
                // Open the file using the InputStream
                InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
                BackupManager.instance.importData(inputStream, true);
                UiUtils.showToast(getActivity(), "Import success!");
            } catch (Exception ex) {
                ex.printStackTrace();
                UiUtils.showToast(getActivity(), "Unalbe to import! Please copy the file at some other locaiton and try again.");
            }
        }

        // Only shows confirmation; the switch's checked state is refreshed from AppStorage in
        // onResume.
        if (requestCode == pinRequestCode && resultCode == Activity.RESULT_OK) {
            UiUtils.showToast(getActivity(), "Pin Set success!");
        }
    }

    /**
     * Besides inflating the preference list, it sets up MainActivity's chrome for this screen: it
     * shows the toolbar, sets the title to Settings and updates the floating button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Settings");
        ((MainActivity) getActivity()).updateFabVisibility();
        return view;
    }

    /**
     * Re-reads whether a PIN is set each time the screen resumes, for example on returning from
     * the PIN setup started under pinRequestCode. The switch therefore reflects AppStorage rather
     * than the preference key read in onCreatePreferences.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(AppStorage.isPinEnabled(getContext())) {
            pinPreference.setChecked(true);
        } else {
            pinPreference.setChecked(false);
        }
    }
}
