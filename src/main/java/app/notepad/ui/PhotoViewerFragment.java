/*
 * Pages through a note's images in a full-screen pager and offers editing, sharing, PDF export and
 * on-device text recognition for the page on screen. Each page item is either a File or, for spans
 * that embed their picture, a Drawable, and every action branches on that type. Editing swaps the
 * pager container for a child container holding a PhotoEditFragment. goBack, the back callback and
 * consumesBackPress each pop the child back stack and swap the containers back. Edit results go to
 * the caller's callback and, for spans, are written into the shared image list so the pager shows
 * the edited file.
 */
package app.notepad.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.zalterex.notepad.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import app.noteeditor.BackPressConsumer;
import app.notebook.FileUtils;
import app.notebook.Note;
import app.notebook.NotebookManager;
import app.pdfexport.PdfBuilder;
import app.ui.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoViewerFragment extends Fragment implements BackPressConsumer {
    private ImagePagerAdapter adapter;
    /**
     * Holds Files or Drawables and is the same list the adapter displays, so changing an entry and
     * notifying the adapter updates the pager.
     */
    private ArrayList images = new ArrayList();
    /**
     * Index of the page shown first. It stays 0 when the chosen file or span is not found in the
     * list.
     */
    private int position;
    private PhotoEditFragment.EditorCallback spanListener;
    /**
     * Matches images index for index when the viewer is built from spans. It is null for the
     * file-based factory, which makes the edit button open files instead.
     */
    private ImageSpan[] spans;
    /**
     * Set only by newInstance. It decides whether the back callback is registered while the
     * fragment is resumed.
     */
    private boolean isNoteMode;
    /**
     * Base folder for relative span sources and for file names returned by the editor.
     */
    private File folder;
    private ViewPager2 viewPager;
    private View editButton;
    private View pagerContainer;
    private View childContainer;
    private TextView countText;
    private Note noteData;

    /**
     * Sits between the editor and the caller: each insert or remove event goes to spanListener
     * first, so spanListener must be set before any edit.
     */
    PhotoEditFragment.EditorCallback editListener = new PhotoEditFragment.EditorCallback() {
        @Override
        public void onImageInserted(ImageSpan span, String fileName) {
            spanListener.onImageInserted(span, fileName);
            // The inserted span is matched by identity against the spans this viewer was built
            // with, and the page at that index now points at the saved file. For example, a match
            // at index 2 sets images[2] to folder/fileName.
            if (fileName != null && spans != null)
                for (int i = 0; i < spans.length; i++)
                    if (span == spans[i])
                        images.set(i, new File(folder, fileName));
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onImageRemoved(String fileName) {
            spanListener.onImageRemoved(fileName);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void goBack() {
            // Undoes openSpanEditor and openFileEditor: it drops the editor from the child back
            // stack and shows the pager again.
            getChildFragmentManager().popBackStack();
            pagerContainer.setVisibility(View.VISIBLE);
            childContainer.setVisibility(View.GONE);
        }

        @Override
        public ImageSpan findImageSpan(String src) {
            return null;
        }
    };


    /**
     * Makes a list of just this file and hands it, the activity and a target in the app cache
     * directory to PdfBuilder. The target is named from FileUtils.removeExtension of the image
     * name plus ".pdf". An exception from that call is only printed.
     */
    private void sharePdf(File file) {
        ArrayList<File> fileList = new ArrayList<>();
        if (file != null)
            fileList.add(file);

        File pdfFile = new File(NotebookManager.instance.getCacheDirectory(),
                FileUtils.removeExtension(file.getName()) + ".pdf");
        try {
            PdfBuilder.instance.buildPdfInBackground(fileList, getActivity(), pdfFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSpanEditor(ImageSpan imageSpan) {
        // Hiding the pager first leaves only the editor visible. The back-stack entry, named after
        // the editor class, is what the later popBackStack calls remove.
        pagerContainer.setVisibility(View.GONE);
        childContainer.setVisibility(View.VISIBLE);
        PhotoEditFragment frag = PhotoEditFragment.newInstanceFromSpan(imageSpan, editListener, folder);
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.replace(R.id.child_frag_container, frag);
        t.addToBackStack(frag.getClass().getName());
        t.commit();
    }

    private void openFileEditor(File file) {
        pagerContainer.setVisibility(View.GONE);
        childContainer.setVisibility(View.VISIBLE);
        // File mode has no span, so the editor gets the file itself. The containers swap exactly
        // as they do for spans.
        PhotoEditFragment frag = PhotoEditFragment.newInstanceFromFile(file, editListener);
        UiUtils.replaceFragment(getChildFragmentManager(), R.id.child_frag_container, frag, true);
    }

    private void setupViews(View view) {
        pagerContainer = view.findViewById(R.id.pager_container);
        viewPager = view.findViewById(R.id.photoViewPager);
        adapter = new ImagePagerAdapter(getContext(), images);
        viewPager.setAdapter(adapter);
        // Jumps without animation to the start page chosen by the factory.
        viewPager.setCurrentItem(position, false);

        childContainer = view.findViewById(R.id.child_frag_container);

        countText = view.findViewById(R.id.current_count_text);
        // The counter is 1-based: on the first of five pages it reads "1 / 5", and the page
        // callback keeps it in step on each page change.
        countText.setText((viewPager.getCurrentItem() + 1) + " / " + images.size());
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                String text = (position + 1) + " / " + images.size();
                countText.setText(text);
            }
        });

        editButton = view.findViewById(R.id.edit_image);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPos = viewPager.getCurrentItem();
                // Span-built viewers edit the span at the current index. Otherwise the list came
                // from newInstance and holds only Files, which the cast relies on.
                if (spans != null)
                    openSpanEditor(spans[currentPos]);
                else
                    openFileEditor((File) images.get(currentPos));
            }
        });

        view.findViewById(R.id.open_pdf).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int currentPos = viewPager.getCurrentItem();
                Object item = images.get(currentPos);
                if (item instanceof File)
                    sharePdf((File) item);
                else if (item instanceof Drawable) {
                    // Embedded drawables are first written to a temporary file
                    String fileName = "TempImage" + System.currentTimeMillis() + ".jpg";
                    // The save runs as the Runnable, and the PDF is built only from onSuccess, so
                    // sharePdf is given the temp file only after saving reports success. The
                    // millisecond suffix keeps each temp name distinct.
                    UiUtils.runWithCallback(getContext(), new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = UiUtils.drawableToBitmap((Drawable) item);
                            try {
                                FileUtils.saveBitmap(NotebookManager.instance.getCacheDirectory(),
                                        fileName, bitmap);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Runnable.run cannot throw a checked exception, so the
                                // IOException is rethrown unchecked.
                                throw new RuntimeException(e);
                            }
                        }
                    }, new UiUtils.ResultCallback() {
                        @Override
                        public void onSuccess() {
                            File file = new File(NotebookManager.instance.getCacheDirectory(), fileName);
                            sharePdf(file);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            UiUtils.showToast(getActivity(), "Unable to create! " + e.getMessage());
                        }
                    });
                }
            }
        });


        view.findViewById(R.id.share_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPos = viewPager.getCurrentItem();
                Object item = images.get(currentPos);
                if (item instanceof File)
                    UiUtils.shareFile(getActivity(), (File) item, "image/jpg");
                else if (item instanceof Drawable)
                    UiUtils.shareDrawable(getActivity(), (Drawable) item);
            }
        });

        view.findViewById(R.id.detect_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPos = viewPager.getCurrentItem();
                Object item = images.get(currentPos);
                // Files are read through a file URI. Drawables are rasterized and passed with a
                // rotation of 0 degrees.
                InputImage image = null;
                if (item instanceof File) {
                    try {
                        image = InputImage.fromFilePath(getContext(), Uri.fromFile((File) item));
                    } catch (IOException e) {
                        e.printStackTrace();
                        UiUtils.showToast(getActivity(), "Unable to recignize! " + e.getMessage());
                        return;
                    }
                } else if (item instanceof Drawable) {
                    Bitmap bitmap = UiUtils.drawableToBitmap((Drawable) item);
                    image = InputImage.fromBitmap(bitmap, 0);
                }

                // A new recognizer is made for each tap and is closed once the task completes,
                // whatever the result.
                TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

                AlertDialog dialog = UiUtils.createLoadingDialog(getContext());
                // Shown before processing starts and dismissed by whichever of the two result
                // handlers runs.
                dialog.show();

                recognizer.process(image)
                        .addOnSuccessListener(text -> showRecognizedText(dialog, text))
                        .addOnFailureListener(e -> showRecognitionError(dialog, e))
                        .addOnCompleteListener(task -> recognizer.close());
            }

            private void showRecognizedText(AlertDialog dialog, Text text) {
                dialog.dismiss();

                String value = text.getText();
                // An empty or null result gets a toast instead of an empty sheet.
                if (value == null || value.isEmpty()) {
                    UiUtils.showToast(getActivity(), "No text found!");
                } else {
                    OcrTextDialogFragment sheet = OcrTextDialogFragment.newInstance(value);
                    showSheet(sheet);
                }
            }

            private void showRecognitionError(AlertDialog dialog, Exception e) {
                dialog.dismiss();
                UiUtils.showToast(getActivity(), "Unable to recignize! " + e.getMessage());
            }
        });

        applyNoteBackground(view);
    }

    /**
     * Builds a viewer over plain image files, so each element must be a File. The start page is
     * the index whose element is the same object as startFile, not merely an equal path. Only this
     * factory turns on note mode. A null note leaves both the folder and the background unset.
     */
    public static PhotoViewerFragment newInstance(ArrayList images, File startFile,
                                                  PhotoEditFragment.EditorCallback spanListener, Note note) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.images = new ArrayList(images.size());
        for (int i = 0; i < images.size(); i++) {
            File file = (File) images.get(i);
            if (file == startFile)
                fragment.position = i;
            fragment.images.add(i, file);
        }
        fragment.spanListener = spanListener;
        fragment.noteData = note;
        if (note != null)
            fragment.folder = note.getFolder();
        fragment.isNoteMode = true;
        return fragment;
    }

    /**
     * Maps each span to the page at the same index, so later edits can find their page by span.
     */
    public static PhotoViewerFragment newInstanceFromSpans(ImageSpan[] spans, ImageSpan selectedSpan,
                                                           PhotoEditFragment.EditorCallback spanListener,
                                                           File folder) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.spans = spans;
        fragment.images = new ArrayList(spans.length);
        for (int i = 0; i < fragment.spans.length; i++) {
            ImageSpan span = spans[i];
            if (selectedSpan == span)
                fragment.position = i;
            // A span source is a dmafile:// link, a path relative to the folder, or an embedded drawable
            String src = span.getSource();
            if (src.startsWith("dmafile://"))
                fragment.images.add(i, new File(folder, src.split("://")[2]));
            else if (src.startsWith("./"))
                fragment.images.add(i, new File(folder, src.substring("./".length())));
            else
                fragment.images.add(i, span.getDrawable());
        }
        fragment.spanListener = spanListener;
        fragment.folder = folder;
        return fragment;
    }

    private void applyNoteBackground(View view) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; forms
        // such as "#RRGGBB" and "#AARRGGBB" are accepted.
        if (noteData != null)
            view.setBackgroundColor(Color.parseColor(noteData.getColor()));
    }

    private void showSheet(BottomSheetDialogFragment sheet) {
        // Skips a sheet that is already added. The sheet is shown through the activity's fragment
        // manager rather than this fragment's child manager.
        if (sheet != null && !sheet.isAdded()) {
            sheet.show(getActivity().getSupportFragmentManager(), sheet.getTag());
        }
    }

    private OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // With no editor open, back closes the viewer by popping the parent's back stack.
            // isAdded guards that call once the fragment is detached.
            if (!consumesBackPress()) {
                if (isAdded())
                    getParentFragmentManager().popBackStack();
            }
        }
    };

    @Override
    public boolean consumesBackPress() {
        // Needs the view to exist, since setupViews sets childContainer. Returns true only after
        // closing an open editor, which leaves the viewer in place.
        if (childContainer.getVisibility() == View.VISIBLE) {
            getChildFragmentManager().popBackStack();
            pagerContainer.setVisibility(View.VISIBLE);
            childContainer.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_photo_view_pager, container, false);
        setupViews(root);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Added in onResume and removed here, so in note mode the callback intercepts back only
        // while this viewer is resumed.
        if (isNoteMode)
            backCallback.remove();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isNoteMode)
            getActivity().getOnBackPressedDispatcher().addCallback(backCallback);
    }
}
