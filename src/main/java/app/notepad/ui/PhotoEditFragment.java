/*
 * Hosts an image editor that loads one picture from a file, a URI, an ImageSpan's drawable or a
 * new white canvas. On that picture it lets the user draw, erase, add text, emoji, arrows and
 * other images, apply black-and-white or grayscale filters, rotate, and crop to a four-corner
 * polygon with perspective correction. The factory methods set the source fields, setupViews picks
 * the source and loads it, and scheduleCropOrDefault then enters crop mode or the normal toolbars
 * depending on editMode. saveImageAsync renders the view into a bitmap on the main thread and
 * writes it as JPEG in the background, then reports the result through EditorCallback. The
 * hasUnsavedChanges flag is shared by all of these paths: editor callbacks, filters, rotation and
 * crop set it, a successful save clears it, and it gates filters, cropping, sharing, downloading
 * and leaving.
 */
package app.notepad.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.camera.CameraActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import geometry.CornerPoint;
import geometry.CornerPoints;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.TextStyleBuilder;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.noteeditor.BackPressConsumer;
import app.notebook.FileUtils;
import app.notebook.NotebookManager;
import app.ui.ColorPickerPopup;
import app.ui.UiUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import cropper.CropPolygonView;
import cropper.ImageFilters;
import cropper.MagnifierView;
import drawable.DrawableOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Receives the photo editor library's view events so that any added, removed or moved overlay
 * marks the image as changed, and takes part in back-press handling through BackPressConsumer.
 */
public class PhotoEditFragment extends Fragment implements OnPhotoEditorListener, BackPressConsumer {

    /**
     * Edit modes read by scheduleCropOrDefault and applyCrop: MODE_SAVE_EXIT opens the cropper as
     * soon as the image is shown and saves and leaves once the crop is applied. MODE_CROP also
     * opens the cropper at load but stays in the editor afterwards, and MODE_DEFAULT starts with
     * the normal toolbars.
     */
    public static int MODE_DEFAULT=0;
    public static int MODE_SAVE_EXIT=1;
    public static int MODE_CROP=3;

    /**
     * Set only by newInstanceFromSpan; setupViews checks its source string to decide whether the
     * image is a stored file or an embedded drawable.
     */
    private ImageSpan imageSpan;
    /**
     * Created in setupViews and kept GONE until startCrop; its visibility is what the crop toggle
     * button and consumesBackPress use to tell whether crop mode is active.
     */
    private CropPolygonView cropView ;

    private FrameLayout imageHolder;

    private FrameLayout cropperContainer;

    /**
     * Kept as a hex string and passed through Color.parseColor for the brush, new text and the
     * arrow tint, so any value stored here must be parseable by that call.
     */
    private String brushColor = "#F56F82";

    /**
     * Mirrors the brush-size seekbar's progress and is re-applied each time draw mode is chosen.
     */
    private int brushSize = 5;

    /**
     * Mirrors the opacity seekbar's progress, starting at 100.
     */
    private int brushOpacity = 100;

    private PhotoEditorView photoEditorView;
    private PhotoEditor photoEditor;


    /**
     * File URI the edited image is written to. It stays null until an existing file is known or
     * saveImageAsync creates a target, and share and download refuse to run while it is null. Its
     * last path segment is the image id passed to EditorCallback.
     */
    private Uri imageUri;

    /**
     * Folder and name used to build the target file for a new image; a null fileName is replaced
     * with a timestamped name at save time.
     */
    private File outputDir;
    private String fileName;

    /**
     * True while the edited picture has no file of its own yet. saveImageAsync then creates a
     * target file, and notifyImageSaved reports an insert and clears the flag.
     */
    private boolean isNewImage;

    /**
     * Swapped by startCrop and hideCrop: the crop toolbar replaces the bottom one, and the top one
     * is made invisible so it keeps its space.
     */
    private View topToolbar, bottomToolbar, cropToolbar;

    /**
     * Set by newInstanceFromFile; setupViews turns it into imageUri, so saving overwrites this
     * same file.
     */
    private File tempFile;

    private ImageFilters imageFilters;
    /**
     * Read-only source picture; its edit is saved as a new file in outputDir rather than back to
     * this URI.
     */
    private Uri sourceUri;

    /**
     * Public so the caller can set one of the MODE_ constants after creating the fragment and
     * before its image finishes loading.
     */
    public int editMode= PhotoEditFragment.MODE_DEFAULT;

    private Matrix matrix = new Matrix();

    private float scale = 1.0F;

    /**
     * Edits the image at imageUri and overwrites that file on save; no outputDir is set, so the
     * URI must already name a writable file.
     */
    public static PhotoEditFragment newInstanceFromUri(Uri imageUri, EditorCallback callback){
        PhotoEditFragment frag = new PhotoEditFragment();
        frag.callback=  callback;
        frag.imageUri = imageUri;
        return frag;
    }

    /**
     * Opens sourceUri for editing; setupViews marks it as new, so the first save writes
     * outputDir/displayName and leaves the source untouched.
     */
    public static PhotoEditFragment newInstanceFromSource(Uri sourceUri,EditorCallback callback, File outputDir, String displayName){
        PhotoEditFragment frag = new PhotoEditFragment();
        frag.callback=  callback;
        frag.outputDir = outputDir;
        frag.fileName = displayName;
        frag.sourceUri  = sourceUri ;
        return frag;
    }


    /**
     * Edits the picture held by an ImageSpan; outputDir is both where a stored span's file is
     * looked up and where an embedded drawable is saved.
     */
    public static PhotoEditFragment newInstanceFromSpan( ImageSpan span, EditorCallback callback, File outputDir){
        PhotoEditFragment frag = new PhotoEditFragment();
        frag.imageSpan = span;
        frag.callback=  callback;
        frag.outputDir = outputDir;
        return frag;
    }

    /**
     * Folder and name are taken from the file itself, and with tempFile set setupViews loads it as
     * an existing image that each save overwrites in place.
     */
    public static PhotoEditFragment newInstanceFromFile( File file,  EditorCallback callback){
        PhotoEditFragment frag = new PhotoEditFragment();
        frag.callback=  callback;
        frag.outputDir = file.getParentFile();
        frag.fileName= file.getName();
        frag.tempFile = file;
        return frag;
    }

    /**
     * Starts on a blank white canvas; with no fileName, the first save names the file with the
     * current time in milliseconds.
     */
    public static PhotoEditFragment newInstanceFromDir(EditorCallback callback, File outputDir){
        PhotoEditFragment frag = new PhotoEditFragment();
        frag.callback = callback;
        frag.outputDir = outputDir;
        return frag;
    }


