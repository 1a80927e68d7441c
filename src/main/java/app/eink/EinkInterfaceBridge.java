/*
 * Calls the static invalidateView(View, int) of the platform class android.xrz.EinkInterface by
 * reflection, through one shared instance. The class is looked up once, when this class
 * initialises. If the class is absent, the lookup error escapes the static initialiser, so the
 * first use of this class fails with ExceptionInInitializerError.
 */
package app.eink;

import android.view.View;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public final class EinkInterfaceBridge {

  /**
   * INSTANCE
   */
  public static final EinkInterfaceBridge instance = new EinkInterfaceBridge();

  /**
   * INTERFACE NAME
   */
  private static final String interfaceName = "android.xrz.EinkInterface";

  /**
   * INTERFACE CLASS
   */
  private static final Class interfaceClass;

  /**
   * Static Constructor
   */
  static {
    try {
      interfaceClass = Class.forName("android.xrz.EinkInterface");
    } catch ( final Throwable e ) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Constructor
   */
  private EinkInterfaceBridge() {
    super();
  }

  public final void invalidateView(View view, int mode) {
    Intrinsics.checkNotNullParameter(view, "view");
    try {
      // The method is looked up again on every call. Any exception from the lookup or the
      // invocation, including one thrown by the target, is only printed and never reaches the
      // caller.
      Method method = interfaceClass.getMethod("invalidateView", new Class[]{View.class, Integer.TYPE});
      method.invoke((Object)null, new Object[]{view, mode});
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // rethrows the original exception unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }


}
