/*
 * Drives the app under Robolectric as a user would. launch starts the first activity and calls
 * settle, which loops: it idles the main looper, starts any activity the app asked for, returns to
 * the previous one when the current one finishes, and stops once nothing has moved for 800 ms. One
 * controller is current while stopped ones wait on a stack, so start and back keep their order
 * inside that loop. The remaining methods read the screen, as text for assertions and failure
 * messages or as a rough picture.
 */
package com.weldaza.fma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user would under Robolectric: starts an activity, lets its background requests
 * answer, and follows each activity it starts, until the screen settles.
 */
public class AppDriver {
    /**
     * The activity on screen; it is null only before the first start.
     */
    private ActivityController<? extends Activity> controller;
    /** Activities left behind by the current one, to come back to when it finishes. */
    private final java.util.ArrayDeque<ActivityController<? extends Activity>> backStack = new java.util.ArrayDeque<>();

    public static AppDriver launch(Intent intent) {
        AppDriver driver = new AppDriver();
        driver.start(intent);
        driver.settle();
        return driver;
    }

    public Activity current() {
        return controller.get();
    }

    /** Lets requests answer and follows started activities until nothing moves for a while. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        // A hard cap of 30 seconds; past it, settle returns without failing even if the app is
        // still busy.
        long end = quietSince + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Starts made through the application context are checked first, then those of the
            // current activity; each call takes one intent off its queue.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) next = shadowOf(current()).getNextStartedActivity();
            if (next != null) {
                start(next);
                quietSince = System.currentTimeMillis();
            } else if (current().isFinishing() && !backStack.isEmpty()) {
                back();
                quietSince = System.currentTimeMillis();
            } else if (appWorking()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 800) {
                return;
            }
            sleep(25);
        }
    }

    /** Whether a thread other than the main one is running the app's code, such as a request. */
    private static boolean appWorking() {
        // Scans every live thread's stack. A frame of the app's package anywhere in a stack
        // counts, so even a thread blocked inside app code keeps settle waiting.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The calling thread is skipped, because its own stack is inside the app's package
            // through this driver.
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.weldaza.fma.")) return true;
            }
        }
        return false;
    }

    /** Waits, letting requests answer, until the condition holds; fails after 20 seconds. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The message carries the screen text, so a wait that never ends shows where the app
            // ended up.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen:\n" + screenText());
            // Unlike settle, this loop does not follow started activities or return from finished
            // ones.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(25);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Activity> type;
        try {
            // The intent must name an explicit component, because the activity class is loaded
            // from that name.
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (controller != null) {
            // A finishing activity is destroyed rather than stacked, so back never returns to it.
            if (controller.get().isFinishing()) controller.pause().stop().destroy();
            else backStack.push(controller.pause().stop());
        }
        // setup runs the lifecycle through create, start and resume until the activity is visible.
        controller = Robolectric.buildActivity(type, intent).setup();
    }

    /** Goes back to the activity under the finished one, handing it the result asked for. */
    private void back() {
        // The result code and data are read from the finished activity's shadow and delivered with
        // the intent it was started with, as onActivityResult would get them.
        Activity done = controller.pause().stop().destroy().get();
        controller = backStack.pop();
        shadowOf(controller.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        // The activity underneath was only stopped, so it comes back through restart, start and
        // resume.
        controller.restart().start().resume();
    }

    /** The user leaves the app for a while and comes back to the same screen. */
    public void leaveAndReturn() {
        // A full stop and restart of the same instance, with no state saved and nothing rebuilt.
        controller.pause().stop().restart().start().resume();
        settle();
    }

    /** The device turns: the activity is made again from its saved state. */
    public void rotate() {
        // recreate saves the instance state, destroys the activity and builds a new one from that
        // state in the same controller.
        controller.recreate();
        settle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then closed gives null, so callers can treat null as nothing
        // on top.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What the screen shows: the visible texts of the activity, then of a dialog over it, then the last toast. */
    public String screenText() {
        StringBuilder text = new StringBuilder(current().getClass().getSimpleName()).append('\n');
        collect(current().getWindow().getDecorView(), text);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            text.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), text);
        }
        // The latest toast keeps being reported until ShadowToast is reset.
        if (ShadowToast.getTextOfLatestToast() != null) text.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return text.toString();
    }

    /** The texts a view shows once it is on screen, such as a drawer that slides in. */
    public static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        int visibility = view.getVisibility();
        // Made visible for the walk, because collect skips hidden views, and then put back as it
        // was.
        view.setVisibility(View.VISIBLE);
        collect(view, text);
        view.setVisibility(visibility);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            // A list shows every row as the user scrolls through it.
            AdapterView<?> list = (AdapterView<?>) view;
            // Rows are built fresh from the adapter rather than read from the list's children, so
            // rows outside the visible area are included.
            for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }

    /** Saves a plain picture of the screen: each view's box and colour, and its text. */
    public void savePicture(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        // At least one pixel each way, because the decor view can be zero-sized before layout and
        // an image cannot be.
        BufferedImage image = new BufferedImage(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        draw(root, g);
        Dialog dialog = shownDialog();
        // The dialog is painted over the activity at its own screen position.
        if (dialog != null) draw(dialog.getWindow().getDecorView(), g);
        // Creates the target folder when it does not exist yet.
        file.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(image, "png", file);
    }

    private static void draw(View view, Graphics2D g) {
        // Views with no size are skipped along with their children.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) return;
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            // The colour keeps its alpha, so a translucent background blends over what is drawn
            // beneath it.
            g.setColor(new Color(((ColorDrawable) background).getColor(), true));
            g.fillRect(at[0], at[1], view.getWidth(), view.getHeight());
        }
        g.setColor(new Color(0xDDDDDD));
        // Width and height minus one keep the outline inside the view's box.
        g.drawRect(at[0], at[1], view.getWidth() - 1, view.getHeight() - 1);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView textView = (TextView) view;
            g.setColor(new Color(textView.getCurrentTextColor(), true));
            // The text size in pixels, but at least 8, so tiny text still shows.
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, (int) textView.getTextSize())));
            // The baseline sits one text size plus 4 below the top, but no lower than 4 above the
            // bottom: 40-pixel text in a 30-pixel view gets its baseline at 26.
            g.drawString(textView.getText().toString(), at[0] + 4, at[1] + Math.min(view.getHeight() - 4, (int) textView.getTextSize() + 4));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) draw(group.getChildAt(i), g);
        }
    }
}
