import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;


import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Test helper: starts the MIDlet pzl in MicroEmulator (headless, the shipped device, in-memory
 * record stores) from src/test/resources/test.jad, and drives a fresh GameCanvas of it with the
 * key codes the canvas reads and with frames painted into a Screen. The project's classes are
 * loaded by the emulator's MIDlet class loader only, so they are reached by reflection.
 */
public class Game
{
  // A Motorola handset's key codes.
  public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, BACK = -21, SOFT = -22;
  public static final int STAR = 42, HASH = 35, ZERO = 48;

  public static Object midlet;
  // URLs the MIDlet asked the platform to open, and whether it asked to be destroyed.
  public static final List<String> requests = new ArrayList<String>();
  public static boolean destroyed;
  // What startApp read from the descriptor.
  private static Object cheats, upsellURL, demoURL;

  public final Object canvas;
  // The last frame drawn.
  public Screen screen;

  // A new canvas of the running MIDlet; with properties false, as if the descriptor had no
  // cheat, upsell or demo property.
  public Game(boolean properties) throws Exception
  {
    if (midlet == null) {
      start();
    }
    set(midlet, "cheats", properties ? cheats : Boolean.FALSE);
    set(midlet, "upsellURL", properties ? upsellURL : null);
    set(midlet, "demoURL", properties ? demoURL : null);
    Class type = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    canvas = type.getConstructor(new Class[] { midlet.getClass() }).newInstance(new Object[] { midlet });
    set(midlet, "screen", canvas);
  }

  public Game() throws Exception
  {
    this(false);
  }

  private static void start() throws Exception
  {
    // The test resources (a short text table) are the MIDlet's too.
    org.microemu.app.Headless.main(new String[] { "--appclasspath", System.getProperty("app.classes"), "--appclasspath",
        "target/test-classes", "--propertiesjad", "src/test/resources/test.jad", "--device", "org/microemu/device/default/motorola.xml", "pzl" });
    final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Game.class.getClassLoader(), new Class[] { MicroEmulator.class },
        new InvocationHandler()
        {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
          {
            if (method.getName().equals("platformRequest")) {
              requests.add((String) args[0]);
              return Boolean.FALSE;
            }
            if (method.getName().equals("notifyDestroyed") || method.getName().equals("destroyMIDletContext")) {
              destroyed = true;
              return null;
            }
            return method.invoke(emulator, args);
          }
        }));
    midlet = MIDletBridge.getCurrentMIDlet();
    cheats = get(midlet, "cheats");
    upsellURL = get(midlet, "upsellURL");
    demoURL = get(midlet, "demoURL");
    // The canvas the emulator shows stops; each test draws its own.
    set(get(midlet, "screen"), "painting", Boolean.TRUE);
  }

  // One frame, once any loading the last frame started on a worker thread has finished.
  public void frame() throws Exception
  {
    screen = new Screen();
    paint();
  }

  private void paint() throws Exception
  {
    for (int wait = 0; wait < 500 && ((Boolean) get("loading")).booleanValue(); wait++) {
      Thread.sleep(10);
    }
    call("paint", new Object[] { screen });
  }

  public void frames(int count) throws Exception
  {
    for (int i = 0; i < count; i++) {
      frame();
    }
  }

  // A press and release within one frame, and a frame that sees the key up; screen holds what
  // both frames drew.
  public void press(int key) throws Exception
  {
    call("keyPressed", new Object[] { new Integer(key) });
    call("keyReleased", new Object[] { new Integer(key) });
    frame();
    paint();
  }

  public void hold(int key, int count) throws Exception
  {
    call("keyPressed", new Object[] { new Integer(key) });
    frames(count);
    call("keyReleased", new Object[] { new Integer(key) });
    frame();
  }

  // Draws frames until field holds value, and fails after max frames.
  public void until(String field, int value, int max) throws Exception
  {
    for (int i = 0; i < max && i(field) != value; i++) {
      frame();
    }
    if (i(field) != value) {
      throw new AssertionError(field + " is " + i(field) + ", not " + value);
    }
  }

  // From a new canvas to the menu state given, through the language screen (English), the
  // audio prompt (no), the splash, the title and the main menu.
  public void menu(int state) throws Exception
  {
    until("currentState", 15, 40);
    press(FIRE);
    until("currentState", 16, 5);
    press(BACK);
    until("currentState", 18, 5);
    press(FIRE);
    until("currentState", 0, 5);
    frames(2);
    if (state == 0) {
      return;
    }
    press(FIRE);
    until("currentState", 1, 5);
    // The menu slides in, and takes a key only a few frames after the last one.
    frames(20);
    if (state == 2 || state == 4) {
      // Main menu: item 0 opens the variant-1 game, item 1 the variant-0 game.
      if (state == 2) {
        press(RIGHT);
        frames(2);
      }
      press(FIRE);
      until("currentState", state, 5);
      frames(2);
    }
  }

  // From a new canvas into play of the given variant, endless (difficulty 0) or versus the
  // computer (a new game), until the piece is falling.
  public void play(int variant, boolean endless) throws Exception
  {
    menu(variant == 0 ? 2 : 4);
    if (endless) {
      press(RIGHT);
    }
    press(FIRE);
    if (!endless) {
      until("currentState", variant == 0 ? 3 : 5, 5);
      press(FIRE);
    }
    until("currentScreen", 32, 10);
    for (int i = 0; i < 150 && i("currentState") != 48; i++) {
      if (i("currentState") == 8) {
        press(FIRE);
      }
      frame();
    }
    until("currentState", 48, 1);
  }

  public String label(int index) throws Exception
  {
    return ((String[]) get("labels"))[index];
  }

  // The strings of the last frame, joined by spaces.
  public String text()
  {
    StringBuffer all = new StringBuffer();
    for (int i = 0; i < screen.texts.size(); i++) {
      all.append(screen.texts.get(i)).append(' ');
    }
    return all.toString();
  }

  public byte[] saveData() throws Exception
  {
    return (byte[]) get("saveData");
  }

  // The save record as the record store holds it.
  public byte[] stored() throws Exception
  {
    byte[] data = new byte[145];
    assertTrue(((Boolean) call("loadSaveData", new Object[] { data })).booleanValue());
    return data;
  }

  public Object get(String field) throws Exception
  {
    return get(canvas, field);
  }

  public int i(String field) throws Exception
  {
    return ((Integer) get(field)).intValue();
  }

  public void set(String field, Object value) throws Exception
  {
    set(canvas, field, value);
  }

  public Object call(String name, Object[] args) throws Exception
  {
    return call(canvas, name, args);
  }

  public static Object get(Object target, String field) throws Exception
  {
    return field(target, field).get(target);
  }

  public static void set(Object target, String field, Object value) throws Exception
  {
    field(target, field).set(target, value);
  }

  private static Field field(Object target, String name) throws Exception
  {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  public static Object call(Object target, String name, Object[] args) throws Exception
  {
    Method[] methods = target.getClass().getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
        methods[i].setAccessible(true);
        try {
          return methods[i].invoke(target, args);
        } catch (InvocationTargetException e) {
          if (e.getCause() instanceof Exception) {
            throw (Exception) e.getCause();
          }
          throw (Error) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(name);
  }
}
