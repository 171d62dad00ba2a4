package uni.app.UNI2D5FDE6;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * It should not be modified by hand.
 */
public final class R {
  public static final class drawable {
    private drawable() {}
    public static int icon=0x7f0701c2;
  }
  public static final class string {
    private string() {}
    public static int app_name=0x7f0e001c;
  }
  public static final class style {
    private style() {}
    public static int DCloudActivityTheme=0x7f0f00a4;
    public static int DCloudTranslucentTheme=0x7f0f00a7;
  }
  private R() {}
}
