package evnelia.com.evnelia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v1.CustomerService;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.springframework.web.client.RestTemplate;

/** Test and start support: the app started as a device starts it, against the stand-in backend. */
public final class App {

    private App() {
    }

    /** Calls an admin endpoint of the stand-in backend (e.g. "reset"), waiting for it to come up. */
    public static String backend(String method, String pathAndQuery) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(
                        "https://api.backend.example/standin/" + pathAndQuery).openConnection();
                c.setRequestMethod(method);
                c.setConnectTimeout(2000);
                try (java.io.InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
                    String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
                    if (c.getResponseCode() >= 300) throw new IllegalStateException(c.getResponseCode() + " " + body);
                    return body;
                }
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(300);
            }
        }
    }

    /** Starts the launcher activity of the manifest with the launcher intent. */
    public static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        current = started(Robolectric.buildActivity(type, intent)).setup().get();
        return current;
    }

    /** The activities the test started, destroyed after it (AppTestRunner) as leaving the app would. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    public static <T extends Activity> ActivityController<T> started(ActivityController<T> controller) {
        started.add(controller);
        return controller;
    }

    static void destroyStarted() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the test itself
            }
        }
        started.clear();
    }

    /**
     * Taps the button, and the device turns before the requests the tap started are answered; they
     * (and the requests their answers start) answer afterwards, one by one. The app handles no turn
     * itself, so its activity is recreated; returns the new one.
     */
    public static Activity turnWhileWaiting(Activity activity, View button) {
        answerAfter(button::performClick, () -> current = controller(activity).recreate().get());
        return current;
    }

    /**
     * Runs the tap, and the user leaves the app before the requests the tap started are answered;
     * they answer while it is in the background, then the user comes back.
     */
    public static void leaveWhileWaiting(Activity activity, Runnable tap) {
        ActivityController<?> controller = controller(activity);
        answerAfter(tap, () -> controller.pause().saveInstanceState(new Bundle()).stop());
        controller.restart().resume();
    }

    /** Holds the requests the tap starts until meanwhile has run, then answers them one by one. */
    private static void answerAfter(Runnable tap, Runnable meanwhile) {
        List<Runnable> waiting = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        try {
            tap.run();
            meanwhile.run();
            while (!waiting.isEmpty()) {
                waiting.remove(0).run();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    private static ActivityController<?> controller(Activity activity) {
        return started.stream().filter(c -> c.get() == activity).findFirst().get();
    }

    /** Nia New (nia@example.com / secret2), an account made elsewhere: no phone, no orders. Returns her id. */
    public static int addAccountWithoutPhone() throws Exception {
        Customer customer = new Customer();
        customer.setFirstName("Nia");
        customer.setLastName("New");
        customer.setEmail("nia@example.com");
        customer.setPassword("secret2");
        customer.setCompanyId(206);
        customer.setBranchId(1);
        CustomerService customers = new CustomerService();
        customers.setRestTemplate(new RestTemplate());
        return customers.createCustomer(customer).getId();
    }

    /** Starts the activity that the current one asked for, as the device would; null if none. */
    public static Activity follow() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity();
        if (intent == null) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        current = started(Robolectric.buildActivity(type, intent)).setup().get();
        return current;
    }

    /** Runs the main looper (and so the AsyncTasks' results) until the condition holds. */
    public static void settle(BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) return;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out; the screen shows:\n" + text(current()));
    }

    /** As settle, with the main looper's clock moving on 100 ms a round, so the app's timers fire. */
    public static void await(BooleanSupplier until) throws InterruptedException {
        settle(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return until.getAsBoolean();
        });
    }

    /** The activity shown last. */
    public static Activity current() {
        return current;
    }

    static Activity current;

    /** The root views on screen: the activity's window, then each dialog shown over it. */
    public static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        if (activity instanceof FragmentActivity) {
            addDialogs(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), roots);
        }
        return roots;
    }

    private static void addDialogs(List<Fragment> fragments, List<View> roots) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment) {
                Dialog dialog = ((DialogFragment) fragment).getDialog();
                if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
            }
            if (fragment.isAdded()) addDialogs(fragment.getChildFragmentManager().getFragments(), roots);
        }
    }

    /** The shown view with this id in the topmost window that has one, or null. */
    public static View find(Activity activity, int id) {
        List<View> roots = roots(activity);
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    /** The added fragment of this type, on the activity's manager or a child manager, or null. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return fragment(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded() && !f.isRemoving()) return type.cast(f);
            T child = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** Taps the text in the topmost window that shows it (see click). */
    public static void clickText(Activity activity, String text) {
        View v = findText(activity, text);
        assertNotNull("no text " + text, v);
        click(v);
    }

    /** Taps the view's nearest clickable parent, or the list row that holds it. */
    public static void click(View v) {
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = v.isClickable() ? null : (AdapterView<?>) v.getParent();
        assertTrue(list == null ? v.performClick() : list.performItemClick(v, list.getPositionForView(v), 0));
    }

    /** The shown text view with exactly this text, in the topmost window that has one, or null. */
    public static View findText(Activity activity, String text) {
        List<View> roots = roots(activity);
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = findText(roots.get(i), text);
            if (v != null) return v;
        }
        return null;
    }

    public static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the visible text views on screen, one line each. */
    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View root : roots(activity)) {
            collect(root, out);
            out.append("----\n");
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Draws the top window (the last dialog, or the activity) into a PNG file. */
    public static void screenshot(Activity activity, String file) throws Exception {
        List<View> roots = roots(activity);
        View top = roots.get(roots.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
