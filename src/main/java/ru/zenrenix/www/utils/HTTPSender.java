/*
 * Sends the app's HTTP calls to the payment server, the push server and external geocoding and
 * routing services, each on a background thread. Every static request method builds one ApiTask
 * subclass (GET, DELETE, POST or external GET) and calls execute with the full URL. That URL is a
 * base constant plus a path and, where needed, an id or format values. execute stores the URL and
 * hands the task to a shared cached thread pool. run then calls the HttpUtils method chosen by the
 * subclass and passes the status code and response to the ResultListener, or -1 and null when the
 * call threw.
 */
package ru.zenrenix.www.utils;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.misc.RoutePoint;

class HTTPSender{
	/**
	 * Uses the four-argument POST constructor, which sets useCertificate and useAccessToken to
	 * false, whereas every payment-server call passes marketCrewId with useCertificate true.
	 */
	static void getRegisteredDeviceIdRequest(Context context, String authToken, JSONObject params, ResultListener callback) throws UnsupportedEncodingException{
		(new HttpPostApiTask(context, authToken, params, callback)).execute(PUSH_SERVER_URI + REQISTERED_DEVICE_ID_URI);
	}
	
	static void getSettingsRequest(Context context, String marketCrewId, ResultListener resultListener) throws UnsupportedEncodingException{
		(new HttpGetApiTask(context, resultListener, marketCrewId, true)).execute(PAY_SERVER_URI + SETTINGS_URI);
	}
	
	static void getAgreementRequest(Context context, String marketCrewId, ResultListener resultListener) throws UnsupportedEncodingException{
		(new HttpGetApiTask(context, resultListener, marketCrewId, true)).execute(PAY_SERVER_URI + AGGREEMENT_URI);
	}
	
	static void createBankCardRequest(Context context, String marketCrewId, JSONObject params, ResultListener resultListener) throws UnsupportedEncodingException{
		(new HttpPostApiTask(context, marketCrewId, params, true, resultListener)).execute(PAY_SERVER_URI + BANK_CARD_URI);
	}
	
	static void getBankCardsRequest(Context context, String marketCrewId, ResultListener resultListener) throws UnsupportedEncodingException{
		(new HttpGetApiTask(context, resultListener, marketCrewId, true)).execute(PAY_SERVER_URI + BANK_CARD_URI);
	}
	
	/**
	 * The card id is appended as the last path segment without URL-encoding, e.g. id 17 gives
	 * BANK_CARD_URI + "/17".
	 */
	static void deleteBankCardRequest(Context context, String marketCrewId, String bankCardId, ResultListener resultListener) throws UnsupportedEncodingException{
		(new HttpDeleteApiTask(context, resultListener, marketCrewId, true)).execute(PAY_SERVER_URI + BANK_CARD_URI + "/" + bankCardId);
	}
	
	static void createPaymentRequest(Context context, String marketCrewId, JSONObject params, ResultListener resultListener) throws UnsupportedEncodingException{
		(new HttpPostApiTask(context, marketCrewId, params, true, resultListener)).execute(PAY_SERVER_URI + PAYMENT_URI);
	}
	
	public static void getPaymentsRequest(Context context, String marketCrewId, ResultListener resultListener) throws UnsupportedEncodingException{
		(new HttpGetApiTask(context, resultListener, marketCrewId, true)).execute(PAY_SERVER_URI + PAYMENT_URI);
	}
	
	static void getPaymentRequest(Context context, String marketCrewId, String paymentId, ResultListener resultListener) throws UnsupportedEncodingException{
		(new HttpGetApiTask(context, resultListener, marketCrewId, true)).execute(PAY_SERVER_URI + PAYMENT_URI + "/" + paymentId);
	}
	
	static void confirmPaymentRequest(Context context, String marketCrewId, String paymentId, JSONObject params, ResultListener resultListener) throws UnsupportedEncodingException{
		// CONFIRM_PAYMENT_URI holds one %s, so paymentId abc yields
		// /api/v2/payments/balance/abc/confirm.
		String uri = String.format(CONFIRM_PAYMENT_URI, paymentId);
		(new HttpPostApiTask(context, marketCrewId, params, true, resultListener)).execute(PAY_SERVER_URI + uri);
	}

	
	static void getReverseGeoCode(Context context, String searchData,
			double latitudeCenter, double longitudeCenter,
			double latitudeOffset, double longitudeOffset,
			ResultListener resultListener) throws UnsupportedEncodingException{
		HttpExternalGetApiTask geoCodeTask = new HttpExternalGetApiTask(context, resultListener);
		// Locale.ENGLISH keeps a dot as decimal separator, so 37.6 becomes 37.600000 even under a
		// Russian default locale; searchData is URL-encoded as UTF-8, and longitude precedes
		// latitude in both the center and offset pairs.
		geoCodeTask.execute(
				String.format(Locale.ENGLISH, 
						REVERSE_GEO_CODE_URI, 
						URLEncoder.encode(searchData, "UTF-8"),
						longitudeCenter, latitudeCenter, 
						longitudeOffset, latitudeOffset));
	}
	
