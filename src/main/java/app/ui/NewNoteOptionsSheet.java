/*
 * Shows a bottom sheet of ways to create a new item: scan, checklist, text note, calendar event,
 * drawing, audio recording, camera image and attachment. Every option except the calendar one
 * replaces the host's R.id.container with the matching editor fragment, adds that step to the back
 * stack and dismisses the sheet. sourceTag and extras pass to each created fragment and survive
 * recreation through the saved instance state. The host must be an AppCompatActivity, and it must
 * be a MainActivity for the calendar option, which casts to it.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalterex.calendar.EventEditFragment;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.checklist.ChecklistNoteFragment;
import app.dialogs.NoteEditorFragment;
import app.dialogs.NotepadIntents;
import notepad.scan.ScanNoteFragment;

public class NewNoteOptionsSheet extends BottomSheetDialogFragment {
    /**
     * Passed on unchanged to each editor fragment; the factory turns null into "".
     */
    private String sourceTag = "";
    /**
     * Handed to every fragment as is; the calendar option writes "callFor" into this same Bundle,
     * so the key stays for any later use of it and is saved with the state.
     */
    private Bundle extras;

    public NewNoteOptionsSheet() {
    }

    /**
     * A first creation keeps the factory's values; after recreation the saved ones replace them,
     * with an empty Bundle when none was saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            sourceTag = savedInstanceState.getString("sourceTag", "");
            Bundle savedExtras = savedInstanceState.getBundle("extras");
            extras = savedExtras == null ? new Bundle() : savedExtras;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("sourceTag", sourceTag);
        outState.putBundle("extras", extras);
    }

    public static NewNoteOptionsSheet newInstance() {
        return NewNoteOptionsSheet.newInstanceFor("");
    }

    public static NewNoteOptionsSheet newInstanceFor(String callTag) {
        return newInstanceWithArgs(callTag, null);
    }

    /**
     * Builds every instance, turning a null tag into "" and a null Bundle into a new one.
     */
    public static NewNoteOptionsSheet newInstanceWithArgs(String callTag, Bundle extras) {
        NewNoteOptionsSheet instance = new NewNoteOptionsSheet();
        instance.sourceTag = callTag == null ? "" : callTag;
        instance.extras = extras == null ? new Bundle() : extras;
        return instance;
    }

    /**
     * Builds the sheet's content and hooks the sheet behavior so that dragging the sheet fully
     * away dismisses the fragment.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.frag_newnoteoptions_bottomsheet, null);
        dialog.setContentView(contentView);
        // The content's parent is the sheet container, whose CoordinatorLayout params carry the
        // behavior; the cast throws ClassCastException if the params are of another type.
        CoordinatorLayout.Behavior layoutParams = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();

        if (layoutParams != null && layoutParams instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) layoutParams).setBottomSheetCallback(sheetCallback);
        }
        View newScan = contentView.findViewById(R.id.new_scan);
        View newTextNote = contentView.findViewById(R.id.new_tasks);
        View newTextNote2 = contentView.findViewById(R.id.new_textnote);
        View newCalendarEvent = contentView.findViewById(R.id.new_calevent);
        View newDrawing = contentView.findViewById(R.id.new_draw);
        View newRecording = contentView.findViewById(R.id.new_audio_record);
        View newImage = contentView.findViewById(R.id.new_camimg);
        View newAttachment = contentView.findViewById(R.id.new_attachment);
        // Captured once, so the listeners below use the activity the sheet had when it was set up.
        final AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        newScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = activity.getSupportFragmentManager();
                // The null first argument goes to the factory as the item to open, the same as in
                // the other editor options.
                Fragment fragment = ScanNoteFragment.newInstanceWithBundle(null, sourceTag, extras);
                // A fragment that has not been added has a null tag, so it is added without one;
                // the back-stack entry is named after its class.
                fm.beginTransaction().replace(R.id.container, fragment,
                                fragment.getTag())
                        .addToBackStack(fragment.getClass().getName()).commit();
                // Dismisses after commit so the sheet closes as the new screen opens.
                dismiss();
            }
        });
        newTextNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = activity.getSupportFragmentManager();
                // R.id.new_tasks opens the checklist editor, while R.id.new_textnote below opens
                // the text editor.
                Fragment fragment = ChecklistNoteFragment.newInstanceWithArgs(null, sourceTag, extras);
                fm.beginTransaction().replace(R.id.container, fragment,
                                fragment.getTag())
                        .addToBackStack(fragment.getClass().getName()).commit();
                dismiss();
            }
        });
        newTextNote2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = activity.getSupportFragmentManager();
                Fragment fragment = NoteEditorFragment.newInstance(null, sourceTag, extras);
                fm.beginTransaction().replace(R.id.container, fragment,
                                fragment.getTag())
                        .addToBackStack(fragment.getClass().getName()).commit();
                dismiss();
            }
        });

        newCalendarEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is checked on each tap, so granting it while the sheet is open takes
                // effect on the next tap.
                boolean hasCalendarPermissions = ((MainActivity) getActivity()).hasCalendarPermissions();
                if (hasCalendarPermissions) {
                    Fragment eventEditFragment = new EventEditFragment();
                    // Marks the arguments for event creation before they become the fragment's
                    // arguments.
                    extras.putString("callFor", "EventCreation");
                    eventEditFragment.setArguments(extras);
                    ((MainActivity) getActivity()).showFragment(eventEditFragment, true, eventEditFragment.getTag());
                    dismiss();
                } else {
                    // Without permission the sheet stays open, and a confirm dialog's OK asks
                    // MainActivity to request calendar permission.
                    UiUtils.showConfirmDialog(getActivity(), null, "OK", getResources().getString(R.string.calendar_permission_required), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainActivity) getActivity()).requestCalendarPermission();
                        }
                    });
                }

            }
        });
        newDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = activity.getSupportFragmentManager();
                // The same editor fragment opens in drawing, recording, camera or attachment mode
                // depending on the action constant passed.
                Fragment fragment = NoteEditorFragment.newInstance(null, sourceTag, NotepadIntents.ACTION_DRAW, extras);
                fm.beginTransaction().replace(R.id.container, fragment,
                                fragment.getTag())
                        .addToBackStack(fragment.getClass().getName()).commit();
                dismiss();
            }
        });

        newRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = activity.getSupportFragmentManager();
                Fragment fragment = NoteEditorFragment.newInstance(null, sourceTag, NotepadIntents.ACTION_AUDIO_RECORD, extras);
                fm.beginTransaction().replace(R.id.container, fragment,
                                fragment.getTag())
                        .addToBackStack(fragment.getClass().getName()).commit();
                dismiss();
            }
        });

        newImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = activity.getSupportFragmentManager();
                Fragment fragment = NoteEditorFragment.newInstance(null, sourceTag, NotepadIntents.ACTION_CAMERA_IMAGE, extras);
                fm.beginTransaction().replace(R.id.container, fragment,
                                fragment.getTag())
                        .addToBackStack(fragment.getClass().getName()).commit();
                dismiss();
            }
        });

        newAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = activity.getSupportFragmentManager();
                Fragment fragment = NoteEditorFragment.newInstance(null, sourceTag, NotepadIntents.ACTION_ATTACHMENT, extras);
                fm.beginTransaction().replace(R.id.container, fragment,
                                fragment.getTag())
                        .addToBackStack(fragment.getClass().getName()).commit();
                dismiss();
            }
        });
        dialog.setTitle("Create New");
    }

    /**
     * Created with the instance, so it exists before setupDialog attaches it.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {

            // Only the hidden state matters; a sheet dragged out of view is dismissed, and other
            // states and sliding are ignored.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };


}
