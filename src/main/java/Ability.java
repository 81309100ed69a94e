public final class Ability
{
    public final int startStage;
    public final int endStage;
    public final int id;
    public final StatRange[] effects;

    public Ability(int id, int startStage, int endStage, StatRange[] effects)
    {
        this.id = id;
        this.startStage = startStage;
        this.endStage = endStage;
        this.effects = effects;
    }

    /**
     * Fills placeholders <0> to <3> in the text from string table row 3, column id.
     */
    public final String getDescription()
    {
        String valueStr = Integer.toString(effects[0].baseValue);
        // A range "base~max" is shown only when maxValue is positive.
        if (effects[0].maxValue > 0)
        {
            valueStr = new StringBuffer().append(valueStr).append("~").append(effects[0].maxValue).toString();
        }

        String desc = Game.stringTable.readRow(3, id)[0];
        desc = Game.replaceAll(desc, "<0>", Integer.toString(endStage));
        desc = Game.replaceAll(desc, "<1>", Integer.toString(effects[0].levelDivisor));
        desc = Game.replaceAll(desc, "<2>", Integer.toString(effects[0].perLevel));
        desc = Game.replaceAll(desc, "<3>", valueStr);
        return desc;
    }
}
