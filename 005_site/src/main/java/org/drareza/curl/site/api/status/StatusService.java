/*
 * Delegates status lookups for a job uuid to the injected WorkflowManager and returns its
 * WorkflowStatus unchanged. No uuid validation or exception handling happens in this class.
 */
package org.drareza.curl.site.api.status;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.site.workflow.WorkflowManager;
import org.drareza.curl.site.workflow.WorkflowStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StatusService {
    
    private static final Logger log = Logger.getLogger(StatusService.class);

    @Autowired
    private WorkflowManager workflowManager;

    public WorkflowStatus getStatus(String uuid) throws ErrorException, IOException, WarningException {
        return workflowManager.getStatus(uuid);
    }

}
