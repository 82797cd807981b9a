package com.bribetix.applockfingerprint.kolik.util;

/**
 * Helper class that can blend two colors for some ratio and produce a new color.
 */
public class ColorBlender
{
  private static final ColorBlender instance = new ColorBlender();

  /** Access the singleton instance of this class. */
  public static ColorBlender getInstance()
  {
    return instance;
  }

  /**
   * Blend two colors of some ratio.
   *
   * @param ratio some value between 0 and 1.
   * @param color1 starting color.
   * @param color2 ending color.
   *
   * @return the blended color.
   */
  public int blend(final float ratio, final int color1, final int color2)
  {
    final int a1 = color1 >> 24 & 0xff;
    final int r1 = color1 >> 16 & 0xff;
    final int g1 = color1 >>  8 & 0xff;
    final int b1 =        color1 & 0xff;
    final int a2 = color2 >> 24 & 0xff;
    final int r2 = color2 >> 16 & 0xff;
    final int g2 = color2 >>  8 & 0xff;
    final int b2 =        color2 & 0xff;
    final int alpha = a1 + (int)((a2 - a1) * ratio) << 24;
    final int red = (r1 + (int)((r2 - r1) * ratio)) << 16;
    final int green = (g1 + (int)((g2 - g1) * ratio)) << 8;
    final int blue = b1 + (int)((b2 - b1) * ratio);
    return alpha | red | green | blue;
  }
}
