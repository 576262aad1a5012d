/*
 * Defines the single method that request tasks call from onPostExecute with their result.
 */
package unnamed;

/**
 * Receives the answer of a request on the main thread: parsed JSON, text, or null on failure.
 */
public interface JsonCallback<T> {
    void onResult(T object);
}
