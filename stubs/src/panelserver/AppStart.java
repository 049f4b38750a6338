/*
 * The app's start here: Robolectric stands in for the phone. It starts the server stand-in on the data
 * file -Ddata names (stubs/sample-data.json unless told), signs agent AG-1001 in as the agent's
 * sign-in would (UserPrefs), launches MainActivity against the stand-in, and prints what the screen shows
 * once the Payment list has loaded. Run it with the README's start command.
 */
package panelserver;

import static android.content.Context.MODE_PRIVATE;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenia.fulusagentpanel.MainActivity;
import com.zenrenia.fulusagentpanel.R;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", MODE_PRIVATE).edit()
                .putString("unique_id", "AG-1001")
                .putString("user_status", "active").commit();
        StubServer server = new StubServer(Paths.get(System.getProperty("data", "stubs/sample-data.json")), 0);
        server.point();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView count = activity.findViewById(R.id.count);
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end
                && count.getText().length() == 0 && ShadowToast.getTextOfLatestToast() == null; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.findViewById(android.R.id.content), "");
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        server.close();
    }

    private static void print(View view, String indent) {
        if (view instanceof EditText) {
            System.out.println(indent + "[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println(indent + text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (view instanceof RecyclerView) System.out.println(indent + "-- row " + (i + 1));
                print(group.getChildAt(i), view instanceof RecyclerView ? indent + "   " : indent);
            }
        }
    }
}
