/*
 * Interprets decoded mobile service responses. One method picks the response code of whichever
 * sub-response is set. Another counts how many sub-responses a body carries, and resource
 * responses are counted per item through MobileServiceResourceResponses. A shared Guava Predicate
 * reports whether a Future has completed.
 */
package com.google.android.apps.cultural.network;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.protos.micro.cultural.mobile.GetResourceResponse;
import com.google.protos.micro.cultural.mobile.MobileResponse;

import java.util.concurrent.Future;

/** Provider for the MobileResponse instances. */
public class MobileServiceResponses {

  /** Predicate that tests if a future is done. */
  public static final Predicate<Future<?>> IS_FUTURE_DONE =
      new Predicate<Future<?>>() {
        @Override
        public boolean apply(Future<?> future) {
          // Non-blocking: isDone is true once the future has completed normally, failed or been
          // cancelled.
          return future.isDone();
        }
      };

  /**
   * Gets the response code for {@code responseBody} sub content.
   *
   * <p>If none of the known sub-responses is set, the response is treated as a failure (code 2).
   */
  public static int getResponseBodySuccess(MobileResponse.ResponseBody responseBody) {
    // Branches are checked in a fixed order and the first sub-response found decides the code, so
    // a body with both user information and an exhibit list reports the user information code.
    if (responseBody.hasGetUserInformation()) {
      return responseBody.getGetUserInformation().getResponseCode();
    } else if (responseBody.hasGetDynamicPartnerData()) {
      return responseBody.getGetDynamicPartnerData().getResponseCode();
    } else if (responseBody.hasGetExhibitList()) {
      return responseBody.getGetExhibitList().getResponseCode();
    } else if (responseBody.hasGetExhibit()) {
      return responseBody.getGetExhibit().getResponseCode();
    } else if (responseBody.hasGetMyExhibitList()) {
      return responseBody.getGetMyExhibitList().getResponseCode();
    } else if (responseBody.hasGetMyExhibit()) {
      return responseBody.getGetMyExhibit().getResponseCode();
    } else if (responseBody.hasGetExhibitStatus()) {
      return responseBody.getGetExhibitStatus().getResponseCode();
    } else if (responseBody.hasGetResource()
        && MobileServiceResourceResponses.getNumResourceResponses(responseBody.getGetResource())
            > 0) {
      // Reached only when the resource response holds at least one item. A resource response with
      // zero items skips this branch and falls through to the later checks, ending at 2 if nothing
      // else is set.
      GetResourceResponse resourceResponse = responseBody.getGetResource();
      boolean containsOneOnly =
          MobileServiceResourceResponses.getNumResourceResponses(resourceResponse) == 1;
      // Any count other than one throws IllegalArgumentException, so a resource response counting
      // 2 items fails here instead of returning a code.
      Preconditions.checkArgument(containsOneOnly, "Response must contain one resource item");
      return MobileServiceResourceResponses.getResponseSuccess(resourceResponse);
    } else if (responseBody.hasGetExhibitsToPrecache()) {
      return responseBody.getGetExhibitsToPrecache().getResponseCode();
    } else if (responseBody.hasLog()) {
      // The log response carries no response code; treat it as successful.
      return 1;
    } else if (responseBody.hasGetMicroscopeToken()) {
      return responseBody.getGetMicroscopeToken().getResponseCode();
    } else if (responseBody.hasGetMicroscopeParameters()) {
      return responseBody.getGetMicroscopeParameters().getResponseCode();
    } else {
      // An empty body lands here too, so callers get code 2 rather than an exception.
      return 2;
    }
  }

  /** Gets the total number of response bodies contained in the given MobileResponse. */
  public static int getResponseBodyCount(MobileResponse.ResponseBody responseBody) {
    // Each set sub-response adds 1, except the resource response, which adds its item count. For
    // example, user information plus a resource response with 3 items gives 4. Unlike
    // getResponseBodySuccess, a resource response with zero items simply adds 0.
    return (responseBody.hasGetUserInformation() ? 1 : 0)
        + (responseBody.hasGetExhibitList() ? 1 : 0)
        + (responseBody.hasGetExhibit() ? 1 : 0)
        + (responseBody.hasGetResource()
            ? MobileServiceResourceResponses.getNumResourceResponses(responseBody.getGetResource())
            : 0)
        + (responseBody.hasGetMyExhibitList() ? 1 : 0)
        + (responseBody.hasGetMyExhibit() ? 1 : 0)
        + (responseBody.hasGetDynamicPartnerData() ? 1 : 0)
        + (responseBody.hasGetExhibitsToPrecache() ? 1 : 0)
        + (responseBody.hasGetExhibitStatus() ? 1 : 0)
        + (responseBody.hasLog() ? 1 : 0)
        + (responseBody.hasGetMicroscopeToken() ? 1 : 0)
        + (responseBody.hasGetMicroscopeParameters() ? 1 : 0);
  }
}
