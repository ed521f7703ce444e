/*
 * Stamps each outgoing MobileClientLog with the same three client fields. The install id and
 * protocol type are passed in, and the version code is read from the Context once, at
 * construction.
 */
package com.google.android.apps.cultural.logging;

import android.content.Context;

import com.google.android.apps.cultural.common.CulturalInfoUtils;
import com.google.protos.micro.cultural;

/** Marks a log with the install id, the protocol type and the app's version code. */
public class AndroidMobileClientLogDecorator implements MobileClientLogDecorator {

  private final String installId;
  private final int protocolType;
  private final int versionCode;

  public AndroidMobileClientLogDecorator(Context context, String installId, int protocolType) {
    this.installId = installId;
    this.protocolType = protocolType;
    // The version code is read here once, so decorate does no lookup of its own and every log gets
    // the same value.
    this.versionCode = CulturalInfoUtils.getVersionCode(context);
  }

  @Override
  public void decorate(cultural.logs.MobileClientLog log) {
    log.setInstallId(installId)
        .setProtocolType(protocolType)
        .setApplicationVersionCode(versionCode);
  }
}
