/* Stand-in for the host platform API: a timed observe record, logged when closed. */
package kd.bos.government.observe;

import java.util.Map;

/**
 * In this stub, close only logs the elapsed time, marked slow above the threshold, with data count
 * and labels.
 */
public class ObserveRecord implements AutoCloseable {
    private final String name;
    private final Map<String, String> labels;
    private final long start = System.currentTimeMillis();
    private long costThreshold;
    private long dataCount;

    ObserveRecord(String name, Map<String, String> labels) {
        this.name = name;
        this.labels = labels;
    }

    public void setCostThreshold(long costThreshold) {
        this.costThreshold = costThreshold;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    @Override
    public void close() {
        long cost = System.currentTimeMillis() - start;
        ObserveReporter.LOG.info("record {} cost={}ms{} dataCount={} {}", name, cost, cost > costThreshold ? " (slow)" : "", dataCount, labels);
    }
}
