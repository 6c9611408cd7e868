/*
 * Stand-in for DSBridge's DWebView (the JavaScript bridge library is not served). A WebView that
 *  - takes one bridge object (setJavascriptInterface) whose methods page script calls by name;
 *  - has the JavaScript entry point page script uses for that, registered as "_dsbridge":
 *    call(method, args) runs the bridge object's method(JSONObject) or
 *    method(JSONObject, CompletionHandler) with args = {"data": {...}, "_dscbstub": "cb"}; a
 *    synchronous answer, or an answer completed before call returns, is returned; a later answer
 *    is handed to the page as the script cb(answer);
 *  - calls page handlers by name (callHandler): the script name(args...) is evaluated and its
 *    value goes to the OnReturnValue;
 *  - keeps the <title> of a local asset page or of HTML it is given as its title, as the page
 *    would show it; a page without one is titled with its address, as a browser does.
 */
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DWebView extends WebView {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Object javascriptInterface;
    private String pageTitle;
    private String pageUrl;

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new JsEntry(), "_dsbridge");
    }

    public void setJavascriptInterface(Object object) {
        javascriptInterface = object;
    }

    public void callHandler(String method, Object[] args) {
        callHandler(method, args, null);
    }

    public void callHandler(String method, Object[] args, final OnReturnValue handler) {
        JSONArray arguments = new JSONArray();
        if (args != null) {
            for (Object arg : args) {
                arguments.put(arg);
            }
        }
        String list = arguments.toString();
        evaluate(method + "(" + list.substring(1, list.length() - 1) + ")", handler);
    }

    public void evaluateJavascript(String script) {
        evaluate(script, null);
    }

    private void evaluate(final String script, final OnReturnValue handler) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DWebView.super.evaluateJavascript(script, handler == null ? null : new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        handler.onValue(value);
                    }
                });
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        pageUrl = url;
        pageTitle = url != null && url.startsWith(ASSET_PREFIX) ? assetTitle(url.substring(ASSET_PREFIX.length())) : null;
        super.loadUrl(url);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        pageUrl = baseUrl;
        pageTitle = title(data);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public String getTitle() {
        return pageTitle != null ? pageTitle : super.getTitle() != null ? super.getTitle() : pageUrl;
    }

    private String assetTitle(String path) {
        int query = path.indexOf('?');
        try (InputStream in = getContext().getAssets().open(query < 0 ? path : path.substring(0, query))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return title(out.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    private static String title(String html) {
        Matcher m = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html == null ? "" : html);
        return m.find() ? m.group(1).trim() : null;
    }

    /** The page's entry into the bridge object. */
    public class JsEntry {
        @JavascriptInterface
        public String call(String methodName, String args) throws Exception {
            JSONObject json = new JSONObject(args == null ? "{}" : args);
            JSONObject data = json.optJSONObject("data");
            final String callback = json.optString("_dscbstub", null);
            if (javascriptInterface == null) {
                return null;
            }
            Class<?> type = javascriptInterface.getClass();
            try {
                Method method = type.getDeclaredMethod(methodName, JSONObject.class, CompletionHandler.class);
                method.setAccessible(true);
                final String[] answer = new String[1];
                final boolean[] returned = new boolean[1];
                method.invoke(javascriptInterface, data, new CompletionHandler() {
                    @Override
                    public void complete(String value) {
                        if (!returned[0]) {
                            answer[0] = value;
                        } else if (callback != null) {
                            evaluate(callback + "(" + JSONObject.quote(value) + ")", null);
                        }
                    }
                });
                returned[0] = true;
                return answer[0];
            } catch (NoSuchMethodException e) {
                Method method = type.getDeclaredMethod(methodName, JSONObject.class);
                method.setAccessible(true);
                Object value = method.invoke(javascriptInterface, data);
                return value == null ? null : value.toString();
            }
        }
    }
}
