package netlib.net;

import android.content.Context;
import android.os.AsyncTask;

import netlib.helper.DataServiceHelper;

/**
 * Loads its data in the background through getData; dataServiceHelper's preExecute runs before
 * it and postExecute(TAG, result, params) after it, both on the main thread.
 */
public abstract class BaseDataAsyncTask extends AsyncTask<Object, Void, Object> {
	protected String TAG;
	protected Context context;
	protected DataServiceHelper dataServiceHelper;
	/** true when the result came from the server, false when from the local copy */
	protected boolean serverMode;
	private Object[] params;

	public BaseDataAsyncTask(String TAG, DataServiceHelper dataServiceHelper) {
		this.TAG = TAG;
		this.dataServiceHelper = dataServiceHelper;
	}

	protected abstract Object getData();

	@Override
	protected void onPreExecute() {
		dataServiceHelper.preExecute();
	}

	@Override
	protected Object doInBackground(Object... params) {
		this.params = params;
		return getData();
	}

	@Override
	protected void onPostExecute(Object result) {
		dataServiceHelper.postExecute(TAG, result, params);
	}
}
