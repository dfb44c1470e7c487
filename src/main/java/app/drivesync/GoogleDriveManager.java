/*
 * Keeps a single manager that signs the user in, builds the Drive client used by DriveSync, and
 * holds three saved queues of remote deletions, modifications and renames. sync runs
 * ensureRootFolders, drains the modification, rename and deletion queues in that order, then runs
 * syncAll, all on the calling thread. initialize must run before instance is used, and any Drive
 * work needs a signed-in account, because driveSync is only built by initDriveService. Each queue
 * lives in memory as JSON and is rewritten in full to its file under the app's files directory
 * after each change.
 */
package app.drivesync;

import app.core.PreferenceHelper;
import app.notebook.FileUtils;
import app.notebook.Notebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalterex.notepad.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveManager {
    /**
     * Used for preferences, dialogs and messages, and cast to AppCompatActivity in startSignIn, so
     * it must be an activity for sign-in to work.
     */
    private Context context;
    private GoogleSignInClient signInClient;
    private DriveSync driveSync;

    public static GoogleDriveManager instance;
    /**
     * The load and save methods pair these fields as follows: pendingDeletionsFile holds
     * pendingModifications, and pendingModificationsFile holds pendingDeletions.
     */
    private File filesDir, pendingDeletionsFile, pendingModificationsFile, pendingRenamesFile, notesFolder;

    private String accountEmail = "Tap sign in";

    private GoogleDriveManager() {}

    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Each pendingDeletions item is a one-key object from parent folder id to file name. Each
     * pendingModifications item is an array in the layout applyPendingModifications reads.
     * pendingRenames maps file id to new name.
     */
    private JSONArray pendingDeletions, pendingModifications;
    private JSONObject pendingRenames;

    /**
     * Builds the client with a drive.file credential for the account. The base URL comes from the
     * KEY_GDRIVE_ROOT_URL preference, falling back to the library default. A new DriveSync
     * replaces the old one and starts without folder ids, which sync restores by calling
     * ensureRootFolders each time.
     */
    private void initDriveService(GoogleSignInAccount account) {
        accountEmail = account.getEmail();

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(account.getAccount());

        Drive driveService = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setApplicationName("Note Daily")
                .setRootUrl(PreferenceHelper.getString("KEY_GDRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL, context))
                .build();

        driveSync = new DriveSync(driveService);
    }

    /**
     * Only the first call has any effect; later calls keep the first context. Each queue is read
     * from its file, or created empty and written when the file is missing. On a read or parse
     * failure the queue starts empty and its file is deleted.
     */
    public static void initialize(Context context) {
        if(instance == null){
        instance = new GoogleDriveManager();
        instance.context = context;
        instance.filesDir = context.getFilesDir();
        instance.notesFolder = new File(instance.filesDir, "NotesFolder");
        try{
            instance.pendingDeletionsFile = new File(instance.filesDir, "PENDINGDGDFID_LIST.txt");
            if(instance.pendingDeletionsFile.exists()){
                instance.pendingModifications = new JSONArray(FileUtils.readFileText(instance.pendingDeletionsFile));
            }else {
                instance.pendingModifications = new JSONArray();
                instance.pendingDeletionsFile.createNewFile();
                instance.savePendingModifications();
            }
        }catch (Exception r){
            r.printStackTrace();
            instance.pendingModifications = new JSONArray();
            instance.pendingDeletionsFile.delete();
        }

        try{
            instance.pendingRenamesFile = new File(instance.filesDir, "PENDINGRGDFID_LIST.txt");
            if(instance.pendingRenamesFile.exists()){
                instance.pendingRenames = new JSONObject(FileUtils.readFileText(instance.pendingRenamesFile));
            }else {
                instance.pendingRenames = new JSONObject();
                instance.pendingRenamesFile.createNewFile();
                instance.savePendingRenames();
            }
        }catch (Exception r){
            r.printStackTrace();
            instance.pendingRenames = new JSONObject();
            // A failure here also deletes the other queue files. Queues already loaded stay in
            // memory and are written back at their next save.
            instance.pendingDeletionsFile.delete();
            instance.pendingRenamesFile.delete();
            // pendingModificationsFile is assigned only in the next block, hence the null check.
            if (instance.pendingModificationsFile != null) instance.pendingModificationsFile.delete();
        }

        try{
            instance.pendingModificationsFile = new File(instance.filesDir, "PENDINGDNOTERES_LIST.txt");
            if(instance.pendingModificationsFile.exists()){
                instance.pendingDeletions = new JSONArray(FileUtils.readFileText(instance.pendingModificationsFile));
            }else {
                instance.pendingDeletions = new JSONArray();
                instance.pendingModificationsFile.createNewFile();
                instance.savePendingDeletions();
            }
        }catch (Exception r){
            r.printStackTrace();
            instance.pendingDeletions = new JSONArray();
            instance.pendingDeletionsFile.delete();
            instance.pendingRenamesFile.delete();
            instance.pendingModificationsFile.delete();
        }
        // Runs after the queues are loaded, so the Drive client can be built at once from a
        // remembered account.
        instance.configureSignIn();
        }
    }

    /**
     * Requests the email and the drive.file and drive.appdata scopes. A remembered account builds
     * the Drive client without showing any sign-in screen.
     */
    private void configureSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
            .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
            .build();

        signInClient = GoogleSignIn.getClient(context, gso);

        GoogleSignInAccount existingAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (existingAccount != null) {
              initDriveService(existingAccount);
        }
    }

    private void notifyStatus(String message) {
        // Messages are shown only when the context is MainActivity and are dropped otherwise.
        if (context instanceof MainActivity) {
            ((MainActivity) context).showMessage(message);
        }
    }

    /**
     * Works from the head of the queue. A success or a 404 drops the head, and any other HTTP
     * error leaves it and the rest for a later sync. The file is saved only after the loop, so an
     * error leaves already-done items on disk. Retrying them finds no matching files and drops
     * them.
     */
    private void processPendingDeletions() throws IOException {
        if (pendingDeletions.length() > 0) {
           do{
                try {
                    JSONObject main_id_obj = pendingDeletions.getJSONObject(0);
                    // The single key is the parent folder id and its value is the file name, as
                    // queueDeletion stores them.
                    String main_id = main_id_obj.keys().next();
                    String fid = main_id_obj.optString(main_id);
                    if (main_id == null || "null".equalsIgnoreCase(main_id)) {
                        continue;
                    }
                    try {

                        driveSync.deleteFilesNamed(main_id, fid);
                        pendingDeletions.remove(0);

                    } catch (GoogleJsonResponseException  r) {
                        if (r.getStatusCode() == 404) {
                            pendingDeletions.remove(0);

                        } else {
                            throw r;
                        }
                    }

                } catch (JSONException r) {
                    r.printStackTrace();
                }
            }while (pendingDeletions.length() > 0);
        }
        savePendingDeletions();
    }

    /**
     * Same head-of-queue handling as processPendingDeletions. Each array is copied into a string
     * list for applyPendingModifications, and the file is rewritten only after the queue drains.
     */
    private void processPendingModifications() throws IOException {
        if (pendingModifications.length() > 0) {
            do {
                try {
                    JSONArray fids_array = pendingModifications.getJSONArray(0);
                    if (fids_array == null) {
                        continue;
                    }
                    try {
                        ArrayList fids = new ArrayList();
                        for (int x = 0; x < fids_array.length(); x++) {
                            fids.add(fids_array.getString(x));
                        }
                        driveSync.applyPendingModifications(fids);

                        pendingModifications.remove(0);
                    } catch (GoogleJsonResponseException r) {

                        if (r.getStatusCode() == 404) {
                            pendingModifications.remove(0);

                        } else {
                            throw r;
                        }
                    }

                } catch (JSONException r) {
                    r.printStackTrace();
                }

            } while (pendingModifications.length() > 0);
        }
        savePendingModifications();
    }

    /**
     * Each rename that succeeds or gets 404 is removed. Other HTTP errors are ignored and leave
     * the entry for a later run, while other IO errors stop the loop before the file is saved.
     */
    private void processPendingRenames() throws IOException {
        if (pendingRenames.length() > 0) {
            Iterator itr = pendingRenames.keys();
            while (itr.hasNext()) {
                String fid = (String) itr.next();
                String newName = pendingRenames.optString(fid);
                try {
                    driveSync.renameFile(fid, newName);
                    itr.remove();
                } catch (GoogleJsonResponseException  r) {
                    if (r.getStatusCode() == 404) {
                        itr.remove();
                    }
                }
            }
        }
        savePendingRenames();
    }

    /**
     * folderId is the parent that deleteFilesNamed searches and main_id is the file name to delete
     * there. A null folderId is ignored. Each new item is saved to disk at once.
     */
    public void queueDeletion(String folderId, String main_id) throws IOException {
        if (folderId == null) {
           return;
        }
        try {
            JSONObject item = new JSONObject();
            item.putOpt(folderId, main_id);
            pendingDeletions.put(item);

        } catch (JSONException r) {
            r.printStackTrace();
        }

        savePendingDeletions();
    }

    public void queueNoteDeletion(String folderId, String main_id) throws IOException {
        queueDeletion(folderId, main_id);
        

    }

    /**
     * The ids are copied in order into one JSON array, which becomes a single queue item. Empty or
     * null lists are ignored.
     */
    public void queueModification(ArrayList fids) throws IOException {
        if (fids != null && fids.size() > 0) {
            JSONArray ids = new JSONArray(fids);
            pendingModifications.put(ids);
            savePendingModifications();
        }
        

    }

    /**
     * Replaces the file's whole content with the JSON text, using the platform default charset, so
     * initialize can read the queue back.
     */
    public void savePendingDeletions() throws IOException {
        FileOutputStream fos = new FileOutputStream(pendingModificationsFile);
        fos.write(pendingDeletions.toString().getBytes());
        fos.close();
        
    }

    /**
     * Writes pendingModifications into the file held by pendingDeletionsFile, which initialize
     * reads back into the same queue.
     */
    public void savePendingModifications() throws IOException {
        FileOutputStream fos = new FileOutputStream(pendingDeletionsFile);
        fos.write(pendingModifications.toString().getBytes());
        fos.close();
        

    }
    public void savePendingRenames() throws IOException {
        FileOutputStream fos = new FileOutputStream(pendingRenamesFile);
        fos.write(pendingRenames.toString().getBytes());
        fos.close();


    }

    
    public String getAccountEmail() {
        return accountEmail;
    }

    /**
     * Any recoverable auth error is answered by launching the full sign-in flow again.
     */
    public void onAuthRequired(UserRecoverableAuthIOException e) {
        startSignIn();
    }

    public boolean isSignedIn() {
        // Checks the remembered account on each call, not whether a Drive client was built.
        return GoogleSignIn.getLastSignedInAccount(context) != null;
       
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11 is the request code startSignIn uses. On success the Drive client is rebuilt and
        // MainActivity applies its second sort; on failure a message is shown.
        if (requestCode == 11) { // Sign-in requestCode
            GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleAccount) {
                        initDriveService(googleAccount);
                         if (context instanceof MainActivity) {
                            ((MainActivity) context).applySecondNoteSort();
                          
                        }
                        notifyStatus("Signed in as:" + googleAccount.getEmail());
                    }
                })

                .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    notifyStatus("Unable to sign in:" + e.getMessage());
                }
            });

        }
    }

    /**
     * The hosting activity has to pass its result to onActivityResult here so that code 11 is
     * handled.
     */
    public void startSignIn() {
        Intent signInIntent = signInClient.getSignInIntent();
        ((AppCompatActivity) context).startActivityForResult(signInIntent, 11);
    }

    /**
     * DriveSync reports onProgress with syncAll's chunk arithmetic, onItemStart for each notebook
     * and synced note, and onStepDone for each note and remote-only entry. onComplete is called
     * once, at the end of a syncAll that did not throw.
     */
    public interface SyncProgressListener {
        void onProgress(int permille);
        void onComplete();
        void onItemStart();
        void onStepDone();
    }

    public void signOut(Runnable onFinished) {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("Signing out...");
        pd.show();
        
        // An OnCompleteListener runs on failure as well as success, so the email text is reset,
        // the dialog closed and onFinished run either way.
        signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                accountEmail = "Tap to sign in";
                 if (context instanceof MainActivity) {
                         ((MainActivity) context).applyFirstNoteSort();

                        }
                pd.dismiss();
                onFinished.run();

            }
        });
    }

    /**
     * ensureRootFolders runs first because syncAll lists the notebooks folder it sets. The queues
     * are drained before syncAll so that queued remote deletions land before the listing;
     * otherwise those items would look remote-only and be downloaded again. All Drive calls block
     * the calling thread.
     */
    public void sync(ArrayList<Notebook> notebooks, SyncProgressListener listener, Context context) throws IOException {
        long start = System.currentTimeMillis();
        driveSync.ensureRootFolders(context);
        processPendingModifications();
        processPendingRenames();
        processPendingDeletions();
        driveSync.syncAll(notebooks, listener, context);
        long end = System.currentTimeMillis();
    }
}
