/*
 * Holds IP address lists for three operators and picks one address at random for the requested
 * operator. It uses a shared SecureRandom.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.OperatorUtils;

import java.security.SecureRandom;

public class VipAddr implements IProtocol {

    public static class IpAddr implements IProtocol {
        public String ip;
    }

    public IpAddr[] cmcc;
    public IpAddr[] unicom;
    public IpAddr[] ctl;

    private static final SecureRandom random = new SecureRandom();

    public String getAddr(OperatorUtils.ChinaOperator operator) {
        // A known operator draws from its own list. Any other value first picks one of the three
        // lists at random.
        switch (operator) {
            case CMCC:
                return getRandomAddr(cmcc);
            case UNICOM:
                return getRandomAddr(unicom);
            case CTL:
                return getRandomAddr(ctl);
            default:
                return getRandomAddr();
        }
    }

    private String getRandomAddr() {
        IpAddr[] addrs = null;
        // nextInt(3) yields 0 to 2, so one case always matches. A null chosen list gives null
        // here, while a null or empty list in the helper below gives "".
        switch (random.nextInt(3)) {
            case 0:
                addrs = cmcc;
                break;
            case 1:
                addrs = unicom;
                break;
            case 2:
                addrs = ctl;
                break;
        }

        return addrs != null ? getRandomAddr(addrs) : null;
    }

    private String getRandomAddr(IpAddr[] addrArray) {
        // The index is uniform over 0 to length-1. Example: three entries give nextInt(3).
        return (addrArray != null && addrArray.length > 0) ? addrArray[random.nextInt(addrArray.length)].ip : "";
    }
}
