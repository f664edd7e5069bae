// The start command's console (not part of the app): launches ui2.MainActivity under Robolectric
// against the server stand-in, prints what the screen shows, one text a line, and then takes a
// user's steps from standard input, one a line:
//   type <view id> <text>   tap <view id or shown text>   back   wait <seconds>   show   quit
package com.tordera.loan.console;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.loan.server.AppRunner;
import com.tordera.loan.ui2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class Console {

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        requestCodes.push(-1);
        settle(4000);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while (!screens.isEmpty() && (line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].equals("quit")) {
                break;
            }
            long waitMs = 1500;
            if (words[0].equals("type") && words.length == 3) {
                ((EditText) find(words[1])).setText(words[2]);
            } else if (words[0].equals("tap") && words.length > 1) {
                tap(find(line.trim().substring(4).trim()));
            } else if (words[0].equals("back")) {
                back();
            } else if (words[0].equals("wait") && words.length > 1) {
                waitMs = (long) (Double.parseDouble(words[1]) * 1000);
            } else if (!words[0].equals("show")) {
                System.out.println("? type <view id> <text> | tap <view id or text> | back | wait <seconds> | show | quit");
                continue;
            }
            settle(waitMs);
            print();
        }
    }

    private Activity top() {
        return screens.peek().get();
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /**
     * Runs the app's main thread along with the clock, following the screens it starts and
     * closes.
     */
    private void settle(long ms) throws InterruptedException {
        for (long done = 0; done < ms && !screens.isEmpty(); done += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null) {
                open(next.intent, next.requestCode);
            }
            if (top().isFinishing()) {
                close();
            }
        }
    }

    private void open(Intent intent, int requestCode) {
        try {
            Class<?> screen = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
            if (screen == null || !Activity.class.isAssignableFrom(screen)) {
                System.out.println("[opens " + intent.getAction() + " " + intent.getData() + "]");
                return;
            }
            screens.peek().pause().stop();
            screens.push(Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup());
            requestCodes.push(requestCode);
        } catch (ClassNotFoundException e) {
            System.out.println("[opens " + intent + "]");
        }
    }

    private void close() {
        ActivityController<? extends Activity> closed = screens.pop();
        int requestCode = requestCodes.pop();
        ShadowActivity result = shadowOf(closed.get());
        closed.pause().stop().destroy();
        if (!screens.isEmpty()) {
            if (requestCode >= 0) {
                shadowOf(top()).receiveResult(closed.getIntent(), result.getResultCode(), result.getResultIntent());
            }
            screens.peek().restart().resume();
        }
    }

    private View find(String target) {
        int id = top().getResources().getIdentifier(target, "id", top().getPackageName());
        View view = id == 0 ? null : root().findViewById(id);
        if (view == null) {
            view = findText(root(), target);
        }
        if (view == null) {
            throw new IllegalArgumentException("nothing shown as " + target);
        }
        return view;
    }

    private View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The last drawn child is on top.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = covered(group, i) ? null : findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the view, or the row or clickable view it sits in.
     */
    private void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    private void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return;
        }
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void print() {
        System.out.println("==== " + (screens.isEmpty() ? "closed" : top().getClass().getSimpleName()));
        if (screens.isEmpty()) {
            return;
        }
        printTexts(top().getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("---- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("[" + name + "] " + (edit.length() > 0 ? edit.getText() : "(" + edit.getHint() + ")"));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!covered(group, i)) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }

    /**
     * Whether a later child of a frame, with a background of its own, hides this one.
     */
    private boolean covered(ViewGroup parent, int index) {
        View child = parent.getChildAt(index);
        for (int i = index + 1; parent instanceof FrameLayout && i < parent.getChildCount(); i++) {
            View above = parent.getChildAt(i);
            if (above.getVisibility() == View.VISIBLE && above.getBackground() != null
                    && above.getWidth() >= child.getWidth() && above.getHeight() >= child.getHeight()) {
                return true;
            }
        }
        return false;
    }
}
