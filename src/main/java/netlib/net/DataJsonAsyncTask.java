/*
 * Fetches a JSON result for a helper-built request from a local database cache, an HTTP POST, or
 * both, as the data mode chooses, and getData returns the parsed object or an error object. The
 * cache key is always the request URL followed by the parameter map's string form. A server reply
 * is written to the cache only when it parses and saveToDB is set. serverMode is left true when
 * the result came from the server and false when it came from the cache.
 */
package netlib.net;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;

import netlib.db.DataDBUtil;
import netlib.helper.BaseJsonHelper;
import netlib.helper.DataServiceHelper;
import netlib.util.ErrorCodeUtil;

public class DataJsonAsyncTask extends BaseDataAsyncTask {
    protected BaseJsonHelper jsonHelper;
    protected DataMode dataMode;

    private boolean saveToDB;

    /**
     * The context comes from the helper, so the helper must be non-null.
     */
    public DataJsonAsyncTask(String TAG, DataServiceHelper dataServiceHelper, BaseJsonHelper jsonHelper, DataMode dataMode,
                             boolean saveToDB) {
        super(TAG, dataServiceHelper);
        this.jsonHelper = jsonHelper;
        this.context = jsonHelper.getContext();
        this.dataMode = dataMode;
        this.saveToDB = saveToDB;
    }

    /**
     * With saveToDB false, server replies are never written to the cache.
     */
    public DataJsonAsyncTask(String TAG, DataServiceHelper dataServiceHelper, BaseJsonHelper jsonHelper, DataMode dataMode) {
        super(TAG, dataServiceHelper);
        this.jsonHelper = jsonHelper;
        this.context = jsonHelper.getContext();
        this.dataMode = dataMode;
        this.saveToDB = false;
    }

    /**
     * Defaults to SERVER mode: network only, with no cache fallback and no saving.
     */
    public DataJsonAsyncTask(String TAG, DataServiceHelper dataServiceHelper, BaseJsonHelper jsonHelper) {
        this(TAG, dataServiceHelper, jsonHelper, DataMode.SERVER);
    }

    @Override
	protected Object getData() {
        String urlString = jsonHelper.createReqUrl();
        HashMap<String, String> params = jsonHelper.createReqParams();

        Context mContext;

        if (context instanceof Application) {
            mContext = context;
        } else {
            mContext = context.getApplicationContext();
        }

        Object o = null;
        String localStr = null;
        String serverStr = null;
        // LOCAL reads only the cache; LOCAL_SERVER reads the cache first and asks the server only
        // when the cached string is missing or an error.
        if (dataMode == DataMode.LOCAL || dataMode == DataMode.LOCAL_SERVER) {
            serverMode = false;
            // Example: URL "/news" with params {page=1} gives the key "/news{page=1}".
            localStr = DataDBUtil.getInstance(mContext).getList(TAG,
                    urlString + params.toString());
            if (localStr != null && !ErrorCodeUtil.isError(localStr)) {
                o = jsonHelper.parseJson(localStr);
            } else {
                if (dataMode == DataMode.LOCAL_SERVER) {
                    serverStr = HttpClientUtil.doPostRequest(urlString, params, mContext);
                    if (serverStr != null && !ErrorCodeUtil.isError(serverStr)) {
                        o = jsonHelper.parseJson(serverStr);
                    }
                    // o is null both when the request fails and when the reply cannot be parsed.
                    if (o == null) {
                        // The error is built from the server reply, as in SERVER mode.
                        o = ErrorCodeUtil.getError(serverStr);
                    } else {
                        serverMode = true;
                        if (saveToDB) {
                            DataDBUtil.getInstance(mContext).saveList(TAG,
                                    urlString + params.toString(), serverStr);
                        }
                    }
                } else {
                    // In LOCAL mode a missing entry yields an error built from localStr, which may
                    // be null.
                    o = ErrorCodeUtil.getError(localStr);
                }
            }
        } else if (dataMode == DataMode.SERVER || dataMode == DataMode.SERVER_LOCAL) {
            // SERVER_LOCAL reads the cache only when the reply is missing, an error or
            // unparseable; serverMode drops to false only if that cache read succeeds.
            serverMode = true;
            serverStr = HttpClientUtil.doPostRequest(urlString, params, context);
            if (serverStr != null && !ErrorCodeUtil.isError(serverStr)) {
                o = jsonHelper.parseJson(serverStr);
            }

            if (o == null) {
                if (dataMode == DataMode.SERVER) {
                    o = ErrorCodeUtil.getError(serverStr);
                } else {
                    localStr = DataDBUtil.getInstance(mContext).getList(TAG,
                            urlString + params.toString());
                    if (localStr != null && !ErrorCodeUtil.isError(localStr)) {
                        serverMode = false;
                        o = jsonHelper.parseJson(localStr);
                    } else {
                        // When the cache also fails, the error reported is the server's, not the
                        // cache's.
                        o = ErrorCodeUtil.getError(serverStr);
                    }
                }
            } else {
                if (saveToDB) {
                    DataDBUtil.getInstance(mContext).saveList(TAG,
                            urlString + params.toString(), serverStr);
                }
            }
        }
        // For a mode outside these four branches, o stays null.
        return o;
    }

	/**
	 * @return the dataMode
	 */
	public DataMode getDataMode() {
		return dataMode;
	}

}
