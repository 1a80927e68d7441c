package core;

import android.app.Application;

/**
 * Base of the app's Application classes. The app-wide start-up work lives in its subclasses
 * (org.zenvovel.common.BaseApplication and the product's Application).
 */
public abstract class CoreApplication extends Application {
}
