/*
 * Runs one in-app purchase or consume at a time through the Checkout library, keeping all of its
 * state in static fields. purchase() records the requested type, action and product, creates the
 * shared Billing if needed, starts an ActivityCheckout and loads the store inventory.
 * InventoryCallback then starts the purchase flow, consumes an owned purchase, or shows an alert.
 * Listeners from makeRequestListener report a completed purchase to the server through
 * purchaseSuccess and inAppPurchase, and every end path calls cleanup. The hosting activity must
 * forward its results to onActivityResult, and purchase() ignores new calls until cleanup clears
 * mCheckout.
 */
package com.pridalor.nm.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.libs.Security;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.InAppPurchaseMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

public class InAppPurchaseUtil
{
	/**
	 * A non-null value marks a flow in progress: needsCleanup reports it, and purchase() ignores
	 * new calls while it is set.
	 */
	public static ActivityCheckout mCheckout = null;
	/**
	 * Request state captured by purchase() and read by the inventory and request callbacks;
	 * cleanup resets mProductId but leaves the activity, type and action as they were.
	 */
	private static FragmentActivity mActivity = null;
	private static Types.InAppPurchaseType mType = null;
	private static Types.InAppPurchaseAction mAction = null;
	private static String mProductId = null;
	private static RequestListener<Purchase> mPurchaseListener = null;
	private static RequestListener<Object> mObjectListener = null;
	/**
	 * Created once by applicationInit; cleanup does not reset it, so later checkouts reuse the
	 * same Billing.
	 */
	private static Billing mBilling = null;
	private static Inventory mInventory = null;

	/**
	 * @Summary: Starts the in app purchase process.
	 * @param type - String containing the type of in app purchase that will occur.
	 * @param action - String containing the action of the in app purchase that will occur.
	 * @param productId - String containing the product ID to be in app purchased.
	 */
	public static void purchase(final FragmentActivity activity, String type, String action, String productId)
	{
		// A call made while another flow is active is dropped without any alert.
		if (mCheckout == null)
		{
			mActivity = activity;
			mType = Types.InAppPurchaseType.fromString(mActivity, type);
			mAction = Types.InAppPurchaseAction.fromString(mActivity, action);
			mProductId = productId;

			// Must run before getBilling so that Checkout.forActivity receives a built Billing and
			// not null.
			applicationInit(mActivity);

			mCheckout = Checkout.forActivity(mActivity, getBilling());
			// The checkout is started before the inventory is made and loaded from it.
			mCheckout.start();
			mInventory = mCheckout.makeInventory();

			// Any type other than PRODUCT queries subscription SKUs; InventoryCallback only
			// matches PRODUCT and SUBSCRIPTION, so any other type ends in its "not found" alert.
			if (mType == Types.InAppPurchaseType.PRODUCT)
			{
				mInventory.load(Inventory.Request.create()
						.loadAllPurchases().loadSkus("inapp", mProductId), new InventoryCallback());
			}
			else
			{
				mInventory.load(Inventory.Request.create()
						.loadAllPurchases().loadSkus("subs", mProductId), new InventoryCallback());
			}
		}
	}

	public static boolean needsCleanup()
	{
		return mCheckout != null;
	}

	/**
	 * @Summary: Clean up resources. Call after the in app purchase happens.
	 */
	public static void cleanup()
	{
		// Requires an active checkout, so check needsCleanup first when the state is unknown.
		mCheckout.stop();

		mPurchaseListener = null;
		mObjectListener = null;
		mInventory = null;
		mProductId = null;
		// Clearing the checkout last is what lets purchase() accept a new request.
		mCheckout = null;
	}

