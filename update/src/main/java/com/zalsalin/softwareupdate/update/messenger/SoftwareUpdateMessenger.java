/*
 * Drives a software update session with one device over DMTP. It opens the connection, sends
 * upgrade request messages and blocks the calling thread until a reply arrives on the device's
 * receiver thread. Most public request methods are synchronized on the messenger. Each one clears
 * the shared receivedMessage and response flag, sends, then wait()s on the messenger monitor,
 * while UpgradeMessageHandler stores each reply and calls notifyAll. Connection state follows the
 * same pattern: DeviceStatusHandler sets isConnected and wakes waitForConnect or
 * waitForDisconnect. connect must succeed before any request, or prepareToSendMessage throws
 * IllegalStateException.
 */
package com.zalsalin.softwareupdate.update.messenger;

import com.zalsalin.dmtp.DeviceMessage;
import com.zalsalin.dmtp.DeviceMessageSender;
import com.zalsalin.dmtp.DeviceStatusListener;
import com.zalsalin.dmtp.DmtpDevice;
import com.zalsalin.dmtp.DmtpDeviceFactory;
import com.zalsalin.dmtp.DmtpProtocolType;
import com.zalsalin.softwareupdate.update.info.DeviceInfo;
import com.zalsalin.softwareupdate.update.info.KeyDeliveryModuleInfo;
import com.zalsalin.softwareupdate.update.info.SoftwareModuleInfo;
import com.zalsalin.softwareupdate.update.info.X509CertificateInfo;
import com.zalsalin.softwareupdate.update.messenger.exception.DeviceCommunicationException;
import com.zalsalin.softwareupdate.update.messenger.exception.MessageTimedOutException;
import com.zalsalin.softwareupdate.update.messenger.exception.MessengerConnectionException;
import com.zalsalin.softwareupdate.update.util.PropertiesHelper;
import com.zalsalin.softwareupdate.update.util.WaitableFlag;
import com.zalsalin.upgradedevice.CheckFileIdMessage;
import com.zalsalin.upgradedevice.CheckFileIdResponseMessage;
import com.zalsalin.upgradedevice.GetDeviceInfoMessage;
import com.zalsalin.upgradedevice.GetDeviceInfoResponseMessage;
import com.zalsalin.upgradedevice.RestartRequestMessage;
import com.zalsalin.upgradedevice.RestartResponseMessage;
import com.zalsalin.upgradedevice.SendFileMessage;
import com.zalsalin.upgradedevice.SendFileResponseMessage;
import com.zalsalin.upgradedevice.StartRequestMessage;
import com.zalsalin.upgradedevice.StartResponseMessage;
import com.zalsalin.upgradedevice.UpdatePercentMessage;
import com.zalsalin.upgradedevice.UpgradeDeviceMessageFactory;
import com.zalsalin.upgradedevice.UpgradeErrorMessage;
import com.zalsalin.upgradedevice.UpgradeMessage;
import com.zalsalin.upgradedevice.UpgradeMessageListener;
import com.zalsalin.upgradedevice.UpgradeMessageReceiver;
import com.zalsalin.upgradedevice.UpgradeStatusMessage;
import com.zalsalin.xml._2006._01.dolbydeviceinfo.DolbyDeviceInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * 
 * SoftwareUpdateMessenger is responsible for connecting to a device over DMTP
 * and communicating with that device.
 * 
 */

public class SoftwareUpdateMessenger {
    private final static Log logger = LogFactory
            .getLog(SoftwareUpdateMessenger.class);
    // The DeviceStatusHandler receives the DMTP connection status messages;
    // the listeners below are notified in turn.
    private final DeviceStatusHandler deviceStatusHandler = new DeviceStatusHandler();
    /**
     * Application-level status listeners, guarded by the vector's own lock rather than the
     * messenger monitor, so they can be added or removed while a request is blocked.
     */
    private final Vector<DeviceStatusListener> deviceListeners = new Vector<DeviceStatusListener>();

    /**
     * This is the message handler class for handling status back from the DMTP
     * device as we stream data to it.
     */

    private final MessageSenderStatusHandler messageSenderStatusHandler = new MessageSenderStatusHandler();

    /**
     * We use the XML reciever class to crack open the respnses from the device
     * they come in as DMTP headers with generic XML in the payload. These
     * classes crack the XML by calling specific message handler classes that
     * are defined in the UpgradeMessageListener class.
     */

    UpgradeMessageReceiver upgradeMessageReceiver = null;

    /**
     * Schema-validating unmarshaller for device info documents.
     */
    private static Unmarshaller deviceInfoUnmarshaller;

    /**
     * Per-transfer state for sendFileModule, reset before each file is sent and updated from
     * device callbacks.
     */
    private final SendFileModuleStatus sendFileModuleStatus = new SendFileModuleStatus();

    /**
     * Progress listeners for file transfers; they are called from the device's sender and receiver
     * callbacks, not from the thread that started the send.
     */
    private final List<SendFileProgressListener> sendFileProgressListeners = new ArrayList<SendFileProgressListener>();

    /**
     * Current device; newDevice replaces it, so after changeProtocol the old instance is closed
     * and no longer referenced.
     */
    private DmtpDevice dmtpDevice;

    /**
     * Timeouts are in seconds and static, so loadProperties changes them for every messenger; each
     * wait multiplies by 1000, so 30 becomes 30000 ms.
     */
    public static int CONNECT_TIMEOUT = 30;
    public static int DISCONNECT_TIMEOUT = 30;
    public static int MSG_WAIT_TIMEOUT = 30;

