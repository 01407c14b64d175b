/*
 * Logs a Firebase Analytics event named by event, with screen and event as its "name" and "action"
 * parameters. The activity's application must be an A0659Application.
 */
package report.it_tester.com.utils;

import android.app.Activity;
import android.os.Bundle;

import report.it_tester.com.A0659Application;

public class AppFirebaseAnalyticsUtils {

    public void addEventToAnalytics(Activity activity, String screen,String event){
        A0659Application a0659Application = ((A0659Application) activity.getApplication());

        Bundle bundle=new Bundle();
        bundle.putString("name",screen);
        bundle.putString("action",event);
        a0659Application.getDefaultFirebaseAnalytics().logEvent(event, bundle);
    }
}
