package notepad.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.camera.CameraActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import app.notebook.Note;
import app.notebook.NotebookManager;
import app.notepad.ui.PhotoEditFragment;
import app.notepad.ui.PhotoViewerFragment;
import app.pdfexport.PdfBuilder;

/**
 * The screen of a scan note (note type 2): a title and the scanned pages. The pages are image
 * files in the note's folder, listed in order in note.scan as a JSON array of file names. They
 * come from the camera (CameraActivity, where each shot is cropped in the photo editor) or from
 * the gallery (cropped in the photo editor here). A tap on a page opens the image viewer on the
 * note's pages; the menu shares the pages as a PDF. The note is saved when a page is added and
 * when the screen is left.
 */
public class ScanNoteFragment extends Fragment {
    private static final int REQUEST_CAMERA = 600;
    private static final int REQUEST_GALLERY = 601;

    private Note note;
    private final ArrayList<String> pages = new ArrayList<>();
    private String title = "";
    private boolean modified;
    private boolean loadFailed;

    private PageAdapter adapter;

    /**
     * Like ChecklistNoteFragment.newInstanceWithArgs: a null path means "New", otherwise "Update"
     * with notePath; NotebookPath picks the notebook of a new note. The caller's bundle is reused.
     */
    public static ScanNoteFragment newInstanceWithBundle(String path, String destNotebook, Bundle args) {
        ScanNoteFragment fragment = new ScanNoteFragment();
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

    public static ScanNoteFragment newInstanceForNote(Note note) {
        ScanNoteFragment fragment = new ScanNoteFragment();
        Bundle bundle = new Bundle();
        if (note == null) {
            bundle.putString("Action", "New");
        } else {
            fragment.note = note;
            bundle.putString("Action", "Update");
            bundle.putString("notePath", note.getSyncKey());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Pages saved by the photo editor: a new page comes through findImageSpan, a changed one
     * through onImageRemoved.
     */
    private final PhotoEditFragment.EditorCallback pageCallback = new PhotoEditFragment.EditorCallback() {
        @Override
        public void onImageInserted(ImageSpan newSpan, String imageId) {
            addPage(imageId);
        }

        @Override
        public ImageSpan findImageSpan(String imageId) {
            addPage(imageId);
            return null;
        }

        @Override
        public void onImageRemoved(String imageId) {
            modified = true;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void goBack() {
            getParentFragmentManager().popBackStack();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (note != null) {
            loadPages();
            return;
        }
        Bundle args = getArguments();
        String notePath = args == null ? null : args.getString("notePath");
        if (notePath != null) {
            note = NotebookManager.instance.getNoteFromPath(notePath);
            loadPages();
        } else {
            note = NotebookManager.instance.openNotebook(args == null ? null : args.getString("NotebookPath"));
            note.setNoteType(2);
            note.setColor(NotebookManager.instance.getNewNoteColor());
        }
    }

    /**
     * Reads the title and the page list of a saved note; names whose file is gone are dropped.
     */
    private void loadPages() {
        pages.clear();
        title = note.getTitle();
        try {
            JSONArray names = new JSONArray(note.readContent());
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                if (new File(note.getFolder(), name).exists()) {
                    pages.add(name);
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            loadFailed = true; // an empty list is never saved over the stored one
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scan_note, container, false);
        ((MainActivity) getActivity()).updateToolbarState();
        rootView.setBackgroundColor(Color.parseColor(note.getColor()));

        Toolbar toolbar = rootView.findViewById(R.id.scan_toolbar);
        toolbar.inflateMenu(R.menu.menu_scan_note);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentFragmentManager().popBackStack();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.scan_share_pdf) {
                    sharePdf();
                    return true;
                }
                return false;
            }
        });

        EditText titleField = rootView.findViewById(R.id.scan_title);
        titleField.setText(title);
        titleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                title = s.toString();
                modified = true;
            }
        });
        ((TextView) rootView.findViewById(R.id.scan_notebook_name)).setText(note.getNotebook().getName());

        RecyclerView pageList = rootView.findViewById(R.id.scan_pages);
        pageList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter = new PageAdapter();
        pageList.setAdapter(adapter);

