/**
 * Describes one ability as a minimum level, a cooldown, a string-table index and an array of stat
 * ranges. getDescription reads only the first range, so effects must hold at least one element.
 */
public final class Ability
{
    public final int minLevel;
    public final int cooldown;
    public final int nameIndex;
    public final StatRange[] effects;

    public Ability(int nameIndex, int minLevel, int cooldown, StatRange[] effects)
    {
        this.nameIndex = nameIndex;
        this.minLevel = minLevel;
        this.cooldown = cooldown;
        this.effects = effects;
    }

    public final String getDescription()
    {
        String valueStr = Integer.toString(effects[0].baseValue);
        // A positive maxValue turns the value into a range, so baseValue 5 with maxValue 9 prints
        // as 5~9, while maxValue 0 prints just 5.
        if (effects[0].maxValue > 0)
        {
            valueStr = new StringBuffer().append(valueStr).append("~").append(effects[0].maxValue).toString();
        }

        String desc = Game.stringTable.getStrings(3, nameIndex)[0];
        desc = Game.replaceAll(desc, "<0>", Integer.toString(cooldown));
        desc = Game.replaceAll(desc, "<1>", Integer.toString(effects[0].levelDivisor));
        desc = Game.replaceAll(desc, "<2>", Integer.toString(effects[0].perLevel));
        desc = Game.replaceAll(desc, "<3>", valueStr);
        return desc;
    }
}