	static void getForwardGeoCode(Context context,double latitude, double longitude, ResultListener resultListener){
		HttpExternalGetApiTask geoCodeTask = new HttpExternalGetApiTask(context, resultListener);
		// Longitude comes first, e.g. latitude 55.75 and longitude 37.62 give
		// 37.620000%2C55.750000, the %% in the pattern producing a literal percent sign.
		geoCodeTask.execute(
				String.format(Locale.ENGLISH,FORWARD_GEO_CODE_URI, longitude, latitude));
	}
	
	static void getMapQuestApiKey(Context context, ResultListener resultListener) throws UnsupportedEncodingException{
		HttpExternalGetApiTask mapQuestApiKeyTask = new HttpExternalGetApiTask(context, resultListener);
		mapQuestApiKeyTask.execute(MAP_QUEST_API_KEY_URI);
	}
	
	static void getMapQuestRoute(Context context, String mapQuestApi, ArrayList<RoutePoint> route, ResultListener resultListener) throws UnsupportedEncodingException{
		HttpExternalGetApiTask mapQuestApiKeyTask = new HttpExternalGetApiTask(context, resultListener);
		String CMURL = getCMURLRoute(mapQuestApi, route);
		mapQuestApiKeyTask.execute(CMURL);
	}
	
	/**
	 * Requires at least one point, since get(0) on an empty list throws IndexOutOfBoundsException;
	 * a one-point route sends that point as both from and to. Coordinates are appended with
	 * Double.toString, so no locale affects them.
	 */
	private static String getCMURLRoute(String mapQuestApiKey, ArrayList<RoutePoint> route) {
		StringBuilder result = new StringBuilder(String.format(Locale.ENGLISH, MAP_QUEST_URI, mapQuestApiKey));
		
		// MAP_QUEST_URI ends in an ampersand, so from= follows it directly.
		result.append("from=").append(route.get(0).lat).append(",").append(route.get(0).lon);

        // intermediate points without coordinates are skipped
        for(int i = 1; i < route.size() - 1; i++)
        {
            // Only interior indices are checked, e.g. for 4 points i is 1 and 2; a point at (55.1,
            // 0) is dropped because either coordinate being 0 fails the test.
            if(route.get(i).lat != 0 && route.get(i).lon != 0)
            {
            	result.append("&to=")
						.append(route.get(i).lat)
						.append(",")
						.append(route.get(i).lon);
            }
        }

        // The last point is added unconditionally, even when its coordinates are 0.
        result.append("&to=")
				.append(route.get(route.size() - 1).lat)
				.append(",")
				.append(route.get(route.size() - 1).lon);

        return result.toString();
    }
	
	/**
	 * Base of every request task; run reads the URL that execute stores in mParam, so execute is
	 * the entry point after construction.
	 */
	private static abstract class ApiTask implements Runnable{
		/**
		 * Created lazily in the constructor and shared through this static field by tasks of every
		 * subclass; the cached pool starts threads as needed and reuses idle ones.
		 */
		static private ExecutorService mExecutorService = null;
		Context mContext;
		Activity mActivity = null;
		ResultListener mResultListener;
		String authToken = null;
		boolean useCertificate = false;
		boolean useAccessToken = true;
		
		private String mParam = null;
		
		ApiTask(Context context, ResultListener resultListener) {
			mContext = context;
			if (mContext instanceof Activity){
				mActivity = (Activity)mContext;
			}
			this.mResultListener = resultListener;
			// Double-checked creation that locks on the runtime class of the task being built.
			if (mExecutorService == null){
				synchronized (this.getClass()){
					if (mExecutorService == null){
						mExecutorService = Executors.newCachedThreadPool();
					}
				}
			}
		}
		
		/**
		 * marketCrewId is kept as authToken, which the GET, DELETE and POST subclasses pass to
		 * HttpUtils.
		 */
		ApiTask(Context context, String marketCrewId, boolean useCertificate, ResultListener resultListener){
			this(context, resultListener);
			this.authToken = marketCrewId;
			this.useCertificate = useCertificate;
		}
		
		protected abstract HttpUtils.ResponseResult internalDoInBackground(String param) throws URISyntaxException, IOException, JSONException;
		