    /**
     * Starts on a blank white canvas that is saved as outputDir/fileName.
     */
    public static PhotoEditFragment newInstanceNamed(EditorCallback callback, File outputDir, String fileName){
        PhotoEditFragment frag = new PhotoEditFragment();
        frag.callback = callback;
        frag.outputDir = outputDir;
        frag.fileName = fileName;
        return frag;
    }

    /**
     * Single handler for every toolbar and cropper button wired in setupViews; it branches on the
     * clicked view's id.
     */
    private View.OnClickListener toolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                // Popups are placed at the button's screen position, shifted left by half the
                // popup's width to center it. The brush is created 100 px wide, so the shift is 50
                // px. Brush mode, size, opacity and color are re-applied because the eraser may
                // have replaced the brush.
                case R.id.button_draw_mode: {
                    hideCrop();
                    PopupWindow popup = createBrushPopup(view);
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    popup.showAtLocation(view, Gravity.NO_GRAVITY, location[0] - popup.getWidth()/2, location[1]);
                    photoEditor.setBrushDrawingMode(true);
                    photoEditor.setBrushSize(brushSize);
                    photoEditor.setOpacity(brushOpacity);
                    photoEditor.setBrushColor(Color.parseColor(brushColor));

                    break;
                }

                // The chosen color is stored so later text and arrows use it too, not only the
                // brush.
                case R.id.button_select_color: {

                    PopupWindow popup = new ColorPickerPopup(view.getContext(), new ColorPickerPopup.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(String color) {
                            brushColor = color;
                            photoEditor.setBrushColor(Color.parseColor(brushColor));
                        }
                    }, brushColor);

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    popup.showAtLocation(view, Gravity.NO_GRAVITY, location[0] - popup.getWidth()/2, location[1]);

