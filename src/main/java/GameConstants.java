/**
 * Layout constants of the 176x204 screen.
 */
public class GameConstants
{
  // The width at which text wraps unless a caller narrows it.
  public static final int textAreaWidth = 176;
}
