/* Stand-in for the host platform API: gives the workflow service by name. */
package kd.bos.workflow.service.impl;

import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.service.WorkflowService;

public class ServiceFactory {
    public static Object getService(String name) {
        if (!"WorkflowService".equals(name)) {
            throw new IllegalArgumentException(name);
        }
        RepositoryService repository = new RepositoryService();
        return (WorkflowService) () -> repository;
    }
}
