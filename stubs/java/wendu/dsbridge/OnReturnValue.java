/*
 * Stand-in for DSBridge's OnReturnValue (the JavaScript bridge library is not served): receives
 * what a page's JavaScript handler returns to DWebView.callHandler.
 */
package wendu.dsbridge;

public interface OnReturnValue {
    void onValue(String value);
}
