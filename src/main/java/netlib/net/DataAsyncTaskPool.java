package netlib.net;

import android.os.AsyncTask;

/**
 * Runs data tasks side by side; call execute on the main thread.
 */
public class DataAsyncTaskPool {

	/**
	 * The task's helper gets mode back as params[0] of postExecute.
	 */
	public void execute(BaseDataAsyncTask task, int mode) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mode);
	}
}
