package app.checklist;

import app.core.PreferenceHelper;
import app.core.ReminderAlarms;
import app.core.WidgetUpdater;
import app.alarms.AlarmIds;
import app.dialogs.MoveNoteDialogFragment;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import app.notebook.Reminder;
import app.ui.AlertDialogFragment;
import app.ui.ColorPickerDialog;
import app.ui.ReminderDialogFragment;
import app.ui.UiUtils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.io.IOException;
import java.text.DateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class ChecklistNoteFragment extends Fragment
{
    private final String TAG = ChecklistNoteFragment.class.getSimpleName();

    private RecyclerView todoList;
    private Note note;
    private Notebook notebook;
    private TodoEditText itemInput;
    private EditText titleField;
    Toolbar toolbar;
    private TextView notebookNameView;
    private View infoLabel;

    /**
     * Root of the checklist: its own text is set to the note title just before serializing, and
     * its pendingItems and completedItems lists hold the entries that toJson writes as the note
     * content.
     */
    private TodoItem checklist;

    /**
     * Either "New" or "Update"; onCreateView recomputes it from the arguments and from whether a
     * Note object was already attached.
     */
    private String action;
    /**
     * Overwritten in onCreateView from the "fontsize2" preference, parsed with Integer.parseInt,
     * so a stored value that is not a whole number throws NumberFormatException there.
     */
    private int fontSize = 20;
    private boolean autoSaveOnBack = true;
    /**
     * Set only after a delete succeeds; onPause and the save menu item check it so a note that was
     * just moved away or removed is not written again.
     */
    private volatile boolean deleted;
    private ImageView insertLastButton;

    /**
     * A stored id of 0 means no pin, so nothing is cancelled. Otherwise the notification is
     * cancelled by the same tag (sync key) and id pair that pinToStatusBar posted it with, and the
     * note forgets the id.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = note.getPinNotificationId();
        if (notificationId != 0) {
            notificationManager.cancel(note.getSyncKey(), notificationId);
            note.clearPinNotification();
        }
    }

    /**
     * Uses the note's sync key as the shortcut id so this method and disableShortcut can find the
     * shortcut again with a case-insensitive match. It returns quietly when the launcher cannot
     * pin shortcuts and shows a toast when one already exists. requestPinShortcut gets a null
     * callback, so the launcher asks the user to confirm and no result comes back here.
     */
    private void createShortcut() {
        ShortcutManager shortcutManager = getContext().getSystemService(ShortcutManager.class);
        if (shortcutManager.isRequestPinShortcutSupported()) {
            for (ShortcutInfo si : shortcutManager.getPinnedShortcuts()) {
                if (si.getId().equalsIgnoreCase(note.getSyncKey())) {
                    UiUtils.showToast(getActivity(), "Shortcut already exists!");
                    return;
                }
            }
        } else {
            return;
        }

        // The "LaunchNote" action together with the notePath extra lets MainActivity open this
        // note when the shortcut is tapped.
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.setAction("LaunchNote");
        intent.putExtra("notePath", note.getSyncKey());
        intent.putExtra("callFrom", "ShortcutTitleClick");
        Icon icon = Icon.createWithResource(getContext(), R.drawable.ic_launcher);
        ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(getContext(), note.getSyncKey())
                .setShortLabel(note.getTitle())
                .setIntent(intent)
                .setIcon(icon)
                .build();
        shortcutManager.requestPinShortcut(pinShortcutInfo, null);
    }

    /**
     * Shortcuts pinned by the user cannot be removed by the app, so the matching one is disabled
     * with a message instead. The loop stops at the first id match, and nothing happens when
     * pinning is unsupported.
     */
    private void disableShortcut() {
        ShortcutManager shortcutManager = getContext().getSystemService(ShortcutManager.class);
        if (shortcutManager.isRequestPinShortcutSupported()) {
            for (ShortcutInfo si : shortcutManager.getPinnedShortcuts()) {
                if (si.getId().equalsIgnoreCase(note.getSyncKey())) {
                    List<String> ids = new ArrayList<>();
                    ids.add(si.getId());
                    shortcutManager.disableShortcuts(ids, "Note Deleted! Please remove shortcut");
                    break;
                }
            }
        }
    }

    /**
     * Adds the typed text as a new pending item at index 0, so the newest entry is on top, then
     * scrolls there and clears the input. Empty input is ignored. It marks the note modified and
     * re-evaluates the insert-last button, which may now need to appear.
     */
    private void submitItem() {
        String text = this.itemInput.getText().toString();
        if (text.isEmpty()) {
            return;
        }
        TodoItem item = new TodoItem(text, this.checklist);
        this.checklist.pendingItems.add(0, item);
        this.todoList.getAdapter().notifyDataSetChanged();
        this.todoList.scrollToPosition(0);
        this.itemInput.setText("");
        modified = true;
        updateInsertButton();
    }

    /**
     * Runs on paste. Only multi-line text is split; a single line stays in the input for a normal
     * submit. Every non-empty line is inserted at index 0 in turn, so the order is reversed:
     * pasting "a\nb\nc" puts c, b, a at the top of the list. Blank lines are skipped.
     */
    private void addItemsFromLines() {
        String[] lines = this.itemInput.getText().toString().split("\n");
        if (lines.length > 1) {
            for (int a = 0; a < lines.length; a++) {
                String text = lines[a];
                if (text.isEmpty()) {
                    continue;
                }
                TodoItem item = new TodoItem(text, this.checklist);
                this.checklist.pendingItems.add(0, item);
            }
            this.todoList.getAdapter().notifyDataSetChanged();
            this.itemInput.setText("");
            modified = true;
            updateInsertButton();
        }

    }

    /**
     * Same as submitItem, except the item goes to the end of the pending list and the view scrolls
     * to its last index. updateInsertButton is not needed here: the button is only visible when
     * the list is non-empty, and appending keeps it non-empty.
     */
    private void appendItem() {
        String text = this.itemInput.getText().toString();
        if (text.isEmpty()) {
            return;
        }
        TodoItem item = new TodoItem(text, this.checklist);
        this.checklist.pendingItems.add(item);
        this.todoList.getAdapter().notifyDataSetChanged();
        this.todoList.scrollToPosition(checklist.pendingItems.size() - 1);
        this.itemInput.setText("");
        modified = true;
    }



    /**
     * True only when a pin id is stored and an active notification of this app still has that id.
     * Ids are compared without the tag, and a notification the user or system already removed
     * makes this return false even though the id is still stored.
     */
    private boolean hasPinnedNotification() {
        int notificationId = note.getPinNotificationId();
        if (notificationId != 0) {
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            boolean reuse = false;
            for (StatusBarNotification sn : notificationManager.getActiveNotifications()) {
                if (sn.getId() == notificationId) {
                    reuse = true;
                }
            }
            if (reuse) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates with no extra arguments: a null path opens an empty new checklist, and
     * destNotebook chooses where it is created.
     */
    public static ChecklistNoteFragment newInstance(String path, String destNotebook) {
        return newInstanceWithArgs(path, destNotebook, null);
    }

    /**
     * When a caller bundle is given, it is filled in place rather than copied. A null path marks
     * the fragment "New"; otherwise it is "Update" with the path under "notePath". "NotebookPath"
     * is read only by the "New" branch of onCreateView.
     */
    public static ChecklistNoteFragment newInstanceWithArgs(String path, String destNotebook, Bundle args) {
        ChecklistNoteFragment fragment = new ChecklistNoteFragment();
        Bundle bundle = args;
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (path == null) {
            bundle.putString("Action", "New");
        } else {
            bundle.putString("Action", "Update");
            bundle.putString("notePath", path);
        }
        if (destNotebook != null) {
            bundle.putString("NotebookPath", destNotebook);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Attaches the Note object directly so onCreateView can skip the lookup by path. The path is
     * still stored, so if the field is ever null onCreateView falls back to
     * NotebookManager.getNoteFromPath with it.
     */
    public static ChecklistNoteFragment newInstanceForNote(Note note) {
        ChecklistNoteFragment fragment = new ChecklistNoteFragment();
        Bundle bundle = new Bundle();
        if (note == null) {
            bundle.putString("Action", "New");
        } else {
            fragment.note = note;
            bundle.putString("Action", "Update");
        }
        if (note != null) {
            bundle.putString("notePath", note.getSyncKey());
        }
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Gate used before saving through the due-date row, opening dialogs and every menu action; an
     * empty title shows a toast and blocks the action.
     */
    private boolean hasName() {
        boolean isValid = true;
        String name = titleField.getText().toString();

        if (name.isEmpty()) {
            UiUtils.showToast((Activity) getContext(), "Please enter title");
            isValid = false;
        }
        return isValid;
    }


    @Override
    public void onResume() {
        // The cast requires the host to be MainActivity, as in every other lifecycle method here.
        super.onResume();
        ((MainActivity)getActivity()).updateFabVisibility();
    }

    /**
     * Dirty flag. It is set by the three item-adding methods, by the title watcher and by the
     * adapter's onDataChanged, and it is cleared only after a successful save. Without it,
     * saveNote does nothing.
     */
    private boolean modified;

    /**
     * Set when the existing content could not be read, so the empty checklist is never saved over it.
     */
    private boolean loadFailed;

    /**
     * Returns true only when the note was written. The title comes from the field; when that is
     * empty it is derived from the pending items, or finally from a timestamp. The checklist is
     * serialized and the note saved, and the fragment arguments are updated so a recreated
     * fragment reopens the same note.
     */
    private boolean saveNote() {
        // Nothing changed, or the stored content could not be parsed and the in-memory list is
        // empty; either way no write happens.
        if (!modified || loadFailed) {
            return false;
        }
        String title = titleField.getText().toString();
        // A checklist with no title and no items at all is not saved.
        if (title.isEmpty() && checklist.pendingItems.size() == 0 && checklist.completedItems.size() == 0) {
            return false;
        }
        // An empty title is taken from the first one or two pending items. For example, "Milk" and
        // "Eggs" give "Milk Eggs". The field shows the whole joined text, but the title is cut to
        // 64 characters, so a 100-character join keeps only its first 64 as the title.
        if (title.isEmpty() && checklist.pendingItems.size() > 0) {
            String text = checklist.pendingItems.get(0).getText();
            if (checklist.pendingItems.size() > 1) {
                text += " ";
                text += checklist.pendingItems.get(1).getText();
            }
            this.titleField.setText(text);
            int len = text.length();
            if (len > 64) {
                len = 64;
            }
            title = text.substring(0, len);
        }
        // The title is copied into the root before toJson. With no title, no pending items and
        // some completed items, the root text stays empty here while the note title becomes the
        // timestamp below.
        checklist.setText(title);
        String content = checklist.toJson();
        if (title.isEmpty()) {
            // Last-resort title: "Note-" followed by the current local time down to milliseconds,
            // also written back into the title field.
            title = "Note-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
            this.titleField.setText(title);
        }
        note.setTitle(title);
        note.setContent(content);
        try {
            String text = "";
            if (checklist.pendingItems.size() > 0) {
                text = checklist.pendingItems.get(0).getText();
                if (checklist.pendingItems.size() > 1) {
                    text = checklist.pendingItems.get(1).getText();
                }
            }
        } catch (Exception ex) {
        }
        try {
            // The arguments are updated only once the note exists after saving. They switch to
            // "Update" with the sync key, so a recreated fragment loads the saved note instead of
            // starting another new one.
            Bundle args = getArguments();
            note.saveState(args);
            note.save();
            modified = false;
            if (args != null && note.exists()) {
                args.putString("notePath", note.getSyncKey());
                args.putString("Action", "Update");
            }
            Toast.makeText(getContext(), "Note saved", Toast.LENGTH_SHORT).show();
            WidgetUpdater.broadcastWidgetUpdate(getContext());
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            Toast.makeText(getContext(), "Unable to save:" + ex.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Applies the note color to the background and a contrasting color to the title, notebook name
     * and toolbar. It derives the status-bar color by compositing the note color at alpha 0xbb
     * over black for light colors (luminance at least 0.2) or over white for dark ones. For
     * "#FFFFFF", "#bbFFFFFF" over black gives about 187 per channel, which is 0xBB gray.
     */
    private void applyNoteColor(View fragView) {
        String color = note.getColor();
        // Color.parseColor throws IllegalArgumentException for an unparseable string. The
        // substring(1) below expects the "#RRGGBB" form, so that "bb" becomes the alpha byte.
        int iColor = Color.parseColor(color);
        fragView.setBackgroundColor(iColor);

        int contrastColor = UiUtils.getContrastColor(iColor);
        titleField.setTextColor(contrastColor);
        notebookNameView.setTextColor(contrastColor);
        UiUtils.tintDrawable(toolbar.getOverflowIcon(), contrastColor);
        UiUtils.tintDrawable(toolbar.getNavigationIcon(), contrastColor);
        toolbar.setTitleTextColor(contrastColor);
        double ll = ColorUtils.calculateLuminance(iColor);
        String colorWithTransparency;
        String colorStr;
        // Both branches build the same translucent overlay; only the base color it is blended onto
        // differs.
        if (ll >= 0.2) {
            colorWithTransparency = "#bb" + color.substring(1);
            colorStr = "#000000";
        } else {
            colorWithTransparency = "#bb" + color.substring(1);
            colorStr = "#FFFFFF";
        }

        int overlayColor = Color.parseColor(colorWithTransparency);
        int averageColor = ColorUtils.compositeColors(overlayColor, Color.parseColor(colorStr));
        // Any exception from reaching the activity window is swallowed, so a failed status-bar
        // update does not stop the rows from being refreshed.
        try {
            getActivity().getWindow().setStatusBarColor(averageColor);
        } catch (Exception ex) {

        }
        // Rebinds every row so the list redraws after the color change.
        todoList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Shows created and modified times in the medium date-time format, the size text, and the
     * current in-memory counts of completed and pending items, which can include unsaved changes.
     */
    private void showNoteInfo() {
        String message = "Created date: " + java.text.DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(note.getCreatedTime());
        message += "\nModified date: " + java.text.DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(note.getLastModified());
        message += "\nSize: " + note.getSizeText();
        message += "\nCompleted(s) tasks: " + this.checklist.completedItems.size();
        message += "\nPending(s) tasks: " + this.checklist.pendingItems.size();
        UiUtils.showAlertDialog(getActivity(), "Note Info", message);
    }
    /**
     * Insert-last is only meaningful when there is at least one pending item to append after.
     */
    private void updateInsertButton() {
        if (this.checklist.pendingItems.size() > 0) {
            insertLastButton.setVisibility(View.VISIBLE);
        } else {
            insertLastButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ((MainActivity)getActivity()).updateToolbarState();
        setHasOptionsMenu(true);
        // Retaining the instance keeps note, checklist and the modified flag across configuration
        // changes instead of rebuilding them from arguments.
        setRetainInstance(true);
        getArguments();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The activity's menu items are cleared and the checklist menu is inflated into this
        // fragment's own toolbar, which onCreateView installed as the support action bar.
        menu.clear();
        toolbar.inflateMenu(R.menu.menu_checklist_note);
    }

    /**
     * Banner shown only while the pinned notification is active; its button offers to remove the
     * pin.
     */
    public LinearLayout removePinContainer;
    public TextView removePinButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_checklist_note, container, false);
        ((MainActivity) getActivity()).updateToolbarState();
        toolbar = rootView.findViewById(R.id.customToolbar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fontSize = Integer.parseInt(PreferenceHelper.getString("fontsize2", "20", getContext()));
        autoSaveOnBack = PreferenceHelper.getBoolean("autoSaveOnBack", true, this.getContext());
        titleField = rootView.findViewById(R.id.title);
        notebookNameView = rootView.findViewById(R.id.notebookName);
        this.removePinButton = rootView.findViewById(R.id.remove_pin_button);
        LinearLayout undoContainer = rootView.findViewById(R.id.undo_container);
        this.todoList = rootView.findViewById(R.id.todo_list_recyclerview);
        this.infoLabel = rootView.findViewById(R.id.info_label);
        // Missing arguments are treated as a request for a new note.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            args.putString("Action", "New");
        }
        this.action = args.getString("Action");
        // A path means Update, and the note is looked up only if newInstanceForNote has not
        // already attached one. Without a path the fragment is "New", but any attached note forces
        // Update. After this, action is always one of the two values, so exactly one branch below
        // sets notebook and checklist.
        String notePath = args.getString("notePath");
        if (notePath != null) {
            if (this.note == null) {
                this.note = NotebookManager.instance.getNoteFromPath(notePath);
            }
            this.action = "Update";
        } else {
            this.action = "New";
        }
        if (note != null) {
            this.action = "Update";
        }
        if (this.action.equalsIgnoreCase("Update")) {
            this.notebook = note.getNotebook();
            titleField.setText(note.getTitle());
            // A fresh root is created before parsing, so a failed parse leaves an empty list
            // rather than partial data from an earlier note.
            this.checklist = new TodoItem("", null);
            // If reading or parsing fails, the error is printed and the note opens with an
            // empty checklist that is never saved over the stored content.
            try {
                String data = note.readContent();
                // A false result from fromJson marks the load as failed, the same as an exception.
                loadFailed = !checklist.fromJson(data);
            } catch (Exception ex) {
                ex.printStackTrace();
                loadFailed = true;
            }
        } else if (this.action.equalsIgnoreCase("New")) {
            // The new note comes from openNotebook with the destination path. It gets note type 1
            // and the configured default color, and the checklist starts empty.
            String notebookPath = args.getString("NotebookPath");
            this.note = NotebookManager.instance.openNotebook(notebookPath);
            this.notebook = note.getNotebook();
            this.note.setNoteType(1);
            this.note.setColor(NotebookManager.instance.getNewNoteColor());
            this.checklist = new TodoItem("", null);
            // The title gets focus and the keyboard is shown 100 ms later, after the view has been
            // attached.
            titleField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleField.requestFocus();
                    UiUtils.showKeyboard(getActivity());
                }
            }, 100);
        }
        notebookNameView.setText(this.notebook.getName());
        this.todoList.setNestedScrollingEnabled(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        todoList.setLayoutManager(layoutManager);
        // The adapter reports content edits through onDataChanged, which only marks the note
        // dirty. onSelectionCleared saves immediately. The undo container is handed over for the
        // adapter to use.
        TodoAdapter adapter = new TodoAdapter(this.checklist, new TodoAdapter.TodoChangeListener() {
            @Override
            public void onSelectionCleared() {
                saveNote();
            }

            @Override
            public void onDataChanged() {
                modified = true;
            }
        }, note, undoContainer);
        todoList.setAdapter(adapter);
        // After a load, the root text holds the stored title, so the hint label is hidden for
        // saved checklists. A new one keeps the label until the add button is pressed.
        if (!this.checklist.getText().isEmpty()) {
            this.infoLabel.setVisibility(View.GONE);
        }
        ImageView fab = rootView.findViewById(R.id.fab);
        final LinearLayout editorContainer = rootView.findViewById(R.id.editor_container);
        LinearLayout titleEditorContainer = rootView.findViewById(R.id.title_editor_container);

        // The item input is created in code and placed at index 1 of the title editor row.
        itemInput = new TodoEditText(getContext());
        titleEditorContainer.addView(itemInput, 1);

        itemInput.setHorizontallyScrolling(false);
        itemInput.setMaxLines(6);
        // The IME "Next" action submits the item instead of moving focus, so the keyboard stays up
        // for the next entry; returning true consumes the action.
        itemInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        itemInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    submitItem();
                    return true;
                }
                return false;
            }
        });
        itemInput.setEditTextHandler(new TodoEditText.EditCallback() {
            @Override
            public void onEditFinished(boolean restoreLayout) {
                editorContainer.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);
                submitItem();
            }

            @Override
            public void onPasted() {
                addItemsFromLines();
            }
        });

        final ImageView addButton = rootView.findViewById(R.id.todoitem_done);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitItem();
            }
        });

        // Appends to the end of the pending list instead of the top; visibility is set right away
        // from the loaded list.
        this.insertLastButton = rootView.findViewById(R.id.todoitem_insertlast);
        this.insertLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appendItem();
            }
        });
        updateInsertButton();

        final View setDueDateButton = rootView.findViewById(R.id.set_due_date);
        setDueDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasName()) {
                    return;
                }
            }
        });

        TextView setDueDateText = rootView.findViewById(R.id.root_due_date_text);

        // A null due date shows the "Set due date" prompt.
        Reminder r = note.getDueDate();
        setDueDateText.setText(r == null ? "Set due date" : r.getDisplayText());

        // Reveals the item editor with focus and keyboard and hides itself until onEditFinished
        // shows it again.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoLabel.setVisibility(View.GONE);
                editorContainer.setVisibility(View.VISIBLE);
                itemInput.requestFocus();
                UiUtils.showKeyboard(getActivity());
                fab.setVisibility(View.GONE);
            }
        });

        // The watcher is attached 100 ms later, so title changes applied before that, including
        // the setText during loading, do not mark the note modified.
        titleField.postDelayed(new Runnable() {
            @Override
            public void run() {
                titleField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        modified = true;
                    }
                });
            }
        }, 100);

        removePinContainer = rootView.findViewById(R.id.remove_pin_container);
        // Check whether pin existed, if not remove the id.
        if (note.getPinNotificationId() != 0 && !hasPinnedNotification()) {
            note.setPinNotificationId(0);
        }
        // The banner reflects an actually shown notification, after the stale id was cleared
        // above.
        if (hasPinnedNotification()) {
            removePinContainer.setVisibility(View.VISIBLE);
        } else {
            removePinContainer.setVisibility(View.GONE);
        }
        removePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemovePin();
            }
        });
        View dueDate = rootView.findViewById(R.id.root_due_date);
        dueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves first so the reminder dialog works with the stored note.
                // ReminderDialogFragment opens in due-date mode.
                if (hasName()) {
                    saveNote();
                    ReminderDialogFragment dialogFragment = ReminderDialogFragment.createForMode(note, Note.DateKind.DUEDATETIME);
                    dialogFragment.show(getParentFragmentManager(), dialogFragment.getTag());
                }
            }
        });
        applyNoteColor(rootView);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (!hasName()) {
            return true;
        }
        saveNote();
        switch (menuItem.getItemId()) {
            case R.id.addshortcut:
                if (hasName()) {
                    createShortcut();
                }
                return true;
            case R.id.change_note_color: {
                // Picking a color updates the note and the screen right away, flags the note for
                // sync and refreshes widgets.
                ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(new ColorPickerDialog.ColorSelectionListener() {
                    @Override
                    public void onColorSelected(String selectedColor) {
                        note.setColor(selectedColor);
                        applyNoteColor(getView());
                        note.setSyncRequired(true);
                        WidgetUpdater.broadcastWidgetUpdate(getContext());
                    }
                });
                colorPickerDialog.setInitialColor2(this.note.getColor());
                colorPickerDialog.show(getFragmentManager(), "NoteColorDialogFragment");
            }
            return true;
            case R.id.due_date: {
                if (hasName()) {
                    ReminderDialogFragment dialogFragment = ReminderDialogFragment.createForMode(note, Note.DateKind.DUEDATETIME);
                    dialogFragment.show(getParentFragmentManager(), dialogFragment.getTag());
                }
            }
            return true;
            case R.id.reminder: {
                if (hasName()) {
                    ReminderDialogFragment dialogFragment = ReminderDialogFragment.createForTask(note);
                    dialogFragment.show(getFragmentManager(), dialogFragment.getTag());
                }
            }
            return true;
            case R.id.copy_note: {
                // Copies the note into the chosen notebook and leaves this one open; any exception
                // is caught and shown as a toast.
                MoveNoteDialogFragment dialogFragment = new MoveNoteDialogFragment();
                dialogFragment.setOnNotebookSelectedListener(new MoveNoteDialogFragment.OnNotebookSelectedListener() {
                    @Override
                    public void onNotebookSelected(Notebook selectedNotebook) {
                        try {
                            note.copyInto(selectedNotebook);
                        } catch (Exception ex) {
                            UiUtils.showToast(getActivity(), "Failed to move:" + ex.getMessage());
                        }
                    }
                });
                Bundle args = new Bundle();
                args.putString("action", "Copy");
                dialogFragment.setArguments(args);
                dialogFragment.show(getFragmentManager(), MoveNoteDialogFragment.class.getName());
            }
            return true;
            case R.id.move_note: {
                // The reminder alarm and pinned notification are cancelled before moving, since
                // both are keyed to the note as it is now. Only IOException is caught here.
                MoveNoteDialogFragment dialogFragment = new MoveNoteDialogFragment();
                dialogFragment.setOnNotebookSelectedListener(new MoveNoteDialogFragment.OnNotebookSelectedListener() {
                    @Override
                    public void onNotebookSelected(Notebook selectedNotebook) {
                        try {
                            ReminderAlarms.cancelReminder(getContext(), note);
                            cancelNotification();
                            note.moveTo(selectedNotebook);
                        } catch (IOException ex) {
                            UiUtils.showToast(getActivity(), "Failed to move:" + ex.getMessage());
                        }
                    }
                });
                Bundle args = new Bundle();
                args.putString("action", "Move");
                dialogFragment.setArguments(args);
                dialogFragment.show(getFragmentManager(), MoveNoteDialogFragment.class.getName());
            }
            return true;
            case R.id.delete: {
                if (!hasName()) {
                    return true;
                }
                confirmDelete();
            }
            return true;
            case R.id.share: {
                if (!hasName()) {
                    return true;
                }
                shareNote();
            }
            return true;
            case R.id.noteinfo: {
                showNoteInfo();
            }
            return true;
            case R.id.saveNote: {
                // After a delete, the save item does nothing, because the note has already been
                // removed or relocated.
                if (!deleted) {
                    saveNote();
                    UiUtils.hideKeyboard(this.getActivity());
                }
            }
            return true;
            case R.id.pin_to_statusbar:
                pinToStatusBar();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Restores the app's primary status-bar color that applyNoteColor replaced, then saves if
        // auto-save is on and the note was not deleted.
        super.onPause();
        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        if (autoSaveOnBack && !deleted) {
            saveNote();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.pin_to_statusbar);
        if (hasPinnedNotification()) {
            menuItem.setTitle("Dismiss Notification Pin");
        } else {
            menuItem.setTitle("Pin as Notification");
        }
    }

    /**
     * On confirmation, cancels the notification, clears the stored id and hides the banner.
     */
    private void confirmRemovePin() {
        AlertDialogFragment dlg2 = AlertDialogFragment.newInstance();
        dlg2.setTitle("");
        dlg2.setMessage(getActivity().getResources().getString(R.string.remove_pin_prompt_msg));
        dlg2.setPositiveButton(getActivity().getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg2.dismiss();
                cancelNotification();
                removePinContainer.setVisibility(View.GONE);
            }
        });
        dlg2.setCancelButton(getActivity().getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg2.dismiss();
            }
        });
        dlg2.show(getActivity().getSupportFragmentManager(), "AlertDialogFragment");
    }

    /**
     * The dialog text depends on whether the current notebook is the trash. In the trash,
     * confirming calls deleteFolder. Elsewhere, the reminder, shortcut and pin are cleared before
     * the note is relocated and widgets refreshed. On success the fragment pops itself off the
     * back stack. An IOException shows a toast, leaves deleted false and keeps the screen open.
     */
    public void confirmDelete() {
        AlertDialogFragment dlg2 = AlertDialogFragment.newInstance();
        dlg2.setTitle(getActivity().getResources().getString(R.string.delete));
        boolean isTrash = NotebookManager.instance.isTrash(notebook);
        if (isTrash) {
            dlg2.setMessage(getResources().getString(R.string.delete_fromtrash_msg));
        } else {
            dlg2.setMessage(getResources().getString(R.string.delete_msg));
        }
        dlg2.setPositiveButton(getActivity().getResources().getString(
                R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg2.dismiss();
                try {
                    if (NotebookManager.instance.isTrash(notebook)) {
                        note.deleteFolder();
                    } else {
                        ReminderAlarms.cancelReminder(getContext(), note);
                        disableShortcut();
                        cancelNotification();
                        note.relocate();
                        WidgetUpdater.broadcastWidgetUpdate(getContext());
                    }
                    // Mark as deleted so onPause does not save the note again.
                    deleted = true;
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    UiUtils.showToast(getActivity(), "Unable to Delete:" + ex.getMessage());
                }
            }
        });
        dlg2.setCancelButton(getActivity().getResources().getString(
                R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg2.dismiss();
            }
        });
        dlg2.show(getActivity().getSupportFragmentManager(), "AlertDialogFragment");
    }

    public void shareNote() {
        // Shares the checklist as plain text through the system chooser, with the app message
        // placed before the items.
        String text = this.checklist.toText();
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources()
                .getString(R.string.share_app_subject));
        String footerMsg = "Note prepared by 'Note Daily' app: \n";
        text = footerMsg + text.toString();
        i.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(i, "Share Note!"));
    }

    /**
     * Toggles the status-bar pin and does nothing without notification permission. A stored id
     * means the pin is removed and the note's pinned flags are cleared. Otherwise it takes a new
     * id from AlarmIds.nextId, stores it on the note and posts an ongoing notification that cannot
     * be swiped away and does not auto-cancel. The notification carries the note's sync key as
     * tag, so cancelNotification can remove exactly this one.
     */
    private void pinToStatusBar() {
        boolean sure = ((MainActivity) getActivity()).requestNotificationPermission();
        if (!sure) {
            UiUtils.showToast(getActivity(), "Notification permission required");
            return;
        }
        Context context = getContext();
        // Get the NotificationManager
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = note.getPinNotificationId();
        // Unlike hasPinnedNotification, this checks only the stored id, so a stale id is cleared
        // here without posting a new pin.
        if (notificationId != 0) {
            notificationManager.cancel(note.getSyncKey(), notificationId);
            removePinContainer.setVisibility(View.GONE);
            note.clearPinNotification();
            note.setPinnedReminder(false);
            return;
        }
        // Default notification sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationId = AlarmIds.nextId(context);
        note.setPinNotificationId(notificationId);
        note.setPinnedReminder(true);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Set the note path so that we can open the note
        intent.putExtra("notePath", note.getSyncKey());
        intent.putExtra("callFrom", "ReminderNotification");

        // Using the notification id as the request code gives each pinned note its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras if that code is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // One high-importance channel, named after the app and keyed by the package name, is
        // shared by all pinned notes. Creating it again when it already exists is harmless.
        String channelId = context.getPackageName();
        CharSequence name = context.getString(R.string.app_name);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(note.getTitle())
                        .setContentText(note.getNotebook().getName())
                        .setSound(soundUri)
                        .setAutoCancel(false)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        .setColor(Color.parseColor(note.getColor()))
                        .setContentIntent(pendingIntent);
        Notification newNotification = notificationBuilder.build();
        NotificationChannel channel = new NotificationChannel(channelId, name, notificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
        notificationBuilder.setChannelId(channelId);
        notificationManager.notify(note.getSyncKey(), notificationId, newNotification);
        this.removePinContainer.setVisibility(View.VISIBLE);
    }
}
