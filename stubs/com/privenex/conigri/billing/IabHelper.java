// A stand-in for the app-store billing helper. There is no app store on this host: setup answers
// "billing unavailable" (response 3), the helper stays not set up, and it answers unpaid. Only a
// test subclass that overrides connectStore() can stand for a store that is there.
package com.privenex.conigri.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * Billing helper. Answers arrive on the main thread after the call returns, one async operation at
 * a time. Owned purchases are kept in memory for the helper's lifetime.
 */
public class IabHelper {

  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
  public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

  private final Handler mHandler;
  private final Inventory mInventory = new Inventory();
  private boolean mSetupDone = false;
  private boolean mDisposed = false;
  private boolean mDisposeAfterAsync = false;
  /** The running async operation, or null when none runs. */
  private String mAsyncOperation = null;
  private boolean mDebugLog = false;
  private String mDebugTag = "IabHelper";

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, IabResult result);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
  }

  public static class IabAsyncInProgressException extends Exception {
    public IabAsyncInProgressException(String message) {
      super(message);
    }
  }

  /** The key would verify the store's signatures; without a store nothing is signed. */
  public IabHelper(Context context, String base64PublicKey) {
    mHandler = new Handler(context.getMainLooper());
  }

  public void enableDebugLogging(boolean enable, String tag) {
    mDebugLog = enable;
    mDebugTag = tag;
  }

  /** The listener hears nothing when the helper is disposed before the answer. */
  public void startSetup(final OnIabSetupFinishedListener listener) {
    mHandler.post(new Runnable() {
      public void run() {
        if (mDisposed) return;
        IabResult result = connectStore();
        mSetupDone = result.isSuccess();
        logDebug("Setup finished: " + result);
        listener.onIabSetupFinished(result);
      }
    });
  }

  /**
   * Connects to the app store. There is none on this host, so billing is unavailable. A test
   * subclass may answer BILLING_RESPONSE_RESULT_OK to stand for a store.
   */
  protected IabResult connectStore() {
    return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
  }

  public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
    checkSetupDone("queryInventory");
    flagStartAsync("refresh inventory");
    final Inventory inventory = new Inventory(mInventory);
    answer(new Runnable() {
      public void run() {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
      }
    });
  }

  public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
    checkSetupDone("consume");
    flagStartAsync("consume");
    final IabResult result;
    if (mInventory.hasPurchase(purchase.getSku())) {
      mInventory.erasePurchase(purchase.getSku());
      result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
    } else {
      result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
    }
    answer(new Runnable() {
      public void run() {
        listener.onConsumeFinished(purchase, result);
      }
    });
  }

  /**
   * A store would show its own screen over the activity and answer under the request code; this
   * helper answers the listener directly. An owned, unconsumed SKU cannot be bought again.
   */
  public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
    checkSetupDone("launchPurchaseFlow");
    flagStartAsync("launchPurchaseFlow");
    final IabResult result;
    final Purchase purchase;
    if (mInventory.hasPurchase(sku)) {
      result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Unable to buy item");
      purchase = null;
    } else {
      purchase = new Purchase(sku);
      mInventory.addPurchase(purchase);
      result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
    }
    answer(new Runnable() {
      public void run() {
        listener.onIabPurchaseFinished(result, purchase);
      }
    });
  }

  /** A running operation ends first; its listener then hears nothing. */
  public void disposeWhenFinished() {
    if (mAsyncOperation != null) {
      mDisposeAfterAsync = true;
    } else {
      dispose();
    }
  }

  private void dispose() {
    mSetupDone = false;
    mDisposed = true;
  }

  private void checkSetupDone(String operation) {
    if (!mSetupDone) {
      throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }
  }

  private void flagStartAsync(String operation) throws IabAsyncInProgressException {
    if (mAsyncOperation != null) {
      throw new IabAsyncInProgressException("Can't start async operation (" + operation
              + ") because another async operation (" + mAsyncOperation + ") is in progress.");
    }
    mAsyncOperation = operation;
    logDebug("Starting async operation: " + operation);
  }

  /** Ends the running operation on the main thread, then tells the listener unless disposed. */
  private void answer(final Runnable callback) {
    mHandler.post(new Runnable() {
      public void run() {
        mAsyncOperation = null;
        if (mDisposeAfterAsync) dispose();
        if (!mDisposed) callback.run();
      }
    });
  }

  private void logDebug(String msg) {
    if (mDebugLog) Log.d(mDebugTag, msg);
  }
}
