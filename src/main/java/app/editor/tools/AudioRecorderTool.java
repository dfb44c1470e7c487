/*
 * Records microphone audio into an MP4 file in the notebook cache directory from a panel of start,
 * pause, continue and stop buttons. It hands the finished file to the editor view through
 * insertImage as "audio/mp4". The click handlers, the one-second timerTask and hidePanel share the
 * recorder, the recording flag, elapsedSeconds and recordingFile. A recording ends on the stop
 * click, on hidePanel while recording, or when the timer reaches 30 minutes. Each of these paths
 * calls stopRecording before inserting the file.
 */
package app.editor.tools;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.icu.text.SimpleDateFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.noteeditor.NoteEditorView;
import app.notebook.NotebookManager;
import app.ui.UiUtils;

import com.zalterex.notepad.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;

public class AudioRecorderTool {


    private MediaRecorder recorder = null;

    private MediaPlayer player = null;

    private NoteEditorView listener;
    private LinearLayout container;
    private ImageView startButton;
    private ImageView pauseButton;
    private ImageView continueButton;
    private ImageView stopButton;
    private TextView timerText;
    private int elapsedSeconds;
    private final int audioSource = MediaRecorder.AudioSource.MIC;
    private File recordingFile;

    /**
     * Stays true while paused, since pausing does not clear it, so hidePanel still saves a paused
     * recording.
     */
    boolean recording = false;

    public AudioRecorderTool(NoteEditorView editor, View view) {

        this.listener = editor;
        elapsedSeconds = 0;
        View audioButton = view.findViewById(R.id.button_microphone);
        // The microphone button is optional; when present, a click opens the panel.
        if(audioButton != null){
            setButtonHighlight(audioButton, false);
            audioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AudioRecorderTool.this.showPanel();
                }
            });
        }
        container = view.findViewById(R.id.audio_conainer);
        startButton = view.findViewById(R.id.start_recording);
        pauseButton = view.findViewById(R.id.pause_recording);
        continueButton = view.findViewById(R.id.continue_recording);
        stopButton = view.findViewById(R.id.stop_recording);
        timerText = view.findViewById(R.id.record_timer_text);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showRecordingControls();
                elapsedSeconds = 0;
                // Shows "00:00/30:00" at once. The first tick is posted before recording starts,
                // and toggleRecording removes it again if prepare fails.
                timerText.setText(DateUtils.formatElapsedTime(0) + "/" + DateUtils.formatElapsedTime(30 * 60));
                handler.postDelayed(timerTask, 1000);
                toggleRecording() ;
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                pauseButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
                // Removing the pending tick freezes elapsedSeconds, so paused time is not counted.
                pauseRecording();
                handler.removeCallbacks(timerTask);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                pauseButton.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                recorder.resume();
                handler.postDelayed(timerTask, 1000);
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The file is inserted only after stopRecording has finalised it; recordingFile
                // still holds the path after the recorder is dropped.
                stopRecording() ;
                editor.insertImage( Uri.fromFile(recordingFile),"audio/mp4");
                container.setVisibility(View.GONE);
                showIdleControls();
                handler.removeCallbacks(timerTask);
                elapsedSeconds = 0;
            }
        });
    }

    private void showIdleControls() {
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
        timerText.setVisibility(View.GONE);
    }

    private void showRecordingControls() {
        startButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.VISIBLE);
        timerText.setVisibility(View.VISIBLE);
    }

    private void pauseRecording() {

        if(recorder != null)
            recorder.pause();
    }

    /**
     * Creates the recorder lazily; MediaRecorder needs the source, then the output format, before
     * the output file and encoder are set, and all of them before prepare. The file name embeds
     * the medium date and time in the device locale, so its text varies by locale. Starts when not
     * recording and stops otherwise.
     */
    private void toggleRecording() {

        if(recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(audioSource);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            String dateTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                    DateFormat.MEDIUM)
                    .format(System.currentTimeMillis());
            recordingFile =
                    new File(NotebookManager.instance.getCacheDirectory(), "AudioRecording_" + dateTime + ".mp4");
            recorder.setOutputFile(recordingFile.getAbsolutePath());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }

        if(!recording){

            // A failed prepare releases the recorder, restores the idle controls and `recording` stays false.
            try {
                recorder.prepare();
                recorder.start();
                recording = true ;
            } catch (IOException e) {
                recorder.release();
                recorder = null;
                handler.removeCallbacks(timerTask);
                showIdleControls();
            }

        }else if (recording){
            recording = false ;

            stopRecording();


        }

    }

    /**
     * Translucent grey when active, fully transparent otherwise; the view's background must be a
     * GradientDrawable for this cast.
     */
    private void setButtonHighlight(final View view, boolean active){
        int color = Color.parseColor(active ? "#88EDEAEA" : "#00000000");
        GradientDrawable background = (GradientDrawable) view.getBackground();
        background.setColor(color);
    }


    /**
     * recording is cleared so a later hidePanel does not insert the same file again. stop throws a
     * RuntimeException when nothing valid was recorded. It is swallowed, and the recorder is still
     * reset and released, so the next start builds a new one.
     */
    private void stopRecording(){
        if(recorder != null){
            recording = false;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // No valid audio was captured before stop.
            }
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * The Handler binds to the looper of the thread that builds the tool, so ticks run on that
     * thread.
     */
    Handler handler = new Handler();
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // After 1800 ticks (30 * 60) the recording ends as the stop click would end it, except
            // that elapsedSeconds is not reset here; the start click resets it.
            elapsedSeconds += 1;
            String elapsed = DateUtils.formatElapsedTime(elapsedSeconds);
            int durationTarget = 30 * 60;// 30 minutes
            String total = DateUtils.formatElapsedTime(durationTarget);
            timerText.setText(elapsed + "/" + total);
            if(elapsedSeconds < durationTarget) {
                handler.postDelayed(this, 1000);
            }else{
                stopRecording();
                listener.insertImage( Uri.fromFile(recordingFile),"audio/mp4");
                container.setVisibility(View.GONE);
                showIdleControls();
                handler.removeCallbacks(timerTask);
            }

        }
    };

    /**
     * Returns without showing the panel when the editor view is not finishable or validateTitle
     * returns true. Otherwise the keyboard is hidden, editing is disabled and the note is saved
     * before recording can start.
     */
    public void showPanel() {
        if(!listener.isFinishable()){
            return ;
        }
        if(listener.validateTitle())
            return ;

        UiUtils.hideKeyboard(listener.getNoteHandler().getHostFragment().getActivity());
        listener.disableEditing();
        listener.saveNote();
        container.setVisibility(View.VISIBLE);
        showIdleControls();
    }

    public void hidePanel() {
        if(recording){
            stopRecording();
            listener.insertImage( Uri.fromFile(recordingFile),"audio/mp4");
        }
        container.setVisibility(View.GONE);
        handler.removeCallbacks(timerTask);
        showIdleControls();
    }

    public boolean isPanelVisible() {
        return container.getVisibility() == View.VISIBLE ;
    };
}
