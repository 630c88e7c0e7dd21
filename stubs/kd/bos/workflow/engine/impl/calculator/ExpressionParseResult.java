/* Stand-in for the host platform API: the text a template parsed to. */
package kd.bos.workflow.engine.impl.calculator;

public class ExpressionParseResult {
    private final String parsedContent;

    public ExpressionParseResult(String parsedContent) {
        this.parsedContent = parsedContent;
    }

    public String getParsedContent() {
        return parsedContent;
    }
}
