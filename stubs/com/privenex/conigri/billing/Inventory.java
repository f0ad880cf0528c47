// A stand-in for the app-store billing helper's inventory class. There is no app store on this
// host; the helper answers unpaid, so an inventory is only ever filled by a test's helper.
package com.privenex.conigri.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The products owned and not yet consumed.
 */
public class Inventory {

  private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

  Inventory() {
  }

  /** A snapshot, so a listener's inventory does not change under it. */
  Inventory(Inventory other) {
    mPurchases.putAll(other.mPurchases);
  }

  public boolean hasPurchase(String sku) {
    return mPurchases.containsKey(sku);
  }

  public Purchase getPurchase(String sku) {
    return mPurchases.get(sku);
  }

  void addPurchase(Purchase purchase) {
    mPurchases.put(purchase.getSku(), purchase);
  }

  void erasePurchase(String sku) {
    mPurchases.remove(sku);
  }
}
