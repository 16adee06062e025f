package netlib.helper;

/**
 * Callbacks of a BaseDataAsyncTask; preExecute and postExecute run on the main thread.
 */
public interface DataServiceHelper {
	void preExecute();

	Object doInBackground(Object... params);

	/**
	 * @param params the parameters the task was executed with (params[0] is the mode)
	 */
	void postExecute(String TAG, Object result, Object... params);
}
