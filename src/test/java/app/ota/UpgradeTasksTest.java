/*
 * Runs firmware-upgrade tasks against a simulated BLE peripheral from WorkerHarness: DFU in mode
 * 2, PPlus rope upgrades in mode 1, and mode 3 for a base station. Each description builds a
 * peripheral whose Answer replies to the task's writes as the device's protocol does. Helpers read
 * back what the harness collects: upload-data percents, worker-over uploads and cache-clear
 * publish events. The tests cover full successful upgrades, files that fail as invalid before any
 * connection, and cancellation that ends the task instead of reconnecting.
 */
package app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ble.BleConnection;
import app.event.BaseEvent;
import app.event.GeneralPublishEvent;
import app.event.UploadEvents.UploadEventType;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICOTAMode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICUpgradeStatus;

import device.WorkerHarness;
import device.base.BaseDeviceTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BlePeripheral;

/** The firmware-upgrade tasks, started as WorkerManager starts them for each upgrade mode. */
public class UpgradeTasksTest extends WorkerHarness {
    static final String DFU_CONTROL = "00001531-1212-efde-1523-785feabcd123";
    static final String DFU_PACKET = "00001532-1212-efde-1523-785feabcd123";
    static final String DFU_VERSION = "00001534-1212-efde-1523-785feabcd123";
    static final String PPLUS = "5833ff01-9b8b-5191-6142-22a4536ef123";
    static final String PPLUS_CONTROL = "5833ff02-9b8b-5191-6142-22a4536ef123";
    static final String PPLUS_NOTIFY = "5833ff03-9b8b-5191-6142-22a4536ef123";
    static final String PPLUS_BLOCK = "5833ff04-9b8b-5191-6142-22a4536ef123";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each byte is its index mod 100, so byte 399 of a 400-byte image is 99, which lets a test
     * check that the last streamed byte landed in place.
     */
    File firmware(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i % 100);
        }
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A DFU package: manifest.json naming the image and its init packet. */
    File dfuPackage(int size) throws IOException {
        // The archive holds the manifest, the size-byte image and a three-byte init packet.
        File zip = folder.newFile("firmware.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}".getBytes());
            out.putNextEntry(new ZipEntry("app.bin"));
            out.write(Files.readAllBytes(firmware("app.bin", size).toPath()));
            out.putNextEntry(new ZipEntry("app.dat"));
            out.write(new byte[] {1, 2, 3});
        }
        return zip;
    }

    /**
     * Collects the percent of each type-5 upload whose status is the given one, in the order
     * reported.
     */
    List<Integer> percents(ICUpgradeStatus status) {
        List<Integer> percents = new ArrayList<>();
        // UploadData {type 5, status, percent}
        for (Map<String, Object> p : uploadedMaps(5)) {
            // The maps hold the enum constant itself, so identity comparison is enough.
            if (p.get("status") == status) {
                percents.add((Integer) p.get("percent"));
            }
        }
        return percents;
    }

    /**
     * True once any worker-over upload has been recorded.
     */
    boolean over() {
        return !uploads(UploadEventType.ICWUploadEventTypeWorkerOver).isEmpty();
    }

    /**
     * Scans every event collected so far for a clear-cache publish.
     */
    boolean cacheCleared() {
        for (BaseEvent e : events) {
            if (e instanceof GeneralPublishEvent && ((GeneralPublishEvent) e).type
                    == GeneralPublishEvent.PublishEventType.ICGPublishEventTypeClearCache) {
                return true;
            }
        }
        return false;
    }

    /** The task reports the file invalid and ends before it connects. */
    void endsAsInvalidFile() {
        // There must be exactly one fail-file-invalid report, at percent 0, and a null gatt shows
        // the peripheral was never connected.
        assertTrue(waitFor(this::over));
        assertEquals(List.of(0), percents(ICUpgradeStatus.ICUpgradeStatusFailFileInvalid));
        assertTrue(peripheral.gatt == null);
    }

    /** Cancelled as WorkerManager.removeOTADevices does it, the task ends instead of reconnecting. */
    void endsOnCancel(BaseDeviceTask task) {
        // Calls disconnect on the task directly, then expects one disconnected upload, no
        // reconnect and no success.
        task.disconnect();
        assertTrue(waitFor(this::over));
        assertTrue(uploads(UploadEventType.ICWUploadEventTypeReConnect).isEmpty());
        assertEquals(1, uploads(UploadEventType.ICWUploadEventTypeDisConnected).size());
        assertTrue(percents(ICUpgradeStatus.ICUpgradeStatusSuccess).isEmpty());
    }

    /** A scale in its DFU bootloader: version 0.8, replies as a DFU target does. */
    BlePeripheral.Description dfuScale(int fileSize) {
        // The answer below parses control writes and packet writes with separate protocol buffers,
        // since each needs its own frame state.
        return new BlePeripheral.Description("ICScale", "C8:47:8C:00:00:11")
                .manufacturerData(0xAC, 0x10, 0x11, 0x00, 0x00, 0x8C, 0x47, 0xC8)
                .advertise(DFU)
                .characteristic(DFU, DFU_CONTROL, WRITE | NOTIFY)
                .characteristic(DFU, DFU_PACKET, WRITE_NO_RESPONSE)
                .characteristic(DFU, DFU_VERSION, READ)
                .answer(new BlePeripheral.Answer() {
                    final ICBleProtocol control = ICBleProtocol.create(null);
                    final ICBleProtocol packet = ICBleProtocol.create(null);
                    // Set by command 7 and never reset; from then on, every write that is not to
                    // control counts as image bytes.
                    boolean receiving;
                    int received;

                    // Notifies a response frame with opCode 0x10 that echoes the given request
                    // code with status 1.
                    void status(int request) {
                        peripheral.notify(DFU_CONTROL, frame(map("opCode", 0x10, "requestOpCode", request, "status", 1),
                                0x10));
                    }

                    @Override
                    public void onWrite(BlePeripheral device, String characteristic, byte[] value) {
                        if (characteristic.equals(DFU_CONTROL)) {
                            ICBleProtocolPacketData frame = control.addData(value);
                            if (frame.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
                                int cmd = cmd(frame.data);
                                receiving |= cmd == 7;
                                // Command 4 is answered as request 2, command 9 as request 4;
                                // other commands get no reply.
                                if (cmd == 4 || cmd == 9) {
                                    status(cmd == 4 ? 2 : 4);
                                }
                            }
                        } else if (receiving) {
                            // the image: a receipt every 10 packets of 20 bytes, then the check
                            received += value.length;
                            // With a 400-byte image, receipts go out at 200 and 400 bytes and
                            // status 3 follows the last; those two receipts give the 50 and 100
                            // percents the success test expects.
                            if (received % 200 == 0 || received == fileSize) {
                                device.notify(DFU_CONTROL, frame(map("opCode", 0x11, "receivedSize", received), 0x11));
                            }
                            if (received == fileSize) {
                                status(3);
                            }
                        } else {
                            // Before command 7, packet writes are framed; a complete command-2
                            // frame is answered as request 1.
                            ICBleProtocolPacketData frame = packet.addData(value);
                            if (frame.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect
                                    && cmd(frame.data) == 2) {
                                status(1);
                            }
                        }
                    }
                });
    }

    OtaUpgradeTask startDfu(BleConnection found, String path) {
        return startOta(OtaUpgradeTask.class, found, path, ICOTAMode.ICOTAMode2);
    }

    /**
     * Waits for the peripheral to expose the version characteristic, then sets the value the task
     * will read.
     */
    void versionReadable() {
        assertTrue(waitFor(() -> peripheral.characteristic(DFU_VERSION) != null));
        peripheral.characteristic(DFU_VERSION).setValue(new byte[] {0, 8});
    }

    @Test
    public void dfuUpgradeStreamsTheImageReportsPercentsAndSuccessAndClearsTheCache() throws IOException {
        BleConnection found = scan(dfuScale(400));
        startDfu(found, dfuPackage(400).getPath());
        versionReadable();

        // The full DFU exchange gets a 20-second wait instead of waitFor's default.
        assertTrue(BlePeripheral.waitFor(this::cacheCleared, 20000));
        assertEquals(List.of(50, 100), percents(ICUpgradeStatus.ICUpgradeStatusUpgrading));
        assertEquals(List.of(100), percents(ICUpgradeStatus.ICUpgradeStatusSuccess));
        assertTrue(over());
        // the image went out whole, in the order of the file
        byte[] image = new byte[400];
        int at = 0;
        boolean streaming = false;
        // Streaming starts at the first control write whose third byte is 0xFE and whose command
        // is 7; after that, packet writes are joined in order.
        for (BlePeripheral.Write write : peripheral.writes) {
            streaming |= write.characteristicUuid.equals(DFU_CONTROL) && (write.value[2] & 0xFF) == 0xFE
                    && cmd(write.value) == 7;
            if (streaming && write.characteristicUuid.equals(DFU_PACKET)) {
                System.arraycopy(write.value, 0, image, at, write.value.length);
                at += write.value.length;
            }
        }
        // Exactly 400 bytes arrived and the last is 99 (399 mod 100); more than 400 would already
        // have overflowed the array copy.
        assertEquals(400, at);
        assertEquals(99, image[399]);
        assertEquals(1, uploads(UploadEventType.ICWUploadEventTypeDisConnected).size());
    }

    @Test
    public void dfuUpgradeOfAFileThatIsNoPackageFailsAsInvalidWithoutConnecting() throws IOException {
        BleConnection found = scan(dfuScale(400));
        // A raw image rather than a zip package must be rejected as invalid.
        startDfu(found, firmware("app.bin", 400).getPath());

        endsAsInvalidFile();
    }

    @Test
    public void cancelledDfuUpgradeEndsTheTaskInsteadOfReconnecting() throws IOException {
        // With no answer the peripheral never replies, so the task stalls mid-upgrade where it can
        // be cancelled.
        BleConnection found = scan(dfuScale(400).answer(null));
        OtaUpgradeTask task = startDfu(found, dfuPackage(400).getPath());
        versionReadable();
        // Waits until notifications are enabled on control, so the cancel comes after the
        // connection is set up.
        assertTrue(waitFor(() -> peripheral.notifying.contains(DFU_CONTROL)));

        endsOnCancel(task);
        // A cancelled upgrade must not clear the cache.
        assertFalse(cacheCleared());
    }

    /** A rope in its PPlus bootloader: it answers the header, the part header and the last block. */
    BlePeripheral.Description pplusRope(int fileSize) {
        // The answer replies 0x81 to control command 1 and 0x84 to command 2. It counts block
        // bytes and replies 0x83 once the total equals fileSize; every other write gets no reply.
        return new BlePeripheral.Description("PPlusOTA", "C8:47:8C:00:00:12")
                .manufacturerData(0x04, 0x05, 0x12, 0x00, 0x00, 0x8C, 0x47, 0xC8, 0x00, 0x00)
                .characteristic(PPLUS, PPLUS_CONTROL, WRITE | WRITE_NO_RESPONSE)
                .characteristic(PPLUS, PPLUS_NOTIFY, NOTIFY)
                .characteristic(PPLUS, PPLUS_BLOCK, WRITE_NO_RESPONSE)
                .answer(new BlePeripheral.Answer() {
                    final ICBleProtocol control = ICBleProtocol.create(null);
                    int received;

                    @Override
                    public void onWrite(BlePeripheral device, String characteristic, byte[] value) {
                        int respType = 0;
                        if (characteristic.equals(PPLUS_CONTROL)) {
                            ICBleProtocolPacketData frame = control.addData(value);
                            if (frame.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
                                int cmd = cmd(frame.data);
                                respType = cmd == 1 ? 0x81 : cmd == 2 ? 0x84 : 0;
                            }
                        } else if (characteristic.equals(PPLUS_BLOCK)) {
                            received += value.length;
                            respType = received == fileSize ? 0x83 : 0;
                        }
                        if (respType != 0) {
                            device.notify(PPLUS_NOTIFY, frame(map("resp_type", respType), respType));
                        }
                    }
                });
    }

    ValriVelOtaUpgrader startPplus(BleConnection found, String path) {
        // mode 1, as auto mode picks it for this advert (typeFlag 2)
        assertEquals(2, found.typeFlag);
        return startOta(ValriVelOtaUpgrader.class, found, path, ICOTAMode.ICOTAMode1);
    }

    @Test
    public void ropeUpgradeSendsHeaderPartAndBlockReportsPercentAndSuccessThenEnds() throws IOException {
        BleConnection found = scan(pplusRope(300));
        startPplus(found, firmware("rope.bin", 300).getPath());

        // the cache is cleared once the link is down
        assertTrue(waitFor(this::cacheCleared));
        assertTrue(over());
        // A single block gives one upgrading report, at 100.
        assertEquals(List.of(100), percents(ICUpgradeStatus.ICUpgradeStatusUpgrading));
        assertEquals(List.of(100), percents(ICUpgradeStatus.ICUpgradeStatusSuccess));
        // header (PPlus bootloader), part 0 header, the block, the end
        assertEquals(List.of(1, 2, 6), received(PPLUS_CONTROL).stream().map(f -> f.cmd).collect(Collectors.toList()));
        // The part header's frame must name part index 0.
        assertEquals(0, awaitFrame(PPLUS_CONTROL, 2).get("part_index"));
        // Adds up every block write; all 300 image bytes must have been sent.
        int streamed = 0;
        for (BlePeripheral.Write write : peripheral.writes) {
            streamed += write.characteristicUuid.equals(PPLUS_BLOCK) ? write.value.length : 0;
        }
        assertEquals(300, streamed);
        assertEquals(1, uploads(UploadEventType.ICWUploadEventTypeDisConnected).size());
    }

    @Test
    public void ropeUpgradeSendsEachBlockWholeWhenTheRopeAsksForTheNextOneEarly() throws IOException {
        // two blocks, 4096 and 20 bytes; the rope asks for block 1 (0x87) on block 0's first chunk
        BlePeripheral.Description rope = pplusRope(4116);
        BlePeripheral.Answer answer = rope.answer;
        int[] blockWrites = {0};
        rope.answer((device, characteristic, value) -> {
            answer.onWrite(device, characteristic, value);
            // The pre-increment makes this fire only on the first block write.
            if (characteristic.equals(PPLUS_BLOCK) && ++blockWrites[0] == 1) {
                device.notify(PPLUS_NOTIFY, frame(map("resp_type", 0x87), 0x87));
            }
        });
        startPplus(scan(rope), firmware("rope.bin", 4116).getPath());

        // the rope answers 0x83 once it has all 4116 bytes
        assertTrue(BlePeripheral.waitFor(this::cacheCleared, 20000));
        // If the task had skipped the rest of block 0, the rope's count would never reach 4116,
        // and neither 0x83 nor this success would come.
        assertEquals(List.of(100), percents(ICUpgradeStatus.ICUpgradeStatusSuccess));
    }

    @Test
    public void ropeUpgradeOfAnUnreadableFileFailsAsInvalidWithoutConnecting() {
        BleConnection found = scan(pplusRope(300));
        // The file is never created, so reading it fails.
        startPplus(found, new File(folder.getRoot(), "missing.bin").getPath());

        endsAsInvalidFile();
    }

    @Test
    public void cancelledRopeUpgradeEndsTheTaskInsteadOfReconnecting() throws IOException {
        // No answer, so the rope stalls once the upgrade starts, ready for the cancel.
        BleConnection found = scan(pplusRope(300).answer(null));
        ValriVelOtaUpgrader task = startPplus(found, firmware("rope.bin", 300).getPath());
        // Cancels only after the notify subscription, that is, once the link is set up.
        assertTrue(waitFor(() -> peripheral.notifying.contains(PPLUS_NOTIFY)));

        endsOnCancel(task);
    }

    /** Any device, upgraded in mode 3 (the base-station upgrade, whose service UUIDs are blank). */
    BleConnection station() {
        // One advertised service with one write characteristic; the file is missing, so it is
        // never used.
        return scan(new BlePeripheral.Description("ICStation", "C8:47:8C:00:00:13")
                .manufacturerData(0xAC, 0x10, 0x13, 0x00, 0x00, 0x8C, 0x47, 0xC8)
                .advertise("0000ffb0-0000-1000-8000-00805f9b34fb")
                .characteristic("0000ffb0-0000-1000-8000-00805f9b34fb", "0000ffb1-0000-1000-8000-00805f9b34fb", WRITE));
    }

    @Test
    public void baseStationUpgradeOfAnUnreadableFileFailsAsInvalidWithoutConnecting() {
        BleConnection found = station();
        startOta(OtaUpgradeTask2.class, found, new File(folder.getRoot(), "missing.bin").getPath(),
                ICOTAMode.ICOTAMode3);

        endsAsInvalidFile();
    }
}
