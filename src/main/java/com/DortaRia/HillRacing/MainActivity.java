/*
 * Connects a Unity game to the Play Store in-app billing service. onCreate binds the service, and
 * Unity calls init, getProducts and purchase, which check that mService is connected and then
 * start an AsyncTask for the remote call. Each task's doInBackground packs either the service
 * reply or an error text into a BundleAndString, and onPostExecute turns it into UnitySendMessage
 * calls to the "Shared" object. A purchase launches a buy intent whose result comes back through
 * onActivityResult, and bought or already owned items are consumed before Unity is told. If init
 * runs before the connection exists, a flag defers the purchase query to onServiceConnected.
 */
package com.DortaRia.HillRacing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity
{
	/**
	 * Set in onServiceConnected and cleared on disconnect; the public entry points test it for
	 * null before starting a task, but each task reads it again on its worker thread.
	 */
	IInAppBillingService mService;
	/**
	 * Static handle to the live activity, set in onCreate and cleared in onDestroy only if it
	 * still refers to this instance, so a newer activity's value is kept.
	 */
	public static Context mContext;
	/**
	 * Set by init while the binder has not arrived, so that onServiceConnected runs getPurchases.
	 */
	boolean getPurchasesOnConnect = false;

	@Override protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mContext = this;
		
		// The connection is delivered asynchronously, so mService stays null until
		// onServiceConnected runs.
		bindService (new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override protected void onDestroy ()
	{
		super.onDestroy ();
		
		unbindService(mServiceConn);
		if (mContext == this)
			mContext = null;
	}

    ServiceConnection mServiceConn = new ServiceConnection() {
  	   @Override
  	   public void onServiceDisconnected(ComponentName name) {
  	       mService = null;
  	   }

  	   @Override
  	   public void onServiceConnected(ComponentName name, 
  	      IBinder service) {
  	       // Wraps the binder in the AIDL proxy that every remote call below goes through.
  	       mService = IInAppBillingService.Stub.asInterface(service);
  	       
  	       if (getPurchasesOnConnect)
  	    	   getPurchases ();
  	   }
  	};
  	
  	// 1888 is the request code used when launching the buy intent
  	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {    
  	   if (requestCode == 1888) {           
  	      if (resultCode == RESULT_OK) {
  	          // A missing extra defaults to 1, so it counts as a failure rather than a success.
  	          int responseCode = data.getIntExtra("RESPONSE_CODE", 1);
  			  if (responseCode == 0) {
  				  // success
  	            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
  				
  	            try {
  	            	JSONObject jo = new JSONObject (purchaseData);
  					String key = jo.getString("productId");
  					String token = jo.getString("purchaseToken");
  					
  					try {
  						// Consuming right away lets the same coin pack be bought again; Unity
  						// hears PurchaseSuccess only when consumption returns 0, and a
  						// RemoteException sends no message at all.
  						int cp = mService.consumePurchase (3, getPackageName(), token);
  		            	if (cp == 0)
  		            		UnityPlayer.UnitySendMessage ("Shared", "PurchaseSuccess", key);
  					} catch (RemoteException e) {
  					}
  	            } catch (JSONException e) {
  	            	UnityPlayer.UnitySendMessage ("Shared", "PurchaseFailed", e.getMessage ());
  				}
  				
  			  } else {
  	            UnityPlayer.UnitySendMessage ("Shared", "PurchaseFailed", "Non-zero RESPONSE_CODE");
  			  }
  	      } else {
            // Any result other than RESULT_OK, such as the user backing out, is reported as a
            // cancellation.
            UnityPlayer.UnitySendMessage ("Shared", "PurchaseWasCancelled", "");
  	      }
  	   }
  	}
  	
    /**
     * Results arrive later: one SetCoinPrice per product, then CoinPricesLoaded with an empty
     * string on success or with error text.
     */
    public void getProducts () {
    	if (mService == null)
    		UnityPlayer.UnitySendMessage ("Shared", "CoinPricesLoaded", "Not connected, please check Internet connection and try again.");
    	else
    		new GetProductsTask ().execute ();
    }
    
    public void purchase (String key) {
    	if (mService == null)
    		UnityPlayer.UnitySendMessage ("Shared", "PurchaseFailed", "Not connected, please check Internet connection and try again.");
    	else
    		new PurchaseTask ().execute (key);
    }
    
    /**
     * May be called before binding completes; owned purchases are then queried once the service
     * connects.
     */
    public void init () {
    	if (mService == null)
    		getPurchasesOnConnect = true;
    	else
    		getPurchases ();
    }
  	
    void getPurchases () {
    	new GetPurchasesTask ().execute ();
	}
  	
    /**
     * Carries a task's outcome: an empty TheString means success and TheBundle holds the service
     * reply, while a non-empty TheString is an error message. onPostExecute checks TheString first
     * and relies on this pairing.
     */
    private class BundleAndString {
    	public Bundle TheBundle = null;
    	public String TheString = "";
    }
  	
    private class GetProductsTask extends AsyncTask <Void, Void, BundleAndString> {
        @Override protected BundleAndString doInBackground(Void... params) {
            BundleAndString ret = new BundleAndString ();
            
        	try {
        		Bundle b = new Bundle ();
        		ArrayList <String> skus = new ArrayList <String> ();
        		skus.add ("coins_200000_1");
        		skus.add ("coins_500000_1");
        		skus.add ("coins_750000_1");
        		skus.add ("coins_1200000_1");
        		skus.add ("coins_1800000_1");
        		skus.add ("coins_5000000_1");
        		skus.add ("coins_8000000_1");
        		skus.add ("coins_12000000_1");
        		skus.add ("coins_50000000_1");
				b.putStringArrayList("ITEM_ID_LIST", skus);
        		// The first argument is billing API version 3; this blocking remote call is why it
        		// runs in doInBackground.
        		Bundle serviceBundle = mService.getSkuDetails (3, getPackageName(), "inapp", b);
        		if (serviceBundle == null)
        			ret.TheString = "getBuyIntent returned null";
        		else {
                    // Bundle.getInt returns 0 for an absent key, so a reply without RESPONSE_CODE
                    // is treated as success.
                    int responseCode = serviceBundle.getInt("RESPONSE_CODE");
                    if (responseCode == 0) {
                    	ret.TheBundle = serviceBundle;
                    } else {
                    	ret.TheString = "getSkuDetails failed: " + responseCode;
        			}
        		}
			} catch (RemoteException e) {
				ret.TheString = e.toString ();
			}
        	
            return ret;
        }

        @Override protected void onPostExecute(BundleAndString ret) {
        	if (!ret.TheString.equals("")) {
        		// Error text is capped at 1000 characters before it goes to Unity; for example, a
        		// 1500-character exception string keeps only its first 1000.
        		if (ret.TheString.length () > 1000)
        			ret.TheString = ret.TheString.substring (0, 1000);
        		UnityPlayer.UnitySendMessage ("Shared", "CoinPricesLoaded", ret.TheString);
        	} else {
   			    ArrayList <String> details = ret.TheBundle.getStringArrayList ("DETAILS_LIST");
        		try {
        			for (String s : details) {					    
	        			JSONObject j = new JSONObject (s);
	        			String key = j.getString ("productId");
	        			String price = j.getString ("price");
					    // Product id and localized price are joined by a newline into a single
					    // message string.
					    UnityPlayer.UnitySendMessage ("Shared", "SetCoinPrice", key + "\n" + price);
        			}
				    // An empty message marks the end of the list; a JSON error partway through
				    // stops the loop, so SetCoinPrice messages already sent stay delivered.
				    UnityPlayer.UnitySendMessage ("Shared", "CoinPricesLoaded", "");
				} catch (JSONException e) {
					UnityPlayer.UnitySendMessage ("Shared", "CoinPricesLoaded", e.toString ());
				}
        	}
        }
    }
  	
    private class GetPurchasesTask extends AsyncTask <Void, Void, BundleAndString> {
        @Override protected BundleAndString doInBackground(Void... params) {
            BundleAndString ret = new BundleAndString ();
            
        	try {
        		Bundle b = new Bundle ();
        		ArrayList <String> skus = new ArrayList <String> ();
				b.putStringArrayList("ITEM_ID_LIST", skus);
        		// A null continuation token requests the first page of owned in-app items.
        		Bundle serviceBundle = mService.getPurchases (3, getPackageName(), "inapp", null);
        		if (serviceBundle == null)
        			ret.TheString = "getPurchases returned null";
        		else {
                    int responseCode = serviceBundle.getInt("RESPONSE_CODE");
                    if (responseCode == 0) {
                    	ret.TheBundle = serviceBundle;
                    } else {
                    	ret.TheString = "getPurchases failed: " + responseCode;
        			}
        		}
			} catch (RemoteException e) {
				ret.TheString = e.toString ();
			}
        	
            return ret;
        }

        @Override protected void onPostExecute(BundleAndString ret) {
        	if (!ret.TheString.equals("")) {
        		if (ret.TheString.length () > 1000)
        			ret.TheString = ret.TheString.substring (0, 1000);
        	} else {
        		// Each entry is a JSON purchase record carrying productId and purchaseToken.
        		ArrayList <String> l = ret.TheBundle.getStringArrayList ("INAPP_PURCHASE_DATA_LIST");
        		for (String s : l) {
					try {
						JSONObject j = new JSONObject (s);
						String key = j.getString ("productId");
						String token = j.getString ("purchaseToken");
						
						try {
							// Each owned item is consumed and reported as PurchaseRestored only
							// when consumption returns 0; bad JSON or a remote error skips just
							// that entry.
							int cp = mService.consumePurchase (3, getPackageName(), token);
			            	if (cp == 0)
			            		UnityPlayer.UnitySendMessage ("Shared", "PurchaseRestored", key);
						} catch (RemoteException e) {
						}
					} catch (JSONException e) {
					}
        		}
        	}
        }
    }
    
    private class PurchaseTask extends AsyncTask <String, Void, BundleAndString> {
        @Override protected BundleAndString doInBackground(String... params) {
            // The product id that Unity passed to purchase().
            String key = params [0];
            BundleAndString ret = new BundleAndString ();
            
        	try {
        		// The last argument is an empty developer payload.
        		Bundle buyIntentBundle = mService.getBuyIntent (3, getPackageName(), key, "inapp", "");
        		if (buyIntentBundle == null)
        			ret.TheString = "getBuyIntent returned null";
        		else {
                    int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                    if (responseCode == 0) {
                    	ret.TheBundle = buyIntentBundle;
                    } else {
                    	ret.TheString = "getBuyIntent failed: " + responseCode;
        			}
        		}
			} catch (RemoteException e) {
				ret.TheString = e.toString ();
			}
        	
            return ret;
        }

        @Override protected void onPostExecute(BundleAndString ret) {
        	if (!ret.TheString.equals("")) {
        		if (ret.TheString.length () > 1000)
        			ret.TheString = ret.TheString.substring (0, 1000);
                UnityPlayer.UnitySendMessage ("Shared", "PurchaseFailed", ret.TheString);
        	} else {			      
				// The service's pending intent opens the store's purchase screen.
				PendingIntent pendingIntent = ret.TheBundle.getParcelable("BUY_INTENT");
				try {
					// Request code 1888 routes the outcome to onActivityResult; an empty fill-in
					// intent and zero flags are passed.
					startIntentSenderForResult (pendingIntent.getIntentSender(), 1888, new Intent(), 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
	                UnityPlayer.UnitySendMessage ("Shared", "PurchaseFailed", e.toString ());
				}
			}
        }
    }
}
