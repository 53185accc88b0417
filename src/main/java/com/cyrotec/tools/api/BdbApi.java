/*
 * Sends a batch of queries as one JSON POST and hands the single response back to every query.
 * Each query writes its parameters, in list order, into one shared map of URL arguments and one
 * shared JSON body. The session turns that map into the request URL. On success every query reads
 * the same parsed response. A transport or HTTP failure sends each query error -2 and tells the
 * session of a network error. An exception while building or sending the request sends each query
 * error -3 and reports an application error.
 */
package com.cyrotec.tools.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class BdbApi {

	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int RETRY_COUNT = 3;
	private BdbConnection mSession;
	private ArrayList<BdbApiQuery> mApiQuerys;
	private HashMap<String,String> mGet;
	private JsonObject mPost;
	
	public BdbApi(BdbConnection bdb_session) {
		mSession=bdb_session;
		mApiQuerys = new ArrayList<BdbApiQuery>();
		mGet = new HashMap<String,String>();
		mPost = new JsonObject();
	}

	public void add(BdbApiQuery api_query) {
		mApiQuerys.add(api_query);
	}
	
	public void run() {

		/* Add all requests */
		for(BdbApiQuery api_query : mApiQuerys) {
			// All queries write into the same map and the same body, so what one query adds can be
			// seen by the queries after it.
			api_query.insertQuery(mGet,mPost);
		}

		/* Run them over network */
		try {
			// The whole body is serialized as UTF-8 JSON; an encoding exception here lands in the
			// catch below.
			StringEntity entity = new StringEntity(mPost.toString(),"UTF-8");
			AsyncHttpClient http_client = new AsyncHttpClient();
			http_client.setTimeout(CONNECTION_TIMEOUT);
			// Allows up to 3 retries, sleeping CONNECTION_TIMEOUT (10000 ms) between attempts.
			http_client.setMaxRetriesAndTimeout(RETRY_COUNT,CONNECTION_TIMEOUT);
			// If apiUrl throws, no request is sent and the catch below reports it. Otherwise the
			// call returns at once and the handler's callbacks run later.
			http_client.post(null,mSession.apiUrl(mGet),entity,"application/json",
				new BaseJsonHttpResponseHandler<JsonObject>() {

					@Override
					protected JsonObject parseResponse(String rawJsonData, boolean isFailure)
									throws Throwable {
					    // Parses both success and failure bodies into the JsonObject passed to the
					    // callbacks.
					    Gson gson = new Gson();
						return gson.fromJson(rawJsonData, JsonObject.class);
					}
					
					@Override
					public void onSuccess(
							int statusCode,
							Header[] headers,
							String rawJsonResponse,
							JsonObject json_response) {
						// Every query gets the whole response object and must pick out its own
						// part.
						for(BdbApiQuery api_query : mApiQuerys) {
							api_query.extractResult(json_response);
						}
					}
					@Override
					public void onFailure(
							int statusCode,
							Header[] headers,
							Throwable throwable,
							String rawJsonResponse,
							JsonObject json_response) {
						for(BdbApiQuery api_query : mApiQuerys) {
							// -2 marks a failure after the request was attempted, in contrast to
							// -3 below.
							api_query.triggerError(-2,throwable.getMessage());
						}
						mSession.networkError(rawJsonResponse+throwable.getMessage());
						throwable.printStackTrace();
					}
				}
				);

		} catch (Exception e) {
			for(BdbApiQuery api_query : mApiQuerys) {
				// -3 marks a failure before any request was sent, such as apiUrl throwing.
				api_query.triggerError(-3,e.getMessage());
			}
			mSession.applicationError(e.getMessage());
			e.printStackTrace();
		}

	}

	public int size() {
		return mApiQuerys.size();
	}

}
