// Stand-in for the platform extension's flex filter result: the QFilter limiting the assist values.
package kd.bos.ext.fi.gl.flexplugin;

import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final QFilter filter;

    public FilterInfo(QFilter filter) {
        this.filter = filter;
    }

    /** The filter, possibly null. */
    public QFilter getFilter() {
        return filter;
    }
}