    private final static String PARAM_CONNECT_TIMEOUT = "messenger.connect.timeout";
    private final static String PARAM_DISCONNECT_TIMEOUT = "messenger.disconnect.timeout";
    private final static String PARAM_MSG_WAIT_TIMEOUT = "messenger.msg.wait.timeout";

    /**
     * Written only by DeviceStatusHandler inside the messenger monitor; connect, disconnect and
     * prepareToSendMessage read it to decide whether to act.
     */
    private boolean isConnected;

    static {
        // Builds one schema-validating unmarshaller shared by all instances, loading the schema as
        // a classpath resource through the unmarshaller's class loader; failures are only logged,
        // so class initialization still completes.
        try {
            JAXBContext jc = JAXBContext
                    .newInstance("com.zalsalin.xml._2006._01.dolbydeviceinfo");
            deviceInfoUnmarshaller = jc.createUnmarshaller();
            ClassLoader loader = deviceInfoUnmarshaller.getClass()
                    .getClassLoader();
            URL resource = loader.getResource("DolbyDeviceInfo.xsd");
            SchemaFactory factory = SchemaFactory
                    .newInstance("http://www.w3.org/2001/XMLSchema");
            Schema schema = factory.newSchema(resource);
            deviceInfoUnmarshaller.setSchema(schema);
        } catch (JAXBException e) {
            logger.error("Failed creating JAXB unmarshaller.", e);
        } catch (SAXException e) {
            logger.error("Failed creating JAXB unmarshaller.", e);
        }
    }

    /**
     * The public API of this class is synchronized, so only one thread at a
     * time executed. This also ensures that the reception thread always remains
     * in a wait() state until a message is sent.
     * 
     * @param protocol
     */

    public SoftwareUpdateMessenger(DmtpProtocolType protocol) {
        logger.debug("SoftwareUpdateMessenger.SoftwareUpdateMessenger");
        // Passing null listeners makes newDevice register the internal DeviceStatusHandler, which
        // is what lets connect observe the connection.
        newDevice(protocol, null);
    }

    public static void loadProperties(Properties properties) {
        // Each timeout is read through PropertiesHelper.getIntParam, passing the current value and
        // the numbers 10 and 120; new values apply to waits that start after this call.
        CONNECT_TIMEOUT = PropertiesHelper.getIntParam(properties,
                PARAM_CONNECT_TIMEOUT, CONNECT_TIMEOUT, 10, 120);
        DISCONNECT_TIMEOUT = PropertiesHelper.getIntParam(properties,
                PARAM_DISCONNECT_TIMEOUT, DISCONNECT_TIMEOUT, 10, 120);
        MSG_WAIT_TIMEOUT = PropertiesHelper.getIntParam(properties,
                PARAM_MSG_WAIT_TIMEOUT, MSG_WAIT_TIMEOUT, 10, 120);
    }

    /**
     * Create the DMTP device for the given protocol and register the status
     * listeners and the upgrade message receiver with it.
     */
    protected void newDevice(DmtpProtocolType protocol,
            DeviceStatusListener[] deviceStatusListeners) {
        // The factory picks the DMTP implementation for the protocol; everything registered below
        // must be attached again to this new instance.
        dmtpDevice = DmtpDeviceFactory.createDevice(protocol);
        logger.debug("initializing dmtp device...");
        // Null means a fresh messenger, so only the internal handler is registered; changeProtocol
        // instead passes the listeners removed from the old device, which carry that handler over
        // if it was registered.
        if (deviceStatusListeners == null) {
            // This line registers the device status hander (has to be done
            // each time)
            dmtpDevice.addListener(deviceStatusHandler);
        } else {
            for (DeviceStatusListener l : deviceStatusListeners) {
                dmtpDevice.addListener(l);
            }
        }
        // The receiver and its handler are created once and reused for every device, so callbacks
        // from any device write to this messenger's shared state.
        if (upgradeMessageReceiver == null) {
            upgradeMessageReceiver = new UpgradeMessageReceiver(
                    new UpgradeMessageHandler());
        }
        // Register a message class for deciphering payload from the DMTP
        // message (has to be done for each new device)
        dmtpDevice.addReceiver(upgradeMessageReceiver);
        // init runs only after the listeners and receiver are attached.
        dmtpDevice.init();
    }

    /**
     * Open a DMTP connection to the given host.
     * 
     * @throws MessengerConnectionException
     *             if the device could not be opened
     */
    private void open(String hostName) throws MessengerConnectionException {
        logger.debug("open");
        // A false return is turned into MessengerConnectionException; the connected state itself
        // arrives later through deviceConnected, which connect waits for.
        boolean openResult = dmtpDevice.open(hostName);
        logger.debug("openResult = " + openResult);
        if (!openResult) {
            throw new MessengerConnectionException("failed to open device");
        }
    }

    /**
     * Ensure that we connect to the DMTP device
     * 
     * @throws MessengerConnectionException
     *             if something went wrong. You will have to catch it :)
     */
    public synchronized void connect(String hostName)
            throws MessengerConnectionException {
        // Repeated calls on a connected messenger do nothing, even if a different host name is
        // passed.
        if (isConnected) {
            return;
        }
        open(hostName);
        // Holding the monitor here is fine because wait() in waitForConnect releases it, letting
        // DeviceStatusHandler set isConnected and notify.
        waitForConnect();
        logger.debug("connect done");
    }

