package app.checklist;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import app.notebook.Note;
import app.ui.UiUtils;

/**
 * The sub-item editor that a tap on a checklist item opens: the item's text and its own pending
 * and completed sub-items, shown and edited as the checklist shows the note's items. Changes go to
 * the item in the checklist's tree; on leaving, the checklist is told to save.
 */
public class NoteEditFragment extends Fragment {

    /** The checklist's listener: data changes mark the note modified, a cleared selection saves it. */
    TodoAdapter.TodoChangeListener changeListener;
    /** The note whose colour the editor takes. */
    Note themeSettings;

    private TodoItem item;
    private EditText titleField;
    private TodoEditText itemInput;
    private RecyclerView todoList;

    public static NoteEditFragment newInstance(TodoItem item) {
        NoteEditFragment fragment = new NoteEditFragment();
        fragment.item = item;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The item lives in the checklist's tree, so the instance is kept across recreation.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setEnabled(false);
                leave();
            }
        });
    }

    /** Saves, then goes back to the checklist, which reads the note again when it shows. */
    private void leave() {
        finishEditing();
        getParentFragmentManager().popBackStack();
    }

    /** An emptied text keeps the item's old text. */
    private void finishEditing() {
        String text = titleField.getText().toString();
        if (!text.isEmpty() && !text.equals(item.getText())) {
            item.setText(text);
            changeListener.onDataChanged();
        }
        changeListener.onSelectionCleared();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (item == null) {
            // Rebuilt after the app's process was gone, without the checklist's item: back to the
            // checklist, which reads the note again.
            getParentFragmentManager().popBackStack();
            return null;
        }
        View rootView = inflater.inflate(R.layout.fragment_checklist_note, container, false);
        ((MainActivity) getActivity()).updateToolbarState();
        Toolbar toolbar = rootView.findViewById(R.id.customToolbar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });

        titleField = rootView.findViewById(R.id.title);
        titleField.setText(item.getText());
        TextView parentNameView = rootView.findViewById(R.id.notebookName);
        TodoItem parent = item.getParent();
        parentNameView.setText(parent == null ? "" : parent.getText());
        rootView.findViewById(R.id.info_label).setVisibility(View.GONE);
        rootView.findViewById(R.id.remove_pin_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.root_due_date).setVisibility(View.GONE);

        LinearLayout undoContainer = rootView.findViewById(R.id.undo_container);
        todoList = rootView.findViewById(R.id.todo_list_recyclerview);
        todoList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The sub-items show under the same adapter as the note's items, with this item as root;
        // a tap on a sub-item opens another editor one level down.
        todoList.setAdapter(new TodoAdapter(item, changeListener, themeSettings, undoContainer));

        final ImageView fab = rootView.findViewById(R.id.fab);
        final LinearLayout editorContainer = rootView.findViewById(R.id.editor_container);
        LinearLayout titleEditorContainer = rootView.findViewById(R.id.title_editor_container);
        itemInput = new TodoEditText(getContext());
        itemInput.setHint("Sub item");
        titleEditorContainer.addView(itemInput, 1);
        itemInput.setHorizontallyScrolling(false);
        itemInput.setMaxLines(6);
        itemInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        itemInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    addSubItem(false);
                    return true;
                }
                return false;
            }
        });
        itemInput.setEditTextHandler(new TodoEditText.EditCallback() {
            @Override
            public void onEditFinished(boolean edited) {
                editorContainer.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);
                addSubItem(false);
            }

            @Override
            public void onPasted() {
                addPastedLines();
            }
        });
        rootView.findViewById(R.id.todoitem_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSubItem(false);
            }
        });
        rootView.findViewById(R.id.todoitem_insertlast).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSubItem(true);
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorContainer.setVisibility(View.VISIBLE);
                itemInput.requestFocus();
                UiUtils.showKeyboard(getActivity());
                fab.setVisibility(View.GONE);
            }
        });

        int color = Color.parseColor(themeSettings.getColor());
        rootView.setBackgroundColor(color);
        int contrastColor = UiUtils.getContrastColor(color);
        titleField.setTextColor(contrastColor);
        parentNameView.setTextColor(contrastColor);
        toolbar.setTitleTextColor(contrastColor);
        UiUtils.tintDrawable(toolbar.getNavigationIcon(), contrastColor);
        return rootView;
    }

    /** New sub-items go to the top, or to the end of the pending ones; empty input adds nothing. */
    private void addSubItem(boolean atEnd) {
        String text = itemInput.getText().toString();
        if (text.isEmpty()) {
            return;
        }
        TodoItem subItem = new TodoItem(text, item);
        if (atEnd) {
            item.pendingItems.add(subItem);
        } else {
            item.pendingItems.add(0, subItem);
        }
        itemInput.setText("");
        todoList.getAdapter().notifyDataSetChanged();
        changeListener.onDataChanged();
    }

    /** A paste of several lines gives one sub-item a line, as the checklist does. */
    private void addPastedLines() {
        String[] lines = itemInput.getText().toString().split("\n");
        if (lines.length > 1) {
            for (String line : lines) {
                if (!line.isEmpty()) {
                    item.pendingItems.add(0, new TodoItem(line, item));
                }
            }
            itemInput.setText("");
            todoList.getAdapter().notifyDataSetChanged();
            changeListener.onDataChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (item != null) {
            finishEditing();
        }
    }
}
