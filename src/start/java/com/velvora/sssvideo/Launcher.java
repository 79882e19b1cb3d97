package com.velvora.sssvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velvora.sssvideo.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The app's start under Robolectric, its host here; not a test, so a plain `mvn test` leaves it
 * out. It builds MainActivity through its lifecycle as the system would, against the API at
 * -Dapi.host (default: the stand-in on http://127.0.0.1:8080), starts and finishes the activities
 * the app asks for, runs the main looper until the network replies are in, and prints the texts
 * the screen shows. -Dsteps="step; step; ..." is what a user does, one screen printed after each:
 * tab TITLE, tap TEXT (a view, a dialog button or a dialog row), type HINT=VALUE, menu TITLE, up,
 * scroll (down a screen), pull down, pull up, grant (the storage permission), wait SECONDS.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<Intent> requests = new ArrayList<>();
    private static int toastsPrinted = 0;

    @Test
    public void start() throws Exception {
        System.setProperty("api.host", System.getProperty("api.host", "http://127.0.0.1:8080"));
        launch(MainActivity.class);
        printScreen();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("> " + step.trim());
                perform(step.trim());
                printScreen();
            }
        }
    }

    /** Starts the app's first activity, as the system does for the launcher icon. */
    public static <T extends Activity> T launch(Class<T> activityClass) throws InterruptedException {
        // Frames come as the clock moves, as on a device: a spinning ProgressBar in a shown window
        // would otherwise keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        stack.clear();
        requests.clear();
        toastsPrinted = 0;
        stack.add(Robolectric.buildActivity(activityClass).setup());
        settle();
        return activityClass.cast(top());
    }

    public static Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    public static void perform(String step) throws InterruptedException {
        String[] words = step.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tab":
                BottomNavigationView navigation = top().findViewById(R.id.navigation);
                navigation.setSelectedItemId(titled(navigation.getMenu(), arg));
                break;
            case "tap":
                View view = find(arg);
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    while (!view.isClickable()) {
                        view = (View) view.getParent();
                    }
                    view.performClick();
                }
                break;
            case "type":
                EditText field = (EditText) find(arg.substring(0, arg.indexOf('=')));
                field.setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "menu":
                Menu menu = new PopupMenu(top(), top().getWindow().getDecorView()).getMenu();
                top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
                shadowOf(top()).clickMenuItem(titled(menu, arg));
                break;
            case "up":
                shadowOf(top()).clickMenuItem(android.R.id.home);
                break;
            case "scroll":
                visit(top().getWindow().getDecorView(), v -> {
                    if (v instanceof ScrollView || v instanceof RecyclerView) {
                        v.scrollBy(0, v.getHeight());
                    }
                });
                break;
            case "pull":
                pull(top().findViewById(R.id.refreshLayout), arg.equals("down") ? 1 : -1);
                break;
            case "grant":
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        settle();
    }

    /** The id of the menu item with this title. */
    private static int titled(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i).getItemId();
            }
        }
        throw new IllegalArgumentException("no menu item: " + title);
    }

    /** A finger drag over the view, down (1) or up (-1) by half its height. */
    private static void pull(View view, int direction) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + direction * i * y / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x, y + direction * y, 0));
    }

    /**
     * Runs the main looper until no loading view shows and the network has had time to answer,
     * starting the activities the app asks for and finishing those that finish, with their results.
     * While something loads, the clock barely moves: a reply is waited for in real time.
     */
    public static void settle() throws InterruptedException {
        for (int quiet = 0, round = 0; quiet < 25 && round < 300; round++) {
            View decor = top().getWindow().getDecorView();
            boolean[] loading = {false};
            visit(decor, v -> loading[0] |= v.getId() == R.id.loadingWrap);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(loading[0] ? 1 : 50));
            if (decor.getWindowVisibility() != View.VISIBLE && decor.getViewRootImpl() != null) {
                // What the window manager does for a shown activity; Robolectric leaves it out.
                decor.getViewRootImpl().dispatchAppVisibility(true);
            }
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() == null) {
                System.out.println("---- asks the system: " + next.intent.getAction());
            } else if (next != null) {
                Class<? extends Activity> started;
                try {
                    started = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                stack.get(stack.size() - 1).pause();
                requests.add(next.intent);
                stack.add(Robolectric.buildActivity(started, next.intent).setup());
                stack.get(stack.size() - 2).stop();
            } else if (top().isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
                finished.pause();
                ShadowActivity result = shadowOf(finished.get());
                stack.get(stack.size() - 1).restart();
                shadowOf(top()).receiveResult(requests.remove(requests.size() - 1), result.getResultCode(), result.getResultIntent());
                stack.get(stack.size() - 1).resume();
                finished.stop().destroy();
            }
            quiet = loading[0] ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    /** The shown view whose text or hint is this, in an open dialog first. */
    private static View find(String text) {
        View[] found = {null};
        Consumer<View> match = v -> {
            if (found[0] == null && v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                    || v instanceof EditText && ((EditText) v).getHint() != null && text.equals(((EditText) v).getHint().toString()))) {
                found[0] = v;
            }
        };
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            visit(dialog.getWindow().getDecorView(), match);
        }
        visit(top().getWindow().getDecorView(), match);
        if (found[0] == null) {
            throw new IllegalArgumentException("nothing on the screen shows: " + text);
        }
        return found[0];
    }

    /** Visits each view that is shown on the screen. */
    private static void visit(View view, Consumer<View> visitor) {
        if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            visitor.accept(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    visit(((ViewGroup) view).getChildAt(i), visitor);
                }
            }
        }
    }

    public static void printScreen() {
        System.out.println("==== " + top().getClass().getSimpleName());
        visit(top().getWindow().getDecorView(), Launcher::printView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog");
            visit(dialog.getWindow().getDecorView(), Launcher::printView);
        }
        if (ShadowToast.shownToastCount() > toastsPrinted) {
            toastsPrinted = ShadowToast.shownToastCount();
            System.out.println("---- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printView(View view) {
        if (view.getId() == R.id.loadingWrap) {
            System.out.println("[loading]");
        } else if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof CompoundButton) {
            System.out.println((((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + ((TextView) view).getText());
        } else if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof SimpleDraweeView && ((SimpleDraweeView) view).getController() != null) {
            System.out.println("[image " + view.getLayoutParams().width + "x" + view.getLayoutParams().height + "]");
        }
    }
}