    public synchronized void waitForConnect()
            throws MessengerConnectionException {
        long start = System.currentTimeMillis();
        long elapsed = 0;
        int timeout = CONNECT_TIMEOUT * 1000;
        // Loops because notifyAll also fires for replies and disconnects and wait can wake
        // spuriously; the remaining time is recomputed each pass so the total stays near the
        // timeout. With a 30 s timeout, a wake at 12000 ms while still disconnected leads to a
        // wait of 18000 ms. The elapsed < timeout test also keeps the argument positive, since
        // wait(0) would block with no limit.
        while (!isConnected && elapsed < timeout) {
            try {
                // An interrupt does not end the wait early; the loop just recomputes the remaining
                // time.
                wait(timeout - elapsed);
            } catch (InterruptedException e) {
                // ignore
            }
            elapsed = System.currentTimeMillis() - start;
        }
        // Decided by state, not by elapsed time, so a connection reported right at the deadline
        // still succeeds.
        if (!isConnected) {
            throw new MessengerConnectionException("Timedout waiting to connect to device");
        }
    }

    /**
     * Ensure that we disconnect from the DMTP device.
     * 
     * @throws MessengerConnectionException
     *             if something went wrong.
     */
    public synchronized void disconnect() throws MessengerConnectionException {
    	// Returns at once when not connected, so a second call, or a call after the device
    	// dropped, does nothing.
    	if (!isConnected) {
    		return;
    	}
        logger.debug("close dmtp device");
        // Closing the device will cause a deviceDisconnected
        // event.
        closeDmtpDevice();
        // Blocks until DeviceStatusHandler clears isConnected or DISCONNECT_TIMEOUT passes.
        waitForDisconnect();
        logger.debug("disconnect done");
    }

    public synchronized void waitForDisconnect()
            throws MessengerConnectionException {
        long start = System.currentTimeMillis();
        long elapsed = 0;
        int timeout = DISCONNECT_TIMEOUT * 1000;
        // Same bounded wait as waitForConnect, with the condition inverted.
        while (isConnected && elapsed < timeout) {
            try {
                wait(timeout - elapsed);
            } catch (InterruptedException e) {
                // ignore
            }
            elapsed = System.currentTimeMillis() - start;
        }
        // Still being connected after the deadline is reported as an exception, although the
        // device has already been closed.
        if (isConnected) {
            throw new MessengerConnectionException(
            		"Timedout waiting to disconnect from device");
        }
    }

    /**
     * The application can take action if the DMTP stuff disconnects
     * unexpectedly.
     * 
     * @param listener
     */
    public void addDeviceStatusListener(DeviceStatusListener listener) {
        // Locking the vector matches the lock the fire methods hold while copying it, so a
        // listener added here is either wholly in a given snapshot or not in it.
        synchronized (deviceListeners) {
            deviceListeners.add(listener);
        }
    }

    public void removeDeviceStatusListener(DeviceStatusListener listener) {
        synchronized (deviceListeners) {
            deviceListeners.remove(listener);
        }

    }

    public void addSendFileProgressListener(SendFileProgressListener listener) {
        // The callbacks iterate this list directly instead of copying it.
        sendFileProgressListeners.add(listener);
    }

    public void removeSendFileProgressListener(
            SendFileProgressListener listener) {
        sendFileProgressListeners.remove(listener);
    }

    /**
     * The last response message received from the device and the flag raised
     * when it arrives.
     */

    private UpgradeMessage receivedMessage;

    /**
     * Raised by saveResponseMessageAndNotify and lowered by prepareToSendMessage; waitForResponse
     * tests this flag, not receivedMessage, and it stays raised after a reply until the next
     * request.
     */
    private WaitableFlag isResponseReceived = new WaitableFlag();

    private void prepareToSendMessage() {
        // Throws the unchecked IllegalStateException, so callers that declare only
        // DeviceCommunicationException still fail at once when not connected.
        if (!isConnected) {
            throw new IllegalStateException(
                    "SoftwareUpdateMessenger not connected");
        }
        // State is cleared before the send, not after: a reply can arrive on the receiver thread
        // as soon as send is called, and clearing afterwards could erase it. It also keeps a
        // leftover reply from the previous request from being returned for this one.
        receivedMessage = null;
        isResponseReceived.lower();
    }

    /**
     * @param expectedResponse
     *            the class of the response message expected from the device.
     */
    private synchronized UpgradeMessage sendMessage(UpgradeMessage msg,
            Class expectedResponse) throws DeviceCommunicationException {
        // Wraps the single expected class in a set, so a reply of any other type, including an
        // upgrade error, is rejected as unexpected by the set-based overload.
        Set<Class> expectedResponses = new HashSet<Class>();
        expectedResponses.add(expectedResponse);
        return sendMessage(msg, expectedResponses);
    }

    /**
     * @param expectedResponses
     *            the classes of the response messages expected from the device.
     */
    private synchronized UpgradeMessage sendMessage(UpgradeMessage msg,
            Set expectedResponses) throws DeviceCommunicationException {
        prepareToSendMessage();
        logger.debug("sending message");
        // send only reports whether the message went out; the reply is delivered separately to
        // UpgradeMessageHandler.
        boolean result = dmtpDevice.send(msg);
        if (!result) {
            throw new DeviceCommunicationException("Failed sending message");
        }
        long start = System.currentTimeMillis();
        // The monitor is released during this wait, so the receiver thread can enter
        // saveResponseMessageAndNotify and store the reply.
        waitForResponse(MSG_WAIT_TIMEOUT * 1000);
        long elapsed = System.currentTimeMillis() - start;
        logger.debug("woke up ");
        // With no reply, at least half the timeout having passed counts as a time-out, while an
        // earlier wake is reported as a plain communication failure. With the default 30 s the
        // split is at 15000 ms, so waking empty at 30000 ms gives MessageTimedOutException.
        if (receivedMessage == null
                && elapsed >= MSG_WAIT_TIMEOUT * 1000 / 2) {
        	throw new MessageTimedOutException(
        	        "Timed out while waiting for device to respond");
        }
        if (receivedMessage == null) {
        	throw new DeviceCommunicationException(
        	        "Did not receive response from device.");
		}
        // Matched by exact class through Set.contains, so a subclass of an expected type would not
        // match.
        Class responseMessageClass = receivedMessage.getClass();
        if (!expectedResponses.contains(responseMessageClass)) {
        	throw new DeviceCommunicationException(
        	        "received unexpected message: " + responseMessageClass);
        }
        return receivedMessage;
    }

