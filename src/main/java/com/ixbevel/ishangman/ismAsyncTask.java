/*
 * Runs a Util.activityLoad's initLoad off the UI thread while the host rootActivity shows a
 * progress dialog. Afterwards, on the UI thread, it dismisses the dialog and calls initEnd. The
 * constructors differ only in whether the dialog shows, whether it can be cancelled, and the
 * firstLoad flag. Before loading, doInBackground registers the task as the dialog's cancel
 * listener. Progress values reach the dialog only while the activity is alive and firstLoad is
 * false.
 */
package com.ixbevel.ishangman;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class ismAsyncTask extends AsyncTask<Util.activityLoad, Integer, String> {
    /**
     * Taken from the first execute argument, so execute needs at least one, and onPostExecute uses
     * it later.
     */
    private Util.activityLoad task;
    @SuppressLint("StaticFieldLeak")
    rootActivity rootActivity;
    boolean firstLoad = false;//是否为首次启动(首次启动时，progressdialog做特殊处理)
    boolean boutiqueFlag = false;

    public ismAsyncTask(rootActivity context) {
        if (context != null) {
            rootActivity = context;
            // The default setup shows the dialog and lets the user cancel it.
            rootActivity.initProcessDilog(true, true);
        }
    }

    public ismAsyncTask(rootActivity context, boolean firstLoad) {
        if (context != null) {
            this.firstLoad = firstLoad;
            rootActivity = context;
            rootActivity.initProcessDilog(true, true);
        }
    }

    public ismAsyncTask(boolean isShowDialog, rootActivity context) {
        if (context != null) {
            rootActivity = context;
            rootActivity.initProcessDilog(isShowDialog, true);
        }
    }

    public ismAsyncTask(boolean isShowDialog, boolean isCancelAble, rootActivity context) {
        if (context != null) {
            rootActivity = context;
            rootActivity.initProcessDilog(isShowDialog, isCancelAble);
        }
    }

    @Override
    protected String doInBackground(Util.activityLoad... params) {
        // Only the first argument is used; any others are ignored.
        task = params[0];
        // The cancel listener is attached on the UI thread before the load, so cancelling the
        // dialog during it reaches the task.
        rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rootActivity.setDialogCancellListener(task);
            }
        });
        task.initLoad();
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

    }

    @Override
    protected void onPostExecute(String result) {
        // The dialog is dismissed before initEnd runs, both on the UI thread.
        rootActivity.dismissDialog();
        task.initEnd();
        if (isValidContext(rootActivity)) {
            if (!firstLoad) {
                if(!boutiqueFlag){
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The alive check comes before touching the dialog, so a destroyed or finishing activity's
        // dialog is left alone.
        if (isValidContext(rootActivity)) {
            if (!firstLoad) {
                //非首次启动时，progressdialog在此处理值
                if (rootActivity != null) {
                    // Only the first progress value is applied.
                    if (rootActivity.pdialog != null)
                        rootActivity.pdialog.setProgress(values[0]);
                }
            }
        }
    }

    /**
     * A null context returns false without logging. A destroyed or finishing activity returns
     * false and logs both flags.
     */
    private boolean isValidContext(Context context) {
        boolean isValidContext = false;
        Activity activity = (Activity) context;
        if (activity != null) {
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                isValidContext = true;
            } else {
                Log.i("YXH", "Activity is invalid. isDestoryed-->" + activity.isDestroyed() + " isFinishing-->" + activity.isFinishing());
            }
        }
        return isValidContext;
    }

}
