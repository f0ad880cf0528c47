// A stand-in for the app-store billing helper's purchase class. There is no app store on this
// host; the helper answers unpaid, so only a test's helper ever makes one.
package com.privenex.conigri.billing;

/**
 * One bought item, named by its SKU.
 */
public class Purchase {

  private final String mSku;

  Purchase(String sku) {
    mSku = sku;
  }

  public String getSku() {
    return mSku;
  }
}
