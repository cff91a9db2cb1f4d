/*
 * Holds the app's custom push-message permission name as a single string constant.
 */
package com.jalnetro.jalnetro;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.jalnetro.patiopizza2200.gcm.permission.C2D_MESSAGE";
  }
}
