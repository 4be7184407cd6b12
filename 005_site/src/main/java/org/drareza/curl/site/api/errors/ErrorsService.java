/*
 * Thin service over ErrorLogRepository for the error entries kept per job uuid and step name. It
 * reads them in id order, counts them, deletes them per job or per step, and saves new ones.
 */
package org.drareza.curl.site.api.errors;

import java.util.Collection;

import org.drareza.curl.site.model.ErrorLog;
import org.drareza.curl.site.model.ErrorLogRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ErrorsService {

    @Autowired
    private ErrorLogRepository errorLogRepository;

    public Collection<ErrorLog> get(String jobUuid, String stepName) {
        return errorLogRepository.findAllByJobUuidAndStepNameOrderById(jobUuid, stepName);
    }

    public long count(String jobUuid, String stepName) {
        return errorLogRepository.countByJobUuidAndStepName(jobUuid, stepName);
    }

    /**
     * The deletes run inside a transaction because Spring Data JPA derived delete methods need
     * one; the value returned is the number of entries removed.
     */
    @Transactional
    public long delete(String jobUuid) {
        return errorLogRepository.deleteByJobUuid(jobUuid);
    }
    
    @Transactional
    public long delete(String jobUuid, String stepName) {
        return errorLogRepository.deleteByJobUuidAndStepName(jobUuid, stepName);
    }
    
    @Transactional
    public ErrorLog save(String jobUuid, String stepName, String type, String message) {
        ErrorLog errorLog = new ErrorLog(jobUuid, stepName, type, message);
        // saveAndFlush writes the row at once instead of waiting for the end of the transaction.
        return errorLogRepository.saveAndFlush(errorLog);
    }
    
}