    /**
     * Same bounded-wait loop as waitForConnect, keyed on the response flag; it returns silently on
     * time-out and leaves callers to inspect receivedMessage or SendFileModuleStatus.
     */
    private synchronized void waitForResponse(int timeout) {
        logger.debug("waiting for response...");
        long start = System.currentTimeMillis();
        long elapsed = 0;
        while (!isResponseReceived.get() && elapsed < timeout) {
            try {
                wait(timeout - elapsed);
            } catch (InterruptedException e) {
                // ignore
            }
            elapsed = System.currentTimeMillis() - start;
        }
        logger.debug("woke up ");
    }

    /**
     * @return the response of the device to the start request
     * @throws DeviceCommunicationException 
     */
    public synchronized boolean requestUpdate() throws DeviceCommunicationException {
        logger.debug("SoftwareUpdateMessenger.requestUpdate");
        // The factory result is cast to the request type, so the type code passed must yield a
        // StartRequestMessage or a ClassCastException follows.
        StartRequestMessage msg = (StartRequestMessage) UpgradeDeviceMessageFactory
                .createMessageFromType(0);
        // An upgrade error reply is accepted here so it can be turned into an exception carrying
        // the device's error text.
        Set<Class> expectedResponses = new HashSet<Class>();
        expectedResponses.add(StartResponseMessage.class);
        expectedResponses.add(UpgradeErrorMessage.class);
        UpgradeMessage response = sendMessage(msg, expectedResponses);
        if (response instanceof StartResponseMessage) {
            StartResponseMessage startResponseMessage = (StartResponseMessage) response;
            // The device's yes or no to starting the update is returned as it is.
            return startResponseMessage.getResponse();
        }
        if (response instanceof UpgradeErrorMessage) {
            UpgradeErrorMessage err = (UpgradeErrorMessage) response;
            throw new DeviceCommunicationException("Upgrade Error from device: "
                    + err.getError());
        }
        return false;
    }

    /**
     * @return The hardware and software versions of the device
     * @throws DeviceCommunicationException 
     */
    public synchronized DeviceInfo getDeviceInformation() throws DeviceCommunicationException {
        logger.debug("SoftwareUpdateMessenger.getDeviceInformation");
        GetDeviceInfoMessage msg = (GetDeviceInfoMessage) UpgradeDeviceMessageFactory
                .createMessageFromType(24);
        Set<Class> expectedResponses = new HashSet<Class>();
        expectedResponses.add(GetDeviceInfoResponseMessage.class);
        // As in requestUpdate, an error reply is admitted only to be rethrown with its error text.
        expectedResponses.add(UpgradeErrorMessage.class);
        UpgradeMessage response = sendMessage(msg, expectedResponses);
        if (response instanceof UpgradeErrorMessage) {
            UpgradeErrorMessage err = (UpgradeErrorMessage) response;
            throw new DeviceCommunicationException("Upgrade Error from device: "
                    + err.getError());
        }
        // The cast holds because sendMessage returns only the two expected classes and the error
        // case has already thrown.
        GetDeviceInfoResponseMessage deviceInfoResponseMessage = (GetDeviceInfoResponseMessage) response;
        String deviceInfoDocument = deviceInfoResponseMessage
                .getDeviceInfoDocument();
        logger.debug("deviceInfoDocument = " + deviceInfoDocument);
        // An empty document yields a placeholder DeviceInfo of empty strings and UNKNOWN rather
        // than an error.
        if (deviceInfoDocument.length() == 0) {
            logger
                    .info("Empty DeviceInfo document. Default to UNKNOWN configuration");
            return new DeviceInfo("", "", "UNKNOWN", "", "");
        }
        Object objectHolder;
        try {
            StringReader stringReader = new StringReader(deviceInfoDocument);
            // The document comes from the device; do not resolve external entities
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // The stream reader is built here so this setting applies; the unmarshaller's schema
            // still validates the result, and validation failures arrive as JAXBException.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // JAXB unmarshallers are not thread-safe, so calls are serialized on the shared one.
            synchronized (deviceInfoUnmarshaller) {
                objectHolder = deviceInfoUnmarshaller
                        .unmarshal(inputFactory.createXMLStreamReader(stringReader));
            }
        } catch (JAXBException e) {
            // Both parse failures are logged and wrapped with their cause, so callers only handle
            // DeviceCommunicationException.
            logger
                    .error("GetDeviceInfo returned an unrecognizable document",
                            e);
            throw new DeviceCommunicationException("Unable to recognize returned device info document", e);
        } catch (XMLStreamException e) {
            logger
                    .error("GetDeviceInfo returned an unrecognizable document",
                            e);
            throw new DeviceCommunicationException("Unable to recognize returned device info document", e);
        }
        // Only the root type of this schema version is mapped; any other result is logged and null
        // is returned.
        if (objectHolder instanceof DolbyDeviceInfo) {
            DolbyDeviceInfo dolbyDeviceInfo = (DolbyDeviceInfo) objectHolder;
            return processDevInfo_2006_01(dolbyDeviceInfo);
        } else {
            logger.error("Unrecognized instance of DolbyDeviceInfo: "
                    + objectHolder.getClass());
            return null;
        }
    }

