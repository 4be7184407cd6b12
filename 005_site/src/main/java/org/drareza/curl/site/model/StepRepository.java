/*
 * Spring Data queries over workflow steps by job UUID. The name lookup returns null when nothing
 * matches, and callers check for that.
 */
package org.drareza.curl.site.model;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StepRepository extends JpaRepository<Step, Long> {

	public Long countByJobUuid(String jobUuid);
	
	public List<Step> findAllByJobUuidOrderByStepOrderAsc(String jobUuid);

	public Step findByJobUuidAndStepName(String jobUuid, String stepName);
	
	public void deleteByJobUuid(String jobUuid);
}
