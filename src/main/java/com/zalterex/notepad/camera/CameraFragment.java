/*
 * Runs an in-app CameraX screen with a live preview, flash and torch toggles, a front/back switch
 * and a shutter that saves JPEGs into CameraActivity.outputFile. Each saved photo's URI is
 * appended to the shared CameraActivity.capturedImages list, which the horizontal thumbnail strip
 * reads directly. The photo is then opened in PhotoEditFragment on top of this fragment. Any flash
 * or lens change rebuilds every use case through bindCamera and bindUseCases, which also resets
 * the torch. The flash mode is kept in preferences between sessions; lens and torch state are not.
 */
package com.zalterex.notepad.camera;

import app.core.PreferenceHelper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zalterex.notepad.R;
import com.google.common.util.concurrent.ListenableFuture;

import drawable.DrawableOptions;

import app.notepad.ui.PhotoEditFragment;
import app.ui.UiUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.camera.core.ImageAnalysis;

import com.bumptech.glide.signature.ObjectKey;

public class CameraFragment extends Fragment {

    private PreviewView previewView;
    private ImageView captureImg;
    private ImageView captureDone;
    private RecyclerView imageStrip;
    private ImageStripAdapter imageStripAdapter;
    private ImageView flashOn, flashOff, flashAuto;
    private ImageView torch, switchCamera;
    
    /**
     * Single background thread on which takePicture delivers its saved and error callbacks; both
     * post back to the main looper before touching views. onDestroy shuts it down, and the cast
     * there works because newSingleThreadExecutor returns an ExecutorService.
     */
    Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Camera returned by the latest bindToLifecycle; it stays null until the first bind completes,
     * so a torch tap before then only flips torchOn and the highlight.
     */
    private Camera boundCamera;
    private boolean torchOn;
    
    // Lens facing value passed to the camera selector; the switch button toggles it between 1 and 0
    private int lensFacing = 1;
    
    // Flash mode: 0 = auto, 1 = on, 2 = off
    private int flashMode = 0;

    public CameraFragment() {

    }

