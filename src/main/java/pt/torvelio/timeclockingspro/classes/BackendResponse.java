/*
 * Callback contract: processFinish receives an untyped result to cast, while processCancelled
 * carries no value.
 */
package pt.torvelio.timeclockingspro.classes;

public interface BackendResponse {
    void processFinish(Object output);
    void processCancelled();
}
