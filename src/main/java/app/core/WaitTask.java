/*
 * Runs a Runnable on AsyncTask's background thread behind a "Please wait" ProgressDialog:
 * onPreExecute builds and shows the dialog on the UI thread, doInBackground runs the work, and
 * onPostExecute dismisses the dialog.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class WaitTask extends AsyncTask {
    ProgressDialog dialog;
    private Runnable work;
    private Context context;

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onCancelled(Object o) {
        super.onCancelled(o);
    }

    public WaitTask(Context context,Runnable work) {
        this.work = work;
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // A null Runnable is skipped, so the dialog just appears and is dismissed.
        if(work!=null) work.run();
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // dialog is set in onPreExecute, which AsyncTask runs before onPostExecute, so it is not
        // null here.
        dialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait");

        dialog.show();
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate(values);
    }
}
