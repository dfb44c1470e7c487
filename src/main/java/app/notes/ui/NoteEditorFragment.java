/*
 * Edits a single note, either as free text or as a checklist, and stores it through
 * NotepadDbHelper as a JSON array of objects with "note" and "status" keys. onCreateView reads the
 * "Action" argument: "Update" loads an existing row by id, and "New" picks a notebook from the
 * arguments or from the first stored notebook. Edits set the shared dirty flag through text
 * watchers and checkbox listeners, and saveNote writes only when that flag is set. After the first
 * insert it switches action to "Update", so later saves reuse the same row. onPause autosaves
 * unless the preference disables it or onRefresh has set skipAutoSave after a delete made through
 * DeleteNoteDialogFragment.
 */
package app.notes.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.PreferenceHelper;
import app.dialogs.NotepadDbHelper;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class NoteEditorFragment extends Fragment implements RefreshListener {
    /**
     * Shows the notebook name; saveNote also puts its "no notebook selected" error on this label.
     */
    TextView notebookLabel;
    EditText titleEditor, noteEditor;
    private EditText addItemEditor;
    private LinearLayout checkItemsContainer;
    NotepadDbHelper database;
    List noteList;
    /**
     * action is "New" or "Update" and decides in saveNote whether a row is inserted or updated;
     * notebookName is required before anything is written.
     */
    String action, notebookName, noteTitle;
    long noteId;
    /**
     * 1 when the stored row has check_status 1, which strikes through the text editor; the value
     * is written back unchanged on every save.
     */
    int checkStatus = 0;
    ScrollView checkNoteScroll, textNoteScroll;
    /**
     * ARGB hex parsed with Color.parseColor to tint the title and both note areas; a non-empty
     * stored color_code replaces it.
     */
    String colorCode = "#88FFC107";
    private Menu menu;
    /**
     * "TextNote" or "CheckNote"; chooses which scroll area is visible and how saveNote builds the
     * JSON array.
     */
    String noteType = "TextNote";
    /**
     * Read from the string preference "fontsize2" and parsed, so a non-numeric stored value makes
     * Integer.parseInt throw.
     */
    int fontSize = 20;
    /**
     * The reminder fields are loaded from the row and only passed on to the delete dialog's
     * arguments.
     */
    int reminderStatus = 1;
    long reminderDateTime = 0;
    String reminderRepeat = "";
    View rootView;
    /**
     * Set by every edit path; while it is false, saveNote returns false without touching the
     * database.
     */
    boolean dirty = false;
    /**
     * Set by onRefresh after a delete so the onPause that follows the back-stack pop does not save
     * the note again; reset in onCreateView.
     */
    volatile boolean skipAutoSave=false;
    /**
     * Mirrors the "autoSaveOnBack" preference; read again in onResume so a change made elsewhere
     * takes effect here.
     */
    boolean autoSaveEnabled=true;
    String TAG = NoteEditorFragment.class.getSimpleName();
    /**
     * Set from the "callFrom" argument for new notes; the value "widgetActivityAddNote" makes
     * saveNote hand the note id back to the calling activity and finish it.
     */
    private String callFrom = "";
    boolean pendingFlag=false;


    public NoteEditorFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its fields such as action and noteId, across configuration
        // changes; the views are still inflated again.
        setRetainInstance(true);
    }

    /**
     * Serializes the visible note and inserts or updates it, returning true when the note passed
     * validation, even if no row was written, and false when there was nothing to save or a
     * required value was missing.
     */
    private boolean saveNote() {

        if (dirty == false)
            return false;
        String noteTitle = titleEditor.getText().toString();
        String note = noteEditor.getText().toString();

        // Modification time as text in the form yyyy-MM-dd HH:mm:ss, using the device's default
        // time zone.
        String dateModified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString();
        ;
        if (noteType == null || "".equalsIgnoreCase(noteType)) {
            noteType = "TextNote";
        }
        // Without a notebook the note cannot be stored, so the error is shown and nothing is
        // written.
        if (notebookName == null || notebookName.isEmpty()) {
            notebookLabel.setError(getString(R.string.notebookNotSelectedMsg));
            return false;
        }
        JSONArray jsonArray;
        JSONObject jsonObject;

        jsonArray = new JSONArray();
        if (noteType != null) {
            if (noteType.equalsIgnoreCase("TextNote")) {

                // A text note needs a title or a body. With an empty title, the first line of the
                // body becomes the title: for "Milk\nEggs", nlIndex is 4, giving "Milk". A newline
                // at index 0 fails the > 0 test, so the whole body is used.
                if (noteTitle.isEmpty() && note.isEmpty()) {
                    titleEditor.setError(getString(R.string.noteTitleNotSetMsg));

                    return false;
                } else if (noteTitle.isEmpty()) {
                    int nlIndex = note.indexOf('\n');
                    int length = note.length();
                    noteTitle = note.substring(0, nlIndex > 0 ? nlIndex : length);
                }
                this.noteTitle = noteTitle;

                // A text note is stored as a one-element array with status false, the same shape
                // as a checklist row, so both types share one column format.
                jsonArray = new JSONArray();
                note = noteEditor.getText().toString();
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("note", note);
                    jsonObject.put("status", false);
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jsonArray.length() == 0) {
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put("note", note);
                        jsonObject.put("status", false);
                        jsonArray.put(jsonObject);
                    } catch (Exception ex) {

                    }
                }
            } else if (this.noteType.equalsIgnoreCase("CheckNote")) {
                jsonArray = new JSONArray();
                // Each row is a LinearLayout whose child 1 is the CheckBox and child 2 the
                // EditText; this index layout is relied on here and by the share action.
                int noteCount = checkItemsContainer.getChildCount();

                noteTitle = titleEditor.getText().toString();
                // An untitled checklist with no rows is not saved; an untitled one with rows takes
                // its title from the first row, which is also copied into the title editor.
                if (noteTitle.isEmpty() && noteCount == 0) {
                    return false;
                } else if (noteTitle.isEmpty()) {
                    EditText checkItemHost = (EditText) ((LinearLayout) checkItemsContainer.getChildAt(0)).getChildAt(2);
                    titleEditor.setText(checkItemHost.getText().toString());
                    noteTitle = checkItemHost.getText().toString();;
                }
                this.noteTitle = noteTitle;
                // Rows are serialized in screen order, so the stored array order is the display
                // order used when the note is loaded again.
                for (int position = 0; position < noteCount; position++) {
                    LinearLayout itemToMove = (LinearLayout) checkItemsContainer.getChildAt(position);
                    EditText checkItemHost = (EditText) itemToMove.getChildAt(2);
                    CheckBox checkBox = (CheckBox) itemToMove.getChildAt(1);
                    jsonObject = new JSONObject();
                    try {
                        jsonObject.put("note", checkItemHost.getText().toString());
                        jsonObject.put("status", checkBox.isChecked());
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        // A titled checklist with no rows produces an empty array, so no row is inserted here;
        // an existing note is still updated.
        if (jsonArray.length() > 0 || "Update".equalsIgnoreCase(action)) {
            // After an insert the returned id is kept and action becomes "Update", so the next
            // save, such as the autosave in onPause, updates this row instead of adding another.
            if ("New".equalsIgnoreCase(action)) {
                long id = database.insertNote(noteTitle, jsonArray.toString(), dateModified, checkStatus, colorCode, noteType, notebookName);
                action = "Update";
                noteId = id;
            } else if ("Update".equalsIgnoreCase(action)) {
                database.updateNote(noteId, noteTitle, jsonArray.toString(), dateModified, checkStatus, colorCode, noteType, notebookName);
            } else {
                // handle if unable to update note
                try {
                    // For any other action value an insert is tried first; if it throws, an update
                    // of the current noteId is attempted, and a second failure is ignored.
                    long id = database.insertNote(noteTitle, jsonArray.toString(), dateModified, checkStatus, colorCode, noteType, notebookName);
                    action = "Update";
                    noteId = id;
                } catch (Exception ex) {
                    try {
                        database.updateNote(noteId, noteTitle, jsonArray.toString(), dateModified, checkStatus, colorCode, noteType, notebookName);

                    } catch (Exception exx) {

                    }
                }
            }

        }

        // -1 is Activity.RESULT_OK; the caller receives the saved note's id as "WidgetNoteId"
        // before the activity closes.
        if (callFrom.equalsIgnoreCase("widgetActivityAddNote")) {
            Intent intentRetVal = new Intent();
            intentRetVal.putExtra("WidgetNoteId", Long.valueOf(noteId));
            getActivity().setResult(-1, intentRetVal);
            getActivity().finish();
        }
        return true;
    }

    /**
     * Shared by the title and body editors. It is attached at the end of onCreateView, so text
     * loaded there does not mark the note dirty, but text set later, as in onViewStateRestored,
     * does.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            dirty = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);

        ((MainActivity) getActivity()).prepareEditorScreen();
        rootView = inflater.inflate(R.layout.db_frag_new_note, container, false);
        setHasOptionsMenu(true); //To allow this fragment handle its own options menu
        skipAutoSave=false;
        ((MainActivity) getActivity()).setTitle("");
        titleEditor = rootView.findViewById(R.id.title);
        noteEditor = rootView.findViewById(R.id.note);
        checkItemsContainer = rootView.findViewById(R.id.checkNote);
        addItemEditor = rootView.findViewById(R.id.addNew);
        notebookLabel = rootView.findViewById(R.id.notebook);
        checkNoteScroll = rootView.findViewById(R.id.llCheckNote);
        textNoteScroll = rootView.findViewById(R.id.llTextNote);
        fontSize = Integer.parseInt(PreferenceHelper.getString("fontsize2", "20", getContext()));
        autoSaveEnabled = PreferenceHelper.getBoolean("autoSaveOnBack", true, getContext());
        noteEditor.setTextSize(fontSize);

        database = NotepadDbHelper.getInstance();
        noteList = new ArrayList();

        // Arguments must exist and contain "Action"; a value other than "Update" or "New" leaves
        // the notebook unset, so saveNote refuses to save.
        action = getArguments().getString("Action");
        if (action.equalsIgnoreCase("Update")) {
            noteId = getArguments().getLong("Id");
            // The row found by id supplies the notebook, title, reminder fields, type, check
            // status, content and color.
            Cursor cursor = database.getNoteById(noteId);
            if (cursor.moveToFirst()) {
                notebookName = cursor.getString(cursor.getColumnIndex("folder_name"));
                String note = cursor.getString(cursor.getColumnIndex("note"));
                String noteTitle = cursor.getString(cursor.getColumnIndex("title"));
                titleEditor.setText(noteTitle);
                this.noteTitle = noteTitle;
                this.reminderStatus = cursor.getInt(cursor.getColumnIndex("reminder_status"));
                this.reminderDateTime = cursor.getLong(cursor.getColumnIndex("reminder_datetime"));
                this.reminderRepeat = cursor.getString(cursor.getColumnIndex("reminder_repeat"));
                if (this.reminderRepeat == null) {
                    this.reminderRepeat = "";
                }
                noteType = cursor.getString(cursor.getColumnIndex("type"));

                // Only the container matching the stored type is shown; any other type leaves both
                // at their layout defaults.
                if (noteType.equalsIgnoreCase("TextNote")) {
                    checkNoteScroll.setVisibility(View.GONE);
                    textNoteScroll.setVisibility(View.VISIBLE);
                } else if (noteType.equalsIgnoreCase("CheckNote")) {
                    checkNoteScroll.setVisibility(View.VISIBLE);
                    textNoteScroll.setVisibility(View.GONE);
                }

                if (cursor.getInt(cursor.getColumnIndex("check_status")) == 1) {
                    checkStatus = 1;
                    noteEditor.setPaintFlags(noteEditor.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    checkStatus = 0;
                    noteEditor.setPaintFlags(noteEditor.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }

                // The stored content is a JSON array. A single element is shown as it is, while
                // several elements each get a trailing newline: [{"note":"a"},{"note":"b"}]
                // becomes "a\nb\n". A parse error leaves the editors as they were.
                if (!note.equalsIgnoreCase("")) {
                    try {

                        JSONArray jsonArray = new JSONArray(note);

                        noteEditor.setText("");

                        if (noteType.equalsIgnoreCase("TextNote")) {
                            if (jsonArray.length() == 1) {
                                note = jsonArray.getJSONObject(0).getString("note");

                                noteEditor.append(note);
                            } else {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    note = jsonArray.getJSONObject(i).getString("note") + "\n";

                                    noteEditor.append(note);
                                }
                            }
                        } else if (noteType.equalsIgnoreCase("CheckNote")) {

                            // Existing rows are removed first so that rows are not duplicated;
                            // each stored item is then inserted at its own index with its checked
                            // state.
                            checkItemsContainer.removeAllViews();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                note = jsonArray.getJSONObject(i).getString("note");
                                boolean status = jsonArray.getJSONObject(i).getBoolean("status");


                                addCheckItem(note, status, i);
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // An empty stored color keeps the default colorCode.
                String strCC = cursor.getString(cursor.getColumnIndex("color_code"));
                if (!strCC.isEmpty()) {
                    colorCode = cursor.getString(cursor.getColumnIndex("color_code"));
                }


                notebookLabel.setText(notebookName);

            } else {
                // When no row matches the id, the user is told and this screen is popped off the
                // back stack.
                Toast.makeText(getActivity(), getString(R.string.noteNotFoundMsg), Toast.LENGTH_LONG).show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
            cursor.close();

        } else if (action.equalsIgnoreCase("New")) {


            callFrom = getArguments().getString("callFrom");


            // A non-empty "Notebook" argument is used directly. Otherwise the first notebook is
            // used, in the order named by the first entry of the notebookSort array, with column 1
            // of the cursor as its name.
            if (!getArguments().getString("Notebook").equalsIgnoreCase("")) {

                notebookName = getArguments().getString("Notebook");
                notebookLabel.setText(notebookName);
            } else {
                Cursor cursor = database.getNotebooks(" order by " + getResources().getStringArray(R.array.notebookSort)[0]);
                if (cursor.moveToFirst()) {
                    notebookLabel.setText(cursor.getString(1));
                    notebookName = cursor.getString(1);
                }
                cursor.close();
            }

        }
        // apply the note color to the title and both note areas
        ((GradientDrawable) titleEditor.getBackground()).setColor(Color.parseColor(colorCode));
        checkNoteScroll.setBackgroundColor(Color.parseColor(colorCode));
        textNoteScroll.setBackgroundColor(Color.parseColor(colorCode));

        // Any text typed into the add field at once becomes a new unchecked row at the end, and
        // the field is cleared. The clearing fires this method again with empty text, which only
        // sets dirty. addCheckItem moves focus to the new row, so typing continues there.
        addItemEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && !s.toString().isEmpty()) {
                    addCheckItem(s.toString(), false, -1);

                    addItemEditor.setText("");

                }
                dirty = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }


        });
        titleEditor.addTextChangedListener(textWatcher);
        noteEditor.addTextChangedListener(textWatcher);
        return rootView;
    }

    /**
     * Sends the text through ACTION_SEND as plain text with a chooser; FLAG_ACTIVITY_NEW_DOCUMENT
     * lets the receiving app open as its own task entry.
     */
    private void shareNote(String noteBookName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
        intent.putExtra(Intent.EXTRA_TEXT, "Note prepared by 'Note Daily' app: \n" + noteBookName);
        startActivity(Intent.createChooser(intent, "Share Note!"));
    }

    /**
     * Inflates one checklist row and inserts it at position, or appends it when position is
     * negative. Loading passes each stored index in order, and Enter passes the index after the
     * current row.
     */
    void addCheckItem(String noteText, boolean status, int position) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.view_check_note_item, null);

        final EditText itemEditor = view.findViewById(R.id.listItem);
        itemEditor.setText(noteText);
        // All rows share the same view ids, so automatic state restore by id would give every row
        // the same text; turning it off keeps each row's own text.
        itemEditor.setSaveEnabled(false);
        itemEditor.requestFocus();
        final CheckBox checkBox = view.findViewById(R.id.checkbox);
        itemEditor.setTextSize(fontSize);
        // The initial state is applied before the listener is attached, so loading checked rows
        // does not mark the note dirty.
        if (status) {
            checkBox.setChecked(true);
            itemEditor.setPaintFlags(itemEditor.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            checkBox.setChecked(false);
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dirty = true;
                if (isChecked) {
                    itemEditor.setPaintFlags(itemEditor.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    itemEditor.setPaintFlags(itemEditor.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }

            }
        });
        // Pressing Enter in a row adds an empty row directly below it and removes the newline, so
        // a row never holds a line break: "Eggs\n" leaves "Eggs" and a new row at index + 1.
        itemEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                dirty = true;
                int enterPosition = s.length();
                if (enterPosition > 0) {
                    if (s.charAt(enterPosition - 1) == '\n') {
                        addCheckItem("", false, checkItemsContainer.indexOfChild((View) itemEditor.getParent()) + 1);
                        // This replace runs the watcher again, but the last character is then no
                        // longer '\n', so no further row is added.
                        s.replace(enterPosition - 1, enterPosition, "");
                    }
                }
            }
        });
        // Backspace on an empty row removes the row and consumes the key; on a non-empty row it
        // returns false so the normal delete happens.
        itemEditor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String noteText = itemEditor.getText().toString();
                    if (noteText != null && "".equalsIgnoreCase(noteText)) {
                        dirty = true;
                        checkItemsContainer.removeView((View) itemEditor.getParent());
                        checkItemsContainer.requestLayout();
                        return true;
                    }

                }
                return false;
            }
        });
        if (position < 0) {
            checkItemsContainer.addView(view);
        } else {
            checkItemsContainer.addView(view, position);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the activity, so only this editor's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.db_menu_new_edit_notepad, menu);
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        InputMethodManager inputManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before any action, including the share chooser and the delete
        // dialog.
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        switch (id) {
            case R.id.saveNote:
                if (saveNote())
                    Toast.makeText(getContext(), "Note Saved", Toast.LENGTH_SHORT).show();

                break;
            // Shares the body of a text note, or the checklist rows each followed by a newline;
            // any other type returns without sharing.
            case R.id.share:
                String noteBookName = "";
                if (noteType.equalsIgnoreCase("TextNote")) {
                    noteBookName = noteEditor.getText().toString();
                } else if (noteType.equalsIgnoreCase("CheckNote")) {
                    StringBuilder stringBuilder = new StringBuilder();
                    int noteCount = checkItemsContainer.getChildCount();
                    for (int i = 0; i < noteCount; i++) {
                        LinearLayout linearLayout = (LinearLayout) checkItemsContainer.getChildAt(i);
                        EditText note = (EditText) linearLayout.getChildAt(2);
                        stringBuilder.append(note.getText().toString() + "\n");
                    }
                    noteBookName = stringBuilder.toString();
                } else {
                    return true;
                }
                shareNote(noteBookName);
                break;
            case R.id.delete:
                // The dialog reports a finished delete through onRefresh on this fragment. For a
                // new note that has never been saved, noteId is still 0.
                DeleteNoteDialogFragment deleteNoteDialogFragment = DeleteNoteDialogFragment.newInstance(this);
                Bundle arguments = new Bundle();
                arguments.putLong("id", noteId);
                arguments.putString("reminderRepeat", reminderRepeat);
                arguments.putLong("reminderDateTime", reminderDateTime);
                arguments.putString("strNoteTitle", noteTitle);
                arguments.putString("Notebook", notebookName);

                deleteNoteDialogFragment.setArguments(arguments);

                deleteNoteDialogFragment.show(getFragmentManager(), "NoteDeleteDialogFragment");

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen saves the note unless auto-save is off or a delete has just happened;
        // saveNote itself skips the write when nothing changed.
        if (autoSaveEnabled && !skipAutoSave)
            saveNote();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The font size is applied again to the body editor only; existing checklist rows keep the
        // size they were created with.
        fontSize = Integer.parseInt(PreferenceHelper.getString("fontsize2", "20", getContext()));
        noteEditor.setTextSize(fontSize);
        autoSaveEnabled = PreferenceHelper.getBoolean("autoSaveOnBack", true, getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only action and id are kept, so a recreated view reloads its content from the database
        // instead of from the bundle.
        outState.putString("action", action);
        outState.putLong("id", noteId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            action = savedInstanceState.getString("action");
            noteId = savedInstanceState.getLong("id");

            // Reloads everything stored for the id, replacing the editors' current content with
            // the saved row; for an unsaved new note (id 0) no row is found and nothing changes.
            Cursor cursor = database.getNoteById(noteId);
            if (cursor.moveToFirst()) {
                String note = cursor.getString(cursor.getColumnIndex("note"));

                String noteTitle = cursor.getString(cursor.getColumnIndex("title"));
                titleEditor.setText(noteTitle);
                this.noteTitle = noteTitle;
                this.reminderStatus = cursor.getInt(cursor.getColumnIndex("reminder_status"));
                this.reminderDateTime = cursor.getLong(cursor.getColumnIndex("reminder_datetime"));
                this.reminderRepeat = cursor.getString(cursor.getColumnIndex("reminder_repeat"));
                if (this.reminderRepeat == null) {
                    this.reminderRepeat = "";
                }
                noteType = cursor.getString(cursor.getColumnIndex("type"));

                if (noteType.equalsIgnoreCase("TextNote")) {
                    checkNoteScroll.setVisibility(View.GONE);
                    textNoteScroll.setVisibility(View.VISIBLE);
                } else if (noteType.equalsIgnoreCase("CheckNote")) {
                    checkNoteScroll.setVisibility(View.VISIBLE);
                    textNoteScroll.setVisibility(View.GONE);
                }

                if (cursor.getInt(cursor.getColumnIndex("check_status")) == 1) {
                    checkStatus = 1;
                    noteEditor.setPaintFlags(noteEditor.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    checkStatus = 0;
                    noteEditor.setPaintFlags(noteEditor.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
                try {

                    JSONArray jsonArray = new JSONArray(note);

                    noteEditor.setText("");

                    if (noteType.equalsIgnoreCase("TextNote")) {
                        if (jsonArray.length() == 1) {
                            note = jsonArray.getJSONObject(0).getString("note");

                            noteEditor.append(note);
                        } else {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                note = jsonArray.getJSONObject(i).getString("note") + "\n";

                                noteEditor.append(note);
                            }
                        }
                    } else if (noteType.equalsIgnoreCase("CheckNote")) {

                        checkItemsContainer.removeAllViews();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            note = jsonArray.getJSONObject(i).getString("note");
                            boolean status = jsonArray.getJSONObject(i).getBoolean("status");


                            addCheckItem(note, status, i);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String strCC = cursor.getString(cursor.getColumnIndex("color_code"));
                if (!strCC.isEmpty()) {
                    colorCode = cursor.getString(cursor.getColumnIndex("color_code"));
                }
                notebookName = cursor.getString(cursor.getColumnIndex("folder_name"));

                notebookLabel.setText(notebookName);

            }
            cursor.close();

        }
    }

    //Refresh method after delete
    @Override
    public void onRefresh() {
        // This must be set before popping, because the pop triggers onPause, which would otherwise
        // save the note that was just deleted or moved to the trash.
        skipAutoSave = true;

        getActivity().getSupportFragmentManager().popBackStack();
    }
}