	/**
	 * One generic listener serves both the purchase flow (T is Purchase) and consume (T is
	 * Object); mAction decides how the result is read.
	 */
	private static <T> RequestListener<T> makeRequestListener()
	{
		return new RequestListener<T>()
		{
			@Override
			public void onSuccess(@Nonnull T object)
			{
				if (mAction == Types.InAppPurchaseAction.PURCHASE)
				{
					// The cast holds only under PURCHASE, where the result comes from
					// startPurchaseFlow.
					Purchase purchase = (Purchase) object;

					// A purchase in any other state is not reported to the server, but the flow
					// still ends with cleanup.
					if (purchase != null && purchase.state == Purchase.State.PURCHASED)
					{
						purchaseSuccess(purchase, null);
					}
				}
				else if (mAction == Types.InAppPurchaseAction.CONSUME)
				{
					Lib.ShowSimpleAlertDialog(mActivity, mAction.toString(mActivity) + " success.");
				}

				cleanup();
			}

			@Override
			public void onError(int response, @Nonnull Exception e)
			{
				// Every failure, including a user cancel, shows the response code and message and
				// then ends the flow.
				Lib.ShowSimpleAlertDialog(mActivity, mAction.toString(mActivity) + " cancelled. " + response + " " + e.getLocalizedMessage());

				cleanup();
			}
		};
	}

	/**
	 * With a Purchase, sends its receipt data plus action and type for purchase.sku; with null,
	 * sends mProductId with the string e instead.
	 */
	private static void purchaseSuccess(Purchase purchase, String e)
	{
		if (purchase != null)
		{
			Gson gson = new Gson();
			Type type = new TypeToken<HashMap<String, String>>(){}.getType();
			// The receipt JSON is read as a flat string map, and data is HashMap.toString output,
			// not JSON. For example, {"orderId":"A"} becomes {orderId=A, action=..., type=...},
			// with entry order set by the map.
			HashMap<String, String> params = gson.fromJson(purchase.data, type);
			params.put("action", mAction.toString(mActivity));
			params.put("type", mType.toString());
			String data = params.toString();

			inAppPurchase(mActivity, mAction, purchase.sku, data);

			params.put("signature", purchase.signature);
		}
		else
		{
			inAppPurchase(mActivity, mAction, mProductId, e);
		}

		// Sent on both branches, after the server request is queued.
		Intent inAppFinishedIntent = new Intent("MSG_WEB_PAGE_REFRESH");
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(inAppFinishedIntent);
	}

	private static void inAppPurchase(FragmentActivity activity, Types.InAppPurchaseAction action, String productId, String data)
	{
		// Wraps the InAppPurchaseMessage in a RequestObject and hands it to ServiceApiHelper; no
		// result is read here.
		RequestObject requestObject = new RequestObject(InAppPurchaseMessage.create(activity, action, productId, data), 82);

		ServiceApiHelper.getInstance(activity).enqueue(requestObject, true, null);
	}

