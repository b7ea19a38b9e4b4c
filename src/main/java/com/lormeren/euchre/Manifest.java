/*
 * Declares the app's permission name as a string constant that code can reference.
 */
package com.lormeren.euchre;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.lormeren.euchre.permission.C2D_MESSAGE";
  }
}
