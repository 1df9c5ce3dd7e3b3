/**
 * The fall step of a piece, in pixels per update, for each speed level. Cells are 12 pixels
 * high, and a step stays under that (soft drop uses 11).
 */
public class ColorTable
{
  public static final int[] values = { 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 11, 11, 11, 11 };
}
