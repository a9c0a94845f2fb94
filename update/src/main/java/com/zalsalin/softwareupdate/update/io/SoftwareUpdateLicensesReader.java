package com.zalsalin.softwareupdate.update.io;

import com.zalsalin.softwareupdate.creator.SoftwareModuleStream;
import com.zalsalin.softwareupdate.update.info.KeyDeliveryModuleInfo;
import com.zalsalin.softwareupdate.update.info.LicensesPackageInfo;
import com.zalsalin.softwareupdate.update.info.X509CertificateInfo;
import com.zalsalin.softwareupdate.update.io.exception.InvalidLicenseFileException;
import com.zalsalin.softwareupdate.update.util.LogHelper;
import com.zalsalin.xml._2005._03.dolbysoftwareupdatelicenses.DolbySoftwareUpdateLicenses;
import com.zalsalin.xml._2005._03.dolbysoftwareupdatelicenses.X509DataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * SoftwareUpdateLicensesReader is used to read and parse Software Update Licenses XML
 */
public class SoftwareUpdateLicensesReader {

  private static final Log logger = LogFactory.getLog(SoftwareUpdateLicensesReader.class);
  private static final Log certLogger = LogFactory.getLog("com.zalsalin.softwareupdate.cert");
  /**
   * One Unmarshaller serves every read. JAXB does not promise that an Unmarshaller handles
   * concurrent use, so parallel reads need outside synchronization. It stays null if context
   * creation failed, and each read then throws IllegalStateException.
   */
  private static Unmarshaller unmarshaller;
  /**
   * Each certificate written to the certificate module starts with one of these two tags, stored
   * as a 4-byte int.
   */
  private static final int ROOT_CERT_TAG = 0x15;
  private static final int CERT_TAG = 0x16;


  static {
    try {
      JAXBContext jc = JAXBContext.newInstance("com.zalsalin.xml._2005._03.dolbysoftwareupdatelicenses");
      unmarshaller = jc.createUnmarshaller();
    } catch (JAXBException e) {
      logger.error("failed initializing JAXB parser for Dolby Software Licenses");
      unmarshaller = null;
    }
  }

  /**
   * Read and parse Software Update Licenses XML.
   *
   * @param licenseFileInputStream - XML input stream of Software Update Licenses.
   * @return LicensesPackageInfo - object
   * @throws InvalidLicenseFileException
   */
  public static LicensesPackageInfo read(InputStream licenseFileInputStream)
          throws InvalidLicenseFileException {
    // Runs before any parsing so that a failed static setup shows up as IllegalStateException, not
    // as a bad license file.
    if (null == unmarshaller) {
      throw new IllegalStateException("Software Update Licenses parser was not initialized successfully");
    }

    DolbySoftwareUpdateLicenses dolbySoftwareUpdateLicenses;
    try {
      dolbySoftwareUpdateLicenses =
              (DolbySoftwareUpdateLicenses) unmarshalSecurely(new InputSource(licenseFileInputStream));
    } catch (JAXBException e) {
      logger.debug("Failed to unmarshall licenses XML document.", e);
      throw new InvalidLicenseFileException("Failed to unmarshall licenses XML document.", e);
    }

    LicensesPackageInfo info = createLicensesPackageInfo(dolbySoftwareUpdateLicenses);
    if (null == info) {
      logger.error("Failed to process licenses XML document.");
      throw new InvalidLicenseFileException("Failed to create license package info");
    }

    return info;
  }

  /**
   * Read and parse Software Update Licenses XML.
   *
   * @param licenseFile - XML wrapper of Software Update Licenses.
   * @return LicensesPackageInfo - object
   * @throws InvalidLicenseFileException
   */
  public static LicensesPackageInfo read(File licenseFile)
          throws InvalidLicenseFileException {
    if (null == unmarshaller) {
      throw new IllegalStateException("Software Update Licenses parser was not initialized successfully");
    }

    DolbySoftwareUpdateLicenses dolbySoftwareUpdateLicenses;
    try {
      // Passing the file URI as the system id lets the parser open and read the file itself.
      dolbySoftwareUpdateLicenses =
              (DolbySoftwareUpdateLicenses) unmarshalSecurely(new InputSource(licenseFile.toURI().toString()));
    } catch (JAXBException e) {
      logger.debug("Failed to unmarshall licenses XML document.", e);
      throw new InvalidLicenseFileException("Failed to unmarshall licenses XML document.", e);
    }

    LicensesPackageInfo info = createLicensesPackageInfo(dolbySoftwareUpdateLicenses);
    if (null == info) {
      logger.error("Failed to process licenses XML document: " + licenseFile);
      throw new InvalidLicenseFileException("Failed to create license package info");
    }

    return info;
  }

