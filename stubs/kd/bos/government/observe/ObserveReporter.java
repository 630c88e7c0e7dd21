/* Stand-in for the host platform API: observe metrics and timed records, only logged. */
package kd.bos.government.observe;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * In this stub, metrics and records are only logged; app, form and description are ignored.
 */
public class ObserveReporter {
    static final Log LOG = LogFactory.getLog(ObserveReporter.class);

    public static void metrics(String name, String description, Map<String, String> labels, double value) {
        LOG.info("metric {} = {} {}", name, value, labels);
    }

    public static ObserveRecord startRecord(String app, String form, String name, String description, Map<String, String> labels) {
        return new ObserveRecord(name, labels);
    }

    public static void record(String app, String form, String name, String description, Map<String, String> labels, long count, long costMillis) {
        LOG.info("record {} count={} cost={}ms {}", name, count, costMillis, labels);
    }
}
