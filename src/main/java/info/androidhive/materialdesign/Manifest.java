/*
 * Declares a string constant holding one custom permission name for the app.
 */
package info.androidhive.materialdesign;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE = "com.example.torrentapp.permission.C2D_MESSAGE";
  }
}
