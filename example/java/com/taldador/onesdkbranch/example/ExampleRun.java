/*
 * Runs the example game under Robolectric against StandInSdkServer and shows the login screen the
 * game opens. It reads the "interfaceInfoAddress" meta-data from the app's manifest and starts the
 * server on that address's port, then builds GameActivity, which inits the SDK and asks for login.
 * The main looper is pumped until the interface-info reply has filled in the config's login
 * address, or ten seconds pass. The activity the game asked to start is then built, its visible
 * named views are printed and its window is saved as a PNG. The server is stopped in finally,
 * whatever step fails.
 */
package com.taldador.onesdkbranch.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldador.onesdkbranch.oneSDKBranch.oneSDKBranch;
import com.taldador.onesdkbranch.playerConfig.oneSDKBranchPlayerConfig;
import com.taldador.onesdkbranch.stubserver.StandInSdkServer;
import com.taldador.onesdkbranch.view.login.oneSDKBranchLoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the example game under Robolectric (the Android host here) against the stand-in SDK server
 * at the address the game's manifest names, and shows the SDK's login screen that the game opens.
 * Not a test: README's run command starts it with -Dtest=ExampleRun.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        String address = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("interfaceInfoAddress");
        // Only the port is taken from the address, so the SDK's own request to that address
        // reaches this server.
        StandInSdkServer server = StandInSdkServer.start(Uri.parse(address).getPort());
        try {
            System.out.println("stand-in SDK server: " + address);
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            // The wait is ten seconds of wall time. The loop ends early once loginFuncName is
            // non-empty, which happens when the reply is applied on a background thread. If the
            // deadline passes, the run goes on with whatever the config holds.
            long end = System.currentTimeMillis() + 10_000;
            while (oneSDKBranchPlayerConfig.getInstance().getLoginFuncName().isEmpty() && System.currentTimeMillis() < end) {
                // Idling runs work posted to the main looper, and the 20 ms sleep gives the
                // background request time to finish between passes.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Robolectric records the intent the game asked to start instead of launching it, so
            // the screen is built from that intent below.
            Intent started = shadowOf(game).getNextStartedActivity();
            // Robolectric's contexts share one AssetManager, so the device takes the SDK's language
            // (its codes are resource qualifiers) for the screen to show it.
            RuntimeEnvironment.setQualifiers(oneSDKBranch.getSDKLanguageType());
            ActivityController<oneSDKBranchLoginView> screen = Robolectric.buildActivity(oneSDKBranchLoginView.class, started).setup();
            // Giving the window focus and idling lets layout run, so the decor view has a size to
            // draw at.
            screen.windowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
            oneSDKBranchLoginView login = screen.get();
            System.out.println("interface info received: " + server.requests());
            System.out.println("The game opened the SDK's login screen: " + login.getClass().getSimpleName()
                    + " (type " + started.getIntExtra("type", 0) + ")");
            print(login.getWindow().getDecorView(), "  ");
            View root = login.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. A zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, and its target folder must
            // already exist for the stream to open.
            File png = new File("target/example-login.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first. An invisible view is skipped together with everything under
     * it, and only views with an id are printed, with a TextView's text in quotes. The indent is
     * passed on unchanged, so every line gets the same indent whatever its depth.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An id of zero or less (such as View.NO_ID) is never looked up, so such a view prints
        // nothing but its children are still walked.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (!name.isEmpty()) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
