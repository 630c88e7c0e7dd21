/* Stand-in for the host platform API: the print jobs a match found. */
package kd.bos.print.matchtpl;

import java.util.List;

import kd.bos.print.PrintJob;

public class TplMatcherResult {
    private final List<PrintJob> matchPrintJob;

    public TplMatcherResult(List<PrintJob> matchPrintJob) {
        this.matchPrintJob = matchPrintJob;
    }

    public List<PrintJob> getMatchPrintJob() {
        return matchPrintJob;
    }
}
