/**
 * Byte offsets of the images packed in RES_IMG.bin, RES_GEM.bin and RES_BG.bin: image i runs
 * from offsets[i] to offsets[i + 1].
 */
public class ImageTable
{
  public static final int[] imageOffsets = { 0, 99, 188, 274, 357, 440, 523, 605, 688, 770, 854, 941, 1025, 1109, 1196, 1279, 1378, 1477 };

  public static final int[] gemOffsets = { 0, 85, 170, 256, 341, 426, 510, 594, 678, 762, 846, 930, 1014, 1098, 1182, 1266, 1350, 1436, 1521, 1606, 1691, 1776, 1861, 1945, 2029, 2117, 2201, 2285 };

  public static final int[] backgroundOffsets = { 0, 99, 198, 297, 396 };
}
