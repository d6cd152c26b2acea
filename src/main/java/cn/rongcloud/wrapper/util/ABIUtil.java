package cn.rongcloud.wrapper.util;

import android.os.Build;
import android.os.Process;

public final class ABIUtil {

    private ABIUtil() {

    }

    /**
     * The preferred ABI of this process's bitness.
     */
    public static String getCurrentAbi() {
        return (Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS)[0];
    }
}
