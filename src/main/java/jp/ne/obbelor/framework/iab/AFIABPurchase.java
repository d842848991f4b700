/*
 * Parses one purchase record from the billing service, keeping the raw JSON and signature for
 * backend checks along with the product id and token.
 */
package jp.ne.obbelor.framework.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class AFIABPurchase
{
	private final String _originalJson;
	private final String _signature;
	private final String _productId;
	private final String _purchaseToken;

	public String getOriginalJson()
	{
		return _originalJson;
	}

	public String getSignature()
	{
		return _signature;
	}

	public String getProductId()
	{
		return _productId;
	}

	public String getPurchaseToken()
	{
		return _purchaseToken;
	}

	public AFIABPurchase(String purchase, String signature) throws JSONException
	{
		_originalJson = purchase;
		_signature = signature;
		// Invalid JSON throws. optString yields an empty string for missing keys, which
		// getPurchases filters out.
		JSONObject json = new JSONObject(purchase);
		_productId = json.optString("productId");
		_purchaseToken = json.optString("purchaseToken");
	}
}
