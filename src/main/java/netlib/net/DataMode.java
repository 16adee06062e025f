package netlib.net;

/**
 * Where DataJsonAsyncTask reads: the local copy only, the local copy then the server, the server
 * only, or the server then the local copy.
 */
public enum DataMode {
	LOCAL, LOCAL_SERVER, SERVER, SERVER_LOCAL
}
