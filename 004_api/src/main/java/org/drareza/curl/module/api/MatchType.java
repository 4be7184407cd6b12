/*
 * Lists the three outcomes that MatchTypeModule.process returns when classifying a score.
 */
package org.drareza.curl.module.api;

public enum MatchType {
    MATCH,
    NON_MATCH,
    PROBABLE_MATCH
}
