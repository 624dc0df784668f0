// Stand-in for the platform's report tree-data plug-in base (the subclass supplies query(param, selectedObj)).
package kd.bos.entity.report;

public abstract class AbstractReportTreeDataPlugin {
}