    /**
     * Copies the parsed document into a DeviceInfo, converting the schema types: the last-upgrade
     * time to a Calendar, the thumbprint bytes to a BigInteger, the free-form info elements to
     * Properties and the component ids to UUIDs.
     */
    private DeviceInfo processDevInfo_2006_01(
            DolbyDeviceInfo dolbyDeviceInfo) {
        String device = dolbyDeviceInfo.getDevice();
        String serialNumber = dolbyDeviceInfo.getSerialNumber();
        String protocolVersion = dolbyDeviceInfo.getProtocolVersion();
        String hardwareVersion = dolbyDeviceInfo.getHardwareVersion();
        String softwareVersion = dolbyDeviceInfo.getSoftwareVersion();
        String bootloaderVersion = dolbyDeviceInfo.getBootloaderVersion();
        byte[] thumbprint = dolbyDeviceInfo.getThumbprint();
        // A missing last-upgrade element maps to null instead of failing on toGregorianCalendar.
        Calendar lastUpgrade = (dolbyDeviceInfo.getLastUpgrade() == null) ? null
                : dolbyDeviceInfo.getLastUpgrade().toGregorianCalendar();
        boolean canUpgrade = dolbyDeviceInfo.isCanUpgrade();
        
        Properties deviceProperties = new Properties();
        DolbyDeviceInfo.DeviceSpecificInfo deviceSpecificInfo = dolbyDeviceInfo
                .getDeviceSpecificInfo();
        if (deviceSpecificInfo != null) {
            List infoElements = deviceSpecificInfo
            .getInfoElement();
            // Elements come as an untyped list and are cast one by one. A repeated id keeps the
            // last value, and since Properties rejects null, an element with no id or value throws
            // NullPointerException.
            for (Object element : infoElements) {
                DolbyDeviceInfo.DeviceSpecificInfo.InfoElement infoElement = (DolbyDeviceInfo.DeviceSpecificInfo.InfoElement) element;
                String id = infoElement.getId();
                String value = infoElement.getValue();
                logger.debug("device property " + id + " = " + value);
                deviceProperties.setProperty(id, value);
            }
        }
        
        // Stays null when the element is missing, which leaves the UUID set empty below.
        List installedComponents = null;
        DolbyDeviceInfo.InstalledComponents installedComponentsType = dolbyDeviceInfo.getInstalledComponents();
        if (installedComponentsType != null) {
            installedComponents = installedComponentsType.getInstalledComponent();
        }
       
        // Component ids carry a 9-character prefix before the UUID
        Set<UUID> installedComponentUUIDs = new HashSet<UUID>();
        if(installedComponents!=null){
            for (Object componentUUIDString : installedComponents) {
                // A 9-character prefix followed by a 36-character UUID string yields that UUID. An
                // id shorter than 9 characters throws StringIndexOutOfBoundsException, and a
                // malformed remainder throws IllegalArgumentException from UUID.fromString.
                installedComponentUUIDs.add(UUID.fromString(((String)componentUUIDString).substring(9)));
            }
        }
        
        // new BigInteger(byte[]) reads the bytes as a big-endian two's-complement number, so a
        // thumbprint whose first byte has its high bit set becomes negative, and an empty array
        // throws NumberFormatException.
        return new DeviceInfo(device, serialNumber, protocolVersion, hardwareVersion,
                softwareVersion, bootloaderVersion, 
                (thumbprint==null) ? null : new BigInteger(thumbprint), 
                lastUpgrade, canUpgrade, 
                installedComponentUUIDs,
                deviceProperties);
    }

    /**
     * @return true if the file ID supplied by the upgrade package matches
     * the file ID expected by the device
     * @throws DeviceCommunicationException 
     */
    public synchronized boolean sendCheckFileId(byte[] moduleId) throws DeviceCommunicationException {
        logger.debug("SoftwareUpdateMessenger.sendCheckFileId");
        CheckFileIdMessage msg = (CheckFileIdMessage) UpgradeDeviceMessageFactory
                .createMessageFromType(26);
        // The module id bytes are sent as given; the device decides whether they match.
        msg.setModuleId(moduleId);
        
        UpgradeMessage response = sendMessage(msg,
                CheckFileIdResponseMessage.class);

        // An upgrade error reply never reaches this cast, because the single-class overload of
        // sendMessage rejects it as unexpected.
        CheckFileIdResponseMessage checkFileIdResponseMessage = 
        	(CheckFileIdResponseMessage) response;
        return checkFileIdResponseMessage.getResponse();
    }

