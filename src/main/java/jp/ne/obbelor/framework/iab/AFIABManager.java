/*
 * Wraps the Play Store billing service (API version 3) in one shared instance and links it to a
 * backend server reached by HTTP POST. initiate stores the activity. setRequireData supplies the
 * user agent, extra post parameters and backend URLs. startService then binds the billing service.
 * Once the service is connected, the supported item types are recorded as bits in _env, and if
 * one-time items are supported, each owned purchase is sent to the settlement URL on a worker
 * thread and consumed when the backend confirms it. Purchases run in AFIABActivity, started by
 * launchPurchaseFlow, and terminate unbinds the service and marks the instance disposed.
 */
package jp.ne.obbelor.framework.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import jp.ne.obbelor.framework.helper.AFUtil;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class AFIABManager
{
	public interface OnCreateDevPayloadResultListener
	{
		void onCreateDevPayloadResult(String devPayload);
	}

	/**
	 * Codes compared with the billing service's RESPONSE_CODE; -1 is also what
	 * getResponseCodeFromBundle yields when no usable code is present.
	 */
	public static final int RESPONSE_RESULT_BAD					= -1;
	public static final int RESPONSE_RESULT_OK					= 0;
	public static final int RESPONSE_RESULT_ITEM_ALREADY_OWNED	= 7;

	/**
	 * Bits OR-ed into _env. ENV_SETUP_DONE is set only after both support checks finish, so
	 * callers of getEnv can tell "not ready" from "unsupported"; in-app support without
	 * subscriptions gives 1 | 2 = 3.
	 */
	public static final byte ENV_SETUP_DONE			= 1;
	public static final byte ENV_SUPPORT_INAPP		= 1 << 1;
	public static final byte ENV_SUPPORT_SUBS		= 1 << 2;

	/**
	 * Created eagerly; the static methods read and write this instance's fields directly.
	 */
	private static AFIABManager _singleton = new AFIABManager();

	private boolean _disposed;
	private byte _env;//ビットフラグ
	private Activity _activity;
	private String _userAgent;//ブラウザー識別子
	private String _postParam;//複雑なポスト文字列
	private String _settUrl;//コンシューマブル問い合わせAPI
	private String _subsUrl;//サブスク問い合わせAPI
	private String _payloadUrl;//デベロッパーペイロード取得API
	private ServiceConnection _serviceConn;
	private IInAppBillingService _service;

	public boolean isDisposed()
	{
		return _disposed;
	}

	public byte getEnv()
	{
		return _env;
	}

	private AFIABManager()
	{

	}

	public static AFIABManager getSingleton()
	{
		return _singleton;
	}

	/**
	 * Must run before startService and launchPurchaseFlow, which dereference _activity. It also
	 * blanks _userAgent and _postParam, so setRequireData has to come after it.
	 */
	public void initiate(Activity ac)
	{
		_activity = ac;
		_userAgent = "";
		_disposed = false;
		_postParam = "";
	}

	/**
	 * Unbinding needs the activity, so it happens before _activity is cleared. Because _disposed
	 * becomes true, startService does nothing until initiate runs again.
	 */
	public void terminate()
	{
		if (_serviceConn != null && _activity != null)
		{
			_activity.unbindService(_serviceConn);
		}

		_env = 0;
		_disposed = true;
		_activity = null;
		_serviceConn = null;
		_service = null;
	}

	/**
	 * The service may send the code as Integer or Long; a missing key or any other type gives -1.
	 * A null bundle throws NullPointerException.
	 */
	public int getResponseCodeFromBundle(Bundle b)
	{
		int i = -1;
		Object resp = b.get("RESPONSE_CODE");
		if (resp instanceof Integer)
		{
			i = ((Integer) resp).intValue();
		}
		else
			if (resp instanceof Long)
			{
				i = (int) ((Long) resp).longValue();
			}
		return i;
	}

	public int getResponseCodeFromIntent(Intent i)
	{
		Bundle b = i.getExtras();
		return getResponseCodeFromBundle(b);
	}

	/**
	 * Returns null if the remote call throws; the bundle otherwise carries the service's own
	 * response code.
	 */
	public Bundle getBuyIntent(String productId, String type, String devPayload)
	{
		Bundle result = null;
		try
		{
			result = _service.getBuyIntent(3, _activity.getPackageName(), productId, type, devPayload);
		}
		catch (RemoteException e)
		{
		}
		return result;
	}

	/**
	 * Remote failures are swallowed, so the caller cannot tell whether the purchase was consumed.
	 * After terminate the service is gone; the NullPointerException is swallowed the same way, so
	 * the settlement thread goes on.
	 */
	public void consumePurchase(String purchaseToken)
	{
		try
		{
			_service.consumePurchase(3, _activity.getPackageName(), purchaseToken);
		}
		catch (RemoteException e)
		{
		}
		catch (NullPointerException e)
		{
		}
	}

	/**
	 * Pages through owned purchases, passing each page's continuation token to the next call until
	 * none comes back. A non-OK code or a missing list stops paging but keeps what was collected;
	 * a service that is not bound yet ends the same way through the NullPointerException catch.
	 */
	public ArrayList<AFIABPurchase> getPurchases(String type)
	{
		String continueToken = null;
		ArrayList<AFIABPurchase> result = new ArrayList<AFIABPurchase>();

		do
		{
			Bundle pBundle = null;
			try
			{
				pBundle = _service.getPurchases(3, _activity.getPackageName(), type, continueToken);
			}
			catch (RemoteException e)
			{
				return result;
			}
			catch (NullPointerException e)
			{
				return result;
			}

			int responseCode = getResponseCodeFromBundle(pBundle);
			if (responseCode != RESPONSE_RESULT_OK || !pBundle.containsKey("INAPP_PURCHASE_ITEM_LIST") || !pBundle.containsKey("INAPP_PURCHASE_DATA_LIST")
					|| !pBundle.containsKey("INAPP_DATA_SIGNATURE_LIST"))
				break;

			ArrayList<String> purchaseDataList = pBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = pBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The signature list is read by the same index, so both lists are expected to have
			// equal length.
			int count = purchaseDataList.size();

			for (int i = 0; i < count; ++i)
			{
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);

				try
				{
					AFIABPurchase p = new AFIABPurchase(purchaseData, signature);
					// Records without a purchase token are dropped, since consumePurchase needs
					// one; unparsable JSON is skipped as well.
					if (!TextUtils.isEmpty(p.getPurchaseToken()))
					{
						result.add(p);
					}
				}
				catch (JSONException e)
				{
					continue;
				}
			}

			continueToken = pBundle.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(continueToken));

		return result;
	}

	/**
	 * Returns 1 or 0 for the handler's true or false result, -1 on an encoding failure, -2 on a
	 * protocol error and -3 on an I/O error.
	 */
	public int connectToBackend(final String postUrl, String postdata, ResponseHandler<Boolean> responseHandler)
	{
		DefaultHttpClient client = new DefaultHttpClient();
		int result = -1;

		try
		{
			String data = postdata;
			// _postParam is stored URL-encoded and is decoded before being appended. For example,
			// postdata "purchase=x" and _postParam "a%3D1" become "purchase=x&a=1", which is then
			// given to AFUtil.parseUrlQuery.
			if (!TextUtils.isEmpty(_postParam))
			{
				if (TextUtils.isEmpty(postdata))
				{
					data = URLDecoder.decode(_postParam, "UTF-8");
				}
				else
				{
					data = postdata + "&" + URLDecoder.decode(_postParam, "UTF-8");
				}
			}
			HttpPost post = new HttpPost(postUrl);
			post.addHeader("User-Agent", _userAgent);

			List<NameValuePair> params = AFUtil.parseUrlQuery(data);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			result = client.execute(post, responseHandler) ? 1 : 0;
		}
		catch (UnsupportedEncodingException e)
		{
			return result;
		}
		catch (ClientProtocolException e)
		{
			return -2;
		}
		catch (IOException e)
		{
			return -3;
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Runs on its own thread because it makes network calls. A purchase is consumed only when the
	 * backend body starts with YES, so unconfirmed purchases stay owned and show up again in the
	 * next getPurchases.
	 */
	private void consumeToPoint()
	{
		Runnable consumeRun = new Runnable()
		{
			@Override
			public void run()
			{
				ArrayList<AFIABPurchase> purchases = AFIABManager.this.getPurchases("inapp");
				for (final AFIABPurchase purchase : purchases)
				{
					StringBuilder postdata = new StringBuilder();
					postdata.append("purchase=").append(purchase.getOriginalJson());
					postdata.append("&signature=").append(purchase.getSignature());

					ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>()
					{
						@Override
						public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException
						{
							String res = EntityUtils.toString(response.getEntity(), "UTF-8");
							if (res.startsWith("YES"))
							{
								AFIABManager.this.consumePurchase(purchase.getPurchaseToken());
							}
							// Returns true whether or not the backend said YES, so a result of 1
							// from connectToBackend only means a response was read.
							return true;
						}
					};
					AFIABManager.this.connectToBackend(_settUrl, postdata.toString(), responseHandler);
				}
			}
		};

		new Thread(consumeRun).start();
	}

	/**
	 * Posts the decoded _postParam fields plus product_id to _payloadUrl and hands the response
	 * body to the listener on the UI thread. On failure the listener gets an error text with <br
	 * /> separators instead of a payload.
	 */
	public void createDevPayload(final String productId, final OnCreateDevPayloadResultListener listener)
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				String result = null;
				String postData = _postParam;
				try
				{
					// If decoding fails, the still-encoded string is parsed instead.
					postData = URLDecoder.decode(_postParam, "UTF-8");
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}
				List<NameValuePair> requestDataList = AFUtil.parseUrlQuery(postData);
				requestDataList.add(new BasicNameValuePair("product_id", productId));

				ResponseHandler<String> responseHandler = new ResponseHandler<String>()
				{
					@Override
					public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException
					{
						return EntityUtils.toString(response.getEntity(), "UTF-8");
					}
				};

				DefaultHttpClient client = new DefaultHttpClient();

				try
				{
					HttpPost post = new HttpPost(_payloadUrl);
					post.addHeader("User-Agent", _userAgent);
					post.setEntity(new UrlEncodedFormEntity(requestDataList, "UTF-8"));
					result = client.execute(post, responseHandler);
				}
				catch (UnsupportedEncodingException e)
				{
					result = "[CreateDevPayload]<br />UnsupportedEncodingException<br />" + e.getMessage();
				}
				catch (ClientProtocolException e)
				{
					result = "[CreateDevPayload]<br />ClientProtocolException<br />" + e.getMessage();
				}
				catch (IOException e)
				{
					result = "[CreateDevPayload]<br />IOException<br />" + e.getMessage();
				}

				client.getConnectionManager().shutdown();
				return result;
			}

			@Override
			protected void onPostExecute(String result)
			{
				listener.onCreateDevPayloadResult(result);
			}
		}.execute();
	}

	/**
	 * Static, but it writes the singleton's fields. Call it after initiate, which overwrites the
	 * user agent and post parameters.
	 */
	public static void setRequireData
	(
			String userAgent
			, String postParam
			, String settUrl
			, String subsUrl
			, String payloadUrl
	)
	{
		_singleton._userAgent  = userAgent;
		_singleton._postParam  = postParam;
		_singleton._settUrl    = settUrl;
		_singleton._subsUrl    = subsUrl;
		_singleton._payloadUrl = payloadUrl;
	}

	public static void startService()
	{
		// Skips binding once disposed or after setup has completed.
		if (_singleton._disposed || (_singleton._env & ENV_SETUP_DONE) != 0)
		{
			return;
		}

		_singleton._serviceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				_singleton._service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// A connection can arrive after terminate; it is ignored then.
				if (_singleton._disposed)
				{
					return;
				}

				_singleton._service = IInAppBillingService.Stub.asInterface(service);
				try
				{
					String packageName = _singleton._activity.getPackageName();

					int response = _singleton._service.isBillingSupported(3, packageName, "inapp");
					// 0 is RESPONSE_RESULT_OK.
					if (response == 0)
					{
						_singleton._env |= ENV_SUPPORT_INAPP;
						_singleton.consumeToPoint();
					}

					response = _singleton._service.isBillingSupported(3, packageName, "subs");
					if (response == 0)
					{
						_singleton._env |= ENV_SUPPORT_SUBS;
					}

					// Reached only if neither support check threw RemoteException.
					_singleton._env |= ENV_SETUP_DONE;
				}
				catch (RemoteException e)
				{
				}
			}
		};

		// Binding is limited to the Play Store package. If no service resolves, nothing is bound
		// and _env stays 0.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> intentServices = _singleton._activity.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (!intentServices.isEmpty())
		{
			_singleton._activity.bindService(serviceIntent, _singleton._serviceConn, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Passes the product, its type and the matching confirmation URL to AFIABActivity. A scheme
	 * other than inapp or subs starts nothing and only logs in debug mode.
	 */
	public static void launchPurchaseFlow(String productId, String scheme)
	{
		Intent intent = new Intent(_singleton._activity, AFIABActivity.class);
		intent.putExtra("productId", productId);
		intent.putExtra("type", scheme);
		if ("inapp".equals(scheme))
		{
			intent.putExtra("confUrl", _singleton._settUrl);
		}
		else
			if ("subs".equals(scheme))
			{
				intent.putExtra("confUrl", _singleton._subsUrl);
			}
			else
			{
				if (AFUtil.getDebugMode())
				{
					AFUtil.logError("launchPurchaseFlow, " + productId + ", " + scheme);
				}
				return;
			}

		_singleton._activity.startActivity(intent);
	}
}
