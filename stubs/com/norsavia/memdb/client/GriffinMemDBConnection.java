/*
 * Stand-in for a memdb client connection. The memdb server can't be had here: a tag's value is
 * the number in the file <memdb.dir>/<group>/<tag>, where memdb.dir is a system property
 * (default: memdb in the temporary folder). A missing or unreadable tag reads as a bad value.
 * Its licence always refuses (see LicenseInfo).
 */
package com.norsavia.memdb.client;

import com.norsavia.common.Data;
import com.norsavia.utils.DoubleMath;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GriffinMemDBConnection implements AutoCloseable {

    public Data[] read(String group, String[] tags) {
        File groupDir = new File(System.getProperty("memdb.dir", new File(System.getProperty("java.io.tmpdir"), "memdb").getPath()), group);
        Data[] values = new Data[tags.length];

        for (int i = 0; i < tags.length; i++) {
            try {
                String text = new String(Files.readAllBytes(new File(groupDir, tags[i]).toPath()), StandardCharsets.UTF_8);
                values[i] = new Data(System.currentTimeMillis(), Double.parseDouble(text.trim()), Data.GOOD);
            }
            catch (Exception ex) {
                values[i] = new Data(System.currentTimeMillis(), DoubleMath.BAD_VALUE, Data.BAD);
            }
        }
        return values;
    }

    public LicenseInfo getLicenseInfo() {
        return LicenseInfo.getLicenseInfo();
    }

    @Override
    public void close() {
    }
}
