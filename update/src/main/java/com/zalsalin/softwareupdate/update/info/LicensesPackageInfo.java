/*
 * Holds the result of reading a licenses XML document. It carries the package id and the device
 * thumbprint as a signed BigInteger made from the document's bytes. It also has one
 * KeyDeliveryModuleInfo per license converted, and a list with at most one X509CertificateInfo
 * grouping every certificate. Both lists are kept as passed, not copied.
 */
package com.zalsalin.softwareupdate.update.info;

import java.math.BigInteger;
import java.util.List;

public class LicensesPackageInfo {
  private final String packageId;
  private final BigInteger deviceThumbprint;
  private final List<KeyDeliveryModuleInfo> licenseModules;
  private final List<X509CertificateInfo> certificates;

  public LicensesPackageInfo(String packageId, BigInteger deviceThumbprint, List<KeyDeliveryModuleInfo> licenses,
                             List<X509CertificateInfo> certificates) {
    this.deviceThumbprint = deviceThumbprint;
    this.licenseModules = licenses;
    this.packageId = packageId;
    this.certificates = certificates;
  }

  public String getPackageId() {
    return packageId;
  }

  public BigInteger getDeviceThumbprint() {
    return deviceThumbprint;
  }

  public List<KeyDeliveryModuleInfo> getLicenseModules() {
    return licenseModules;
  }

  public List<X509CertificateInfo> getCertificates() {
    return certificates;
  }
}
