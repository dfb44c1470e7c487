/*
 * Hosts the editor for one note. It works out which note to open from its arguments, builds a
 * NoteEditorView inside the inflated layout, colours the screen from the note's colour and feeds
 * shared or launcher intents into the editor. Toolbar menu items are the main control path: most
 * first require a non-empty title and save, then run an export, share, reminder, move, copy,
 * delete or colour action on the saved note. State is shared through the note field, the arguments
 * Bundle (rewritten after saving so recreation reopens the same note) and the deleted flag, which
 * stops onPause from saving a note that was just removed. The back callback is added in onResume
 * and removed in onPause, so it only handles back presses while the fragment is resumed.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.alarms.AlarmIds;
import app.core.PreferenceHelper;
import app.core.ReminderAlarms;
import app.core.WidgetUpdater;
import app.noteeditor.NoteEditorView;
import app.noteeditor.NoteHandler;
import app.notebook.FileUtils;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import app.pdfexport.HtmlPdfExporter;
import app.pdfexport.PdfBuilder;
import app.ui.AlertDialogFragment;
import app.ui.ColorPickerDialog;
import app.ui.ReminderDialogFragment;
import app.ui.UiUtils;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class NoteEditorFragment extends Fragment implements NoteHandler {

    /**
     * The note being edited. newInstance(Note) sets it before the view exists, or createView
     * resolves it; most methods assume it is non-null after that.
     */
    private Note note;
    /**
     * Notebook owning the note, captured in createView. confirmDelete checks it against the trash
     * notebook to choose between permanent and ordinary deletion.
     */
    private Notebook notebook;
    private EditText titleField;
    private TextView infoField;
    private NoteEditorView editor;
    /**
     * "New" or "Update" as resolved from the arguments; onViewStateRestored also overwrites it
     * from saved state.
     */
    private String action;
    /**
     * Optional follow-up, such as drawing or camera, that runs on a freshly created note. Only the
     * four-argument newInstance stores it, and only when no note path is given.
     */
    private String newNoteAction;
    /**
     * Mirrors the global rich-text preference, so the menu toggle can flip it and update its icon
     * without rereading preferences.
     */
    private boolean richTextOn;
    private Toolbar toolbar;
    /**
     * Options menu captured in onCreateOptionsMenu and onPrepareOptionsMenu. It is null until
     * then, which tintMenuIcons, updateRichTextMenuItem and onEditorFocusChanged check for.
     */
    private Menu menu;
    private int fontSize = 20;
    /**
     * Set only after a delete succeeds. onPause and the save menu item check it so a removed note
     * is not written back.
     */
    private volatile boolean deleted = false;
    /**
     * When true, leaving saves without asking; when false, back with unsaved changes goes through
     * showUnsavedDialog. Reloaded from preferences in createView and onResume.
     */
    private boolean autoSave = true;
    String TAG = NoteEditorFragment.class.getSimpleName();

    /**
     * Back handling runs in this order: the editor may consume the press first, then formatting is
     * cleared, then either the unsaved-changes dialog appears or the fragment leaves. Leaving pops
     * the back stack, or finishes the activity when there is nothing to pop.
     */
    androidx.activity.OnBackPressedCallback backCallback = new androidx.activity.OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // A true result means the editor consumed the press, so nothing else runs, including
            // the preference removal below.
            if (editor.handleBackPress()) {
                return;
            }

            editor.clearFormatting();
            if (!autoSave && editor.hasUnsavedChanges()) {
                showUnsavedDialog();
            } else {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    if (activity.getSupportFragmentManager() != null && activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        activity.getSupportFragmentManager().popBackStack();
                    } else {
                        activity.finish();
                    }
                }
            }

            // Runs in both branches, so the remembered last-opened note is forgotten even while
            // the unsaved dialog is still open.
            PreferenceHelper.remove("KEY_LAST_OPENED_NOTE_PATH", getContext());
        }
    };

    /**
     * Returns the inserted characters without their slashes, or null to accept them unchanged.
     */
    private InputFilter slashFilter = new InputFilter() {
        // Example: pasting "a/b" into the title inserts "ab" and shows a toast. Input without a
        // slash returns null, so the framework keeps the original characters, spans included.
        @Override
        public CharSequence filter(CharSequence source,
                                   int start, int end, Spanned dest, int dstart, int dend) {
            // Deletions arrive as an empty source, so they pass through untouched.
            if (source != null && source.length() > 0) {
                String text = source.subSequence(start, end).toString();
                if (text.contains("/")) {
                    UiUtils.showToast(getActivity(), " / is not allowed in title");
                    return text.replace("/", "");
                }
            }

            return null;
        }

    };

    private TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // before and count both zero means nothing was replaced or inserted. Any other edit
            // marks the note changed so saving and back handling see it.
            if (before != 0 || count != 0)
                editor.setIsNoteChanged(true);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Pins a home-screen shortcut whose id is the note's sync key. It first checks that the
     * launcher supports pinning and that no pinned shortcut already uses that id, compared
     * ignoring case. The shortcut opens MainActivity with action LaunchNote and the sync key in
     * "notePath", the same key the fragment's arguments use to find a note.
     */
    private void addPinShortcut(){
        ShortcutManager shortcutManager = getContext().getSystemService(ShortcutManager.class);
        if (shortcutManager.isRequestPinShortcutSupported()) {

            List<ShortcutInfo> shortcuts = shortcutManager.getPinnedShortcuts();
            boolean found = false;
            for (ShortcutInfo shortcut : shortcuts) {

                if (shortcut.getId().equalsIgnoreCase(note.getSyncKey())) {
                    found = true;
                    UiUtils.showToast(getActivity(), "Shortcut already exists!");
                    break;
                }
            }
            if(!found) {

                Intent shortcutIntent = new Intent(getContext(), MainActivity.class);
                shortcutIntent.setAction("LaunchNote");
                shortcutIntent.putExtra("notePath", note.getSyncKey());
                shortcutIntent.putExtra("callFrom", "ShortcutTitleClick");

                Icon icon = Icon.createWithResource(getContext(), R.drawable.ic_launcher);

                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(getContext(), note.getSyncKey())
                                .setShortLabel(note.getTitle())
                                .setIntent(shortcutIntent)
                                .setIcon(icon)
                                .build();

                // With a null callback the request goes to the launcher and no result comes back
                // to this fragment.
                shortcutManager.requestPinShortcut(pinShortcutInfo, null);
            }
        }
    }

    /**
     * Collects the editor's image spans in the order getOrderedImageSpans returns them and hands
     * the list to PdfBuilder, which writes title.pdf into the notebook cache directory. The list
     * mixes types: a File when the span source names a file in the note folder, otherwise the
     * span's Drawable.
     */
    private void exportImagesToPdf() {

        ArrayList<Object> images = new ArrayList<>();
        ImageSpan[] imageSpans = editor.getOrderedImageSpans();
        // With no spans, no PDF is attempted at all.
        if(imageSpans.length==0){
            UiUtils.showToast(getActivity(),"No images found!");
            return;
        }

        for (int i = 0; i < imageSpans.length; i++) {
            ImageSpan span = imageSpans[i];
            String src = span.getSource();
            Object image = null;
            if (src != null) {
                String fileName;
                if (src.startsWith("dmafile://")) {
                   // The name is the third piece of a split on "://", so such a source must
                   // contain that separator twice for this index to exist.
                   fileName = src.split("://")[2];
                } else if (src.startsWith("./")) {
                    // Relative sources are files in the note folder, e.g. "./img1.png" becomes
                    // File(noteFolder, "img1.png").
                    fileName = src.substring(2);
                } else {
                    fileName = null;
                }
                if(fileName!=null){
                    image = new File(note.getFolder(),fileName);
                }else {
                    image = span.getDrawable();
                }
            } else {
                image = span.getDrawable();
            }
            images.add(image);
        }

        File targetFile = new File(NotebookManager.instance.getCacheDirectory(), note.getTitle() + ".pdf");

        // Exceptions from starting the build are only printed; no toast is shown.
        try {
            PdfBuilder.instance.buildPdfInBackground(images, getActivity(), targetFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Cancels the pinned status-bar notification by tag (sync key) and id (stored pin id), the
     * same pair toggleReminderNotification posts with, then clears the stored id. Id 0 means
     * nothing is pinned and nothing happens.
     */
    private void cancelReminderNotification() {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int alarmId = note.getPinNotificationId();
        if (alarmId != 0) {
            notificationManager.cancel(note.getSyncKey(), alarmId);
            note.clearPinNotification();
        }

    }
    /**
     * ShortcutManager lets an app disable pinned shortcuts but not remove them, so a deleted
     * note's shortcut is disabled and shows the message when tapped. Only the first matching id is
     * handled.
     */
    private void removePinShortcut(){

        ShortcutManager shortcutManager = getContext().getSystemService(ShortcutManager.class);
        if (shortcutManager.isRequestPinShortcutSupported()) {

            List<ShortcutInfo> shortcuts = shortcutManager.getPinnedShortcuts();
            for (ShortcutInfo shortcut : shortcuts) {
                if (shortcut.getId().equalsIgnoreCase(note.getSyncKey())) {

                    // Disable the shortcut
                    List<String> shortcutIdsToDisable = new ArrayList<>();
                    shortcutIdsToDisable.add(shortcut.getId());

                    CharSequence disabledMessage = "Note Deleted! Please remove shortcut";
                    shortcutManager.disableShortcuts(shortcutIdsToDisable, disabledMessage);

                    break; // Stop looking once found
                }
            }

        }


    }
    /**
     * Applies the host activity's intent to the editor. Plain-text shares fill the title or body,
     * and a data or stream URI becomes a saved note holding that file. A multiple share becomes a
     * timestamped note with each URI inserted, and the app's own new-note actions go to runAction.
     * The intent is then emptied.
     */
    private void handleIncomingIntent() {

        Intent intent = getActivity().getIntent();
        if(intent==null){
            return;
        }
        String action = intent.getAction();
        String type = intent.getType();

        // SEND and VIEW share this branch. The type check guards only the text part; the URI
        // handling below runs for any type.
        if (Intent.ACTION_SEND.equalsIgnoreCase(action) || Intent.ACTION_VIEW.equalsIgnoreCase(action)) {

            if ("text/plain".equalsIgnoreCase(type)) {
                int imageCount = 0;
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                ClipData clipData = intent.getClipData();
                if (clipData != null)
                    imageCount = clipData.getItemCount();
                if (sharedText != null) {
                    // Shared links use the subject as the title and pass the subject, optional
                    // screenshot URI and link to insertContent instead of replacing the body.
                    if (sharedText.startsWith("http://") || sharedText.startsWith("https://")) {
                        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                        titleField.setText(subject);
                        Uri imageUri = (Uri) intent.getParcelableExtra("share_screenshot_as_stream");
                        editor.insertContent(subject, imageUri, sharedText);

                    } else {
                        editor.setText(sharedText);
                    }
                }
                // The system copies EXTRA_TEXT into the ClipData of every share, so the clip texts
                // are taken only when there is no EXTRA_TEXT; otherwise the text would go in twice.
                if (imageCount > 0 && sharedText == null) {
                    StringBuilder imagesText = new StringBuilder();

                    for (int i = 0; i < imageCount; i++) {
                        CharSequence text = clipData.getItemAt(i).getText();
                        if (text != null) {
                            imagesText.append(text);
                        }
                    }
                    String html = imagesText.toString();
                    // Posted to the editor view's queue, so the text is set on a later pass of the
                    // UI thread instead of during view creation.
                    editor.getNoteEditor().post(new Runnable() {
                        @Override
                        public void run() {

                            editor.setText(html);
                        }
                    });
                }

            }

            Uri fileUri = intent.getData();
            if(fileUri==null){
                fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            // The note is titled with the file's display name and saved before the file is
            // inserted, so the insert goes into a note that has already been saved.
            if(fileUri!=null){
                String filename = FileUtils.getDisplayName(getContext(),fileUri);
                titleField.setText(filename);
                editor.setIsNoteChanged(true);
                saveNote();
                editor.insertImage(fileUri,null);
            }


        } else if (Intent.ACTION_SEND_MULTIPLE.equalsIgnoreCase(action)) {

            if (intent.getClipData() != null) {
                int count = intent.getClipData().getItemCount();

                LocalDateTime currentDate = LocalDateTime.now();
                DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
                // The title is "Note-" followed by year, abbreviated month, day and time to the
                // second.
                String title = "Note-"+ currentDate.format(DateTimeFormatter.ofPattern("yyyy-MMM-dd HH:mm:ss"));

                titleField.setText(title);
                editor.setIsNoteChanged(true);
                saveNote();
                for (int i = 0; i < count; i++) {

                    ClipData.Item item = intent.getClipData().getItemAt(i);
                    Uri uri = item.getUri();
                    if(uri!=null){
                        // Each insert is posted separately, so the files go in one by one on later
                        // UI passes, after the save above has run.
                        editor.post(new Runnable() {
                            @Override
                            public void run() {
                                editor.insertImage(uri,null);
                            }
                        });

                    }
                }
            }

        } else if (NotepadIntents.actionNewTextNote.equals(action)|| NotepadIntents.ACTION_DRAW.equals(action)||NotepadIntents.ACTION_AUDIO_RECORD.equals(action) || NotepadIntents.ACTION_CAMERA_IMAGE.equals(action)
                || NotepadIntents.actionNewVideo.equals(action) || NotepadIntents.ACTION_ATTACHMENT.equals(action)) {

            // runAction creates and saves a timestamped note before opening the requested tool.
            runAction(action);
        }
        // Emptying extras, action, data and flags stops this intent from being applied again the
        // next time createView runs in this activity.
        intent.replaceExtras(new Bundle());
        intent.setAction("");
        intent.setData(null);
        intent.setFlags(0);
    }
    /**
     * Gives a new note a timestamp title to the millisecond, marks it changed and saves it. After
     * 100 ms it hides the keyboard and opens the tool matching the action. Actions with no branch
     * below, such as the plain new-text action, just get the saved note.
     */
    private void runAction(String actionName){
        LocalDateTime currentDate = LocalDateTime.now();
        String title = "Note-"+ currentDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        editor.titleEdit.setText(title);
        editor.setIsNoteChanged(true);
        saveNote();
        // The tool is launched 100 ms later on the title field's queue, after the save above has
        // finished on this thread.
        editor.titleEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                UiUtils.hideKeyboard(getActivity());
                if (NotepadIntents.ACTION_DRAW.equals(actionName)) {
                    editor.openDrawing();
                } else if (NotepadIntents.ACTION_AUDIO_RECORD.equals(actionName)) {
                    editor.closeExtras();
                } else if (NotepadIntents.ACTION_CAMERA_IMAGE.equals(actionName)) {
                    editor.openCamera();
                } else if (NotepadIntents.actionNewVideo.equals(actionName)) {
                    editor.recordVideo();
                }
                else if (NotepadIntents.ACTION_ATTACHMENT.equals(actionName)) {
                    editor.pickAnyFile();
                }
            }
        }, 100);
    }

    /**
     * Reads the "action" key written by onSaveInstanceState, so a restored fragment holds
     * "Update".
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            action = savedInstanceState.getString("action");
        }
    }


    /**
     * Builds the editor inside the inflated root and wires it to a note. The order matters:
     * toolbar and NotebookManager come first, then preferences, then the note is resolved from the
     * arguments. After that come the title, pin state, note content and colour, and last the
     * incoming intents, which need the note and editor ready.
     */
    private View createView(LinearLayout rootView) {
        setHasOptionsMenu(true);
        deleted = false;
        ((MainActivity) getActivity()).updateToolbarState();

        toolbar = rootView.findViewById(R.id.customToolbar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialised here when absent, because the note lookups below depend on it.
        if (NotebookManager.instance == null) {
            NotebookManager.init(getContext());
        }

        ((MainActivity) getActivity()).getSupportActionBar().setTitle("");
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        editor = new NoteEditorView(getContext(), this);
        rootView.addView(editor);
        titleField = editor.titleEdit;
        infoField = editor.notebookNameView;
        titleField.setTextIsSelectable(true);

        // The font size is stored as a string preference and parsed; the default here is 16.
        fontSize = Integer.parseInt(PreferenceHelper.getString("fontsize2", "16", getContext()));
        autoSave = PreferenceHelper.getBoolean("autoSaveOnBack", true, getContext());

        richTextOn = PreferenceHelper.getBoolean("RICH_TEXT_ON", false, getContext());
        editor.setRichTextOn(richTextOn);
        editor.setTextSize(fontSize);

        // Get the data passed to the fragment

        Bundle args = getArguments();
        // No arguments is treated as a request for a new note.
        if (args == null) {
            args = new Bundle();
            args.putString("Action", "New");
        }

        action = args.getString("Action");
        newNoteAction = args.getString("newNoteAction");
        String path = args.getString("notePath");

        // Example: notePath "X" gives the note at X (unless newInstance(Note) already set one) and
        // "Update". No path but a preset note still gives "Update". Neither gives "New" and a note
        // from the notebook named by NotebookPath, given the default new-note colour.
        if (path != null && !path.isEmpty()) {
            if (note == null)
                note = NotebookManager.instance.getNoteFromPath(path);
            action = "Update";
        } else {
            action = "New";
        }

        if (note != null) {
            action = "Update";
        }

        if ("Update".equalsIgnoreCase(action)) {

            notebook = note.getNotebook();


        } else if ("New".equalsIgnoreCase(action)) {

            String notebookDetails = args.getString("NotebookPath");
            note = NotebookManager.instance.openNotebook(notebookDetails);
            notebook = note.getNotebook();
            note.setColor(NotebookManager.instance.getNewNoteColor());
        }


        titleField.setText(note.getTitle());

        // The filter and watcher are attached 100 ms later. Title changes made in code during
        // creation therefore skip the slash filter and do not mark the note changed; paths that
        // need the changed flag set it themselves.
        titleField.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputFilter[] filters = new InputFilter[]{slashFilter};
                titleField.setFilters(filters);
                titleField.addTextChangedListener(titleWatcher);
            }
        }, 100);
        editor.setNoteHandler(this);
        // A stored pin id whose notification is no longer active is reset to 0.
        if (note.getPinNotificationId() != 0 && !isReminderActive())
        {
            note.setPinNotificationId(0); // reset when the pinned notification is no longer shown
        }
        // The remove-pin row shows only while the pinned notification is actually present.
        if (isReminderActive()) {

            editor.removePinContainer.setVisibility(View.VISIBLE);
        } else {
            editor.removePinContainer.setVisibility(View.GONE);
        }
        editor.removePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRemovePinDialog();
            }
        });

        // If setNote throws, the failure is swallowed and the last-opened path is not stored,
        // since putString comes after it.
        try {
            editor.setNote(note);
            PreferenceHelper.putString("KEY_LAST_OPENED_NOTE_PATH", note.getSyncKey(), getContext());
        } catch (Exception ex) {
        }

        editor.setFocusedByDefault(true);
        applyNoteColor(rootView);
        // Runs after setNote, so shared content goes on top of the loaded note.
        handleIncomingIntent();
        // A newNoteAction from the arguments runs through the same path as launcher actions.
        if (newNoteAction != null && !newNoteAction.isEmpty()) {
            runAction(newNoteAction);

        }
        return rootView;
    }

    /**
     * True only when a status-bar notification with the stored pin id is active right now.
     * Matching is by id alone; tags are not compared. Id 0 skips the query.
     */
    private boolean isReminderActive() {

        boolean isActive = false;
        int alarmId = note.getPinNotificationId();
        if (alarmId != 0) {
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] arrayOfActiveNotifications = manager.getActiveNotifications();

            for (StatusBarNotification barNotification : arrayOfActiveNotifications) {
                if (barNotification.getId() == alarmId)
                    isActive = true;
            }
        }

        return isActive;
    }

    public static NoteEditorFragment newInstance(String notePath, String notebookPath) {
        return newInstance(notePath, notebookPath, null);
    }

    /**
     * Writes Action "New" when notePath is null, otherwise Action "Update" plus notePath;
     * NotebookPath is added whenever given. A caller's Bundle is reused, so its other keys remain
     * unless overwritten here.
     */
    public static NoteEditorFragment newInstance(String notePath, String notebookPath, Bundle args) {
        NoteEditorFragment fragment = new NoteEditorFragment();
        // Create an empty Bundle to store the arguments
        if (args == null) {
            args = new Bundle();
        }

        // Add the data to the Bundle
        String action = "New";
        String key = "Action";
        if (notePath == null) {
            action = "New";
            key = "Action";
            args.putString(key, action);
        } else {
            action = "Update";
            key = "notePath";
            args.putString("Action", action);
            args.putString(key, notePath);
        }

        if (notebookPath != null)
            args.putString("NotebookPath", notebookPath);

        // Set the created Bundle as the arguments for the fragment
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the three-argument form plus newNoteAction, which is stored only for new notes. When
     * a notePath is given it is dropped.
     */
    public static NoteEditorFragment newInstance(String notePath, String notebookPath, String newNoteAction,  Bundle args) {
        NoteEditorFragment fragment = new NoteEditorFragment();
        // Create an empty Bundle to store the arguments
        if (args == null) {
            args = new Bundle();
        }
        // Add the data to the Bundle
        String action = "New";
        String key = "Action";
        if (notePath == null) {
            action = "New";
            key = "Action";
            args.putString(key, action);
            args.putString("newNoteAction", newNoteAction);
        } else {
            action = "Update";
            key = "notePath";
            args.putString("Action", action);
            args.putString(key, notePath);
        }

        if (notebookPath != null)
            args.putString("NotebookPath", notebookPath);

        // Set the created Bundle as the arguments for the fragment
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Puts the Note object directly on the fragment so createView skips the path lookup. The
     * Bundle still gets Action "Update" and notePath set to the sync key, so a recreated fragment,
     * whose field starts null, can look the note up. For null only Action "New" is set.
     */
    public static NoteEditorFragment newInstance(Note note) {
        NoteEditorFragment fragment = new NoteEditorFragment();
        // Create an empty Bundle to store the arguments
        Bundle args = new Bundle();
        // Add the data to the Bundle
        String action = "New";
        String key = "Action";
        String value;
        if (note == null) {
            action = "New";
            key = "Action";
            value = action;
        } else {
            fragment.note = note;
            action = "Update";
            key = "notePath";
            value = note.getSyncKey();
            args.putString("Action", action);
        }

        args.putString(key, value);

        // Set the created Bundle as the arguments for the fragment
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Toggles the note's pinned status-bar notification. With a stored pin id it cancels and
     * clears the pin. Otherwise it allocates a new id, marks the note pinned and posts an ongoing
     * notification that reopens this note in MainActivity.
     */
    private void toggleReminderNotification() {
        // If requestNotificationPermission returns false, the method ends with a toast and posts
        // nothing.
        if (!((MainActivity) getActivity()).requestNotificationPermission()) {
            UiUtils.showToast(getActivity(), "Notification permission required");
            return;
        }

        Context context = getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String notechannelId = note.getSyncKey();

        int alarmId = note.getPinNotificationId();
        if (alarmId != 0) {
            manager.cancel(notechannelId, alarmId);
            editor.removePinContainer.setVisibility(View.GONE);
            note.clearPinNotification();
            note.setPinnedReminder(false);
            return;
        }
        Uri soundUrl = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // One id serves as the notification id, the PendingIntent request code and the
        // "noteAlarmId" extra. Distinct request codes keep each pinned note's PendingIntent
        // separate under FLAG_UPDATE_CURRENT.
        alarmId = AlarmIds.nextId(context);
        note.setPinNotificationId(alarmId);
        note.setPinnedReminder(true);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notePath",notechannelId);
        intent.putExtra("noteAlarmId",alarmId);
        intent.putExtra("callFrom", "ReminderNotification");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String packageName = context.getPackageName();
        String channelName = context.getString(R.string.app_name);
        // Ongoing with auto-cancel off, so tapping it leaves it in place. It goes away through
        // this toggle or the remove-pin dialog.
        androidx.core.app.NotificationCompat.Builder mNotifyBuilder
                = new androidx.core.app.NotificationCompat.Builder(context, packageName)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(note.getTitle())
                .setContentText(note.getNotebook().getName())
                .setSound(soundUrl)
                .setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setColor(Color.parseColor(note.getColor()));

        mNotifyBuilder.setContentIntent(pendingIntent);
        // From here the name note means this Notification local, which hides the note field for
        // the rest of the method.
        Notification note = mNotifyBuilder.build();
        // The channel id is the package name, shared by every pinned note. Creating an existing
        // channel again keeps the user's settings for it.
        NotificationChannel channel = new NotificationChannel(packageName, channelName, NotificationManager.IMPORTANCE_HIGH);

        manager.createNotificationChannel(channel);
        mNotifyBuilder.setChannelId(packageName);

        // Posted with tag = sync key and id = pin id; the cancel calls use the same pair.
        manager.notify(notechannelId, alarmId, note);
        editor.removePinContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Asks before removing the pin. OK cancels the notification and hides the row; Cancel only
     * closes the dialog.
     */
    private void showRemovePinDialog() {
        // Create a new AlertDialog fragment
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setTitle("");
        String message = getActivity().getResources().getString(R.string.remove_pin_prompt_msg);
        dialog.setMessage(message);
        // Set the callbacks for OK and Cancel buttons
        dialog.setPositiveButton(getActivity().getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cancelReminderNotification();
                editor.removePinContainer.setVisibility(View.GONE);
            }
        });

        dialog.setCancelButton(getActivity().getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Show the dialog fragment
        dialog.show(getActivity().getSupportFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Forwards activity results to the editor, which starts the camera, drawing and file-picker
     * activities.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        editor.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * NoteHandler callback: the editor reads the current title text from the field.
     */
    @Override
    public String getNoteTitle() {
        return titleField.getText().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_new_note, container, false);
        return createView(rootView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns true when the title is empty, after a toast, so callers read true as "stop" and
     * false as "valid".
     */
    private boolean validateTitle() {

        String title = titleField.getText().toString();
        if (title.isEmpty()) {
            UiUtils.showToast((Activity) getContext(), "Please enter title");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears formatting, lets the note record state from the arguments, then has the editor write
     * the content. Once the note exists, the arguments switch to Update with the sync key, so
     * rebuilding the view from them reopens this note instead of making a new one. The title field
     * is then refreshed from the note, and the keyboard is hidden; failures there are only
     * printed.
     */
    private void saveNote() {
        Bundle args = getArguments();

        editor.clearFormatting();
        note.saveState(args);
        editor.saveNote();

        if (args != null && note.exists()) {

            args.putString("notePath", note.getSyncKey());
            args.putString("Action", "Update");
        }
        titleField.setText(note.getTitle());
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyNoteColor(View rootView) {
        String color = note.getColor();
        // A nine-character value is read as #AARRGGBB with the alpha dropped, e.g. "#FF3366CC"
        // becomes "#3366CC". The "#bb" prefix added below needs this six-digit form.
        if (color != null && color.length() == 9) {
            color = "#" + color.substring(3);
        }
        int parsedColor = Color.parseColor(color);
        rootView.setBackgroundColor(parsedColor);
        // The title, info line, editor text and toolbar icons all take the contrast colour of the
        // background.
        int textColorToUse = UiUtils.getContrastColor(parsedColor);

        titleField.setTextColor(textColorToUse);
        infoField.setTextColor(textColorToUse);
        editor.setColor(textColorToUse);
        UiUtils.tintDrawable(toolbar.getOverflowIcon(), textColorToUse);
        UiUtils.tintDrawable(toolbar.getNavigationIcon(), textColorToUse);
        toolbar.setTitleTextColor(textColorToUse);
        // Obtain the luminance of the note color
        int statusBarColor;
        // The note colour at alpha 0xBB (187 of 255, about 73%) is blended over black when
        // luminance is at least 0.2 and over white below that. For example "#3366CC" becomes
        // "#bb3366CC" over black, a darker blue for the status bar.
        double luminance = ColorUtils.calculateLuminance(parsedColor);
        // Blend a translucent variation of the note color over black or white depending on luminance
        if (luminance >= 0.2) {
            // Light background, darken towards black
            int transparentColor = Color.parseColor("#bb" + color.substring(1));
            statusBarColor = ColorUtils.compositeColors(transparentColor, Color.parseColor("#000000"));

        } else {
            // Dark background, lighten towards white
            int transparentColor = Color.parseColor("#bb" + color.substring(1));
            statusBarColor = ColorUtils.compositeColors(transparentColor, Color.parseColor("#FFFFFF"));

        }

        // Set the status bar color
        try {
            // Failures setting the status bar colour are ignored.
            getActivity().getWindow().setStatusBarColor(statusBarColor);
        } catch (Exception ex) {

        }


    }

    /**
     * Shows the notebook name, created and modified date-times in medium locale format, the size
     * text and a word count. Words are StringTokenizer tokens split on its default whitespace
     * delimiters, so "one two\nthree" counts 3, which the dialog marks as approximate.
     */
    private void showNoteInfo() {

        // Get the creation and modification dates of the note
        String creationDate = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM).format(note.getCreatedTime());
        String modificationDate = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM).format(note.getLastModified());

        String size = note.getSizeText();
        long words = new StringTokenizer(editor.getText()).countTokens();
        // Create a message to display the information
        String message = "Notebook: " + notebook.getName() + "\n" + "Created date: " + creationDate + "\n" +
                "Modified date: " + modificationDate + "\n" + "Size: " + size + "\nWord count: " + words+"(Approx)";

        UiUtils.showAlertDialog(getActivity(), "Note Info", message);


    }

    /**
     * Tints each listed menu icon with the contrast colour of the given note colour; items missing
     * from the menu are skipped.
     */
    private void tintMenuIcons(int color) {
        if (menu != null) {
            int newColor = UiUtils.getContrastColor(color);
            if (menu.findItem(R.id.add_draw_image) != null)
                UiUtils.tintDrawable(menu.findItem(R.id.add_draw_image).getIcon(), newColor);
            if (menu.findItem(R.id.camera_content) != null)
                UiUtils.tintDrawable(menu.findItem(R.id.camera_content).getIcon(), newColor);
            if (menu.findItem(R.id.add_audio_record) != null)
                UiUtils.tintDrawable(menu.findItem(R.id.add_audio_record).getIcon(), newColor);
            if (menu.findItem(R.id.add_attachment) != null)
                UiUtils.tintDrawable(menu.findItem(R.id.add_attachment).getIcon(), newColor);
            if (menu.findItem(R.id.saveNote) != null)
                UiUtils.tintDrawable(menu.findItem(R.id.saveNote).getIcon(), newColor);
            if (menu.findItem(R.id.share) != null)
                UiUtils.tintDrawable(menu.findItem(R.id.share).getIcon(), newColor);
            if (menu.findItem(R.id.change_note_color) != null)
                UiUtils.tintDrawable(menu.findItem(R.id.change_note_color).getIcon(), newColor);
            if (menu.findItem(R.id.reminder) != null)
                UiUtils.tintDrawable(menu.findItem(R.id.reminder).getIcon(), newColor);
            if (menu.findItem(R.id.rich_text_toggle) != null)
                UiUtils.tintDrawable(menu.findItem(R.id.rich_text_toggle).getIcon(), newColor);
            if (menu.findItem(R.id.share) != null) {
                menu.findItem(R.id.share).setVisible(false);
                menu.findItem(R.id.share).setVisible(true);
            }
        }

    }

    /**
     * Runs each time the menu is prepared. The edit group stays hidden until the editor reports
     * focus, and the pin item's title reflects whether the notification is active at that moment.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        this.menu = menu;
        UiUtils.hideKeyboard(getActivity());
        menu.setGroupVisible(R.id.editOptions, false);
        updateRichTextMenuItem();



        // With no note yet, the pin title and icon tint are skipped.
        if (note == null) {
            return;
        }

        MenuItem item = menu.findItem(R.id.pin_to_statusbar);
        boolean isReminderActive = isReminderActive();
        if (item != null) {
            if (isReminderActive) {

                item.setTitle("Dismiss Notification Pin");
            } else {
                item.setTitle("Pin as Notification");
            }
        }

        tintMenuIcons(Color.parseColor(note.getColor()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu,inflater);

        // The passed menu is cleared and the toolbar inflates menu_text_note; the passed menu is
        // kept for later lookups.
        menu.clear();
        toolbar.inflateMenu(R.menu.menu_text_note);
        this.menu = menu;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Read back in onViewStateRestored.
        outState.putString("action", "Update"); // always restore as an update

    }

    /**
     * On leaving, the status bar returns to the primary colour, editor extras close, and the note
     * autosaves unless it was deleted. The back callback is removed so it does not act on other
     * screens.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        editor.dismissExtras();
        if(autoSave && !deleted){
            saveNote();
        }
        backCallback.remove();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume so settings changed elsewhere apply on return.
        fontSize = Integer.parseInt(PreferenceHelper.getString("fontsize2", "20", getContext()));
        autoSave = PreferenceHelper.getBoolean("autoSaveOnBack", true, getContext());

        // Paired with remove in onPause, so the callback is registered once per resume.
        getActivity().getOnBackPressedDispatcher().addCallback(backCallback);
        ((MainActivity)getActivity()).updateFabVisibility();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks
        int id = item.getItemId();
        // Every item except the rich-text toggle needs a non-empty title and saves first. An empty
        // title consumes the click with only a toast.
        if (id != R.id.rich_text_toggle) {
            if (validateTitle()) return true;
            saveNote();
        }

        switch (id) {

            case R.id.due_date:

                if (!validateTitle()) {
                    ReminderDialogFragment f = ReminderDialogFragment.createForMode(note, Note.DateKind.DUEDATETIME);
                    f.show(getParentFragmentManager(), f.getTag());
                }

                return true;
            case R.id.add_draw_image:
                editor.openDrawing();
                return true;

            case R.id.camera_image:
                editor.openCamera();

                return true;
            case R.id.print_pdf:

                if (!validateTitle()) {

                    try {
                        HtmlPdfExporter.instance.exportAndOpen(getActivity(), note.getTitle(), note.getFolder(), note.readContent());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                return true;

            case R.id.create_image_pdf:
                exportImagesToPdf();
                // break leads to the super call at the end, unlike the other cases, which return
                // true.
                break;

            case R.id.camera_video:
                editor.recordVideo();
                return true;
            case R.id.add_audio_record:
                editor.closeExtras();
                return true;
            case R.id.add_attachment:
                editor.pickAnyFile();
                return true;


            case R.id.change_note_color:

                // The picker callback stores the colour, repaints background, status bar and
                // icons, refreshes widgets and flags the note for sync.
                ColorPickerDialog dialog = ColorPickerDialog.newInstance(new ColorPickerDialog.ColorSelectionListener() {
                    @Override
                    public void onColorSelected(String color) {
                        note.setColor(color);
                        applyNoteColor(getView());
                        tintMenuIcons(Color.parseColor(color));
                        WidgetUpdater.broadcastWidgetUpdate(getContext());
                        note.setSyncRequired(true);
                    }
                });
                dialog.setInitialColor2(note.getColor());
                dialog.show(getFragmentManager(), "NoteColorDialogFragment");

                return true;
            case R.id.addshortcut:
                if(!validateTitle())
                    addPinShortcut();

                return true;

            case R.id.delete:
                if (!validateTitle()) {
                    confirmDelete();
                }
                return true;
            case R.id.share:
                if (!validateTitle()) {

                    try {
                        HtmlPdfExporter.instance.exportAndShare(getActivity(), note.getTitle(), note.getFolder(), note.readContent());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                return true;
            // The toggle is global: it is written to RICH_TEXT_ON and skips the title check and
            // save.
            case R.id.rich_text_toggle:
                // Handle menu item click
                richTextOn = !richTextOn;
                PreferenceHelper.putBoolean("RICH_TEXT_ON", richTextOn, getContext());

                editor.setRichTextMode(richTextOn);
                updateRichTextMenuItem();
                return true;
            case R.id.reminder:
                if (!validateTitle()) {
                    ReminderDialogFragment dialogFragment = ReminderDialogFragment.createForTask(note);
                    dialogFragment.show(getFragmentManager(), "ReminderDialogFragment");
                }
                return true;
            case R.id.noteinfo:
                showNoteInfo();
                return true;
            case R.id.pin_to_statusbar:
                toggleReminderNotification();
                return true;
            // The alarm and pinned notification are cancelled before moveTo, while they can still
            // be found under the note's current sync key and pin id. The dialog receives "action"
            // Move; copy below uses the same dialog with "Copy".
            case R.id.move_note: {

                MoveNoteDialogFragment dialogFragment = new MoveNoteDialogFragment();
                dialogFragment.setOnNotebookSelectedListener(new MoveNoteDialogFragment.OnNotebookSelectedListener() {
                    @Override
                    public void onNotebookSelected(Notebook nb) {
                        try {
                            ReminderAlarms.cancelReminder(getContext(), note);
                            cancelReminderNotification();
                            note.moveTo(nb);
                        } catch (IOException ex) {
                            UiUtils.showToast(getActivity(), "Failed to move:" + ex.getMessage());
                        }
                    }
                });
                Bundle bundle = new Bundle();
                bundle.putString("action", "Move");
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getFragmentManager(), MoveNoteDialogFragment.class.getName());
                return true;
            }
            case R.id.copy_note:
                MoveNoteDialogFragment dialogFragmentCopy = new MoveNoteDialogFragment();
                dialogFragmentCopy.setOnNotebookSelectedListener(new MoveNoteDialogFragment.OnNotebookSelectedListener() {
                    @Override
                    public void onNotebookSelected(Notebook nb) {
                        try {
                            note.copyInto(nb);
                        } catch (Exception ex) {
                            UiUtils.showToast(getActivity(), "Failed to move:" + ex.getMessage());
                        }
                    }
                });
                Bundle bundleCopy = new Bundle();
                bundleCopy.putString("action", "Copy");
                dialogFragmentCopy.setArguments(bundleCopy);
                dialogFragmentCopy.show(getFragmentManager(), MoveNoteDialogFragment.class.getName());

                return true;
            // Shows a confirmation toast and hides the keyboard; the whole case is skipped once
            // the note is deleted.
            case R.id.saveNote:
                if (!deleted) {
                    saveNote();
                    Toast.makeText(getContext(), "Note saved", Toast.LENGTH_SHORT).show();
                    UiUtils.hideKeyboard(getActivity());
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The item shows the action a tap would take: "Rich Text off" with a clear-format icon while
     * rich text is on, "Rich Text on" otherwise. The icon is tinted to contrast with the note
     * colour.
     */
    private void updateRichTextMenuItem() {

        if (menu != null) {
            MenuItem toggle = menu.findItem(R.id.rich_text_toggle);
            if (toggle != null) {
                int icon_id = R.drawable.toolitem_font_color;
                if (richTextOn) {
                    toggle.setTitle("Rich Text off");
                    icon_id = R.drawable.ic_format_clear;

                } else {
                    toggle.setTitle("Rich Text on");
                    icon_id = R.drawable.toolitem_font_color;
                }
                toggle.setIcon(icon_id);
                int color = Color.parseColor(note.getColor());
                int contrastColor = UiUtils.getContrastColor(color);

                UiUtils.tintDrawable(toggle.getIcon(), contrastColor);

            }
        }
    }

    /**
     * NoteHandler callback: false hides the toolbar, true shows it.
     */
    @Override
    public void setNoteListEnabled(boolean enable) {
        if (enable) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public Fragment getHostFragment() {
        return this;
    }

    /**
     * Asks before deleting, with a different message for trash. In trash, OK deletes the note
     * folder outright. Elsewhere it cancels the alarm, disables the shortcut, cancels the pinned
     * notification, relocates the note and refreshes widgets.
     */
    public void confirmDelete() {

        // Create a new AlertDialog fragment
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setTitle(getActivity().getResources().getString(R.string.delete));

        String message;
        if (NotebookManager.instance.isTrash(notebook)) {
            message = getResources().getString(R.string.delete_fromtrash_msg);
        } else {
            message = getResources().getString(R.string.delete_note_msg);
        }
        dialog.setMessage(message);

        // Set the callbacks for OK and Cancel buttons
        dialog.setPositiveButton(getActivity().getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    if (NotebookManager.instance.isTrash(notebook)) {

                        note.deleteFolder();
                    } else {

                        ReminderAlarms.cancelReminder(getContext(), note);
                        removePinShortcut();
                        cancelReminderNotification();
                        note.relocate();
                        WidgetUpdater.broadcastWidgetUpdate(getContext());
                    }
                    // Set before popBackStack, because popping pauses this fragment and onPause
                    // would otherwise save the note again.
                    deleted = true;
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    UiUtils.showToast(getActivity(), "Unable to Delete:" + ex.getMessage());

                }
            }
        });

        dialog.setCancelButton(getActivity().getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Show the dialog fragment
        dialog.show(getActivity().getSupportFragmentManager(), "AlertDialogFragment");
    }


    /**
     * Editing options appear only while the editor has focus.
     */
    @Override
    public void onEditorFocusChanged(boolean focused) {
        if (menu == null)
            return;
        menu.setGroupVisible(R.id.editOptions, focused);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Offers Save, Discard or Cancel. Back only shows this dialog when autoSave is off, so after
     * Discard the pop runs onPause without saving.
     */
    public void showUnsavedDialog() {
        // Create a new AlertDialog fragment
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setTitle("");
        String message = getActivity().getResources().getString(R.string.save_discard);
        dialog.setMessage(message);

// Set the callbacks for Save, Discard and Cancel buttons
        dialog.setPositiveButton(getActivity().getResources().getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save and go back.
                dialog.dismiss();
                saveNote();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
// Discard and go back
        dialog.setCancelButton(getActivity().getResources().getString(R.string.discard), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
// just cancel
        dialog.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
// Show the dialog fragment
        dialog.show(getActivity().getSupportFragmentManager(), "AlertDialogFragment");
    }
}
