/* Stand-in for the host platform API: a bill and the transient variables a template is parsed with. */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessModelVariableScope {
    private final DynamicObject bill;
    private final Map<String, Object> variables = new HashMap<>();

    public BusinessModelVariableScope(DynamicObject bill) {
        this.bill = bill;
    }

    public DynamicObject getBill() {
        return bill;
    }

    public void setTransientVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Object getTransientVariable(String name) {
        return variables.get(name);
    }
}
