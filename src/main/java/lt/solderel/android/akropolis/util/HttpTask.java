/*
 * Runs one HTTP request in the background as an Ignition task bound to MainActivity. It sends a
 * GET when built without a body and a JSON POST when built with one. The URL is the first execute
 * parameter, and the client is the IgnitedHttp instance held by the activity's app. The outcome
 * goes to the handler's onError or onSuccess, and then the task disconnects from the activity.
 */
package lt.solderel.android.akropolis.util;

import android.util.Log;

import com.github.ignition.core.tasks.IgnitedAsyncTask;
import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;

import lt.solderel.android.akropolis.MainActivity;

import org.apache.http.entity.StringEntity;

public class HttpTask extends
		IgnitedAsyncTask<MainActivity, String, Void, IgnitedHttpResponse> {

	/**
	 * The callbacks do nothing by default, so callers override only the ones they need.
	 */
	public static class OnHttpResultHandler {
		public void onError() {}
		public void onSuccess(IgnitedHttpResponse response) {}
	}

	private static final String LOG_TAG = "Akropolis/HttpTask";
	private OnHttpResultHandler handler;
	private boolean isPost;
	private String postData;

	public HttpTask(MainActivity ctx, OnHttpResultHandler resultHandler) {
		handler = resultHandler;
		// Binding the activity here is what lets run reach it through getContext.
		connect(ctx);
		isPost = false;
		postData = null;
	}

	public HttpTask(MainActivity ctx, OnHttpResultHandler resultHandler,
			String postData) {
		handler = resultHandler;
		connect(ctx);
		isPost = true;
		this.postData = postData;
	}

	@Override
	public IgnitedHttpResponse run(String... params) throws ConnectException {
		IgnitedHttp api = getContext().getApp().getHttp();
		IgnitedHttpResponse resp;

		if (!isPost) {
			Log.d(LOG_TAG, String.format("Loading: GET %s", params[0]));
			// A GET retries up to three times and expects either 200 or 304.
			resp = api.get(params[0], true).retries(3)
					.expecting(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NOT_MODIFIED)
					.send();
		} else {
			try {
				Log.d(LOG_TAG, String.format("Sending: POST %s\n%s", params[0], postData));
				StringEntity payload = new StringEntity(postData, "UTF-8");
				payload.setContentType("application/json");
				// A POST is sent once, with no retries and no expected statuses.
				resp = api.post(params[0], payload).send();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// If UTF-8 is reported unsupported, the task returns null instead of failing.
				resp = null;
			}
		}

		return resp;
	}

	@Override
	public boolean onTaskFailed(MainActivity ctx, Exception ex) {
		super.onTaskFailed(ctx, ex);
		ex.printStackTrace();
		handler.onError();
		// Disconnecting after the callback drops the task's hold on the activity.
		disconnect();
		return true;
	}

	@Override
	public boolean onTaskSuccess(MainActivity ctx, IgnitedHttpResponse response) {
		handler.onSuccess(response);
		disconnect();
		return true;
	}

}
