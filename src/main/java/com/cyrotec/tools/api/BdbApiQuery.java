/*
 * Base class for one request in a BdbApi batch. A subclass writes its parameters into the shared
 * request data, reads its part of the response and reports the outcome through an optional
 * handler. When no handler is set, success and error are silently dropped.
 */
package com.cyrotec.tools.api;

import com.google.gson.JsonObject;

import java.util.HashMap;

public abstract class BdbApiQuery {

	protected BdbApiHandler mResultHandler;
	protected Object[] mArgs;
	protected JsonObject mResult;
	
	public BdbApiQuery(Object[] args,BdbApiHandler result_handler) {
		mArgs=args;
		mResultHandler=result_handler;
	}

	public abstract void insertQuery(HashMap<String, String> args_get, JsonObject args_post);

	public BdbApiHandler getHandler() {
		return mResultHandler;
	}

	/* User side */

	public abstract void extractResult(JsonObject api_result);
	public abstract int getError();
	public abstract String getErrmsg();
	public abstract Object getResult();
	
	/* API side */
	
	public void setResult(JsonObject api_result) {
		mResult=api_result;
		
		// getError() is read after mResult is set, so a subclass can derive the code from the
		// stored result. A code of 0 triggers success, and any other code, for example -1 or 5,
		// goes to triggerError with getErrmsg().
		switch(getError()) {
			default:
				triggerError(getError(),getErrmsg());
				break;
			case 0:
				triggerSuccess();
		}
	}
	
	public void triggerSuccess() {
		if(mResultHandler!=null) {
			mResultHandler.onSuccess(this);
		}
	}
	
	public void triggerError(int errno, String errmsg) {
		if(mResultHandler!=null) {
			mResultHandler.onError(errno,errmsg);
		}
	}
	
}
