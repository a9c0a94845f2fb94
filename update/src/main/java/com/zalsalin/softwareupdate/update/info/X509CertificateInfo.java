/*
 * Holds one byte array; the licenses reader fills it with a single module built from all
 * certificates in tag, length, value form.
 */
package com.zalsalin.softwareupdate.update.info;

public class X509CertificateInfo {
  /**
   * Contains the certificate module data.
   */
  private final byte[] certificateData;

  public X509CertificateInfo(byte[] certificateData) {
    this.certificateData = certificateData;
  }

  public byte[] getCertificateData() {
    return certificateData;
  }

}
