/*
 * Verbs keying routes; route files name them case-insensitively.
 */
package org.xx.armory.rpc;

/**
 * 请求行为。
 */
public enum RpcVerb {
    GET,
    POST,
    PUT,
    DELETE,
    HEAD,
    UNKNOWN
}
