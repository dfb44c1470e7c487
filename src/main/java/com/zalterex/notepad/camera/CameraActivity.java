/*
 * Hosts a CameraFragment for taking pictures and finishes with RESULT_OK when the user leaves
 * through the exit dialog. The fragment is shown once the camera permission is held, either
 * straight from onCreate or after the permission result. A refusal shows a settings dialog and
 * closes the activity when it is dismissed. Captured image Uris build up in the static
 * capturedImages list, which a fresh launch empties. outputFile is taken from the launching
 * intent's data path. Pressing back with images captured while the camera fragment is on top asks
 * whether to keep them or delete their files.
 */
package com.zalterex.notepad.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalterex.notepad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.ui.UiUtils;

public class CameraActivity extends AppCompatActivity {

    /**
     * Static and public, so the list survives recreation of the activity. The result intent
     * carries no extras, which leaves this list as the only record of what was captured.
     */
    public static ArrayList<Uri> capturedImages = new ArrayList<>();
    /**
     * Set from the launching intent's data on every onCreate, including recreations.
     */
    static File outputFile;
    /**
     * Matched in onRequestPermissionsResult and also passed to the settings dialog shown after a
     * refusal.
     */
    private int permissionRequestCode = 1001;
    private final String[] requiredPermissions = new String[]{Manifest.permission.CAMERA};


    /**
     * Returns false as soon as any listed permission is not granted; with the one-element array,
     * this amounts to checking the camera permission.
     */
    private boolean hasCameraPermission() {

        for (String permission : requiredPermissions) {
            int res = ContextCompat.checkSelfPermission(this, permission);
            if (res != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void showExitDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Exit camera?");
        alertDialogBuilder.setMessage("Please confirm for save or delete images!");
        final AlertDialog alertDialog2 = alertDialogBuilder.create();

        alertDialog2.setButton(AlertDialog.BUTTON_NEGATIVE, "Delete & Exit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each Uri's path is used as a file path, so only file-style Uris map to
                        // real files. A failed delete only returns false, and any exception is
                        // printed before the loop moves on.
                        for (int i = 0; i < capturedImages.size(); i++) {
                            Uri uri = capturedImages.get(i);
                            try {
                                File file = new File(uri.getPath());
                                file.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Empties the list even when some files could not be deleted.
                        capturedImages.removeAll(capturedImages);
                        dialog.dismiss();
                        finishWithResult();
                    }
                });

        // Keeps both the files and the list as they are.
        alertDialog2.setButton(AlertDialog.BUTTON_POSITIVE, "Save & Exit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishWithResult();
                    }
                });

        alertDialog2.show();

    }

    private void showCameraFragment() {
        CameraFragment cameraFragment = CameraFragment.newInstance();
        // The fragment replaces whatever fills the container and gets no back-stack entry.
        replaceFragment(cameraFragment, false, "CameraFragment");
    }

    /**
     * Reports RESULT_OK with an empty intent in every case, whether the images were kept or
     * deleted.
     */
    public void finishWithResult() {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * The back-stack entry is named after the fragment's class, while the given tag is what a
     * lookup by tag would match.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.container, fragment, tag);

        if (addToBackStack) {
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
        }

        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> list = fm.getFragments();
        // Treats the last fragment in the manager's list as the one on top.
        Fragment topFragment = list.get(list.size() - 1);


        // The exit dialog appears only when there is something to keep or delete. Otherwise back
        // behaves as usual and finishes without setting a result, which the caller sees as
        // RESULT_CANCELED.
        if (capturedImages.size() > 0 && topFragment instanceof CameraFragment) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // Without the permission, the fragment waits until onRequestPermissionsResult finds it
        // granted.
        if (hasCameraPermission()) {
            showCameraFragment();
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
        }

        Intent intent = getIntent();
        // The launching intent must carry a data Uri, since its path becomes the output file; this
        // runs whether or not permission is held yet.
        outputFile = new File(intent.getData().getPath());
        // This runs only on a fresh creation, so a recreated activity keeps its captured images.
        if (savedInstanceState == null) {
            capturedImages.clear();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores results for any other request code.
        if (requestCode == permissionRequestCode) {
            if (hasCameraPermission()) {
                showCameraFragment();
            } else {
                // The camera closes once the user has answered the dialog.
                UiUtils.showSettingsDialog(this, permissionRequestCode, "Camera permission is required to take pictures. Please allow from application settings")
                        .setOnDismissListener(dialog -> finish());
            }
        }
    }

}
