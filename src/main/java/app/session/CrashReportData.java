/*
 * Bundles build and install values, including an InstallIdProvider, into public final fields that
 * the constructor sets once.
 */
package app.session;

import com.google.firebase.crashlytics.internal.common.InstallIdProvider;

public final class CrashReportData {
  public final String apiKey;
  public final String versionCode;
  public final String versionName;
  public final String developmentPlatform;
  public final String developmentPlatformVersion;
  public final String installUuid;
  public final InstallIdProvider installIds;
  public final String buildId;
  public final int deliveryMechanism;

  /**
   * Parameter order differs from field order: developmentPlatform comes first, then versionCode,
   * versionName, buildId, installIds, installUuid, developmentPlatformVersion, apiKey and
   * deliveryMechanism.
   */
  public CrashReportData(String developmentPlatform, String versionCode, String versionName, String buildId, InstallIdProvider installIds, String installUuid, String developmentPlatformVersion, String apiKey, int deliveryMechanism)
  {
    this.developmentPlatform = developmentPlatform;
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.buildId = buildId;
    this.installIds = installIds;
    this.installUuid = installUuid;
    this.developmentPlatformVersion = developmentPlatformVersion;
    this.apiKey = apiKey;
    this.deliveryMechanism = deliveryMechanism;
  }

}
