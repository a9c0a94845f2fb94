/*
 * Stand-in for the DMTP transport library, which these machines lack: a connection to the one
 * stand-in device (StandInDevice) instead of a real device over USB, TCP or UDP.
 */
package com.zalsalin.dmtp;

import com.zalsalin.upgradedevice.SendFileMessage;
import com.zalsalin.upgradedevice.UpgradeMessage;
import com.zalsalin.upgradedevice.UpgradeMessageReceiver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A connection to a device. The device answers on a thread of its own, through the registered
 * receivers; connect and disconnect are reported to the listeners by open and close.
 */
public class DmtpDevice {
    private static final Log logger = LogFactory.getLog(DmtpDevice.class);
    /** File transfers are reported to the message's sender in parts of this size. */
    private static final int PART_SIZE = 4096;

    private final DmtpProtocolType protocol;
    private final List<DeviceStatusListener> listeners = new ArrayList<DeviceStatusListener>();
    private final List<UpgradeMessageReceiver> receivers = new ArrayList<UpgradeMessageReceiver>();
    private ExecutorService deviceThread;
    private StandInDevice device;

    DmtpDevice(DmtpProtocolType protocol) {
        this.protocol = protocol;
    }

    public synchronized void addListener(DeviceStatusListener listener) {
        listeners.add(listener);
    }

    public synchronized DeviceStatusListener[] removeAllListeners() {
        DeviceStatusListener[] removed = listeners.toArray(new DeviceStatusListener[listeners.size()]);
        listeners.clear();
        return removed;
    }

    public void addReceiver(UpgradeMessageReceiver receiver) {
        synchronized (receivers) {
            receivers.add(receiver);
        }
    }

    public void init() {
        deviceThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "stand-in device " + protocol);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Over TCP or UDP the host name must resolve; USB takes no host.
     *
     * @return false if the device cannot be reached
     */
    public boolean open(String host) {
        if (protocol != DmtpProtocolType.USB) {
            try {
                InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                logger.error("unknown host " + host);
                return false;
            }
        }
        StandInDevice opened = StandInDevice.get();
        if (opened == null) {
            return false;
        }
        opened.opened();
        synchronized (this) {
            device = opened;
        }
        for (DeviceStatusListener listener : copyListeners()) {
            listener.deviceConnected((short) 1);
        }
        return true;
    }

    public void close() {
        synchronized (this) {
            if (device == null) {
                return;
            }
            device = null;
        }
        for (DeviceStatusListener listener : copyListeners()) {
            listener.deviceDisconnected((short) 1);
        }
    }

    /**
     * @return false if the device is not open; the answer comes later through the receivers
     */
    public synchronized boolean send(final DeviceMessage message) {
        if (device == null) {
            return false;
        }
        final StandInDevice target = device;
        deviceThread.execute(() -> deliver(target, (UpgradeMessage) message));
        return true;
    }

    private void deliver(StandInDevice target, UpgradeMessage message) {
        byte[] data = null;
        if (message instanceof SendFileMessage) {
            SendFileMessage sendFile = (SendFileMessage) message;
            data = sendFile.getData();
            try {
                if (data == null) {
                    data = Files.readAllBytes(Paths.get(sendFile.getFileToSend()));
                }
            } catch (IOException e) {
                logger.error("cannot read " + sendFile.getFileToSend(), e);
                if (message.getSender() != null) {
                    message.getSender().sendError(message);
                }
                return;
            }
            if (message.getSender() != null) {
                int parts = Math.max(1, (data.length + PART_SIZE - 1) / PART_SIZE);
                for (int part = 1; part <= parts; part++) {
                    message.getSender().sendPartOk(message, part, parts);
                }
                message.getSender().sendOk(message);
            }
        }
        UpgradeMessage answer = target.answer(message, data);
        List<UpgradeMessageReceiver> copy;
        synchronized (receivers) {
            copy = new ArrayList<UpgradeMessageReceiver>(receivers);
        }
        for (UpgradeMessageReceiver receiver : copy) {
            receiver.receive(answer);
        }
    }

    private synchronized List<DeviceStatusListener> copyListeners() {
        return new ArrayList<DeviceStatusListener>(listeners);
    }
}