    /**
     * Send a upgrade component to the device
     * 
     * @throws DeviceCommunicationException if the device reports an error
     */
    public synchronized void sendFileModule(SoftwareModuleInfo softwareModuleInfo) 
            throws DeviceCommunicationException, FileNotFoundException {
        logger.debug("SoftwareUpdateMessenger.sendFileModule");
		String filename = softwareModuleInfo.getFilename();
        SendFileMessage msg = (SendFileMessage) UpgradeDeviceMessageFactory
                .createMessageFromType(2);
        File file = new File(filename);
        // Checked before any messenger state is touched, so an unreadable file fails without
        // sending anything.
        if (!file.canRead()) {
            throw new FileNotFoundException("Unable to read file " + file.getPath());
        }
        msg.setFileToSend(filename);
        // Both the response state and the transfer status are reset before sending, because part
        // acknowledgements and replies can arrive as soon as send starts.
        prepareToSendMessage();
        sendFileModuleStatus.reset();
        logger.debug("sending file: " + filename);
        // Registers the callbacks that report each part, and overall success or failure, while the
        // file is streamed.
        msg.setSender(messageSenderStatusHandler);
        boolean result = dmtpDevice.send(msg);
        logger.debug("send file result = " + result);
        if (!result) {
        	throw new DeviceCommunicationException("failed sending file: " + filename);
        }
        // Each pass blocks for up to MSG_WAIT_TIMEOUT seconds. Only messages stored through
        // saveResponseMessageAndNotify end a pass early. Part acknowledgements and non-final
        // percent updates only mark the pass as active. A pass with no activity at all aborts the
        // transfer. The final message may mark the transfer complete before it is stored, so the
        // loop also waits for it to be stored.
        while (!sendFileModuleStatus.isComplete() || receivedMessage == null) {
            logger.debug("sendFileModule waiting...");
            // For example, the device acknowledges parts and then sends UpdatePercent 100. Each
            // pass during the parts waits out its full timeout, sees activity and loops. The 100
            // message then sets complete, stores itself and notifies, and the loop ends with that
            // message.
            waitForResponse(MSG_WAIT_TIMEOUT * 1000);
            logger.debug("sendFileModule woke up");
            // A full pass with no stored message, part acknowledgement or progress update means
            // the device went silent.
            if (!sendFileModuleStatus.isResponseReceived()) {
                throw new MessageTimedOutException("timed out while waiting for send file response message");
            }
            // Cleared so the next pass must see fresh activity; once a final message is stored the
            // response flag stays raised, so later passes return at once.
            sendFileModuleStatus.resetResponseReceived();
        }
        // the final message that completed the transfer decides the outcome
        if (receivedMessage == null) {
            throw new MessageTimedOutException("timed out while waiting for send file response message");
        }
        logger.debug("receivedMessage = " + receivedMessage.getClass());
        // Only a 100 percent update is ever stored by the handler, so this branch is the success
        // path.
        if (receivedMessage instanceof UpdatePercentMessage) {
            return;
        }
        if (receivedMessage instanceof UpgradeErrorMessage) {
            throw new DeviceCommunicationException(
            	"An upgrade error occured: " + ((UpgradeErrorMessage) receivedMessage).getError());
        }
        // An upgrade status message also ends the transfer and is reported as a failure carrying
        // the device's error text.
        if (receivedMessage instanceof UpgradeStatusMessage) {
        	throw new DeviceCommunicationException(
        	    "An upgrade error occured: " + ((UpgradeStatusMessage) receivedMessage).getError());
        }
        // Any other stored message class ends in this exception.
        throw new DeviceCommunicationException(
        	"received unexpected message in response to SendFileMessage: "
        		+ receivedMessage.getClass());
    }

    /**
     * Send just the cert bytes as just a bag of bytes.
     * @throws DeviceCommunicationException 
     */
    public synchronized void sendCertificateModule(
            X509CertificateInfo certInfo) throws DeviceCommunicationException {
        logger.debug("SoftwareUpdateMessenger.sendCertificateModule");
        // The certificate bytes go through the same single-reply path as other byte modules.
        sendByteArrayModule(certInfo.getCertificateData());
    }

    /**
     * Send just the KDM bytes as just a bag of bytes.
     * @throws DeviceCommunicationException 
     */
    public synchronized void sendKeyDeliveryModule(
            KeyDeliveryModuleInfo kdmInfo) throws DeviceCommunicationException {
        logger.debug("SoftwareUpdateMessenger.sendKeyDeliveryModule");
        // The key delivery module bytes take the same path as the certificate bytes.
        sendByteArrayModule(kdmInfo.getModuleData());
    }

    /**
     * Not synchronized itself, but sendMessage takes the messenger monitor, so requests still run
     * one at a time. Unlike sendFileModule it does not track parts and waits for a single stored
     * reply.
     */
    public void sendByteArrayModule(byte[] moduleData) throws DeviceCommunicationException {
		SendFileMessage msg = (SendFileMessage) UpgradeDeviceMessageFactory
                .createMessageFromType(2);
        msg.setData(moduleData);
        Set<Class> expectedResponses = new HashSet<Class>();
        // An upgrade status message is not in this set, so sendMessage rejects it as unexpected.
        expectedResponses.add(UpdatePercentMessage.class);
        expectedResponses.add(SendFileResponseMessage.class);
        expectedResponses.add(UpgradeErrorMessage.class);
        UpgradeMessage responseMessage = sendMessage(msg, expectedResponses);
        // The handler stores update messages only at 100 percent, so reaching here means the
        // device reported completion.
        if (responseMessage instanceof UpdatePercentMessage) {
        	return;
        }
        if (responseMessage instanceof SendFileResponseMessage) {
        	SendFileResponseMessage sendFileResponseMessage = 
        		(SendFileResponseMessage) responseMessage;
        	if (!sendFileResponseMessage.getResponse()) {
                logger.debug("the sent file was not OK");
            }
            return;
        }
        if (responseMessage instanceof UpgradeErrorMessage) {
        	throw new DeviceCommunicationException(
        		"received upgrade error message: "
        		+ ((UpgradeErrorMessage) responseMessage).getError());
        }
    }

