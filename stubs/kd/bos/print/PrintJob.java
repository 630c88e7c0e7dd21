/* Stand-in for the host platform API: a print job of a matched template. */
package kd.bos.print;

public class PrintJob {
    private final Object templateId;

    public PrintJob(Object templateId) {
        this.templateId = templateId;
    }

    public Object getTemplateId() {
        return templateId;
    }
}