                    break;
                }
                case R.id.button_add_image: {

                    PopupWindow popup = createInsertPopup(view);

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    popup.showAtLocation(view, Gravity.NO_GRAVITY, location[0] - popup.getWidth()/2, location[1]);
                    break;
                }

                // A null anchor tells showAddTextDialog to add a new text view rather than edit an
                // existing one.
                case R.id.button_add_text: {
                    showAddTextDialog(null, "");
                    break;
                }
                // Saves without leaving the editor; saveChanges does nothing but show a toast when
                // nothing has changed.
                case R.id.button_done:
                    saveChanges();
                    break;
                case R.id.button_eraser: {
                    photoEditor.brushEraser();
                    break;
                }
                case R.id.button_undo: {
                    photoEditor.undo();

                    break;
                }
                case R.id.button_redo: {
                    photoEditor.redo();

                    break;
                }
                // Filters replace only the source bitmap, so they are refused while overlays are
                // unsaved. After a save, the flattened result becomes the source. Setting the flag
                // afterwards means a second filter also needs a save first.
                case R.id.button_black_white: {

                    if(hasUnsavedChanges)
                    {
                        UiUtils.showToast(getActivity(), "Save changes first!");
                        return;
                    }

                    Drawable drawable = photoEditorView.getSource().getDrawable();
                    Bitmap bitmap = UiUtils.drawableToBitmap(drawable);

                    Bitmap output = ImageFilters.toBlackWhite(bitmap);

                    photoEditorView.getSource().setImageBitmap(output);
                    hasUnsavedChanges = true;
                    break;
                }
                case R.id.button_gray: {

                    if(hasUnsavedChanges)
                    {
                        UiUtils.showToast(getActivity(), "Save changes first!");
                        return;
                    }

                    Drawable drawable = photoEditorView.getSource().getDrawable();
                    Bitmap bitmap = UiUtils.drawableToBitmap(drawable);

                    Bitmap output = ImageFilters.toGrayscale(bitmap);
                    photoEditorView.getSource().setImageBitmap(output);
                    hasUnsavedChanges=true;
                    break;
                }
                // A GONE crop view means crop mode is off, so this button toggles it; startCrop
                // may still refuse when there are unsaved changes.
                case R.id.button_crop_image: {

                    if(cropView.getVisibility()==View.GONE)
                        startCrop();
                    else hideCrop();

                    break;
                }

                case R.id.button_crop_cancel: {

                    hideCrop();
                    break;
                }
                // Warps the selected polygon into a new source bitmap; what follows depends on
                // editMode.
                case R.id.button_crop_done: {
                    applyCrop();
                }
                break;

                // A -90 degree rotation swaps the dimensions: an 800x600 bitmap becomes 600x800.
                // It is not gated on unsaved changes and marks the image as changed.
                case R.id.button_rotate_left: {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-90);

                    Drawable drawable = photoEditorView.getSource().getDrawable();
                    Bitmap bitmap = UiUtils.drawableToBitmap(drawable);

                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    photoEditorView.getSource().setImageBitmap(rotated);
                    hasUnsavedChanges=true;
                    break;
                }
                case R.id.button_rotate_right: {

                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);

                    Drawable drawable = photoEditorView.getSource().getDrawable();
                    Bitmap bitmap = UiUtils.drawableToBitmap(drawable);

                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    photoEditorView.getSource().setImageBitmap(rotated);
                    hasUnsavedChanges=true;

                    break;
                }


                // Runs corner detection on the current source and switches the cropper to free
                // mode, so each corner moves on its own.
                case R.id.button_crop_free: {

                    Drawable drawable = photoEditorView.getSource().getDrawable();
                    Bitmap bitmap = null;
                    if(drawable instanceof Drawable)
                    {
                        bitmap = UiUtils.drawableToBitmap(drawable);
                    } else if (drawable instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) drawable).getBitmap();
                    }
                    Map<Integer, PointF> points = autoCropPoints(bitmap);
                    cropView.setPoints(points);
                    cropView.setFreeMode();
                    break;

                }
                // Puts the four handles on the bitmap's own corners, in free mode.
                case R.id.button_crop_full_image: {

                    cropView.setFreeMode();
                    Drawable drawable = photoEditorView.getSource().getDrawable();
                    Bitmap bitmap = null;
                    if(drawable instanceof Drawable)
                    {
                        bitmap = UiUtils.drawableToBitmap(drawable);
                    } else if (drawable instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) drawable).getBitmap();
                    }
                    Map<Integer, PointF> points = fullImageCropPoints(bitmap);
                    cropView.setPoints(points);
                    break;

                }
                // Starts the cropper as an inner rectangle at the quarter points in rectangle
                // mode. For 800x600 the corners are (200,150), (600,150), (200,450) and (600,450);
                // integer division means w/4*3 for w=801 gives 600.
                case R.id.button_crop_rect: {

                    Drawable drawable = photoEditorView.getSource().getDrawable();
                    Bitmap bitmap = null;
                    if(drawable instanceof Drawable)
                    {
                        bitmap = UiUtils.drawableToBitmap(drawable);
                    } else if (drawable instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) drawable).getBitmap();
                    }
                    Map<Integer, PointF> points = rectCropPoints(bitmap);
                    cropView.setPoints(points);
                    cropView.setRectMode();
                    break;

                }

                case R.id.button_share_image:
                {
                    shareImage();
                    break;
                }

                // Needs a saved file, because it copies the file behind imageUri under its display
                // name with an image extension added.
                case R.id.button_download: {

                    if(hasUnsavedChanges||imageUri==null) {
                        UiUtils.showToast(getActivity(), "Save changes first!");
                        return;
                    }
                    String displayName = FileUtils.withImageExtension( FileUtils.getDisplayName(getContext(), imageUri));
                    UiUtils.saveFileWithName(getActivity(), imageUri, displayName);
                    break;
                }

                // Leaves at once, without the unsaved-changes prompt that the back button shows.
                case R.id.button_go_back: {
                    callback.goBack();
                    break;
                }

            }
        }
    };

    /**
     * Corner list in bitmap pixels in the order top-left, top-right, bottom-left, bottom-right;
     * used when detection finds nothing.
     */
    private List<PointF> defaultCropPoints(Bitmap inputImage)
    {
        List<PointF> pntsList = new ArrayList<PointF>();
        // Original points
        pntsList.add(new PointF(0, 0));
        pntsList.add(new PointF(inputImage.getWidth(), 0));
        pntsList.add(new PointF(0, inputImage.getHeight()));
        pntsList.add(new PointF(inputImage.getWidth(), inputImage.getHeight()));
        return pntsList;
    }

    /**
     * Asks ScanUtils.findCorners for the document outline and converts its corners to float
     * points; a null result falls back to the full-bitmap corners.
     */
    private List<PointF> detectCropPoints(Bitmap inputImage)
    {
        CornerPoints documentPoints = ScanUtils.findCorners(inputImage);

        if(documentPoints ==null)
            return defaultCropPoints(inputImage);

        List<CornerPoint> docPoints = Arrays.asList(documentPoints.toArray());
        List<PointF> pntsList = new ArrayList<PointF>();

        for (int i = 0; i< docPoints.size(); i++)
        {
            PointF pntF = new PointF((float)docPoints.get(i).x ,(float)docPoints.get(i).y);
            pntsList.add(pntF);

        }

        return pntsList;

    }

    /**
     * Detects corners, lets pointsOrFallback order and validate them, then scales them from bitmap
     * pixels to displayed-image pixels for the crop view.
     */
    private Map<Integer, PointF> autoCropPoints(Bitmap inputImage)
    {
        List<PointF> docPoints =detectCropPoints(inputImage);
        Map<Integer, PointF> normalizedPoints= pointsOrFallback(inputImage,docPoints);
        return normalizePoints(normalizedPoints,inputImage);
    }

    /**
     * Same pipeline as autoCropPoints, but with the bitmap's own corners as input.
     */
    private Map<Integer, PointF> fullImageCropPoints(Bitmap inputImage)
    {
        int w = inputImage.getWidth();
        int h = inputImage.getHeight();

        List<PointF> pntsList = new ArrayList<PointF>();
        // Original points
        pntsList.add(new PointF(0, 0));
        pntsList.add(new PointF(w, 0));
        pntsList.add(new PointF(0, h));
        pntsList.add(new PointF(w, h));

        Map<Integer, PointF> normalizedPoints= pointsOrFallback(inputImage,pntsList);
        return normalizePoints(normalizedPoints,inputImage);
    }

    /**
     * Keys 0 to 3 are top-left, top-right, bottom-left and bottom-right; cropAndWarp and
     * normalizePoints read the corners by these keys.
     */
    private Map<Integer, PointF> cornerPointsMap(Bitmap inputImage){
        Map<Integer, PointF> pointsMap = new HashMap<Integer, PointF>();
        // Original points
        pointsMap.put(0, new PointF(0, 0));
        pointsMap.put(1, new PointF(inputImage.getWidth(), 0));
        pointsMap.put(2, new PointF(0, inputImage.getHeight()));
        pointsMap.put(3, new PointF(inputImage.getWidth(), inputImage.getHeight()));
        return pointsMap;
    }
    /**
     * Inner quarter-point rectangle, ordered, validated and scaled to display size like the other
     * presets.
     */
    private Map<Integer, PointF> rectCropPoints(Bitmap inputImage)
    {
        int w = inputImage.getWidth();
        int h = inputImage.getHeight();

        List<PointF> pntsList = new ArrayList<PointF>();

        pntsList.add(new PointF(w/4, h/4));
        pntsList.add(new PointF(w/4*3, h/4));
        pntsList.add(new PointF(w/4, h/4*3));
        pntsList.add(new PointF(w/4*3, h/4*3));

        Map<Integer, PointF> normalizedPoints= pointsOrFallback(inputImage,pntsList);
        return normalizePoints(normalizedPoints,inputImage);
    }


    final int maxWidth= 400,maxHeight= 500;

    /**
     * Locks the host activity to portrait while this fragment exists; onStop releases the lock.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.view_photo_editor, container, false);
        setupViews(view);
        return view;
    }


    /**
     * Tells MainActivity the editor opened, builds the PhotoEditor over photoEditorView and adds a
     * hidden crop overlay. It then wires all buttons and picks the image source.
     */
    private void setupViews(View view) {

        Activity activity = getActivity();
        if(activity instanceof MainActivity)
            ((MainActivity)activity).onEditorOpened();

        imageHolder= view.findViewById(R.id.holderImageCrop);

        photoEditorView = view.findViewById(R.id.photoEditorView);
        cropperContainer= view.findViewById(R.id.photoEditorCropper);

        // FIT_CENTER with adjusted bounds means the displayed image can be smaller than the view;
        // getImageDisplayBounds is used elsewhere to find that inner area.
        photoEditorView.getSource().setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoEditorView.getSource().setAdjustViewBounds(true);

        photoEditor = new PhotoEditor.Builder(getContext(), photoEditorView)
                .setPinchTextScalable(true)
                .build();

        photoEditor.setOnPhotoEditorListener(this);
        photoEditor.setBrushSize(brushSize);
        photoEditor.setBrushColor(Color.parseColor(brushColor));

        topToolbar= view.findViewById(R.id.toolbar_top);
        bottomToolbar=view.findViewById(R.id.toolbar_bottom);
        cropToolbar=view.findViewById(R.id.toolbar_cropper);

        imageFilters = new ImageFilters();
        // The crop view fills cropperContainer, is transparent, and stays hidden until startCrop
        // sizes and shows it.
        cropView =new CropPolygonView(getContext());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity= Gravity.CENTER;
        cropView.setLayoutParams(lp);
        cropView.setVisibility(View.GONE);
        cropView.setBackgroundColor(Color.TRANSPARENT);

        cropperContainer.addView(cropView);

        view.findViewById(R.id.button_add_image).setOnClickListener(toolClickListener);

        view.findViewById(R.id.button_draw_mode).setOnClickListener(toolClickListener);
        view.findViewById(R.id.button_select_color).setOnClickListener(toolClickListener);
        view.findViewById(R.id.button_add_text).setOnClickListener(toolClickListener);

        view.findViewById(R.id.button_eraser).setOnClickListener(toolClickListener);
        view.findViewById(R.id.button_undo).setOnClickListener(toolClickListener);
        view.findViewById(R.id.button_redo).setOnClickListener(toolClickListener);

        view.findViewById(R.id.button_done).setOnClickListener(toolClickListener);
        view.findViewById(R.id.button_rotate_left).setOnClickListener(toolClickListener);
        view.findViewById(R.id.button_rotate_right).setOnClickListener(toolClickListener);

        view.findViewById(R.id.button_share_image).setOnClickListener(toolClickListener);

        view.findViewById(R.id.button_go_back).setOnClickListener(toolClickListener);


        View cropButton= view.findViewById(R.id.button_crop_cancel);
        cropButton.setOnClickListener(toolClickListener);
        cropButton = view.findViewById(R.id.button_crop_free);
        cropButton.setOnClickListener(toolClickListener);
        cropButton = view.findViewById(R.id.button_crop_rect);
        cropButton.setOnClickListener(toolClickListener);
        cropButton = view.findViewById(R.id.button_crop_full_image);
        cropButton.setOnClickListener(toolClickListener);
        cropButton = view.findViewById(R.id.button_crop_done);
        cropButton.setOnClickListener(toolClickListener);
        cropButton = view.findViewById(R.id.button_crop_image);
        cropButton.setOnClickListener(toolClickListener);
        cropButton= view.findViewById(R.id.button_black_white);
        cropButton.setOnClickListener(toolClickListener);
        view.findViewById(R.id.button_gray).setOnClickListener(toolClickListener);
        view.findViewById(R.id.button_download).setOnClickListener(toolClickListener);

        // The editor starts in brush mode, so a touch draws right away.
        photoEditor.setBrushDrawingMode(true);


        //load image
        Uri uriToLoad = imageUri;
        // Source priority: an explicit imageUri, then the span, then sourceUri, then tempFile,
        // otherwise a blank canvas.
        if(uriToLoad==null) {

            if(imageSpan!=null)
            {
                String source= imageSpan.getSource();

                if(!source.startsWith("dmafile://")){

                    imageUri=null;
                    isNewImage=true;

                    Drawable imageDrawable = imageSpan.getDrawable();
                    if (!(imageDrawable instanceof BitmapDrawable)) {
                        UiUtils.showToast(getActivity(), "Unable to edit! Invalid image format");
                        imageDrawable = getResources().getDrawable(R.drawable.ic_action_notebooklist);
                    }
                    photoEditorView.getSource().setImageDrawable(imageDrawable);

                    final Drawable drawableCopy= imageDrawable;
                    // Posting waits for the holder's next pass before converting to a bitmap, then
                    // hands off to scheduleCropOrDefault the same way loadImage does.
                    imageHolder.post(new Runnable() {
                        @Override
                        public void run() {

                            Bitmap bitmap = UiUtils.drawableToBitmap(drawableCopy);
                            photoEditorView.getSource().setImageBitmap(bitmap);
                            scheduleCropOrDefault();
                        }
                    });

                    return;
                }

                String[] sourceSplit = source.split("://");
                String imageId = sourceSplit.length==3?sourceSplit[2]:null;
                if(imageId!=null)
                    imageUri= Uri.fromFile(new File(outputDir,imageId));
                uriToLoad = imageUri;

            }
            else if(sourceUri!=null)
            {
                // edit the source image; the result is saved as a new file
                uriToLoad = sourceUri;
                imageUri=null;
                isNewImage=true;
            }
            else {
                // With no file at all, a placeholder is shown, then after 100 ms a white bitmap
                // the size of cropperContainer replaces it. If the container is not laid out yet,
                // the screen size is used. A 1080x1500 canvas takes 1080*1500*4 = 6,480,000 bytes
                // in ARGB_8888.
                if (tempFile == null) {
                    imageUri = null;
                    isNewImage=true;
                    try {
                        requireContext();
                        photoEditorView.getSource().setImageDrawable(getResources().getDrawable(R.drawable.ic_action_notebooklist));
                    }catch (Exception e){e.printStackTrace();}

                    cropperContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Get the dimensions of cropperContainer or use screen dimensions as fallback
                            int width = cropperContainer.getWidth();
                            int height = cropperContainer.getHeight();
                            
                            // If dimensions are 0, try getting screen dimensions
                            if (width == 0 || height == 0) {
                                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                                width = displayMetrics.widthPixels;
                                height = displayMetrics.heightPixels;
                            }

                            Bitmap whiteBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(whiteBitmap);
                            canvas.drawColor(Color.WHITE); // Fill the canvas with white

                            // Create a BitmapDrawable from the white Bitmap
                            BitmapDrawable whiteDrawable = new BitmapDrawable(getResources(), whiteBitmap);

                            // Set the BitmapDrawable as the source for photoEditorView
                            photoEditorView.getSource().setImageDrawable(whiteDrawable);

                        }
                    },100);

                    // The blank canvas skips loadImage and scheduleCropOrDefault, so it opens with
                    // the toolbars as laid out.
                    return;
                } else {

                    // An existing file is loaded through its URI and stays not-new, so saves
                    // overwrite it.
                    imageUri = Uri.fromFile(tempFile);
                    uriToLoad = imageUri;

                }
            }
        }



        loadImage(uriToLoad);
    }

    /**
     * Requires the source to be a BitmapDrawable. It places auto-detected corners and sizes the
     * crop view to the image's displayed width and height plus padding on each side. A 900x1200
     * displayed image with 16 px padding gives a 932x1232 view.
     */
    private void showCropView() {
        Bitmap bitmap = ((BitmapDrawable) photoEditorView.getSource().getDrawable()).getBitmap();
        Map<Integer, PointF> pointsMap= autoCropPoints(bitmap);
        cropView.setPoints(pointsMap);
        cropView.setVisibility(View.VISIBLE);
        int pad = (int) getResources().getDimension(R.dimen.scanPadding);

        int[] bar = UiUtils.getImageDisplayBounds(photoEditorView.getSource());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bar[2] + pad * 2, bar[3] + pad * 2);
        layoutParams.gravity = Gravity.CENTER;
        cropView.setLayoutParams(layoutParams);
    }

    /**
     * The crop view orders the raw points into its keyed corners. If it rejects the shape, the
     * bitmap's corners are used instead. The result is still in bitmap pixels, and callers scale
     * it afterwards.
     */
    private Map<Integer, PointF> pointsOrFallback(Bitmap inputImage,List<PointF> docPoints  ) {
        Map<Integer, PointF> pointsMap = cropView.getOrderedPoints(docPoints);

        if (!cropView.isValidShape(pointsMap)) {
            pointsMap = cornerPointsMap(inputImage);
        }
        return pointsMap;
    }

    /**
     * Leaves the editor only after a successful save; on failure the error is shown and the user
     * stays in the editor.
     */
    private void saveAndExit(){
        final AlertDialog dialog = UiUtils.createLoadingDialog(getContext());
        dialog.show();
        saveImageAsync(new SaveCallback() {
            @Override
            public void onSaveSuccess() {

                UiUtils.showToast(getActivity(), "Image saved!");
                dialog.dismiss();
                callback.goBack();
            }

            @Override
            public void onFailure(Exception e) {
                UiUtils.showToast(getActivity(), "Unable to save! error:"+e.getMessage());
                dialog.dismiss();
            }
        });
    }

    /**
     * Saves in place without leaving; the loading dialog blocks input until either callback
     * dismisses it.
     */
    private void saveChanges(){

        if(!hasUnsavedChanges){
            UiUtils.showToast(getActivity(), "No changes to save!");
            return;
        }
        final AlertDialog dialog = UiUtils.createLoadingDialog(getContext());
        dialog.show();
        saveImageAsync(new SaveCallback() {
            @Override
            public void onSaveSuccess() {
                UiUtils.showToast(getActivity(), "Image saved!");
                dialog.dismiss();

            }

            @Override
            public void onFailure(Exception e) {
                UiUtils.showToast(getActivity(), "Unable to save! error:"+e.getMessage());
                dialog.dismiss();
            }
        });
    }

    /**
     * Request 400 comes from the gallery option and 500 from the camera option in
     * createInsertPopup. Each picked or captured image is added as a movable overlay, not as the
     * new source. Camera results are read from CameraActivity's captured list, and a failing item
     * is logged without stopping the rest.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(resultCode==Activity.RESULT_OK) {
            if (requestCode == 400) {
                Uri contentURI = data.getData();
                try {
                    onImagePicked(contentURI);
                } catch (Exception e) {
                }

            }
            if (requestCode == 500) {

                for (int i = 0; i < CameraActivity.capturedImages.size(); i++) {
                    try {
                        Uri contentURI = CameraActivity.capturedImages.get(i);
                        onImagePicked(contentURI);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * onPostExecute in saveImageAsync calls onSaveSuccess when a Bitmap comes back and onFailure
     * when an Exception does; both run on the main thread.
     */
    public interface SaveCallback{
        void onSaveSuccess();
        void onFailure(Exception e);
    }

    /**
     * Glide is asked for half the editor view's width and height, for example 540x800 for a
     * 1080x1600 view. Disk and memory caching are turned off, and only a BitmapDrawable result is
     * added as an overlay.
     */
    public void addImageFromUri(Uri uri)
    {

        RequestBuilder requestCreator = (RequestBuilder) Glide.with(getContext())
                .load(uri)
                .override(photoEditorView.getWidth()/2, photoEditorView.getHeight()/2);

        requestCreator = (RequestBuilder) ((RequestBuilder) requestCreator
                .transition(DrawableOptions.createDefault())
                .diskCacheStrategy(DiskCacheStrategy.NONE))
                .skipMemoryCache(true);

        requestCreator.into(new CustomTarget<Drawable>() {

            @Override
            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {

                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    photoEditor.addImage(bitmap);
                }

            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }

    public void onImagePicked(Uri contentURI) {
        addImageFromUri(contentURI);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shares the saved file, not the current view, so it refuses while changes are unsaved;
     * nothing happens if the file no longer exists.
     */
    private void shareImage(){


        if(hasUnsavedChanges||imageUri==null) {
            UiUtils.showToast(getActivity(), "Save changes first!");
            return;
        }
        File file =new File(imageUri.getPath());

        if(file.exists())
            UiUtils.shareFile(getActivity(), file,"image/jpg");

    }

    /**
     * With a null anchor a new bold text in the brush color is added; otherwise that existing text
     * view is edited. Empty input is ignored, so the dialog cannot clear text.
     */
    private void showAddTextDialog(View anchor, String text) {

        Activity context = getActivity();
        AlertDialog dialog = new AlertDialog.Builder( context).create();
        View view = context.getLayoutInflater().inflate(R.layout.photo_editor_addtext, null);
        EditText addText = view.findViewById(R.id.add_text);
        addText.setText(text);
        dialog.setView(view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String inputText = addText.getText().toString();
                if(inputText !=null && !inputText.isEmpty()) {

                    TextStyleBuilder textStyleBuilder = new TextStyleBuilder();
                    textStyleBuilder.withTextColor(Color.parseColor(brushColor));
                    textStyleBuilder.withTextStyle(Typeface.BOLD);

                    if(anchor==null)photoEditor.addText(inputText, textStyleBuilder);
                    else
                        photoEditor.editText(anchor,inputText, textStyleBuilder);
                }

            }
        });
        dialog.show();
    }

    /**
     * Both seekbars start from the stored brush values and write back on every change, so the
     * settings persist across popups. The popup starts at 100x200 and is resized once its children
     * have sizes.
     */
    public PopupWindow createBrushPopup(View targetView) {

        LayoutInflater inflater = (LayoutInflater) targetView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupContent = inflater.inflate(R.layout.view_brush_props, null);

        ContextThemeWrapper dContext = new ContextThemeWrapper(targetView.getContext(), 0);

        PopupWindow popupWindow = new PopupWindow(dContext);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView brushLabel = popupContent.findViewById(R.id.brush_label);

        SeekBar seekbarBrush = popupContent.findViewById(R.id.brush_size);
        seekbarBrush.setProgress(brushSize);
        seekbarBrush.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

               brushSize = progress;
               photoEditor.setBrushSize(brushSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        SeekBar seekbar = popupContent.findViewById(R.id.opacity);
        seekbar.setProgress(brushOpacity);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

               brushOpacity = progress;
               photoEditor.setOpacity(brushOpacity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        popupWindow.setFocusable(true);

        popupWindow.setWidth(100);
        popupWindow.setHeight(200);
        // resize the popup once its content has been measured
        popupContent.post(new Runnable() {
            @Override
            public void run() {
                // Label plus seekbar height is counted twice, plus 30, and width is the seekbar
                // plus 60. A 40 px label, 50 px seekbar and 300 px wide seekbar give 210x360.
                int height = brushLabel.getHeight()+seekbar.getHeight();
                height+=brushLabel.getHeight()+seekbar.getHeight();
                height+=30;

                int width = seekbar.getWidth()+10;
                width+=50;

                popupWindow.update(width, height);

            }
        });
        popupWindow.setContentView(popupContent);

        return popupWindow;
    }


    /**
     * Offers four inserts: a gallery image (request 400), a camera photo (request 500), an emoji
     * from a bottom sheet, and an arrow tinted with the brush color. Each option plays a 10 ms
     * fade before acting.
     */
    public PopupWindow createInsertPopup(View targetView) {

        LayoutInflater inflater = (LayoutInflater) targetView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupContent = inflater.inflate(R.layout.insert_image_options, null);

        ContextThemeWrapper dContext = new ContextThemeWrapper(targetView.getContext(), 0);

        PopupWindow popupWindow = new PopupWindow(dContext);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView insertGallery = popupContent.findViewById(R.id.insert_gallery_image);
        TextView insertPhoto = popupContent.findViewById(R.id.insert_camera_image);
        TextView insertEmoji = popupContent.findViewById(R.id.insert_emoji);
        TextView insertArrow = popupContent.findViewById(R.id.insert_arrow_image);

        insertGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Animation myAnim = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                myAnim.setDuration(10);
                view.startAnimation(myAnim);

                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.setType("image/*");

                startActivityForResult(galleryIntent, 400);

                popupWindow.dismiss();

            }
        });


        insertPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Animation myAnim = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                myAnim.setDuration(10);
                view.startAnimation(myAnim);

                final Intent cameraIntent = new Intent(getContext(), CameraActivity.class);

                // With an outputDir, the camera is pointed at the notebook cache folder and told
                // not to open its own editor.
                if (outputDir != null) {
                    cameraIntent.setData(Uri.fromFile(NotebookManager.instance.getCacheDirectory()));
                    cameraIntent.putExtra("ShowEditor", false);
                }

                // The popup closes before the permission check, so a refused permission just
                // returns with nothing open.
                popupWindow.dismiss();
                if(!((MainActivity)getActivity()).checkCameraPermission())
                    return;
                startActivityForResult(cameraIntent, 500);

            }
        });

        insertEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Animation myAnim = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                myAnim.setDuration(10);
                view.startAnimation(myAnim);

                EmojiPickerDialog dialog = new EmojiPickerDialog();
                dialog.setListener(new EmojiPickerDialog.EmojiSelectListener() {
                    @Override
                    public void onEmojiSelected(String emojiText) {
                        photoEditor.addEmoji(emojiText);
                    }
                });
                showBottomSheet(dialog);
                popupWindow.dismiss();
            }
        });

        insertArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Animation myAnim = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                myAnim.setDuration(10);
                view.startAnimation(myAnim);

                // The arrow icon is tinted with the current brush color and added as a bitmap
                // overlay, like an inserted picture.
                Drawable arrowDrawable = getResources().getDrawable(R.drawable.ic_arrow_right);
                arrowDrawable.setTint(Color.parseColor(brushColor));
                Bitmap arrowBitmap = UiUtils.drawableToBitmap(arrowDrawable);

                photoEditor.addImage(arrowBitmap);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);

        popupWindow.setWidth(100);
        popupWindow.setHeight(200);
        // resize the popup once its content has been measured
        popupContent.post(new Runnable() {
            @Override
            public void run() {
                // Height is five option heights plus 70 in total; for 48 px options that is
                // 5*48+50+20 = 310, and the width matches one option.
                int height = insertPhoto.getHeight()*5;

                int width = insertPhoto.getWidth();
                height+=50;

                popupWindow.update(width, height+20);

            }
        });
        popupWindow.setContentView(popupContent);

        return popupWindow;
    }

    /**
     * Set by every edit path and the editor listener callbacks, cleared only after a successful
     * save. It gates filters, cropping, sharing and downloading, and it decides whether back shows
     * the save prompt.
     */
    private boolean hasUnsavedChanges;

    /**
     * Host hooks: notifyImageSaved reports save results with the file's last path segment as the
     * id, and goBack is called whenever the editor should close.
     */
    public  interface EditorCallback {
        void  onImageInserted(ImageSpan newSpan, String imageId);
        ImageSpan findImageSpan(String imageId);
        void onImageRemoved(String imageId);
        void goBack();
    }

    private EditorCallback callback;



    /**
     * Every overlay add, remove, or start or end of a move counts as an unsaved change.
     */
    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
        hasUnsavedChanges=true;
    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
        hasUnsavedChanges=true;
    }

    /**
     * Tapping existing text reopens the text dialog with that view as the anchor, so the edit
     * replaces it in place.
     */
    @Override
    public void onEditTextChangeListener(View rootView, String text, int colorCode) {

        showAddTextDialog(rootView, text);
    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {
        hasUnsavedChanges=true;
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
        hasUnsavedChanges=true;
    }

    @Override
    public void onTouchSourceImage(MotionEvent event) {
    }

    /**
     * The isAdded check keeps a second tap from showing the same sheet twice.
     */
    private void showBottomSheet(BottomSheetDialogFragment fragment) {
        if(fragment!=null && !fragment.isAdded())
            fragment.show(getActivity().getSupportFragmentManager(), fragment.getTag());
    }

    /**
     * "Discard & Exit" leaves without saving; "Save & Exit" goes through saveAndExit, which stays
     * in the editor if the save fails.
     */
    private void confirmDiscard(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Save Changes?");
        builder.setMessage("Please confirm for save or discard changes!");
        AlertDialog alertDialog = builder.create();

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Discard & Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.goBack();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Save & Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveAndExit();
            }
        });

        alertDialog.show();
    }

    /**
     * Checked in order: a visible cropper is closed first, then unsaved changes open the save
     * prompt, otherwise the editor closes and false is returned. Before the views and callback
     * exist, the press is only reported as consumed.
     */
    @Override
    public boolean consumesBackPress() {

        if(cropView!=null && callback!=null)
        {
            if(cropView.getVisibility()==View.VISIBLE)
            {
                hideCrop();
                return true;
            }

            if (hasUnsavedChanges)
            {
                confirmDiscard();
                return true;
            }
            callback.goBack();
            return false;
        }
        return true;
    }

    /**
     * Crop points are in displayed-image pixels, so each one is multiplied by bitmap size over
     * display size before warping. A 3000x4000 bitmap shown at 750x1000 gives ratios of 4, so
     * (100,200) becomes (400,800). Corners are passed as top-left, top-right, bottom-left,
     * bottom-right.
     */
    protected Bitmap cropAndWarp() {

        Map<Integer, PointF> corners = cropView.getPoints();

        int[] bar =UiUtils.getImageDisplayBounds(photoEditorView.getSource());
        int w = bar[2];
        int h = bar[3];


        Bitmap roiImage =((BitmapDrawable)photoEditorView.getSource().getDrawable()).getBitmap();
        // updating points as per orignal bitmap size
        float xRatio = roiImage.getWidth()/(float)w;
        float yRatio = roiImage.getHeight()/(float)h;

        float tl_x = corners.get(0).x*xRatio;
        float tr_x = corners.get(1).x*xRatio;
        float bl_x = corners.get(2).x*xRatio;
        float br_x = corners.get(3).x*xRatio;

        float tl_y = corners.get(0).y*yRatio;
        float tr_y = corners.get(1).y*yRatio;
        float bl_y = corners.get(2).y*yRatio;
        float br_y = corners.get(3).y*yRatio;

        return ScanUtils.cropPerspective(roiImage, tl_x, tl_y, tr_x, tr_y, bl_x, bl_y, br_x, br_y);
    }

    /**
     * The inverse of the scaling in cropAndWarp. It changes the PointF objects in the map in
     * place, and keys 0 to 3 must all be present. With a 3000x4000 bitmap shown at 750x1000,
     * (3000,4000) becomes (750,1000).
     */
    private Map<Integer, PointF> normalizePoints(Map<Integer, PointF> pointsMap,Bitmap inputImage) {
        int[] bar =UiUtils.getImageDisplayBounds(photoEditorView.getSource());
        int w = bar[2];
        int h = bar[3];


        // scaling points from bitmap size down to the displayed image size
        float xRatio = inputImage.getWidth()/(float)w;
        float yRatio = inputImage.getHeight()/(float)h;



        pointsMap.get(0).x /= xRatio;
        pointsMap.get(1).x /= xRatio;
        pointsMap.get(2).x /= xRatio;
        pointsMap.get(3).x /= xRatio;

        pointsMap.get(0).y /= yRatio;
        pointsMap.get(1).y /= yRatio;
        pointsMap.get(2).y /= yRatio;
        pointsMap.get(3).y /= yRatio;

        return pointsMap;
    }

    /**
     * The crop view is hidden before the warp, which reads its points. The warped bitmap replaces
     * the source and counts as an unsaved change. In MODE_SAVE_EXIT the result is saved and the
     * editor closes; otherwise the normal toolbars return.
     */
    private void applyCrop() {

        cropView.setVisibility(View.GONE);

        Bitmap bmp = cropAndWarp();
        photoEditorView.getSource().setImageBitmap(bmp);
        hasUnsavedChanges=true;
        if(editMode==MODE_SAVE_EXIT)
            saveAndExit();
        else hideCrop();

    }

    /**
     * Sends the system back button to consumesBackPress; added in onResume and removed in onPause,
     * so it is active only while this fragment is resumed.
     */
    private OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            consumesBackPress();
        }
    };

    private boolean backPressEnabled=true;

    @Override
    public void onResume() {
        super.onResume();
        if(backPressEnabled)
            getActivity().getOnBackPressedDispatcher().addCallback(backPressCallback);
    }

    /**
     * Refuses while changes are unsaved, so the polygon is always placed on a source bitmap that
     * already includes every edit. Brush drawing is turned off, and the bottom toolbar is swapped
     * for the crop toolbar before the polygon is shown.
     */
    private void startCrop() {

        if(hasUnsavedChanges){
            UiUtils.showToast(getActivity(),"Save changes first!");
            return;
        }
        cropView.setPointerListener(cropListener);
        photoEditor.setBrushDrawingMode(false);

        bottomToolbar.setVisibility(View.GONE);
        topToolbar.setVisibility(View.INVISIBLE);
        cropToolbar.setVisibility(View.VISIBLE);
        cropView.setFreeMode();
        showCropView();
    }

    /**
     * Waits 100 ms after the image is set before startCrop reads the image's displayed bounds;
     * both crop modes open the cropper, and any other mode restores the normal toolbars.
     */
    private void scheduleCropOrDefault() {
        photoEditorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(editMode==MODE_SAVE_EXIT || editMode== MODE_CROP)
                    startCrop();
                else hideCrop();
            }

        },100);
    }

    /**
     * Also dismisses any magnifier left open by a drag, and turns brush drawing back on.
     */
    private void hideCrop() {
        cropView.setVisibility(View.GONE);
        if(overlayPopup!=null) {
            overlayPopup.dismiss();
        }
        bottomToolbar.setVisibility(View.VISIBLE);
        topToolbar.setVisibility(View.VISIBLE);
        cropToolbar.setVisibility(View.GONE);
        photoEditor.setBrushDrawingMode(true);
    }

    /**
     * Shows a magnifier while a crop handle is held. Each move sets its focus point to the
     * handle's position in cropperContainer, shifted by half the popup size minus half the handle
     * size. With a 300 px popup and a 40 px handle at (500,600), the focus is (370,470).
     */
    CropPolygonView.PointerListener cropListener = new CropPolygonView.PointerListener() {
        @Override
        public void onPointerMoved(CropPolygonView.Corner corner, View view) {

            if(view==null || overlayPopup ==null ) return;

            int[] loc = UiUtils.getOffsetInGroup(cropperContainer, view);

            PointF pnt = new PointF();
            pnt.x=loc[0]+view.getX()-(overlayPopup.getWidth()/2-view.getWidth()/2);
            pnt.y=loc[1]+view.getY()-(overlayPopup.getHeight()/2-view.getHeight()/2);
            overlayView.focusPoint=pnt;
            overlayView.invalidate();
        }

        @Override
        public void onPointerReleased(CropPolygonView.Corner corner) {
            overlayPopup.dismiss();
            overlayPopup=null;
            overlayView=null;

        }

        @Override
        public void onPointerPressed(CropPolygonView.Corner corner) {
            showOverlay(corner);
        }
    };

    /**
     * Both are non-null only between a handle press and its release.
     */
    private MagnifierView overlayView;
    private PopupWindow overlayPopup;

    /**
     * Replaces any earlier magnifier with a 300x300 popup that takes no focus. Dragging the
     * top-left handle puts it at the top right (x = 1080-300-20 = 760 on a 1080 px wide root); any
     * other handle puts it at x=20. In both cases it sits 20 px below the root's top.
     */
    private void showOverlay(CropPolygonView.Corner corner) {

        if(overlayPopup!=null) {
            overlayPopup.dismiss();
            overlayView=null;
        }

        overlayView= new MagnifierView(getContext(), cropperContainer);
        overlayView.setX(0);
        overlayView.setY(0);
        overlayView.setOriginalView(cropperContainer);
        overlayView.bringToFront();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlayView.setLayoutParams(lp);
        overlayPopup = new PopupWindow(getContext());

        overlayPopup.setOutsideTouchable(false);
        overlayPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        overlayPopup.setFocusable(false);
        overlayPopup.setWidth(300);
        overlayPopup.setHeight(300);
        overlayPopup.setContentView(overlayView);


        View rootView  = getView();
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);

        // place the magnifier in the corner away from the dragged pointer
        if(corner== CropPolygonView.Corner.TOP_LEFT) {
            overlayPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, rootView.getWidth()-overlayPopup.getWidth()-20, location[1] + 20);
        }
        else overlayPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 20, location[1] + 20);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (backPressEnabled)
            backPressCallback.remove();

    }

    /**
     * Gives orientation control back to the activity, undoing the portrait lock set in onCreate.
     */
    @Override
    public void onStop() {
        super.onStop();

        Activity activity = getActivity();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Reports a first save: without a span it calls findImageSpan, and with a span it calls
     * onImageInserted; either way it clears isNewImage. Later saves fall through to
     * onImageRemoved. The id is the file name, for example "PhotoEditor_123.jpg".
     */
    private void notifyImageSaved() {

        if(imageSpan==null){
            if(isNewImage){
                callback.findImageSpan(imageUri.getLastPathSegment());
                isNewImage=false;
                return;
            }
        }
        else  if(isNewImage) {
            callback.onImageInserted(imageSpan, imageUri.getLastPathSegment());
            isNewImage=false;
            return;
        }
        callback.onImageRemoved(imageUri.getLastPathSegment());
    }

    /**
     * For a new image, a missing name becomes "PhotoEditor_" plus the current milliseconds plus
     * ".jpg", and imageUri is pointed at that file unless it is already set.
     */
    private void saveImageAsync(SaveCallback saveCallback) {

        if(isNewImage) {
            if(fileName==null)
                fileName="PhotoEditor_"+System.currentTimeMillis()+".jpg";
            File target = new File(outputDir, fileName);
            if(imageUri==null)
                imageUri = Uri.fromFile(target);
        }

        // onPreExecute draws the capture on the main thread, doInBackground only writes the JPEG,
        // and onPostExecute swaps the saved bitmap in as the new source.
        new AsyncTask<Void,Void,Object>(){

            private Bitmap capture;
            private Exception drawError;

            // draws the edited view on the main thread before the background write
            private void drawCapture() {

                try{
                    // The capture matches the source bitmap's pixel size, so saving keeps the
                    // original resolution even though the view shows it smaller.
                    Bitmap viewBitmap =((BitmapDrawable)photoEditorView.getSource().getDrawable()).getBitmap();
                    capture = Bitmap.createBitmap(viewBitmap.getWidth(), viewBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                    ImageView imageView = photoEditorView.getSource();

                    int[] bar =UiUtils.getImageDisplayBounds(imageView);
                    int w = bar[2];
                    int h = bar[3];

                    Canvas canvas = new Canvas(capture);

                    // The image's top-left within photoEditorView is the ImageView's position plus
                    // the image's offset inside it.
                    int top = imageView.getTop()+bar[1];
                    int left = imageView.getLeft()+bar[0];

                    // scale the displayed image area up to the original bitmap size
                    float scaleX = ((float)capture.getWidth()) / w;
                    float scaleY = ((float)capture.getHeight()) / h;

                    // Scaling then translating maps the displayed image area onto the whole
                    // capture. With a 3000x4000 bitmap shown at 750x1000 from left 165, the view
                    // point (165,0) lands at (0,0) and (915,1000) at (3000,4000), so overlays
                    // outside the image are cut off.
                    canvas.scale(scaleX, scaleY);
                    canvas.save();
                    canvas.translate(-left, -top);
                    photoEditorView.draw(canvas);
                    canvas.restore();

                }catch (Exception e){e.printStackTrace();drawError = e;}
            }

            @Override
            protected Object doInBackground(Void... params) {

                // An error from drawCapture is passed on so onPostExecute reports it as a failure.
                if(drawError!=null)
                    return drawError;
                try{
                    // The file is created if needed and truncated, then written as JPEG at quality
                    // 97.
                    File file = new File(imageUri.getPath());
                    if (!file.exists())
                        file.createNewFile();
                    try (FileOutputStream ostream = new FileOutputStream(file, false)) {
                        capture.compress(Bitmap.CompressFormat.JPEG, 97, ostream);
                    }
                    return capture;

                }catch (Exception e){e.printStackTrace();return e;}
            }

            @Override
            protected void onPostExecute(Object bitmap) {

                super.onPostExecute(bitmap);

                if(bitmap instanceof Bitmap) {

                    // The overlays are now part of the saved bitmap, so they are removed and that
                    // bitmap becomes the new source. Each later save therefore starts from a
                    // flattened image.
                    photoEditor.clearAllViews();
                    photoEditorView.getSource().setImageURI(null);
                    photoEditorView.getSource().setImageBitmap((Bitmap) bitmap);
                    notifyImageSaved();
                    photoEditor.setBrushDrawingMode(true);
                    hasUnsavedChanges=false;
                    saveCallback.onSaveSuccess();
                }
                else if(bitmap instanceof Exception)
                {
                    saveCallback.onFailure((Exception) bitmap);
                }

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Hides the selection box and stops brush mode before the view is drawn into the
                // capture.
                photoEditor.clearHelperBox();
                photoEditorView.setDrawingCacheEnabled(false);
                photoEditor.setBrushDrawingMode(false);
                drawCapture();

            }

        }.execute();
    }

    /**
     * Lets the host set or clear the unsaved flag, which changes what back, filters, crop, share
     * and download allow.
     */
    public void setUnsaved(boolean unsaved) {
        hasUnsavedChanges=unsaved;
    }
    /**
     * Hides the editor behind a loading dialog while Glide loads. The cache key is the file's
     * last-modified time, so after a save rewrites the file, the new time makes Glide fetch it
     * again. A failed load shows the placeholder and skips scheduleCropOrDefault.
     */
    public void loadImage(Uri uri){

        final AlertDialog loadingDialog = UiUtils.createLoadingDialog(getContext());
        loadingDialog.show();

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        photoEditorView.setVisibility(View.GONE);
        photoEditorView.getSource().setImageDrawable(getResources().getDrawable(R.drawable.ic_action_notebooklist));

        RequestBuilder rc = (RequestBuilder) Glide.with(getContext())
                .load(uri)
                .transition(DrawableOptions.createDefault())
                .signature(new ObjectKey(String.valueOf(new File(uri.getPath()).lastModified())));

        rc.into(new CustomTarget<Drawable>() {

            @Override
            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                photoEditorView.getSource().setImageDrawable(drawable);
                photoEditorView.setVisibility(View.VISIBLE);
                loadingDialog.dismiss();
                scheduleCropOrDefault();
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                photoEditorView.setVisibility(View.VISIBLE);
                loadingDialog.dismiss();
            }

            @Override
            public void onLoadCleared(Drawable placeholder) { }
        });
    }

}