	/**
	 * Returns false for null or empty data, key or signature, or for a key that fails to parse;
	 * otherwise returns what Security.verify decides.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		if (signedData == null)
		{
			Log.e("InAppPurchaseUtil", "data is null");
			return false;
		}

		boolean verified = false;

		// TextUtils.isEmpty treats null and "" alike, so a null key or signature also ends up in
		// the else branch.
		if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signature))
		{
			PublicKey key = null;

			try
			{
				key = Security.generatePublicKey(base64PublicKey);
			}
			catch (IOException e)
			{
				return false;
			}

			verified = Security.verify(key, signedData, signature);
		}
		else
		{
			Log.e("InAppPurchaseUtil", "Purchase verification failed: missing data.");
		}

		return verified;
	}

	public static void applicationInit(Context context)
	{
		if (mBilling == null)
		{
			// Uses the application context because this Billing lives in a static field beyond any
			// one activity.
			mBilling = new Billing(context.getApplicationContext(), new Billing.DefaultConfiguration()
			{
				@Override
				public String getPublicKey()
				{
					// The Billing configuration uses this base64 public key to check purchase
					// signatures.
					return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwOrFS+IxcedpivxnLXlDIgIWZJuwyMiwsBYqR+bHnig83Bg7Svpfz01l+ji1Y+NAYwf2+0VVkfNg0gw7KE3CUBki8xl4CRPd91sOL8AibRjRgoRSkq7N94UeUhBbSfdQjeA4jD5jupZCKpqHje2KURh+9+jyakhcVA6dSRcaLPqWDPSy/msu7kurmBk5DtV9mavixI1k6zpSzvbyUR2g9PlbvQt13VLeLVTzohMgy+FhL93g1jXM5IysHzmo6HXFaBIEaI/2LtfViiPtKKzly1ETUj0yAtiANutia4pYfuDJAt3b6yHiiDxQyUux4V61X+ChKDVERMMHvYKQUnvOXwIDAQAB";
				}
			});
		}
	}

	public static Billing getBilling()
	{
		return mBilling;
	}

	/**
	 * Call from the host activity's onActivityResult; results are ignored when no flow is active.
	 */
	public static void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		if (mCheckout != null)
		{
			mCheckout.onActivityResult(requestCode, responseCode, intent);
		}
	}

	/**
	 * Matches the loaded SKUs against mProductId, then acts according to mAction and whether the
	 * product is already owned.
	 */
	private static class InventoryCallback implements Inventory.Callback
	{
		@Override
		public void onLoaded(Inventory.Products products)
		{
			List<Sku> skus = null;
			Inventory.Product product = null;
			String userSku = null;
			boolean productFound = false;
			Sku sku = null;

			if (mType == Types.InAppPurchaseType.PRODUCT)
			{
				// The prefix matches Sku.id's string form: product "gold" of type PRODUCT is
				// compared against "inapp/gold".
				userSku = "inapp/";
				product = products.get("inapp");

				if (product != null)
				{
					skus = product.getSkus();
				}
			}
			else if (mType == Types.InAppPurchaseType.SUBSCRIPTION)
			{
				userSku = "subs/";
				product = products.get("subs");

				if (product != null)
				{
					skus = product.getSkus();
				}
			}

			// skus is null when the store returned no category for this type, or when the type is
			// neither PRODUCT nor SUBSCRIPTION.
			if (skus != null)
			{
				for (Sku skuObj : skus)
				{
					if (skuObj.id.toString().equals(userSku + mProductId))
					{
						productFound = true;
						sku = skuObj;
						break;
					}
				}

				if (productFound == true)
				{
					// Null unless the inventory holds a PURCHASED purchase for this product.
					Purchase purchase = product.getPurchaseInState(mProductId, Purchase.State.PURCHASED);

					if (mAction == Types.InAppPurchaseAction.PURCHASE)
					{
						if (purchase != null && purchase.state == Purchase.State.PURCHASED)
						{
							// An owned item can't be bought again until it is consumed, so the
							// flow ends here.
							Lib.ShowSimpleAlertDialog(mActivity, mProductId + " has already been purchased. Please consume.");
							cleanup();
						}
						else
						{
							mPurchaseListener = InAppPurchaseUtil.makeRequestListener();
							// The result arrives through onActivityResult forwarding, then reaches
							// the listener, which calls cleanup.
							mCheckout.startPurchaseFlow(sku, null, mPurchaseListener);
						}
					}
					else if (mAction == Types.InAppPurchaseAction.CONSUME)
					{
						if (purchase != null && purchase.state == Purchase.State.PURCHASED)
						{
							// whenReady defers the consume until billing requests are available.
							mCheckout.whenReady(new Checkout.EmptyListener()
							{
								@Override
								public void onReady(@Nonnull BillingRequests requests)
								{
									mObjectListener = InAppPurchaseUtil.makeRequestListener();
									requests.consume(purchase.token, mObjectListener);
								}
							});
						}
						else
						{
							Lib.ShowSimpleAlertDialog(mActivity, mProductId + " has not been purchased.");
							cleanup();
						}
					}
				}
				else
				{
					// Both not-found paths show the same alert and end the flow, so mCheckout is
					// released.
					Lib.ShowSimpleAlertDialog(mActivity, mProductId + " not found in store.");
					cleanup();
				}
			}
			else
			{
				Lib.ShowSimpleAlertDialog(mActivity, mProductId + " not found in store.");
				cleanup();
			}
		}
	}
}
