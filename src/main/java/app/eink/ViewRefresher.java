/*
 * Keeps one shared refresher that invalidates a view through a device-specific invalidate(int)
 * found by reflection. It passes the current strategy value, which setStrategy can change.
 */
package app.eink;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import java.lang.reflect.Method;

public class ViewRefresher {

  private static ViewRefresher instance = new ViewRefresher();

  // mode passed to the device specific View.invalidate(int)
  int strategy = 98;

  private Rect dirtyRect = new Rect(strategy,strategy,strategy,strategy);

  ViewRefresher() {
  }

  public static ViewRefresher getInstance() {
    return instance;
  }

  public void invalidate( final View view ) {

    try {
      System.out.println("invalidate = "+strategy+" view.isShown() "+view.isShown());
      final Method invalidateMethod = view.getClass().getMethod("invalidate",Integer.TYPE);
      // If the view's class has no invalidate(int), getMethod throws and the exception is only
      // printed, so the view is not redrawn here. A null view fails the same way at isShown.
      invalidateMethod.invoke(view, new Integer(strategy));

      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          System.out.println("succcess");
        }
      }, 300);


    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setStrategy(int strategy) {
    this.strategy = strategy;
    dirtyRect = new Rect(strategy,strategy,strategy,strategy);
  }


}
