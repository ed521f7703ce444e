/*
 * Round-trips generated micro protobuf messages through bytes: each test builds a nested request
 * or response, serialises it with toByteArray, merges the bytes into a fresh empty message and
 * reads the fields back. The exhibit helper builds the shared nested exhibit, and the last test
 * checks that a cut-short encoding is rejected.
 */
package com.google.protos.micro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.micro.ByteStringMicro;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;

import org.junit.Test;

import java.util.Arrays;

public class CulturalProtoTest {

  @Test
  public void mobileRequestWithBodySurvivesBytes() throws Exception {
    cultural.mobile.MobileRequest request = new cultural.mobile.MobileRequest()
        .setHeader(new cultural.mobile.RequestHeader().setDevice(
            new cultural.mobile.Device().setLocale("en_US").setScreenWidth(480)))
        .setBody(new cultural.mobile.MobileRequest.RequestBody().setGetExhibitList(
            new cultural.mobile.GetExhibitListRequest()
                .setQuery("paintings")
                .setLength(20)
                .addSearchOption(3)
                .addSearchOption(-1)
                .setToken(ByteStringMicro.copyFrom(new byte[] {1, 2, 3}))));

    cultural.mobile.MobileRequest copy = new cultural.mobile.MobileRequest();
    // Merging into an empty message makes the copy hold only what was in the bytes.
    copy.mergeFrom(request.toByteArray());

    assertEquals("en_US", copy.getHeader().getDevice().getLocale());
    assertEquals(480, copy.getHeader().getDevice().getScreenWidth());
    cultural.mobile.GetExhibitListRequest list = copy.getBody().getGetExhibitList();
    assertTrue(copy.getBody().hasGetExhibitList());
    // Only the body branch that was set comes back; the other stays unset.
    assertFalse(copy.getBody().hasGetExhibit());
    assertEquals("paintings", list.getQuery());
    assertEquals(20, list.getLength());
    assertEquals(Arrays.asList(3, -1), list.getSearchOptionList());
    assertArrayEquals(new byte[] {1, 2, 3}, list.getToken().toByteArray());
  }

  @Test
  public void mobileResponseWithExhibitListSurvivesBytes() throws Exception {
    cultural.mobile.GetExhibitListResponse list = new cultural.mobile.GetExhibitListResponse()
        .setResponseCode(1)
        .setTotalMatches(2)
        .addExhibitWithResources(exhibit("e1", "First", 0.25f))
        .addExhibitWithResources(exhibit("e2", "Second", 0.5f));
    cultural.mobile.MobileResponse response = new cultural.mobile.MobileResponse()
        .setHeader(new cultural.mobile.ResponseHeader().setGlobalResponseCode(1))
        .setBody(new cultural.mobile.MobileResponse.ResponseBody().setGetExhibitList(list));

    cultural.mobile.MobileResponse copy = new cultural.mobile.MobileResponse();
    copy.mergeFrom(response.toByteArray());

    cultural.mobile.GetExhibitListResponse copied = copy.getBody().getGetExhibitList();
    assertEquals(2, copied.getTotalMatches());
    assertEquals(2, copied.getExhibitWithResourcesCount());
    // Index 1 picks the second exhibit, which shows the repeated field keeps the order it was
    // added in.
    cultural.mobile.ExhibitWithResource second = copied.getExhibitWithResources(1);
    assertEquals("e2", second.getExhibit().getId());
    cultural.Property title = second.getExhibit().getMetadata().getPropertyList().get(0);
    assertEquals(42L, title.getSchemaKeyHash());
    assertEquals("Second", title.getText().getEntry(0).getStr());
    // A delta of 0 demands the exact value; 0.5 is exact in a float, so any change in the bytes
    // would show.
    assertEquals(0.5f, second.getExhibit().getCoverAsset().getMicroscopeZoom().getZoom(), 0f);
    // A message field never set stays absent after parsing.
    assertFalse(second.getExhibit().hasPanel());
  }

  @Test
  public void truncatedBytesAreRefused() {
    byte[] bytes = new cultural.mobile.MobileResponse()
        .setBody(new cultural.mobile.MobileResponse.ResponseBody().setGetExhibitList(
            new cultural.mobile.GetExhibitListResponse().addExhibitWithResources(
                exhibit("e1", "First", 1f))))
        .toByteArray();
    try {
      // Only the body is set, so dropping the last three bytes leaves its length prefix counting
      // bytes that are gone and parsing must throw; fail() runs only if it does not.
      new cultural.mobile.MobileResponse().mergeFrom(Arrays.copyOf(bytes, bytes.length - 3));
      fail();
    } catch (InvalidProtocolBufferMicroException expected) {
      // expected
    }
  }

  /**
   * Builds one exhibit with a single metadata property, hash 42 and type 1, holding the title as
   * its only text entry, and a cover asset carrying the zoom.
   */
  private static cultural.mobile.ExhibitWithResource exhibit(String id, String title, float zoom) {
    cultural.Metadata metadata = new cultural.Metadata().addProperty(new cultural.Property()
        .setSchemaKeyHash(42L)
        .setType(1)
        .setText(new cultural.TextValue().addEntry(new cultural.TextValue.Entry().setStr(title))));
    return new cultural.mobile.ExhibitWithResource().setExhibit(new cultural.Exhibit()
        .setId(id)
        .setMetadata(metadata)
        .setCoverAsset(new cultural.AssetInfo().setMicroscopeZoom(
            new cultural.MicroscopeZoom().setZoom(zoom))));
  }
}
