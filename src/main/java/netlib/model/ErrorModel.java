package netlib.model;

/**
 * A failed request; the code is one of ErrorCodeUtil's codes or an HTTP status.
 */
public class ErrorModel {
	private int errorCode;

	public ErrorModel(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
