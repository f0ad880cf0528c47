// A stand-in for the app-store billing helper's result class. There is no app store on this host;
// the helper answers unpaid.
package com.privenex.conigri.billing;

/**
 * The outcome of a billing operation: a store response code and a message.
 */
public class IabResult {

  private final int mResponse;
  private final String mMessage;

  public IabResult(int response, String message) {
    mResponse = response;
    mMessage = message + " (response: " + response + ")";
  }

  public int getResponse() {
    return mResponse;
  }

  public boolean isSuccess() {
    return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
  }

  public boolean isFailure() {
    return !isSuccess();
  }

  @Override
  public String toString() {
    return "IabResult: " + mMessage;
  }
}
