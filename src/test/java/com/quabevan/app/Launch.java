/*
 * Both entry points pick a device configuration and a launcher category, find the activity that
 * carries that category in AndroidManifest.xml, and build it with Robolectric. run then follows up
 * to ten started activities, letting each settle before it looks for the next. It prints the final
 * screen's texts and any QR codes found in its images, and draws the decor view into a PNG under
 * target. settle and run share one rule: a newly started activity ends the wait for the current
 * one.
 */
package com.quabevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.Site;

/**
 * Starts the app the way Android does, with Robolectric as the host: the site stand-in on a free
 * port, the manifest's launcher activity, and every activity the app then asks for. Prints what the
 * screen shows and writes a screenshot. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * Phone qualifiers: 411 by 891 dp at xxhdpi.
     */
    @Test @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void phone() throws Exception { run("android.intent.category.LAUNCHER", "phone"); }

    /**
     * A landscape television screen of 960 by 540 dp, launched through the Leanback category.
     */
    @Test @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void tv() throws Exception { run("android.intent.category.LEANBACK_LAUNCHER", "tv"); }

    private void run(String category, String name) throws Exception {
        // Sets the animator duration scale to zero so animations end at once and settle can see a
        // still screen.
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        // Port 0 lets the system choose a free port.
        Site site = new Site(new File("stubs/site/site.json")).start(0);
        System.out.println("site stand-in at " + site.siteUrl());
        // The manifest entry must name an Activity subclass, or asSubclass throws.
        Activity a = Robolectric.buildActivity(Class.forName(launcher(category)).asSubclass(Activity.class)).setup().get();
        // The host's part: each activity the app starts is started, as Android would.
        for (int i = 0; i < 10; i++) {
            // Ten hops bound the chain, so activities that keep starting one another cannot loop
            // forever.
            settle(a);
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next == null) break;
            // The started intent is passed to the new controller so its extras reach the activity.
            a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        View decor = a.getWindow().getDecorView();
        System.out.println("== " + a.getClass().getSimpleName() + " shows:");
        for (String t : SiteTest.texts(decor)) if (!t.trim().isEmpty()) System.out.println("  " + t);
        for (android.widget.ImageView iv : SiteTest.views(decor, android.widget.ImageView.class, v -> true)) printQr(iv);
        // The decor view's laid-out size sets the screenshot size; native graphics mode makes draw
        // produce real pixels.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        File png = new File("target/launch-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + png.getAbsolutePath());
        site.stop();
    }

    /** A QR code on the screen, read back with ZXing. */
    private static void printQr(android.widget.ImageView iv) {
        // Only bitmap drawables can be read; other drawables are skipped.
        if (!(iv.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) return;
        Bitmap b = ((android.graphics.drawable.BitmapDrawable) iv.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            com.google.zxing.BinaryBitmap bits = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                    new com.google.zxing.RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
            System.out.println("  QR: " + new com.google.zxing.qrcode.QRCodeReader().decode(bits).getText());
        } catch (Exception notAQrCode) {}
    }

    /** Runs the main thread until what the screen shows has not changed for two seconds. */
    private static void settle(Activity a) throws Exception {
        // stable is the last time the texts changed; the loop ends two seconds after that, or
        // twenty seconds after it began, whichever comes first.
        List<String> last = null;
        long stable = System.currentTimeMillis(), end = stable + 20000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stable < 2000) {
            // idle runs the tasks queued on the main looper, including results posted there from
            // background loads.
            shadowOf(Looper.getMainLooper()).idle();
            // A started activity ends the wait at once so run can move on to it.
            if (shadowOf(a).peekNextStartedActivity() != null) return;
            List<String> now = SiteTest.texts(a.getWindow().getDecorView());
            if (!now.equals(last)) { last = now; stable = System.currentTimeMillis(); }
            // The sleep gives background threads time to post results between idles.
            Thread.sleep(50);
        }
    }

    /**
     * Returns the first activity, in manifest order, that has a matching category; its
     * android:name is appended to the package, so it must begin with a dot.
     */
    private static String launcher(String category) throws Exception {
        NodeList acts = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < acts.getLength(); i++) {
            Element e = (Element) acts.item(i);
            NodeList cats = e.getElementsByTagName("category");
            for (int j = 0; j < cats.getLength(); j++) {
                if (category.equals(((Element) cats.item(j)).getAttribute("android:name"))) {
                    return "com.quabevan.app" + e.getAttribute("android:name");
                }
            }
        }
        // A manifest without that category is a setup error, so run fails.
        throw new IllegalStateException("no " + category + " activity in the manifest");
    }
}
