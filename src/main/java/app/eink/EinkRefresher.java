/*
 * Wraps a redraw in a temporary e-ink update strategy. It switches View's global strategy to 3,
 * runs the given work and invalidates the view, then restores strategy 0 half a second later on
 * the calling thread's looper.
 */
package app.eink;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

public abstract class EinkRefresher {

  public static void refreshView( final Runnable runnable , final View view ) {

    applyEinkStrategy( 3 , 77 , 77 , 77 ); // temporary update strategy while redrawing

    if ( runnable != null )
      runnable.run();

    if( view != null )
      view.invalidate();

    // Handler() binds to the calling thread's Looper, so refreshView must run on a thread that has
    // one, normally the main thread. Calls made within 500 ms of each other each schedule their
    // own restore.
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
        applyEinkStrategy( 0 , 528/4 , 528/4 , 528/4 ); // switch back to strategy 0 after the delay
      }
    }, 500);

  }

  // calls the hidden static View.setEinkUpdateStrategy through reflection
  private static void applyEinkStrategy( int strategy, int secondaryStrategy, int minRefreshTimeout, int maxRefreshTimeout) {
    try {
      Class<?> clazz = Class.forName("android.view.View");
      Method method = clazz.getMethod("setEinkUpdateStrategy", new Class[]{
        int.class, int.class, int.class,
        int.class});
      method.invoke(null, new Object[]{strategy, secondaryStrategy, minRefreshTimeout, maxRefreshTimeout});
      Log.i( "result" , "SET WORKED");


    } catch (Exception e) {
      e.printStackTrace();
      Log.i( "result" , "SET "+e.getLocalizedMessage() );
    }

  }


}
