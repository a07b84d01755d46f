/*
 * Describes one special entry parsed for SPECIAL, which may carry an award package and an
 * extension; its helpers report which of these are present. The class is Serializable, so
 * serialVersionUID must stay fixed for stored instances to read back.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;

import java.io.Serializable;

public class Specials implements IProtocol, Serializable {

    private static final long serialVersionUID = 1641629513061995531L;

    public static final String TYPE_TIPS = "Tips";

    public long id;
    public String name;
    public String sName;
    public String sUrl;
    public int grey;
    public AwardPackage specialTask;
    public SpecialsExtInfo cExt;
    /**
     * Starts as an empty string rather than null, so it is non-null unless the parsed data assigns
     * null.
     */
    public String type = "";
    public int remainCount;
    public int totalCount;

    @Override
    public String toString() {
        return "Specials{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", sName='" + sName + '\'' +
            ", sUrl='" + sUrl + '\'' +
            ", grey=" + grey +
            ", specialTask=" + specialTask +
            ", cExt=" + cExt +
            ", type='" + type + '\'' +
            ", remainCount=" + remainCount +
            ", totalCount=" + totalCount +
            '}';
    }

    public AwardPackage getAwardPackage() {
        return specialTask;
    }

    public boolean isAwardPackage() {
        return null != specialTask;
    }

    /**
     * Checks validity by default, while hasExtension(false) only tests that cExt is non-null.
     */
    public boolean hasExtension() {
        return hasExtension(true);
    }

    public boolean hasExtension(boolean checkValidity) {
        return null != cExt && (!checkValidity || cExt.isValid());
    }

    /**
     * Needs a valid extension, not just a present one, plus award text that hasData accepts.
     */
    public boolean hasAward() {
        return hasExtension() && ContainerUtil.hasData(cExt.award);
    }

    public SpecialsExtInfo getExtension() {
        return cExt;
    }

}
