/*
 * The disk-usage map of the installed apps, a screen of the larger program that the first commit
 * does not hold: it shows the title it is started with. The cleaner reaches it only below
 * Android 10.
 */
package com.daldalor;

public class AppUsage extends DiskUsage {
}
