/* Stand-in for the host platform API: fills a message template: each {field} or {field.subfield} becomes
 * the bill's value (a multi-language value in the scope's lang), an unknown or empty one "". */
package kd.bos.workflow.engine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.calculator.ExpressionParseResult;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;

/**
 * In this stub each {a.b} walks nested records; multi-language values use the scope's lang
 * variable, records give their key, and a null template gives null.
 */
public class RepositoryService {
    private static final Pattern FIELD = Pattern.compile("\\{([\\w.]+)}");

    public ExpressionParseResult getMsgTemplateParseValuesCmd(String billId, String entityNumber, String template, BusinessModelVariableScope scope) {
        if (template == null) {
            return new ExpressionParseResult(null);
        }
        Matcher matcher = FIELD.matcher(template);
        StringBuilder parsed = new StringBuilder();
        while (matcher.find()) {
            Object value = scope.getBill();
            for (String name : matcher.group(1).split("\\.")) {
                value = value instanceof DynamicObject record ? record.get(name) : null;
            }
            if (value instanceof ILocaleString text) {
                value = text.get(scope.getTransientVariable("lang"));
            } else if (value instanceof DynamicObject record) {
                value = record.getPkValue();
            }
            matcher.appendReplacement(parsed, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        return new ExpressionParseResult(matcher.appendTail(parsed).toString());
    }
}
