// Stand-in for the host platform: the base data an org may use.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/**
 * Base data control: an org may use the records it created.
 */
public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
