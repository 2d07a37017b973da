package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's LineApiResponseCode: how a login ended.
 */
public enum LineApiResponseCode {
    /**
     * Only three codes; the LINE SDK also has network, server and internal errors.
     */
    SUCCESS, CANCEL, AUTHENTICATION_AGENT_ERROR
}
