package com.elrorel.booyah;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The start: the app as Android starts it, with Robolectric as the host. The launcher activity is
 * resolved from the manifest, BooyahApplication.onCreate runs, and the Welcome screen opens; its
 * picture is written to target/screens/welcome.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @BeforeClass
    public static void startServers() {
        DeviceHost.server();
    }

    @Test
    public void start() throws Exception {
        DeviceHost.boot();
        Activity activity = launch();
        DeviceHost.settle(3000);
        System.out.println("Started " + activity.getClass().getName() + "; screen: " + render(activity, "welcome"));
        assertNotNull(activity);
    }

    /** Starts the launcher activity that the manifest names, as the launcher does. */
    public static Activity launch() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        Class<? extends Activity> type = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    /** Draws the activity's window into target/screens/NAME.png and returns the file. */
    public static File render(Activity activity, String name) throws IOException {
        return render(activity.getWindow().getDecorView(), name);
    }

    /**
     * Draws a window's root view (a dialog's or an overlay window's too) into
     * target/screens/NAME.png and returns the file; a view the host never laid out is laid out at
     * its own size first.
     */
    public static File render(View root, String name) throws IOException {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            int width = root.getResources().getDisplayMetrics().widthPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
