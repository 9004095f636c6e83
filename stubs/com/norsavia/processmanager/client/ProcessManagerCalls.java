/*
 * Stand-in for the process manager's calls. The process manager can't be had here: the data an
 * application sets is kept, with the id of the process that set it, in a file of the folder named
 * by the system property processmanager.dir (default: processmanager in the temporary folder),
 * one file for each application type and absolute path.
 */
package com.norsavia.processmanager.client;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.UUID;

public class ProcessManagerCalls {

    public static void setApplicationData(String appType, String appPath, byte[] data) throws IOException {
        File file = dataFile(appType, appPath);
        file.getParentFile().mkdirs();

        File written = new File(file.getPath() + ".tmp");
        Files.write(written.toPath(), ByteBuffer.allocate(8 + data.length).putLong(ProcessHandle.current().pid()).put(data).array());
        Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Ends the process that set the application's data
     */
    public static void stopApplication(String appType, String appPath) throws IOException {
        ByteBuffer content = read(appType, appPath);
        if (content == null) {
            return;
        }
        long pid = content.getLong(0);
        if (pid == ProcessHandle.current().pid()) {
            System.exit(0);
        }
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
    }

    /**
     * @return the data the application set, or null when none was set or its process has ended
     */
    static byte[] getApplicationData(String appType, String appPath) throws IOException {
        ByteBuffer content = read(appType, appPath);
        if (content == null || !ProcessHandle.of(content.getLong(0)).map(ProcessHandle::isAlive).orElse(false)) {
            return null;
        }
        return Arrays.copyOfRange(content.array(), 8, content.capacity());
    }

    private static ByteBuffer read(String appType, String appPath) throws IOException {
        File file = dataFile(appType, appPath);
        return file.exists() ? ByteBuffer.wrap(Files.readAllBytes(file.toPath())) : null;
    }

    private static File dataFile(String appType, String appPath) {
        File dir = new File(System.getProperty("processmanager.dir", new File(System.getProperty("java.io.tmpdir"), "processmanager").getPath()));
        return new File(dir, UUID.nameUUIDFromBytes((appType + "\n" + appPath).getBytes(StandardCharsets.UTF_8)) + ".data");
    }
}
