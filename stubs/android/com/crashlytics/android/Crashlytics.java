// Stand-in for the Crashlytics kit; it is only handed to Fabric.with, which starts nothing.
package com.crashlytics.android;

public class Crashlytics {
}
