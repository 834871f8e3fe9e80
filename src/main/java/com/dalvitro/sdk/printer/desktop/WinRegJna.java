package com.dalvitro.sdk.printer.desktop;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

final class WinRegJna {

    private WinRegJna() {}

    /** A REG_SZ value; throws when the key or value is missing. */
    static String readString(int hkey, String subKey, String valueName) {
        return Advapi32Util.registryGetStringValue(new WinReg.HKEY(hkey), subKey, valueName);
    }
}
