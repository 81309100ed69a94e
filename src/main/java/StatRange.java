/*
 * Holds a stat range whose low and high ends both rise by perLevel for every levelDivisor levels;
 * valueAt gives the low end and rollAt picks uniformly between the ends.
 */
import java.util.Random;

public final class StatRange {
  public int kind;
  public int targeting;
  public int damageType;
  public int perLevel;
  public int levelDivisor;
  public int baseValue;
  public int maxValue;
  public int extra;
  public Ability element;
  
  public final int valueAt(int level) {
    return baseValue + perLevel * (level / levelDivisor);
  }
  
  public final int rollAt(Random rand, int level) {
    int low = baseValue + perLevel * (level / levelDivisor);
    // Both ends are included: base 2, max 5, perLevel 1, divisor 2 and level 4 give low 4 and span
    // 4, so the result is 4 to 7.
    int up = maxValue + perLevel * (level / levelDivisor) - low + 1;
    return rand.nextInt(up) + low;
  }
}
