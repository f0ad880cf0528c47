// A stand-in for the app-store billing helper's inventory class. There is no app store on this
// host; the helper answers unpaid, so an inventory is only ever filled by a test's helper.
package com.privenex.conigri.billing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The products the store knows (details) and the ones owned and not yet consumed (purchases).
 */
public class Inventory {

  private final Set<String> mDetails = new HashSet<String>();
  private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

  Inventory() {
  }

  /** A snapshot, so a listener's inventory does not change under it. */
  Inventory(Inventory other) {
    mDetails.addAll(other.mDetails);
    mPurchases.putAll(other.mPurchases);
  }

  public boolean hasDetails(String sku) {
    return mDetails.contains(sku);
  }

  public boolean hasPurchase(String sku) {
    return mPurchases.containsKey(sku);
  }

  public Purchase getPurchase(String sku) {
    return mPurchases.get(sku);
  }

  /** A sold product stays known after it is consumed. */
  void addPurchase(Purchase purchase) {
    mDetails.add(purchase.getSku());
    mPurchases.put(purchase.getSku(), purchase);
  }

  void erasePurchase(String sku) {
    mPurchases.remove(sku);
  }
}
