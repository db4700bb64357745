package com.welvevia.kuaiqu.ad;

import android.app.Activity;

/**
 * The one base of the app's own activities that extend it; subclasses override the lifecycle
 * methods freely, so nothing here is final.
 */
public class MyCatchException extends Activity {
}