  /**
   * Unmarshal the XML through a SAX parser that does not resolve external entities or DTDs.
   */
  private static Object unmarshalSecurely(InputSource inputSource) throws JAXBException {
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // JAXB binds elements by namespace, so the parser must report namespaces.
      spf.setNamespaceAware(true);
      // Turning off external entities and external DTD loading keeps the parser from fetching
      // outside resources named in the document. If a parser does not support a feature,
      // setFeature throws, and the caller reports that as an invalid license file.
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      XMLReader xmlReader = spf.newSAXParser().getXMLReader();
      return unmarshaller.unmarshal(new SAXSource(xmlReader, inputSource));
    } catch (ParserConfigurationException e) {
      throw new JAXBException(e);
    } catch (SAXException e) {
      throw new JAXBException(e);
    }
  }

  /**
   * Process the dolbySoftwareUpdateLicenses JAXB element to produce an instance of LicensesPackageInfo
   * which contains a list of the license modules and a list of the certificate module(s).
   * <p/>
   * The license modules are a list of KeyDeliveryModuleInfos produced from the Licenses elements in XML
   * while the certificate module is a single X509CertificateInfo instance produced from the
   * Certificates element.
   *
   * @param dolbySoftwareUpdateLicenses - the Software Update Licenses JAXB element
   * @return LicensesPackageInfo instance if successful, otherwise null
   */
  private static LicensesPackageInfo createLicensesPackageInfo
          (DolbySoftwareUpdateLicenses dolbySoftwareUpdateLicenses) {
    String packageId = dolbySoftwareUpdateLicenses.getPackageId();
    byte[] thumbprintBytes = dolbySoftwareUpdateLicenses.getDeviceThumbprint();
    // BigInteger reads these bytes as big-endian two's complement. Bytes {0xFF} give -1, and an
    // empty array throws NumberFormatException.
    BigInteger thumbprint = new BigInteger(thumbprintBytes);
    byte[] kdmData;
    List<KeyDeliveryModuleInfo> kdms = new ArrayList<KeyDeliveryModuleInfo>();
    DolbySoftwareUpdateLicenses.Licenses licenses = dolbySoftwareUpdateLicenses.getLicenses();
    // Module licenses are handled in document order. A license with no value makes the whole
    // package result null.
    java.util.List moduleLicensesList = licenses.getLicense();
    logger.debug("iterating " + moduleLicensesList.size() + " module licenses to decode the base64 license data...");
    for (Object moduleLicenseObject : moduleLicensesList) {
      DolbySoftwareUpdateLicenses.Licenses.License moduleLicense =
              (DolbySoftwareUpdateLicenses.Licenses.License) moduleLicenseObject;
      byte[] moduleLicenseData = moduleLicense.getValue();
      if (null == moduleLicenseData) {
        logger.error("Invalid module license data: module " + moduleLicense.getModuleId());
        return null;
      }

      // submit the license as a ModuleStream
      SoftwareModuleStream licenseModuleStream = createSoftwareModuleStream("32",
              "Software Update License", "2", moduleLicenseData);

      try {
        kdmData = createModule(licenseModuleStream);
      } catch (IOException e) {
        logger.error("failed creating module data from license data", e);
        // TODO - handle this error properly. Right now, only the
        // successful modules are returned.
        break;
      }

      // extract the module id
      UUID uuid = UUID.fromString(moduleLicense.getModuleId().substring(9));
      // The UUID comes from the module id after its first 9 characters are dropped. A shorter id
      // throws StringIndexOutOfBoundsException, and a rest that is not a UUID throws
      // IllegalArgumentException.
      KeyDeliveryModuleInfo kdm = new KeyDeliveryModuleInfo(uuid, kdmData);
      kdms.add(kdm);
    }

    List<X509CertificateInfo> x509Certificates = new ArrayList<X509CertificateInfo>();
    DolbySoftwareUpdateLicenses.Certificates certificates = dolbySoftwareUpdateLicenses.getCertificates();
    java.util.List certificatesList = certificates.getCertificate();
    try {
      CertificateFactory x509CermFactory = CertificateFactory.getInstance("X.509");
      ByteArrayOutputStream certificateModuleByteOutputStream = new ByteArrayOutputStream();
      DataOutputStream certificateModuleData = new DataOutputStream(certificateModuleByteOutputStream);

      for (Object certificateObject : certificatesList) {
        DolbySoftwareUpdateLicenses.Certificates.Certificate certificate =
                (DolbySoftwareUpdateLicenses.Certificates.Certificate) certificateObject;
        X509DataType x509Data = certificate.getX509Data();
        java.util.List x509DataList = x509Data.getX509IssuerSerialOrX509SKIOrX509SubjectName();
        // Resets for each Certificate element, so the first X509Certificate inside every element
        // gets the root tag.
        boolean isFirstCert = true;
        for (Object x509DataObject : x509DataList) {
          if ((x509DataObject instanceof JAXBElement) &&
                  ((JAXBElement) x509DataObject).getName().
                          getLocalPart().equalsIgnoreCase("X509Certificate")) {
            // Only children named X509Certificate, in any letter case, are written. Issuer,
            // serial, SKI and subject entries are passed over.
            byte[] x509CertData = (byte[]) ((JAXBElement) x509DataObject).getValue();
            if (null == x509CertData) {
              logger.error("Bad certificate value");
              return null;
            }

            // The certificate is parsed only for this debug output. So a CertificateException,
            // which drops the whole certificate list, can only come from here when debug logging
            // is on.
            if (certLogger.isDebugEnabled()) {
              certLogger.debug("x509CertData = ");
              LogHelper.dumpBytes(x509CertData, certLogger);

              ByteArrayInputStream bais = new ByteArrayInputStream(x509CertData);
              X509Certificate x509Certificate = (X509Certificate) x509CermFactory.generateCertificate(bais);
              certLogger.debug("x509Certificate = " + x509Certificate);
            }

            // each certificate is written as tag, length and value; the first one gets the root tag
            try {
              // DataOutputStream writes ints big-endian. A 300-byte certificate therefore takes 4
              // tag bytes, 4 length bytes and 300 data bytes, 308 in all.
              certificateModuleData.writeInt((isFirstCert) ? ROOT_CERT_TAG : CERT_TAG);
              certificateModuleData.writeInt(x509CertData.length);
              certificateModuleData.write(x509CertData);
            } catch (IOException e) {
              logger.error("failed writing certificate data to data output stream", e);
            }

            if (certLogger.isDebugEnabled()) {
              certLogger.debug("cert module TLV data is currently:");
              LogHelper.dumpBytes(certificateModuleByteOutputStream.toByteArray(), certLogger);
            }

            isFirstCert = false;
          }
        }
      }

      // just like the module license, submit the certificate as a module
      SoftwareModuleStream licenseCertificateStream = createSoftwareModuleStream("32",
              "Software Update License Certificate", "32", certificateModuleByteOutputStream.toByteArray());
      // Stays null if encoding fails, and that null is what gets stored in the certificate info.
      byte[] certModuleData = null;
      try {
        certModuleData = createModule(licenseCertificateStream);
      } catch (IOException e) {
        logger.error("failed creating certificate module from certificate data", e);
      }

      if (certLogger.isDebugEnabled()) {
        certLogger.debug("module data:");
        LogHelper.dumpBytes(certModuleData, certLogger);
      }

      // even though there are multiple certificates, they are all grouped together into a single module
      X509CertificateInfo x509CertificateInfo = new X509CertificateInfo(certModuleData);
      // The list always holds exactly one entry unless a CertificateException was thrown, in which
      // case it is empty.
      x509Certificates.add(x509CertificateInfo);
    } catch (CertificateException e) {
      logger.error("failed creating certificate module", e);
    }

    return new LicensesPackageInfo(packageId, thumbprint, kdms, x509Certificates);
  }

  /**
   * Create an instance of a SoftwareModuleStream from raw byte data.
   * The data may be license data or certificate data.
   *
   * @param destinationProc - the destination processor
   * @param moduleName      - the nickname (i.e., "Software Update License")
   * @param fileType        - the file type (2 is license, 32 is certificate)
   * @param data            - raw byte license or certificate data
   * @return SoftwareModuleStream instance once constructed
   */
  private static SoftwareModuleStream createSoftwareModuleStream
          (String destinationProc, String moduleName, String fileType, byte[] data) {
    // Wraps the bytes in a stream so license and certificate data go through the same module
    // encoding. Only the processor, name, file type and data vary between calls.
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    return new SoftwareModuleStream(bais,
            "2", "none", moduleName, "DSP100",
            "0.0.0.0", fileType, "?", "0x00000000",
            destinationProc, "none", "0x0000", "0", "",
            "0x0000");
  }

  /**
   * Using a SoftwareModuleStream instance, create a byte[] which
   * can be passed to the device.
   *
   * @param moduleStream - SoftwareModuleStream instance
   * @return - raw byte[] data that can be sent to the device
   * @throws IOException
   */
  private static byte[] createModule(SoftwareModuleStream moduleStream) throws IOException {
    byte[] buffer = new byte[1024];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int readLength;
    // Reads in chunks of up to 1024 bytes. The loop stops at the first read that returns 0 or -1.
    while ((readLength = moduleStream.read(buffer)) > 0) {
      baos.write(buffer, 0, readLength);
    }
    byte[] kdmData = baos.toByteArray();
    return kdmData;
  }


  public static void main(String[] args) {
    File licenseFile = new File("sw_package_licenses_01010100-4c7b-4949-ac5a-6de58ea056d1_Dolby-DSP100-50027.xml");

    try {
      LicensesPackageInfo licensesPackageInfo = read(licenseFile);
      logger.debug("licensesPackageInfo = " + licensesPackageInfo);
    } catch (InvalidLicenseFileException e) {
      e.printStackTrace();
    }
  }
}
