/*
 * Declares three static native methods whose bodies live in a loaded native library.
 */
package com.dalnorel.race;

public class JniHelper {
	public native static void LoginCompleted(String user);
	public native static void IncreaseCoin(int number);
	public native static void LogoutCompleted();
}
