public final class Effect
{
    public final int kind;
    public final int index;
    public int textId;
    public int state;
    public final int count;
    public final long startTime;
    public long endTime;
    public boolean visible;
    public int selection;
    public int scroll;
    public int cursor;
    public int[][] layout;
    public int offset;
    public int[] values;
    public int frames;
    public boolean active;

    /**
     * endTime is startTime + duration. selection, scroll and cursor start at -1, and the other
     * ints start at 0.
     */
    public Effect(int kind, int index, int count, long startTime, long duration)
    {
        this.selection = -1;
        this.scroll = -1;
        this.cursor = -1;
        this.kind = kind;
        this.index = index;
        this.count = count;
        this.startTime = startTime;
        this.endTime = startTime + duration;
    }
}
