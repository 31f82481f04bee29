/*
 * The start (stubs/, the host's part, not the app): pairs the device stand-in and a silent device,
 * starts MainActivity under Robolectric, then reads one command a line on stdin and prints the
 * screen after each. Its name keeps surefire from running it as a test.
 *
 *   tap <id>            taps the view with that id name, or else that menu item
 *   row <n>             picks row n of the device list
 *   tab <Device|Dots>   switches tab
 *   back                goes back
 *   pick <key> <value>  sets a list in the Settings screen
 *   sample <r> | <r1..r31>  places a sample under the device's head (reflectance, 400-700 nm)
 *   press               presses the device's button
 */
package com.cydedex.cssapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cydedex.cssapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
public class AppHost
{
    private int toastsShown;

    @Test
    public void Run() throws Exception
    {
        DeviceStandIn standIn = DeviceStandIn.Pair();
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        Settle();
        Print(screens.peek().get());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            String[] words = line.trim().split("\\s+");
            Activity top = screens.peek().get();
            try {
                Command(top, standIn, words);
            } catch (RuntimeException e) {
                System.out.println("?? " + line + ": " + e);
            }
            Settle();

            Intent started = shadowOf(top).getNextStartedActivity();
            if (started != null)
            {
                // The covered screen is only paused here, unlike Android, which also stops an
                // activity once a full-screen one such as Settings covers it; MainActivity
                // therefore never sees onStop or onStart around a Settings visit.
                screens.peek().pause();
                Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                screens.push(Robolectric.buildActivity(screen, started).setup());
            }
            while (!screens.isEmpty() && screens.peek().get().isFinishing())
            {
                screens.pop().pause().stop().destroy();
                if (!screens.isEmpty())
                    screens.peek().resume();
            }
            if (screens.isEmpty())
            {
                System.out.println("== app closed");
                return;
            }
            Settle();
            Print(screens.peek().get());
        }
    }

    private void Command(Activity top, DeviceStandIn standIn, String[] words) throws Exception
    {
        switch (words[0])
        {
            case "tap":
                int id = top.getResources().getIdentifier(words[1], "id", top.getPackageName());
                View view = top.findViewById(id);
                if (view != null)
                    view.performClick();
                else
                    shadowOf(top).clickMenuItem(id);
                break;
            case "row":
                RecyclerView list = (RecyclerView) top.findViewById(com.cydedex.cssapp.R.id.rvDevices);
                list.findViewHolderForAdapterPosition(Integer.parseInt(words[1])).itemView.performClick();
                break;
            case "tab":
                ((TabHost) top.findViewById(android.R.id.tabhost)).setCurrentTabByTag(words[1]);
                break;
            case "back":
                top.onBackPressed();
                break;
            case "pick":
                ((ListPreference) ((PreferenceActivity) top).findPreference(words[1])).setValue(words[2]);
                break;
            case "sample":
                float[] values = new float[words.length - 1];
                for (int i = 0; i < values.length; i++)
                    values[i] = Float.parseFloat(words[i + 1]);
                standIn.Place(values);
                break;
            case "press":
                standIn.PressButton();
                Thread.sleep(300);
                break;
            default:
                System.out.println("?? unknown command: " + words[0]);
        }
    }

    /** Runs what the UI thread has been handed, including what other threads post a little later. */
    public static void Settle() throws InterruptedException
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void Print(Activity screen)
    {
        StringBuilder out = new StringBuilder("== " + screen.getClass().getSimpleName());
        TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
        if (tabs != null)
            out.append(" [tab ").append(tabs.getCurrentTabTag()).append("]");
        Walk(screen.getWindow().getDecorView(), out);
        if (ShadowToast.shownToastCount() > toastsShown)
        {
            toastsShown = ShadowToast.shownToastCount();
            out.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        System.out.println(out);
    }

    private static void Walk(View view, StringBuilder out)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView || view instanceof ImageView)
        {
            String line = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            if (view instanceof TextView)
                line += " \"" + ((TextView) view).getText() + "\"";
            if (view.getBackground() instanceof ColorDrawable)
                line += String.format(" #%08X", ((ColorDrawable) view.getBackground()).getColor());
            if (view.isSelected())
                line += " (selected)";
            if (!line.trim().isEmpty())
                out.append("\n  ").append(line.trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                Walk(((ViewGroup) view).getChildAt(i), out);
    }
}
