import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class on a phone: MicroEmulator, headless, with a 640x360 screen, starts the game from
 * target/game.jar as a player's phone would, and the test class is loaded by the game's own class
 * loader, so its code reaches the running game's classes directly.
 */
public class Phone extends BlockJUnit4ClassRunner {

    /** The last URL the game asked the phone to open (MIDlet.platformRequest). */
    public static String requested;

    /** The phone's screen: the game paints each frame into its image. */
    private static DisplayComponent screen;

    /** What the phone's screen shows now. */
    public static javax.microedition.lcdui.Image screenImage() {
        return screen.getDisplayImage();
    }

    /** Classes the test class must share with JUnit and this runner. */
    private static final String[] SHARED = { "Phone", "org.junit.Test", "org.junit.Assert", "org.junit.Before",
            "org.junit.After", "org.junit.runner.RunWith", "org.junit.FixMethodOrder", "org.junit.runners.MethodSorters" };

    public Phone(Class<?> test) throws Exception {
        // The jar comes from the game.jar property, or target/game.jar by default.
        super(load(test, System.getProperty("game.jar", "target/game.jar")));
    }

    private static Class<?> load(Class<?> test, String app) throws Exception {
        start(app);
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        for (int i = 0; i < SHARED.length; i++) {
            // These classes are not reprocessed by the game's loader. The test class must then see
            // the same JUnit annotations and runner that JUnit uses, or its tests would not be
            // found.
            loader.disableClassPreporcessing(SHARED[i]);
        }
        // The test class itself is only on the test output path, so the game's loader is pointed
        // at it.
        loader.addURL(new File("target/test-classes/").toURI().toURL());
        return loader.loadClass(test.getName());
    }

    /** Starts the MIDlet of a jar, or a MIDlet class by name from target/classes. */
    static void start(String app) {
        EmulatorContext context = new EmulatorContext() {
            // Each start replaces the screen that screenImage reads.
            private final DisplayComponent display = screen = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Every URL the game asks for is recorded, and the phone reports it as not handled.
            public boolean platformRequest(String url) { requested = url; return false; }
        };
        // Record stores are kept in memory, so each start begins with none. The device screen is
        // 640x360, the size drawnText reports as its clip.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "delegating",
                "--resizableDevice", "640", "360"));
        // A class name is looked up in target/classes; a jar carries its own classes.
        if (!app.endsWith(".jar")) {
            args.addAll(Arrays.asList("--appclasspath", "target/classes"));
        }
        args.add(app);
        Common emulator = new Common(context);
        emulator.initParams(args, null, J2SEDevice.class);
        emulator.initMIDlet(true);
    }
}
