/*
 * Receiver of one query's outcome: the finished query on success, or an error code and message.
 */
package com.cyrotec.tools.api;

public interface BdbApiHandler {

	void onSuccess(BdbApiQuery api_query);

	void onError(Integer errno, String errmsg);

}
