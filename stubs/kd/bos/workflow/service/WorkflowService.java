/* Stand-in for the host platform API: the workflow service. */
package kd.bos.workflow.service;

import kd.bos.workflow.engine.RepositoryService;

public interface WorkflowService {
    RepositoryService getRepositoryService();
}