    /**
     * 
     * @param restartMode
     *            the restart mode sent to the device
     * @return true if the device will restart its system, false otherwise.
     * @throws DeviceCommunicationException 
     */
    public synchronized boolean sendRestartRequest(short restartMode) 
    		throws DeviceCommunicationException {
        logger.debug("SoftwareUpdateMessenger.sendRebootRequest");
        RestartRequestMessage message = (RestartRequestMessage) 
        	UpgradeDeviceMessageFactory.createMessageFromType(4);
        // The mode value is passed through unchecked.
        message.setRestartMode(restartMode);
        prepareToSendMessage();
        logger.debug("sending restart request message");

        // If the device agrees, UpgradeMessageHandler starts a disconnect on the receiver thread
        // right after storing this reply, so a true result is followed by a disconnect.
        UpgradeMessage response = sendMessage(message, RestartResponseMessage.class);
        if (response instanceof RestartResponseMessage) {
            RestartResponseMessage restartResponse = 
            	(RestartResponseMessage) response;
            boolean willRestart = restartResponse.getResponse();
            logger.debug("device will " + (willRestart ? "" : "not") + " restart");
            return willRestart;
        } else {
            return true;
        }
    }

    /**
     * Tracks the connection state reported by the DMTP device and wakes up
     * threads waiting to connect or disconnect.
     */

    private class DeviceStatusHandler implements
            com.zalsalin.dmtp.DeviceStatusListener {
        /**
         * The flag change and notifyAll happen under the messenger monitor, so a thread in
         * waitForConnect or waitForDisconnect sees the new value when it wakes; application
         * listeners are called only after the monitor is released.
         */
        public void deviceDisconnected(short deviceID) {
            logger.debug("deviceDisconnected: deviceID = "
                    + Integer.toHexString(deviceID));
            synchronized (SoftwareUpdateMessenger.this) {
                isConnected = false;
                SoftwareUpdateMessenger.this.notifyAll();
            }
            fireDeviceDisconnected();
        }

        /**
         * Mirror of deviceDisconnected; a thread blocked in waitForConnect returns once this runs.
         */
        public void deviceConnected(short deviceID) {
            logger.debug("deviceConnected: deviceID = "
                    + Integer.toHexString(deviceID));
            synchronized (SoftwareUpdateMessenger.this) {
                isConnected = true;
                SoftwareUpdateMessenger.this.notifyAll();
            }
            fireDeviceConnected();
        }
    }

    /**
     * Receives per-part callbacks while a SendFileMessage is streamed, turning them into progress
     * notifications and transfer activity.
     */
    private class MessageSenderStatusHandler implements DeviceMessageSender {
        public void sendError(DeviceMessage message) {
            logger.debug("SoftwareUpdateMessenger.sendError: "
                    + message.getClass());
            // A send error is only forwarded to listeners and does not mark activity, so
            // sendFileModule ends with a time-out if nothing else arrives.
            for (SendFileProgressListener sendFileProgressListener : sendFileProgressListeners) {
                sendFileProgressListener.sendFileError();
            }
        }

		public void sendOk(DeviceMessage message) {
            logger.debug("SoftwareUpdateMessenger.sendOk msg="
                	+ message.getMessageType());
            // Reports 100 percent to listeners but does not complete the transfer; completion
            // comes only from device replies.
            for (SendFileProgressListener sendFileProgressListener : sendFileProgressListeners) {
                sendFileProgressListener.sendFilePercentComplete(100);
            }
        }

        public void sendPartOk(DeviceMessage message, int partNum,
                int totalParts) {
            logger.debug("SoftwareUpdateMessenger.sendPartOk: " + partNum
                    + "/" + totalParts + " msg=" + message.getMessageType());
            // Marks activity for the current sendFileModule pass without waking the waiting
            // thread.
            sendFileModuleStatus.setResponseReceived();
            for (SendFileProgressListener sendFileProgressListener : sendFileProgressListeners) {
                // Float division avoids integer truncation to zero: part 3 of 8 gives 37.5, cast
                // down to 37, and part 8 of 8 gives 100.
                int percentDone = (int) ((float) partNum / totalParts * 100);
                sendFileProgressListener.sendFilePercentComplete(percentDone);
            }
        }
    }

    /**
     * The complete flag is set when an "UpdatePercent 100", upgrade status or
     * upgrade error message is received.
     */
    private static class SendFileModuleStatus {
        /**
         * Set by callbacks on the device threads and read by the sender between waits;
         * responseReceived is cleared after each pass, complete only by reset.
         */
        boolean responseReceived = false;
        boolean complete = false;

        public void reset() {
            logger.debug("SoftwareUpdateMessenger$SendFileModuleStatus.reset");
            responseReceived = false;
            complete = false;
        }

        public void setResponseReceived() {
            logger
                    .debug("SoftwareUpdateMessenger$SendFileModuleStatus.setResponseReceived");
            this.responseReceived = true;
        }

        public void resetResponseReceived() {
            logger
                    .debug("SoftwareUpdateMessenger$SendFileModuleStatus.resetResponseReceived");
            this.responseReceived = false;
        }

        public void setComplete() {
            logger.debug("SoftwareUpdateMessenger$SendFileModuleStatus.setComplete");
            this.complete = true;
        }

        public boolean isResponseReceived() {
            return responseReceived;
        }

        public boolean isComplete() {
            return complete;
        }
    }

