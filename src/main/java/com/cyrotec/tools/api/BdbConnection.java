/*
 * Session a batch needs: it builds the request URL from the collected GET arguments and receives
 * network, application and JSON error messages.
 */
package com.cyrotec.tools.api;

import java.util.HashMap;

public interface BdbConnection {

	public void networkError(String errmsg);
	public void applicationError(String errmsg);
	public void jsonError(String errmsg);
	public String apiUrl(HashMap<String, String> args_get) throws Exception;

}
