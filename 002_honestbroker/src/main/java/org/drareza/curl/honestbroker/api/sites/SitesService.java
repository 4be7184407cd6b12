/*
 * Turns the site list in one job's honest broker config into Site objects, each paired with the
 * job's own config. The job uuid is checked before the config is read.
 */
package org.drareza.curl.honestbroker.api.sites;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.drareza.curl.framework.config.HonestBrokerConfigFile;
import org.drareza.curl.framework.config.common.SiteConfig;
import org.drareza.curl.honestbroker.model.Site;
import org.drareza.curl.honestbroker.util.ApplicationProperties;
import org.drareza.curl.module.api.exception.ErrorException;
import org.springframework.stereotype.Service;

@Service
public class SitesService {

    private final static Logger log = Logger.getLogger(SitesService.class);

    public Collection<Site> getAll(String uuid) throws ErrorException, IOException {
        File jobDir = ApplicationProperties.getJobDirectory(uuid);
        File jobsDir = ApplicationProperties.getJobsDirectory();
        // A null uuid, a null job directory, or one whose canonical path is not strictly inside
        // the jobs directory is refused before any file is opened.
        if (uuid == null || jobDir == null || (jobsDir != null
                && !jobDir.getCanonicalPath().startsWith(jobsDir.getCanonicalPath() + File.separator))) {
            throw new ErrorException(String.format("Invalid job uuid %1$s", uuid));
        }
        File configFile = ApplicationProperties.getHonestBrokerConfigFile(uuid);
        // Unlike the job listing, a config that fails to load is not deleted here; its
        // ErrorException propagates.
        HonestBrokerConfigFile config = HonestBrokerConfigFile.unmarshal(configFile);
        SiteConfig[] siteConfigs = config.getSites();
        Site[] sites = new Site[config.getSites().length];
        // One Site per SiteConfig, kept in order. With three sites, indices 0 to 2 each pair the
        // same JobConfig with their own SiteConfig; an empty site array yields an empty list.
        for (int i = 0; i < sites.length; i++) {
            sites[i] = new Site(config.getJob(), siteConfigs[i]);
        }
        // Arrays.asList returns a fixed-size list backed by the array, so entries cannot be added
        // or removed.
        return Arrays.asList(sites);
    }
}
