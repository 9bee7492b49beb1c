// Stand-in for the host platform: the current developer (ISV) identity.
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

/**
 * Gives the developer identity of this installation, "dev".
 */
public final class ISVServiceHelper {

    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo("dev");
    }
}
