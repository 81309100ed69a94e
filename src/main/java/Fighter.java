/*
 * Models one pet as a set of public stats loaded from the resource /1.dat and grown over time.
 * create reads a base row and then groups of ability rows into Ability objects, and computeValue
 * derives hit points from the kind-3 ranges those abilities hold. tick adds elapsed time to growth
 * and calls evolve once growth passes the level's threshold. The three stat getters shift energy,
 * speed and hunger by happiness, and Game saves and restores the fields directly.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class Fighter
{
    public int nextEventTime;
    public int baseSprite;
    public boolean dirty;
    public int level;
    public int growth;
    public int energy;
    public int speed;
    public int hunger;
    public int happiness;
    public int mutations;
    public int mana;
    public int baseValue;
    public int hp;
    public final Vector abilities;
    public int rarity;
    public int frameCount;
    public int[][] grid;
    public int experience;
    public int lastAction;
    public int bonusCount;
    public int lastHealth;
    public int bonus;
    public long birthTime;
    public int slot;
    public int lifespan;

    public Fighter()
    {
        nextEventTime = -1;
        level = 1;
        baseValue = -1;
        hp = -1;
        abilities = new Vector();
        grid = new int[1][1];
    }

    public final boolean tick(int delta)
    {
        // Returns what evolve returns when a level-up happens, else false; growth restarts from
        // zero after each level-up, and at level 20 it is pinned to 1 and no longer grows.
        if (level < 20)
        {
            growth += delta;
            if (growth > getGrowthThreshold())
            {
                growth = 0;
                boolean result = evolve();
                if (level >= 20) growth = 1;
                return result;
            }
        }
        return false;
    }

    public final int getGrowthThreshold()
    {
        // Level 1 needs more than 1080 (1000 + 2*2*20) and level 19 more than 9000; from level 20
        // on the threshold is 1.
        return level < 20 ? 1000 + (level + 1) * (level + 1) * 20 : 1;
    }

    /**
     * Adds to baseValue the value of the last kind-3 effect found among abilities with endStage <=
     * 0 and startStage <= stage.
     */
    public final int computeValue()
    {
        int value = 0;
        Enumeration enu = abilities.elements();

        while (enu.hasMoreElements())
        {
            Ability effect = (Ability) enu.nextElement();
            if (effect.cooldown <= 0 && effect.minLevel <= level)
            {
                for (int i = 0; i < effect.effects.length; i++)
                {
                    switch (effect.effects[i].kind)
                    {
                        case 3:
                            // valueAt receives the current level, so the result changes as the pet
                            // levels; with no matching range the result is just baseValue.
                            value = effect.effects[i].valueAt(level);
                            break;
                    }
                }
            }
        }

        return baseValue + value;
    }

    public final int getSpeed()
    {
        // Happiness above 7 adds 4, 4 to 7 leaves the stat as it is, and 3 or less takes 4 off, so
        // speed 10 gives 14 at happiness 8 and 6 at happiness 2. calcDefense and rollAttack use
        // the same tiers.
        if (happiness > 7) return speed + 4;
        return happiness > 3 ? speed : speed - 4;
    }

    public final int calcDefense()
    {
        if (happiness > 7) return hunger + 4;
        return happiness > 3 ? hunger : hunger - 4;
    }

    public final int rollAttack()
    {
        if (happiness > 7) return energy + 4;
        return happiness > 3 ? energy : energy - 4;
    }

    public static Fighter create(int type, Random random) throws Exception
    {
        DataFile data = new DataFile("/1.dat");
        // Row 0 of section type holds energy, speed, hunger, base value and the bound on row
        // indexes the section uses, counted with row 0 itself.
        String[] row = data.getStrings(type, 0);
        Fighter fighter = new Fighter();
        fighter.baseSprite = type;
        fighter.nextEventTime = 14;
        fighter.energy = Integer.parseInt(row[0]);
        fighter.speed = Integer.parseInt(row[1]);
        fighter.hunger = Integer.parseInt(row[2]);
        fighter.baseValue = Integer.parseInt(row[3]);
        fighter.hp = fighter.baseValue;
        fighter.mana = fighter.mutations;
        fighter.rarity = 10;
        fighter.frameCount = 6;
        fighter.happiness = 10;
        // Math.abs of a remainder by 31 lies in 0..30, so birthTime is 30 to 60 minutes in
        // milliseconds.
        fighter.birthTime = (30 + Math.abs(random.nextInt() % 31)) * 60000;
        // Game.textWidth must already be set and differ from 40, since a zero divisor throws
        // ArithmeticException.
        fighter.lifespan = Math.abs(random.nextInt() % (Game.textWidth - 40));

        int count = Integer.parseInt(row[4]);
        for (int i = 1; i < count; i++)
        {
            String[] groupRow = data.getStrings(type, i);
            // Columns 0 to 3 of a group's first row give the number of ranges, name index, minimum
            // level and cooldown; columns 4 to 11 of every row hold one range.
            int effectCount = Integer.parseInt(groupRow[0]);
            StatRange[] effects = new StatRange[effectCount];

            Ability group = new Ability(
                Integer.parseInt(groupRow[1]),
                Integer.parseInt(groupRow[2]),
                Integer.parseInt(groupRow[3]),
                effects
            );

            effects[0] = new StatRange();
            effects[0].kind = Integer.parseInt(groupRow[4]);
            effects[0].targeting = Integer.parseInt(groupRow[5]);
            effects[0].damageType = Integer.parseInt(groupRow[6]);
            effects[0].perLevel = Integer.parseInt(groupRow[7]);
            effects[0].levelDivisor = Integer.parseInt(groupRow[8]);
            effects[0].baseValue = Integer.parseInt(groupRow[9]);
            effects[0].maxValue = Integer.parseInt(groupRow[10]);
            effects[0].extra = Integer.parseInt(groupRow[11]);
            effects[0].element = group;

            // Further effects of the same group follow on the next rows
            for (int j = 1; j < effectCount; j++)
            {
                // Advancing the outer index here makes the outer loop skip the continuation rows,
                // so the next group starts after them.
                i++;
                groupRow = data.getStrings(type, i);
                effects[j] = new StatRange();
                effects[j].kind = Integer.parseInt(groupRow[4]);
                effects[j].targeting = Integer.parseInt(groupRow[5]);
                effects[j].damageType = Integer.parseInt(groupRow[6]);
                effects[j].perLevel = Integer.parseInt(groupRow[7]);
                effects[j].levelDivisor = Integer.parseInt(groupRow[8]);
                effects[j].baseValue = Integer.parseInt(groupRow[9]);
                effects[j].maxValue = Integer.parseInt(groupRow[10]);
                effects[j].extra = Integer.parseInt(groupRow[11]);
                effects[j].element = group;
            }

            fighter.abilities.addElement(group);
        }

        // Hit points are computed only once all abilities are attached, since computeValue reads
        // them.
        fighter.hp = fighter.computeValue();
        fighter.mana = fighter.mutations;
        return fighter;
    }

    public final boolean evolve()
    {
        level++;
        // Every even level adds a mutation, and each level adds 3 to baseValue and bonus. From
        // level 4 on, nextEventTime becomes baseSprite + 15 and the result is true; below that it
        // is baseSprite + 31 and false.
        if (level % 2 == 0)
        {
            mutations++;
        }
        baseValue += 3;
        bonus += 3;
        dirty = true;

        if (level >= 4)
        {
            nextEventTime = baseSprite + 15;
            return true;
        }
        else
        {
            nextEventTime = baseSprite + 31;
            return false;
        }
    }
}