    /**
     * The XML payload is cracked by calling these methods. Responses are
     * stored in {@link #receivedMessage} and waiting threads are notified.
     */
    private class UpgradeMessageHandler implements UpgradeMessageListener {
        /**
         * A send-file response is only logged and counted as activity; it is never stored, so it
         * neither ends a wait nor becomes a reply.
         */
        public void onSendFileResponse(
                com.zalsalin.upgradedevice.SendFileResponseMessage msg) {
            logger.debug("received SendFile response message: ok = "
                    + msg.getResponse());
            if (!msg.getResponse()) {
                logger.error("SendFileResponse error: " + msg.getErrorStr());
            }
            sendFileModuleStatus.setResponseReceived();
        }

        public void onStartResponse(
                com.zalsalin.upgradedevice.StartResponseMessage msg) {
            logger.debug("received Start response message: ok = "
                    + msg.getResponse());
            saveResponseMessageAndNotify(msg);
        }

        public void onUpdatePercent(
                com.zalsalin.upgradedevice.UpdatePercentMessage msg) {
            logger.debug("received UpdatePercent message: ok = "
                    + msg.getPercent());
            // Every progress update counts as activity and reaches listeners, but only 100 percent
            // ends the transfer.
            sendFileModuleStatus.setResponseReceived();
            int percentComplete = msg.getPercent();
            for (SendFileProgressListener sendFileProgressListener : sendFileProgressListeners) {
                sendFileProgressListener.processFilePercentComplete(percentComplete);
            }
            if (percentComplete == 100) {
                // complete is set before the message is stored, which is why the loop in
                // sendFileModule also checks receivedMessage.
                sendFileModuleStatus.setComplete();
                saveResponseMessageAndNotify(msg);
            }
        }

        public void onUpgradeStatus(
                com.zalsalin.upgradedevice.UpgradeStatusMessage msg) {
            logger.debug("received UpgradeStatus message: "
                    + msg.getError());
            // Status and error messages both end a transfer and are stored as its outcome.
            sendFileModuleStatus.setResponseReceived();
            sendFileModuleStatus.setComplete();
            saveResponseMessageAndNotify(msg);
        }

        public void onGetDeviceInfoResponse(
                com.zalsalin.upgradedevice.GetDeviceInfoResponseMessage msg) {
            logger.debug("received GetDeviceInfo response message");
            saveResponseMessageAndNotify(msg);
        }

        public void onCheckFileIdResponse(
                com.zalsalin.upgradedevice.CheckFileIdResponseMessage msg) {
            logger.debug("received CheckFileID response message: ok = "
                    + msg.getResponse());
            saveResponseMessageAndNotify(msg);
        }

        public void onUpgradeError(
                com.zalsalin.upgradedevice.UpgradeErrorMessage msg) {
            logger.debug("received Upgrade Error message: reason = "
                    + msg.getError());
            sendFileModuleStatus.setResponseReceived();
            sendFileModuleStatus.setComplete();
            saveResponseMessageAndNotify(msg);
        }

        public void onRestartResponse(RestartResponseMessage msg) {
            logger.debug("received RestartResponse message: status = "
                    + msg.getResponse());
            // The reply is stored first so the requester wakes before the disconnect starts.
            // disconnect then blocks this callback thread until the device reports the disconnect
            // or DISCONNECT_TIMEOUT passes, and a failure there is only logged.
            saveResponseMessageAndNotify(msg);
            try {
            	boolean deviceWillRestart = msg.getResponse();
            	if (deviceWillRestart) {
            	    logger.debug("Disconnecting from device");
                    disconnect();
            	}
            } catch (MessengerConnectionException e) {
                logger.error(e);
            }
        }

        /**
         * A null message is logged but still stored, which a waiting sendMessage then reports as a
         * missing response.
         */
        private void saveResponseMessageAndNotify(UpgradeMessage msg) {
            synchronized (SoftwareUpdateMessenger.this) {
                if (msg == null) {
                    logger.error("Upgrade message is null");
                }
                receivedMessage = msg;
                logger.debug("Notifying waiting thread");
                // The flag is raised before notifyAll so a woken waiter's loop test sees it.
                isResponseReceived.raise();
                SoftwareUpdateMessenger.this.notifyAll();
            }
        }
    }

    /**
     * Closes the current device and moves its listeners to a new device for the given protocol;
     * the shared receiver is attached again, and the new device is initialized but not opened.
     */
    public void changeProtocol(DmtpProtocolType protocol) {
        closeDmtpDevice();
        // Copy any listenters from the previous DmtpDevice
        // into the new one being created to support the
        // new protocol. Do this to prevent losing any statusHandlers
        DeviceStatusListener[] deviceStatusListeners = dmtpDevice
                .removeAllListeners();
        newDevice(protocol, deviceStatusListeners);
    }

    private void closeDmtpDevice() {
        dmtpDevice.close();
    }

    /**
     * The vector is cloned under its lock and iterated outside it, so listeners may add or remove
     * themselves during a callback. The device id is always passed as 0, not the id reported by
     * the device.
     */
    private void fireDeviceDisconnected() {
        Vector<DeviceStatusListener> copy;
        synchronized(deviceListeners) {
             copy = (Vector<DeviceStatusListener>) deviceListeners.clone();
        }
        for (DeviceStatusListener l : copy) {
            l.deviceDisconnected((short) 0);
        }
    }

    /**
     * Same snapshot scheme as fireDeviceDisconnected.
     */
    private void fireDeviceConnected() {
        Vector<DeviceStatusListener> copy;
        synchronized(deviceListeners) {
             copy = (Vector<DeviceStatusListener>) deviceListeners.clone();
        }
        for (DeviceStatusListener l : copy) {
            l.deviceConnected((short) 0);
        }
    }
}
