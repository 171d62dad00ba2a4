package uts.sdk.modules.shmilyUsbSerial;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * It should not be modified by hand.
 */
public final class R {
  private R() {}
}
