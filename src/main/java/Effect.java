/**
 * Holds the state of one timed effect at a grid cell given by row and col, with its end time set
 * at construction but left writable.
 */
public final class Effect
{
    public final int row;
    public final int col;
    public int value;
    public int amount;
    public final int type;
    public final long startTime;
    public long endTime;
    public boolean hit;
    public int textIndex;
    public int textArg0;
    public int textArg1;
    public int[][] points;
    public int moveIndex;
    public int[] icons;
    public int frame;
    public boolean isStatus;

    public Effect(int row, int col, int type, long startTime, long duration)
    {
        // The three text fields start at -1 until a caller sets them.
        this.textIndex = -1;
        this.textArg0 = -1;
        this.textArg1 = -1;
        this.row = row;
        this.col = col;
        this.type = type;
        this.startTime = startTime;
        this.endTime = startTime + duration;
    }
}
