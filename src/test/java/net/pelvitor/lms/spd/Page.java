package net.pelvitor.lms.spd;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the web page's part: starts MainActivity as Android launches it, posts plugin calls to the
 * bridge's androidBridge handler, answers permission prompts and reads back each answer.
 */
public class Page {
  public final MainActivity activity;
  public boolean allow = true;
  private final MessageHandler handler;
  private final ShadowWebView webView;
  private ShadowActivity.PermissionsRequest answered;
  private String lastScript;

  public Page() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "124.0.6367.82";
    // Set before the activity is built so its bridge finds a WebView package when it starts.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // Android grants the manifest's normal permissions at install.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = shadowOf(activity.getBridge().getWebView());
    // The object the page's script posts its plugin calls to.
    handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
  }

  public void post(String message) {
    handler.postMessage(message);
  }

  public void call(String callbackId, String pluginId, String methodName, String options) {
    post("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
        + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
  }

  /** The next answer sent to the page, or null when none comes within waitMs. */
  public JSONObject next(long waitMs) throws Exception {
    long end = System.currentTimeMillis() + waitMs;
    while (System.currentTimeMillis() < end) {
      // Prompts are answered before each task so that a call waiting on a permission can go on.
      answerPrompt();
      // While the looper is idle, the short sleep lets background threads post their tasks.
      if (shadowOf(getMainLooper()).isIdle()) {
        Thread.sleep(5);
        continue;
      }
      shadowOf(getMainLooper()).runOneTask();
      String script = webView.getLastEvaluatedJavascript();
      // Identity, not equals: the last script stays set between tasks, so only a newly evaluated
      // string counts as a new answer.
      if (script != null && script != lastScript) {
        lastScript = script;
        // The answer's JSON is the text between the first '(' and the last ')' of the evaluated
        // script.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
      }
    }
    return null;
  }

  /** The first answer whose JSON contains the text, skipping the others. */
  public JSONObject until(String text) throws Exception {
    // Each answer may take up to 10 s; when none comes in that time, this throws.
    for (JSONObject answer = next(10_000); answer != null; answer = next(10_000)) {
      if (answer.toString().contains(text)) return answer;
    }
    throw new AssertionError("no answer with " + text);
  }

  private void answerPrompt() {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Each request is answered only once, even though it stays the last one requested.
    if (request == null || request == answered) return;
    answered = request;
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // The grant is also recorded on the application, so later permission checks pass without a new
    // prompt.
    if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    // Android's own dispatch, which also ends the request so that the next one can be shown.
    Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
        ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
  }
}
