/*
 * Contract for a module file: writing output, plus its stream, name, size and digest.
 */
package com.zalsalin.softwareupdate.creator;

public
interface SoftwareModuleFile
{
  SoftwareModuleStream getModuleStream();

  String getOutFileName();

  int getOutFileSize();

  byte[] getDigest();

  boolean WriteOutputFile();
}
