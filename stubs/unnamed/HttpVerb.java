/*
 * Only GET exists.
 */
package unnamed;

/**
 * Stand-in for the Facebook SDK's HTTP method of a Graph request.
 */
public enum HttpVerb {
    GET
}