    /**
     * Looks up the views, wires their listeners and binds the camera last. The flash mode is read
     * from preferences before updateFlashButtons runs, so the restored mode is the one
     * highlighted. bindCamera comes last because bindUseCases uses previewView, torch and
     * captureImg.
     */
    private void bindViews(View v) {
        previewView = v.findViewById(R.id.previewView);
        captureImg = v.findViewById(R.id.captureImg);
        flashMode = PreferenceHelper.getInt("KEY_FLASH_MODE", 0, getContext());

        flashOn = v.findViewById(R.id.flash_on);
        // setButtonSelected casts the background to ColorDrawable, so every button it highlights
        // must be given one here first.
        flashOn.setBackground(new ColorDrawable());
        flashOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashMode = 1;
                PreferenceHelper.putInt("KEY_FLASH_MODE", flashMode, getContext());
                // The flash mode is fixed when the ImageCapture is built, so changing it means
                // rebinding all use cases rather than updating the existing capture.
                bindCamera();
                updateFlashButtons();
            }
        });
        flashOff = v.findViewById(R.id.flash_off);
        flashOff.setBackground(new ColorDrawable());
        flashOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashMode = 2;
                PreferenceHelper.putInt("KEY_FLASH_MODE", flashMode, getContext());
                bindCamera();
                updateFlashButtons();
            }
        });
        flashAuto = v.findViewById(R.id.flash_auto);
        flashAuto.setBackground(new ColorDrawable());
        flashAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashMode = 0;
                PreferenceHelper.putInt("KEY_FLASH_MODE", flashMode, getContext());
                bindCamera();
                updateFlashButtons();
            }
        });

        torch = v.findViewById(R.id.torch);
        torch.setBackground(new ColorDrawable());
        torch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and highlight flip even when no camera is bound; the next bind resets
                // both to off.
                torchOn = !torchOn;
                if (boundCamera != null) {
                    boundCamera.getCameraControl().enableTorch(torchOn);
                }
                setButtonSelected(torch, torchOn);

            }
        });

        updateFlashButtons();

        captureDone = v.findViewById(R.id.captureDone);
        captureDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CameraActivity)getActivity()).finishWithResult();
            }
        });

        switchCamera = v.findViewById(R.id.switch_camera);
        switchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between CameraSelector's back (1) and front (0) lens values; rebinding
                // with a lens the device lacks ends in the error toast from bindCamera.
                lensFacing = (lensFacing == 1)?0:1;
                bindCamera();
            }
        });

        imageStrip = v.findViewById(R.id.image_strip);
        setupImageStrip();

        bindCamera();
    }

    /**
     * Horizontal, left-to-right strip whose adapter reads CameraActivity.capturedImages directly,
     * so callers only need notifyDataSetChanged after changing that list.
     */
    private void setupImageStrip() {
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        llm.setReverseLayout(false);
        imageStrip.setLayoutManager(llm);
        imageStripAdapter = new ImageStripAdapter(getContext());
        imageStrip.setAdapter(imageStripAdapter);
    }


    public static CameraFragment newInstance() {

        return new CameraFragment();
    }

    /**
     * Callback handed to each PhotoEditFragment. Every method except onImageInserted refreshes the
     * strip so thumbnails follow edits or removals, and findImageSpan always returns null because
     * this screen holds no text spans.
     */
    private PhotoEditFragment.EditorCallback photoEditorListener = new PhotoEditFragment.EditorCallback() {

        @Override

        public void onImageInserted(ImageSpan span, String imgFilePath) { }

        @Override
        public ImageSpan findImageSpan(String path) {
            imageStripAdapter.notifyDataSetChanged();
            return null;
        }

        @Override
        public void onImageRemoved(String path) {
            imageStripAdapter.notifyDataSetChanged();
        }

        @Override
        public void goBack() {
            // Pops the editor transaction added in openPhotoEditor, which returns the user to the
            // preview.
            getActivity().getSupportFragmentManager().popBackStack();
            imageStripAdapter.notifyDataSetChanged();
        }

    };

    /**
     * Replaces the camera in R.id.container with the editor and records the transaction on the
     * back stack, so Back or goBack restores this fragment instead of leaving the activity.
     */
    private void openPhotoEditor(Uri img, int mode) {
        PhotoEditFragment f = PhotoEditFragment.newInstanceFromUri(img, photoEditorListener);
        f.editMode = mode;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, f);
        ft.addToBackStack("PhotoEditor");
        ft.commit();
    }

    /**
     * Called on first display and on every flash or lens change, and rebuilds all use cases each
     * time. The provider arrives asynchronously and the listener runs on the main executor, where
     * CameraX binding has to happen. Failures, such as no camera matching lensFacing, are shown
     * to the user in a toast.
     */
    private void bindCamera() {

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindUseCases(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    UiUtils.showToast(getContext(), "Error:" + e.getMessage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    UiUtils.showToast(getContext(), "Error:" + ex.getMessage());
                }
            }
        }, ContextCompat.getMainExecutor(getActivity()));
    }

    /**
     * For flashMode 0, 1 or 2, exactly one of the three flash buttons is highlighted; with 2,
     * flashOff is selected and flashOn and flashAuto are cleared.
     */
    private void updateFlashButtons() {
        if (flashMode == 1) {
            setButtonSelected(flashOn, true);
        } else {
            setButtonSelected(flashOn, false);
        }
        if (flashMode == 2) {
            setButtonSelected(flashOff, true);
        } else {
            setButtonSelected(flashOff, false);
        }
        if (flashMode == 0) {
            setButtonSelected(flashAuto, true);
        } else {
            setButtonSelected(flashAuto, false);
        }
    }

    /**
     * Builds preview, analysis and capture use cases from the current lensFacing and flashMode,
     * then binds them to this fragment's lifecycle so CameraX stops the camera when the fragment
     * stops. The shutter listener is reassigned on every bind so that it always uses the newest
     * ImageCapture.
     */
    void bindUseCases(ProcessCameraProvider cameraProvider) {

        Preview preview = new Preview.Builder()
                .build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        ImageAnalysis imageAnalysis =
                new ImageAnalysis.Builder()
                        .build();

        // Target rotation is taken from the display rotation at bind time.
        ImageCapture imageCapture =
                new ImageCapture.Builder()
                    .setTargetRotation(getActivity().getWindowManager().getDefaultDisplay().getRotation())
                        .setFlashMode(flashMode)
                        .build();
        
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Releasing every earlier use case first lets the same lifecycle owner bind the fresh set,
        // for example after a lens switch.
        cameraProvider.unbindAll();
        boundCamera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis, imageCapture);
        // A newly bound camera starts with the torch off.
        torchOn = false;
        setButtonSelected(torch, false);
        captureImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is to the millisecond, so two captures within one second get two files.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
                // Without an output directory there is nowhere to write the photo, so the tap ends
                // with a toast and no capture.
                if (CameraActivity.outputFile == null) {
                    Toast.makeText(getContext(), "Requires save dir", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name is 17 timestamp digits plus .jpg, placed inside the output directory.
                final File f = new File(CameraActivity.outputFile,
                        formatter.format(new Date()) + ".jpg");
                ImageCapture.OutputFileOptions outputFileOptions =
                        new ImageCapture.OutputFileOptions.Builder(f)
                                .build();

                
                imageCapture.takePicture(outputFileOptions, executor, new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        // onImageSaved runs on the single-thread executor, so the list and view
                        // updates are posted to the main looper. The new URI goes to the end of
                        // the list and the strip scrolls to it; with 3 images that is position 2.
                        // The editor then opens in MODE_SAVE_EXIT.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Uri uri = Uri.fromFile(f);
                                CameraActivity.capturedImages.add(uri);
                                imageStrip.scrollToPosition(CameraActivity.capturedImages.size() - 1);
                                imageStripAdapter.notifyDataSetChanged();
                                openPhotoEditor(uri, PhotoEditFragment.MODE_SAVE_EXIT);
                            }
                        });
                        
                    }
                    @Override
                    public void onError(ImageCaptureException error) {
                        error.printStackTrace();
                        // Callbacks arrive on the capture executor; the toast has to be shown on the main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "Error:" + error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shows selection by recolouring the view's ColorDrawable background: #88EDEAEA, a partly
     * transparent light grey, when selected, and fully transparent #00000000 otherwise. The
     * background must be a ColorDrawable or the cast fails.
     */
    protected void setButtonSelected(View v, boolean selected) {
        int col = Color.parseColor(selected ? "#88EDEAEA" : "#00000000");
        ColorDrawable cd = (ColorDrawable) v.getBackground();
        cd.setColor(col);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching, because the fragment manager adds the returned view;
        // bindViews wires it before it is returned.
        final View v = inflater.inflate(R.layout.fragment_camera, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ExecutorService) executor).shutdown();
    }

    /**
     * Holds no list of its own: the count and items come from CameraActivity.capturedImages, so
     * the adapter must be notified whenever that list changes.
     */
    class ImageStripAdapter extends RecyclerView.Adapter {

        private Context context;

        public ImageStripAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return CameraActivity.capturedImages.size();
        }

        class ImageStripViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;

            ImageStripViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                // Tapping a thumbnail reopens that photo in the editor in MODE_DEFAULT, using the
                // holder's current adapter position.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getOuterFragment().openPhotoEditor(
                                CameraActivity.capturedImages.get(getAdapterPosition()),
                                PhotoEditFragment.MODE_DEFAULT
                        );
                    }
                });
            }

            final ImageStripAdapter getOuterAdapter() {
                return ImageStripAdapter.this;
            }
        }

        /**
         * Glide loads the URI with a signature built from the file's last-modified time. When the
         * editor overwrites a photo the key changes, so the thumbnail reloads instead of showing
         * the cached image. The application context keeps the request from being tied to this
         * fragment's lifecycle.
         */
        public void bindThumbnail(ImageStripViewHolder holder, int pos) {
            final Uri img = CameraActivity.capturedImages.get(pos);
            File thumbnail = new File(img.getPath());
            RequestBuilder requestBuilder = Glide.with(getContext().getApplicationContext()).load(img).transition(DrawableOptions.createDefault()).signature(new ObjectKey(String.valueOf(thumbnail.lastModified())));
            requestBuilder.into(holder.imageView);
        }

        @Override
        public ImageStripViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
            View view = LayoutInflater.from(context).inflate(R.layout.cam_image_strip_view, parent, false);
            ImageStripViewHolder recyclerViewHolder = new ImageStripViewHolder(view);
            return recyclerViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindThumbnail((ImageStripViewHolder) holder, i);
        }

        final CameraFragment getOuterFragment() {
            return CameraFragment.this;
        }

    }

}
