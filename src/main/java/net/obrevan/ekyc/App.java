/*
 * Static helpers for the client's server calls and shared UI chores. Every request goes through
 * one lazily built Retrofit instance from getRetrofit, with URLs formed from
 * EKYC_Application.baseUrl. The token calls also send EKYC_Application.authorization as the
 * Authorization header. In the verification path, verifyToken's reply feeds sendCallbackResult,
 * which posts the outcome and then launches the target named in App.setTokenResult's callback URL;
 * failures along that path end in showErrorDialog. Other helpers report client details, abort a
 * token, build an intro-token call, switch the app locale and read a device IP address.
 */
package net.obrevan.ekyc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.obrevan.ekyc.ResponseUtils.ResultClass;
import net.obrevan.ekyc.ResponseUtils.ResultOfSetToken;

import app.ekyc.DrawableRes;
import app.ekyc.StringRes;

import codec.StringCodec;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class App extends AppCompatActivity {

	/**
	 * Read only when getRetrofit first builds the client; changing it afterwards does not change
	 * the logging level already set on the interceptor.
	 */
	public static boolean debugLogging = false;
	/**
	 * Each changeLocale call resets this to false and sets it true only when that call updates the
	 * configuration.
	 */
	public static boolean localeChanged = false;

	/**
	 * Must hold a result with a callback URL before sendCallbackResult gets a success reply,
	 * because that URL picks the screen launched next.
	 */
	public static ResultOfSetToken setTokenResult = null;
	private static Retrofit retrofit = null;

	private static OkHttpClient httpClient = null;

	public interface ApiService {
		@POST
		Call<ResponseBody> getClientInfo(@Url String baseUrl, @Body RequestBody body);

		@GET
		Call<ResponseBody> getWithAuth(@Url String baseUrl, @Header("Authorization") String authHeader);

		@POST
		Call<ResponseBody> postWithAuthA(@Url String baseUrl, @Header("Authorization") String authHeader, @Body RequestBody body);

		@POST
		Call<ResponseBody> postWithAuthB(@Url String baseUrl, @Header("Authorization") String authHeader, @Body RequestBody body);

		@POST
		Call<ResponseBody> postWithAuthC(@Url String baseUrl, @Header("Authorization") String authHeader, @Body RequestBody body);

		@POST
		Call<ResponseBody> postWithAuthD(@Url String baseUrl, @Header("Authorization") String authHeader, @Body RequestBody body);

		@POST
		Call<ResponseBody> postWithAuthE(@Url String baseUrl, @Header("Authorization") String authHeader, @Body RequestBody body);

		@POST
		Call<ResponseBody> abortToken(@Url String baseUrl, @Header("Authorization") String authHeader, @Body RequestBody body);

		@POST
		Call<ResponseBody> generateIntroToken(@Url String baseUrl, @Body RequestBody body);

		@POST
		Call<ResponseBody> generateCallbackInfo(@Url String baseUrl, @Header("Authorization") String authHeader, @Body RequestBody body);

		@POST
		Call<ResponseBody> verifyToken(@Url String baseUrl, @Header("Authorization") String authHeader, @Body RequestBody body);

		@POST
		Call<ResponseBody> setToken(@Url String baseUrl, @Header("Authorization") String authHeader, @Body RequestBody body);

		@POST
		Call<ResponseBody> getTokenProviderProperties(@Url String baseUrl, @Header("Authorization") String authHeader, @Body RequestBody body);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public static void showError(String string2, Activity activity) {
		showErrorDialog(string2, activity, true);
	}

	public static void showResourceError(int stringId, Activity triggerActivity) {
		showErrorDialog(triggerActivity.getResources().getString(stringId), triggerActivity, true);
	}

	public static void showErrorResource(int stringId, Activity triggerActivity, boolean isEnd) {
		showErrorDialog(triggerActivity.getResources().getString(stringId), triggerActivity, isEnd);
	}

	/**
	 * Shows the dialog only when isActivityRunning finds no task whose base activity matches this
	 * activity's package and local class name. With isEnd true, the one button finishes the
	 * activity; with isEnd false, it is labelled retry and only dismisses the dialog. Any
	 * exception while building or showing the dialog is swallowed.
	 */
	public static void showErrorDialog(String message, final Activity triggerActivity, boolean isEnd) {
		try {
			if (isActivityRunning(triggerActivity, triggerActivity.getPackageName(), triggerActivity.getLocalClassName())) {
				return;
			}
			if (isEnd) {
				new AlertDialog.Builder(triggerActivity)
					.setMessage(message)
					.setTitle(StringRes.error)
					.setIcon(DrawableRes.warning)
					.setPositiveButton(StringRes.undrestand, (dialog, which) -> finishActivity(triggerActivity, dialog, which))
					.show();
			} else {
				new AlertDialog.Builder(triggerActivity)
					.setMessage(message)
					.setIcon(DrawableRes.warning)
					.setTitle(StringRes.error)
					.setPositiveButton(StringRes.retry, null)
					.show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the request but does not send it, so the caller must enqueue or execute the returned
	 * call. No Authorization header is sent, and a failure while filling the JSON is ignored.
	 */
	public static Call requestIntroToken(String iss, String scope) {
		ApiService apiService = getRetrofit().create(ApiService.class);

		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("dualAuthCode", generateDualAuthCode());
			jsonBody.put("iss", iss);
			jsonBody.put("scope", scope);
		} catch (Exception e) {
			// nothing
		}
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());

		return apiService.generateIntroToken(EKYC_Application.baseUrl + "/api/Authorization/GenerateIntroToken", body);
	}

	/**
	 * Dialog listener that ignores the dialog and button index and only finishes the activity.
	 */
	private static void finishActivity(Activity activity, DialogInterface dialog, int which) {
		activity.finish();
	}

	/**
	 * Fresh on every call: the fixed seed bytes pass through Base64, then StringCodec.
	 */
	public static String generateDualAuthCode() {
		String stg = Base64.encodeToString("V0JTsu8O4kXZkP68th2oJJAQsN9xUS7X".getBytes(), Base64.NO_WRAP);
		StringCodec converter = new StringCodec(stg);
		return converter.encode();

	}

	/**
	 * Returns true if any task ActivityManager reports has a base activity with exactly this
	 * package and class name. Returns false when none match or the service is unavailable.
	 */
	public static boolean isActivityRunning(Context context, String packageName, String activityClassName) {
		boolean isActivityFound = false;

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		if (activityManager != null) {
			List<ActivityManager.RunningTaskInfo> allTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
			for (ActivityManager.RunningTaskInfo task : allTasks) {
				if (task.baseActivity != null) {
					if (task.baseActivity.getPackageName().equals(packageName) && task.baseActivity.getClassName().equals(activityClassName)) {
						isActivityFound = true;
					}
				}
			}
		}
		return isActivityFound;
	}

	/**
	 * Returns false and leaves resources alone when the current locale string already contains the
	 * requested code. For example, current "en_US" with code "en" gives "en_US".contains("en"), so
	 * nothing changes. Otherwise it writes the new locale into the activity's resource
	 * configuration and returns true.
	 */
	public static boolean changeLocale(Activity activity, String localeCode) {
		boolean isChange = true;
		Resources res = activity.getResources();
		// Change locale settings in the app.
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();


		Locale currentLocale = getLocale(conf);
		Locale locale = new Locale(localeCode);
		App.localeChanged = false;
		if (currentLocale.toString().contains(locale.toString())) {
			isChange = false;
		} else {
			App.localeChanged = true;
			conf.setLocale(locale);
			res.updateConfiguration(conf, dm);
		}

		return isChange;
	}

	/**
	 * On API 24 and up the primary locale is the first entry of the locale list; older versions
	 * read the single locale field.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.N)
	private static Locale getLocale(Configuration conf) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return conf.getLocales().get(0);
		} else {
			return conf.locale;
		}
	}

	/**
	 * Reports client details for a token without waiting on the outcome; the reply and any failure
	 * are ignored. Exceptions while filling the body are swallowed, so a failed package lookup
	 * drops the browser and OS fields but the request is still sent.
	 */
	public static void sendClientInfo(String tokenValue, Context context) {
		ApiService apiService = getRetrofit().create(ApiService.class);
		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("tokenValue", tokenValue);
			jsonBody.put("clientIP", getIpAddress(true));

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;
			// For a versionName of "1.2" this sends "SDK v1.2".
			jsonBody.put("clientBrowser", "SDK v" + version);
			jsonBody.put("clientOS", "Android");
		} catch (Exception e) {
			// nothing
		}
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());
		Call<ResponseBody> call = apiService.getClientInfo(EKYC_Application.baseUrl + "/api/Inquiry/GetClientInfo", body);

		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
			}
		});
	}

	/**
	 * First step of the verification path: posts EKYC_Application.token with the shared
	 * authorization header. A parseable reply passes its code and message to sendCallbackResult. A
	 * missing body, bad JSON or any exception in that hand-off shows the receive-data error, and a
	 * transport failure shows the network error; both dialogs finish the activity when
	 * acknowledged.
	 */
	public static void verifyToken(final Activity activity) {
		ApiService apiService = getRetrofit().create(ApiService.class);

		String stringValue = "{\"tokenValue\":\"" + EKYC_Application.token + "\"}";

		RequestBody body = RequestBody.create(MediaType.parse("application/json"), stringValue);

		apiService.verifyToken(EKYC_Application.baseUrl + "/api/Inquiry/VerifyToken", EKYC_Application.authorization, body)
			.enqueue(
				new Callback<ResponseBody>() {

					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
						try {
							// Retrofit gives a null body for non-2xx replies, so an error status
							// ends in the catch below.
							String responseString = response.body().string();
							ResultClass result = new Gson().fromJson(responseString, ResultClass.class);
							sendCallbackResult(result.getRespnseCode(), result.getRespnseMessage(), activity);
						} catch (Exception e) {
							e.printStackTrace();
							String str = "createResultAndsend/";
							str += "call.toString = " + call.toString() + "\n\n";
							str += "Throwable = " + e.getMessage() + "\n\n";
							str += "Throwable.getStackTrace = " + e.getStackTrace().toString() + "\n\n";
							str += "Throwable.getLocalizedMessage = " + e.getLocalizedMessage() + "\n\n";
							App.showResourceError(StringRes.error_in_recive_data, activity);
						}
					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						String str = "createResultAndsend/";
						str += "/call.toString = " + call.toString() + "\n\n";
						str += "Throwable = " + t.getMessage() + "\n\n";
						str += "Throwable.getStackTrace = " + t.getStackTrace().toString() + "\n\n";
						str += "Throwable.getLocalizedMessage = " + t.getLocalizedMessage() + "\n\n";
						App.showResourceError(StringRes.networkError, activity);
					}
				});
	}

	/**
	 * Posts the verification outcome, then moves on to the caller's target. The ResultCode sent
	 * inverts the flag: responseCode 0 becomes 1, and any other code, e.g. 5, becomes 0. If the
	 * server answers with code 0, the target comes from App.setTokenResult's callback URL, and
	 * this activity finishes before the new one starts. A non-zero code shows the server's
	 * exception text instead.
	 */
	private static void sendCallbackResult(int responseCode, String responseMessage, final Activity lastActivity) {
		int resultCode = (responseCode == 0) ? 1 : 0;

		ApiService apiService = getRetrofit().create(ApiService.class);
		String stringValue = "{" +
			"\"Token\":\"" + EKYC_Application.token + "\"," +
			"\"ResultCode\": " + resultCode + "," +
			"\"ResultMessage\":" + JSONObject.quote(responseMessage) + "}";

		RequestBody body = RequestBody.create(MediaType.parse("application/json"), stringValue);

		apiService.generateCallbackInfo(EKYC_Application.baseUrl + "/api/Inquiry/GenerateCallbackInfo", EKYC_Application.authorization, body)
			.enqueue(new Callback<ResponseBody>() {

				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					try {
						String responseString = response.body().string();
						ResultClass result = new Gson().fromJson(responseString, ResultClass.class);
						if (result.getRespnseCode() == 0) {
							try {
								// The action is the text between ";action=" and the next
								// ";category=", e.g. "x;action=a.b.Target;category=c" gives
								// "a.b.Target". A URL without the action marker makes index [1]
								// throw, and the generic catch below shows that message.
								String action = App.setTokenResult.getCallbackURL().split(";action=")[1].split(";category=")[0];
								// When the action names a class that can be loaded, an explicit
								// intent opens it.
								Class<?> cls = Class.forName(action);
								Intent mainIntent = new Intent(lastActivity, cls);
								mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
								mainIntent.addCategory(Intent.CATEGORY_BROWSABLE);
								// Gson reads the untyped result as a LinkedTreeMap, so fields are
								// looked up by key. A missing key makes toString throw, and the
								// generic catch shows the message.
								mainIntent.putExtra("token", ((LinkedTreeMap) result.getResult()).get("TokenValue").toString());
								mainIntent.putExtra("tokenSignature", ((LinkedTreeMap) result.getResult()).get("TokenSignature").toString());
								lastActivity.finish();
								lastActivity.startActivity(mainIntent);
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
								String action = App.setTokenResult.getCallbackURL().split(";action=")[1].split(";category=")[0];
								Intent intent = new Intent(action);
								intent.setPackage(lastActivity.getPackageName());
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								intent.putExtra("token", EKYC_Application.token);
								intent.putExtra("tokenSignature", ((LinkedTreeMap) result.getResult()).get("TokenSignature").toString());
								lastActivity.finish();
								lastActivity.startActivity(intent);
							} catch (Exception e) {
								App.showError(e.getMessage(), lastActivity);
							}

						} else {
							App.showError(result.getException().toString(), lastActivity);
						}
					} catch (Exception e) {
						e.printStackTrace();
						String str = "video/";
						str += "signResultTosend/";
						str += "call.toString = " + call.toString() + "\n\n";
						str += "Throwable = " + e.getMessage() + "\n\n";
						str += "Throwable.getStackTrace = " + e.getStackTrace().toString() + "\n\n";
						str += "Throwable.getLocalizedMessage = " + e.getLocalizedMessage() + "\n\n";
						App.showResourceError(StringRes.error_in_recive_data, lastActivity);
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					String str = "video/";
					str += "signResultTosend//";
					str += "call.toString = " + call.toString() + "\n\n";
					str += "Throwable = " + t.getMessage() + "\n\n";
					str += "Throwable.getStackTrace = " + t.getStackTrace().toString() + "\n\n";
					str += "Throwable.getLocalizedMessage = " + t.getLocalizedMessage() + "\n\n";
					App.showResourceError(StringRes.networkError, lastActivity);
				}
			});
	}

	/**
	 * Returns the first non-loopback address of the requested family across all interfaces, or
	 * null when none exists or enumeration throws. An address counts as IPv4 when its text has no
	 * colon. For IPv6 the zone part is cut, e.g. "fe80::1%wlan0" becomes "fe80::1".
	 */
	public static String getIpAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						boolean isIPv4 = (sAddr.indexOf(':') < 0);

						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
								return delim < 0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Asks the server to abort the given token, then finishes the activity whether the call
	 * succeeded, failed or returned an error status.
	 */
	public static void abortToken(String str2, final Activity activity) {
		ApiService apiService = getRetrofit().create(ApiService.class);

		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("tokenValue", str2);
		} catch (Exception e) {
			// nothing
		}
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());
		Call<ResponseBody> call = apiService.abortToken(EKYC_Application.baseUrl + "/api/Inquiry/AbortToken", EKYC_Application.authorization, body);

		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				activity.finish();
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				activity.finish();
			}
		});
	}

	public static Retrofit getRetrofit() {
		if (retrofit == null) {
			HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
			if (App.debugLogging)
				interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

			OkHttpClient.Builder b = new OkHttpClient.Builder()
				.connectTimeout(100, TimeUnit.SECONDS)
				.writeTimeout(100, TimeUnit.SECONDS)
				.readTimeout(100, TimeUnit.SECONDS)
				.addInterceptor(interceptor);
			httpClient = b.build();

			retrofit = new Retrofit.Builder()
				.baseUrl("http://127.0.0.1:1000/")
				.client(httpClient)
				.build();
		}
		return retrofit;
	}
}
