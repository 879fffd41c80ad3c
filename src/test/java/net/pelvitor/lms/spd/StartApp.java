package net.pelvitor.lms.spd;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see README): launches MainActivity, prints the plugins its bridge registered,
 * then posts each line of the file -Dcalls names as the page would ("$id" stands for the last
 * download id answered) and prints every answer until they stop. -Ddeny=true denies prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void run() throws Exception {
    Page page = new Page();
    page.allow = !Boolean.getBoolean("deny");
    // The bridge keeps its plugin map in a private field, so it is read by reflection.
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println("plugins: " + ((Map<?, ?>) plugins.get(page.activity.getBridge())).keySet());
    // "$id" is replaced by the empty string until a download id has been answered.
    String id = "";
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      page.post(line.replace("$id", id));
      // Each line gets answers for up to 1 s in all before the next line is posted.
      long end = System.currentTimeMillis() + 1000;
      // Math.max keeps the wait at 1 ms or more once the second has passed.
      for (JSONObject answer; (answer = page.next(Math.max(1, end - System.currentTimeMillis()))) != null; ) {
        id = print(answer, id);
      }
    }
    // Then prints what is left until 3 s pass with no answer.
    for (JSONObject answer; (answer = page.next(3000)) != null; ) {
      id = print(answer, id);
    }
  }

  private static String print(JSONObject answer, String id) {
    System.out.println(answer);
    JSONObject data = answer.optJSONObject("data");
    // Answers without a data id keep the previous id.
    return data != null && data.has("id") ? data.optString("id") : id;
  }
}