        rootView.findViewById(R.id.scan_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturePages();
            }
        });
        rootView.findViewById(R.id.scan_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPage();
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveNote();
    }

    /**
     * The camera writes its shots straight into the note's folder, so the note is saved first.
     */
    private void capturePages() {
        if (!ensureSaved()) {
            return;
        }
        if (!((MainActivity) getActivity()).requestCameraPermission()) {
            return;
        }
        Intent intent = new Intent(getContext(), CameraActivity.class);
        intent.setData(Uri.fromFile(note.getFolder()));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void pickPage() {
        if (!ensureSaved()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            for (Uri shot : CameraActivity.capturedImages) {
                if (new File(shot.getPath()).exists()) {
                    addPage(shot.getLastPathSegment());
                }
            }
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            // The picked image is cropped in the editor and saved as a new page of the note
            PhotoEditFragment editor = PhotoEditFragment.newInstanceFromSource(data.getData(), pageCallback,
                    note.getFolder(), "Scan_" + System.currentTimeMillis() + ".jpg");
            editor.editMode = PhotoEditFragment.MODE_SAVE_EXIT;
            ((MainActivity) getActivity()).showFragment(editor, true, null);
        }
    }

    private void addPage(String fileName) {
        if (fileName != null && !pages.contains(fileName)) {
            pages.add(fileName);
        }
        modified = true;
        saveNote();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void openPage(int position) {
        ArrayList<File> files = pageFiles();
        PhotoViewerFragment viewer = PhotoViewerFragment.newInstance(files, files.get(position), pageCallback, note);
        ((MainActivity) getActivity()).showFragment(viewer, true, null);
    }

    private void sharePdf() {
        if (pages.isEmpty()) {
            Toast.makeText(getContext(), "No pages to share", Toast.LENGTH_SHORT).show();
            return;
        }
        saveNote();
        String name = note.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_");
        File pdfFile = new File(NotebookManager.instance.getCacheDirectory(), name + ".pdf");
        PdfBuilder.instance.buildPdfAndShare(pageFiles(), getActivity(), pdfFile, "PDF");
    }

    private ArrayList<File> pageFiles() {
        ArrayList<File> files = new ArrayList<>();
        for (String page : pages) {
            files.add(new File(note.getFolder(), page));
        }
        return files;
    }

    /**
     * Gives a new note its folder, so that pages can be written into it.
     */
    private boolean ensureSaved() {
        if (!note.exists()) {
            modified = true;
            saveNote(true);
        }
        return note.exists();
    }

    private boolean saveNote() {
        return saveNote(false);
    }

    /**
     * Writes the title and the page list when something changed. A note with neither is not kept
     * unless forced; a note without a title is named after the time, as the other notes are.
     */
    private boolean saveNote(boolean force) {
        if (loadFailed || !modified || (!force && title.isEmpty() && pages.isEmpty())) {
            return false;
        }
        if (title.isEmpty()) {
            title = "Scan-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
            View view = getView();
            if (view != null) {
                ((EditText) view.findViewById(R.id.scan_title)).setText(title);
            }
        }
        note.setTitle(title);
        note.setContent(new JSONArray(pages).toString());
        try {
            Bundle args = getArguments();
            note.saveState(args);
            note.save();
            modified = false;
            // A recreated screen reopens this note instead of making another
            if (args != null && note.exists()) {
                args.putString("notePath", note.getSyncKey());
                args.putString("Action", "Update");
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Unable to save:" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageHolder> {
        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_page_item, parent, false);
            return new PageHolder(view);
        }

        @Override
        public void onBindViewHolder(PageHolder holder, int position) {
            File file = new File(note.getFolder(), pages.get(position));
            holder.number.setText(String.valueOf(position + 1));
            // The modification time keys the cache, so an edited page is loaded again
            Glide.with(holder.image)
                    .load(file)
                    .signature(new ObjectKey(String.valueOf(file.lastModified())))
                    .into(holder.image);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        class PageHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView number;

            PageHolder(View view) {
                super(view);
                image = view.findViewById(R.id.scan_page_image);
                number = view.findViewById(R.id.scan_page_number);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPage(getAdapterPosition());
                    }
                });
            }
        }
    }
}
