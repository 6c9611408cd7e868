/*
 * Stand-in for DSBridge's CompletionHandler (the JavaScript bridge library is not served): the
 * native side of an asynchronous bridge call hands its answer back to the page through it.
 */
package wendu.dsbridge;

public interface CompletionHandler {
    void complete(String value);
}
