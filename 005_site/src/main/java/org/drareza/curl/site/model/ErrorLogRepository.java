/*
 * Spring Data derives each query from its method name, keyed by job UUID and optionally by step
 * name. Each delete returns the number of rows removed.
 */
package org.drareza.curl.site.model;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ErrorLogRepository extends JpaRepository<ErrorLog, Long> {

	public List<ErrorLog> findAllByJobUuidAndStepNameOrderById(String jobUuid, String stepName);
	
	public long countByJobUuidAndStepName(String jobUuid, String stepName);
	
	public long deleteByJobUuid(String jobUuid);
	
	public long deleteByJobUuidAndStepName(String jobUuid, String stepName);
}
