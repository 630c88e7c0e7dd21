/* Stand-in for the host platform API: matches a print job for each print template of the entity. */
package kd.bos.print.matchtpl;

import java.util.stream.Collectors;

import kd.bos.print.PrintJob;
import kd.bos.print.PrintService;

public class TplMatcherUtil {
    private TplMatcherParam param;

    public TplMatcherUtil(TplMatcherParam param) {
        this.param = param;
    }

    public void setParam(TplMatcherParam param) {
        this.param = param;
    }

    public void reset() {
    }

    public TplMatcherResult runTplMatcher() {
        return new TplMatcherResult(PrintService.getTemplates(param.getEntityId()).stream().map(PrintJob::new).collect(Collectors.toList()));
    }
}