		/**
		 * Each of the four caught exceptions is logged and turned into null;
		 * ClientProtocolException must stay ahead of IOException, its superclass, or that catch
		 * would be unreachable.
		 */
		HttpUtils.ResponseResult doInBackground(String param) {
			try {
				return internalDoInBackground(param);
			} catch (ClientProtocolException e) {
				Logger.error(e);
				e.printStackTrace();

			} catch (URISyntaxException e) {
				Logger.error(e);
				e.printStackTrace();

			} catch (IOException e) {
				Logger.error(e);
				e.printStackTrace();
			} catch (JSONException e) {
				Logger.error(e);
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Runs on the pool thread, so a listener that updates views must post to the UI thread
		 * itself.
		 */
		void onPostExecute(int code, Object result) {
			if(this.mResultListener != null)
				this.mResultListener.onResult(code, result);
		}
		
		void execute(String param) {
			mParam = param;
			// Returns at once; the request and the callback happen later on a pool thread.
			mExecutorService.execute(ApiTask.this);
		}

		@Override
		public void run() {
	         HttpUtils.ResponseResult result = doInBackground(mParam);
	        if (result != null){
	        	onPostExecute(result.statusCode, result.response);
	        }
	        else{
	        	// -1 with a null result marks a request that threw, as opposed to one that
	        	// returned an HTTP status.
	        	onPostExecute(-1, null);
	        }
		}
		
	}
	
	private static class HttpGetApiTask extends ApiTask{
		HttpGetApiTask(Context context, ResultListener resultListener, String marketCrewId, boolean useCertificate){
			super(context, marketCrewId, useCertificate, resultListener);
		}
		
		@Override
		protected HttpUtils.ResponseResult internalDoInBackground(String param)
                throws URISyntaxException, IOException, JSONException {
			return HttpUtils.callGet(param, this.authToken, this.useCertificate);
		}
	}
	
	/**
	 * Carries no token or certificate flag; used for the geocoding, route and key requests.
	 */
	private static class HttpExternalGetApiTask extends ApiTask{
		HttpExternalGetApiTask(Context context, ResultListener resultListener) {
			super(context, resultListener);
		}

		@Override
		protected HttpUtils.ResponseResult internalDoInBackground(String param)
                throws URISyntaxException, IOException, JSONException {
			return HttpUtils.callExternalGet(param);
		}
		
	}
	
	private static class HttpDeleteApiTask extends ApiTask{
		
		HttpDeleteApiTask(Context context, ResultListener resultListener, String marketCrewId, boolean useCertificate){
			super(context, marketCrewId, useCertificate, resultListener);
		}
		@Override
		protected HttpUtils.ResponseResult internalDoInBackground(String param)
                throws URISyntaxException, IOException, JSONException {
			return HttpUtils.callDelete(param, this.authToken, this.useCertificate);
		}
	}
	
	private static class HttpPostApiTask extends ApiTask {
		/**
		 * JSON body of the request; it hides ApiTask's private mParam, which holds the URL that
		 * arrives here as param.
		 */
		private JSONObject mParam;

		HttpPostApiTask(Context context, String authToken, JSONObject param, boolean useCertificate, ResultListener resultListener) {
			super(context, authToken, useCertificate, resultListener);
			mParam = param;
		}
		
		HttpPostApiTask(Context context, String authToken, JSONObject param, ResultListener resultListener) {
			super(context, authToken, false, resultListener);
			// Only this constructor clears useAccessToken, so only getRegisteredDeviceIdRequest
			// posts without it.
			this.useAccessToken = false;
			mParam = param;
		}

		@Override
		protected HttpUtils.ResponseResult internalDoInBackground(String param)
				throws URISyntaxException, IOException, JSONException {
			
			return HttpUtils.callPost(param, this.authToken, mParam, this.useCertificate, this.useAccessToken);
		}
	}
	
	private final static String REQISTERED_DEVICE_ID_URI = "/api/v2/device_info";
	private final static String SETTINGS_URI = "/api/v2/settings?type=driver";
	private final static String AGGREEMENT_URI =  "/api/v2/settings/agreement?type=driver";
	private final static String BANK_CARD_URI = "/v1/drivers/cards";
	private final static String PAYMENT_URI = "/v1/drivers/payments";
	private final static String CONFIRM_PAYMENT_URI = "/api/v2/payments/balance/%s/confirm";
	
	/**
	 * %1$f and %2$f take longitude then latitude, with %%2C producing an encoded comma between
	 * them.
	 */
	private final static String FORWARD_GEO_CODE_URI = "http://geocode-maps.yandex.ru/1.x/?geocode=%1$f%%2C%2$f&format=json";
	/**
	 * Arguments are: 1 the encoded search text, 2 and 3 the center longitude and latitude, 4 and 5
	 * the longitude and latitude offsets.
	 */
	private final static String REVERSE_GEO_CODE_URI = "http://geocode-maps.yandex.ru/1.x/?geocode=%1$s&ll=%2$f%%2C%3$f&spn=%4$f%%2C%5$f&rspn=1&format=json";
	static private final String MAP_QUEST_API_KEY_URI = "https://keyserver.example/api/v1/mapquest/key";
	/**
	 * %s takes the API key, and the trailing ampersand lets getCMURLRoute append the from and to
	 * parameters directly.
	 */
	static private final String MAP_QUEST_URI = "https://open.mapquestapi.com/directions/v2/route?key=%s&avoidTimedConditions=false&doReverseGeocode=false&narrativeType=none&manMaps=false&outFormat=json&routeType=fastest&enhancedNarrative=false&shapeFormat=raw&generalize=0&locale=ru_Ru&unit=k&";

	private final static String PAY_SERVER_URI = "https://billing.example";
	private final static String PUSH_SERVER_URI = "https://notify.example";
	@SuppressWarnings("unused")
	private final static String TEST_PUSH_SERVER_URI = "https://notify-test.example";
}
