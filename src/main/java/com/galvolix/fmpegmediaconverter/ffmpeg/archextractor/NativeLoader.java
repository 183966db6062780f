package com.galvolix.fmpegmediaconverter.ffmpeg.archextractor;

import android.os.Build;

public abstract class NativeLoader {

    /**
     * The device's preferred ABI, such as "arm64-v8a", or null if the platform lists none.
     */
    public static String getCPUABI() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : null;
    }
}
