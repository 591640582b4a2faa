package com.synoza.util;

import android.os.Environment;
import android.os.StatFs;

public class FileSizeUtil {

    /**
     * @return the free bytes of the external storage
     */
    public static long getAvailableExternalMemorySize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
