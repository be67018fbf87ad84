/*
 * Holds the application instance in a static field; getApp returns null until setApp has run.
 */
package app.util;

import com.brivatia.pgymanager.application.PgymanagerApplication;

public class AppContext {
    public static PgymanagerApplication app;

    public static PgymanagerApplication getApp() {
        return app;
    }

    public static void setApp(PgymanagerApplication application) {
        AppContext.app = application;
    }
}
