// Stand-in for the ownCloud Android library (com.owncloud.android.lib), which no registry serves:
// only the members the app and the other stand-in classes call.
package com.owncloud.android.lib.common.operations;

import java.util.ArrayList;

/**
 * The outcome of a remote operation: success, the HTTP status or the exception, and the data
 * read (RemoteFile objects).
 */
public class RemoteOperationResult {
	private final boolean success;
	private final int httpCode;
	private final Exception exception;
	private ArrayList<Object> data;

	public RemoteOperationResult(boolean success, int httpCode) {
		this.success = success;
		this.httpCode = httpCode;
		this.exception = null;
	}

	public RemoteOperationResult(Exception e) {
		this.success = false;
		this.httpCode = -1;
		this.exception = e;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getLogMessage() {
		if(exception != null)
			return "Unexpected exception: " + exception;
		return "Operation finished with HTTP status code " + httpCode + (success ? " (success)" : " (fail)");
	}

	public ArrayList<Object> getData() {
		return data;
	}

	public void setData(ArrayList<Object> data) {
		this.data = data;
	}
}
