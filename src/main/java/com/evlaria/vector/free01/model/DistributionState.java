/*
 * Three distribution states, each with a lowercase name. toString returns that name, and
 * fromString matches it without regard to case, so "Test" gives TEST, while null or any other text
 * throws IllegalArgumentException.
 */
package com.evlaria.vector.free01.model;

public enum DistributionState
{
    DISABLED("disabled"), TEST("test"), PRODUCTION("production");

    private String _name;

    private DistributionState(String name)
    {
        this._name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    public static DistributionState fromString(String name)
    {
        if (name != null)
        {
            for (DistributionState b : DistributionState.values())
            {
                if (name.equalsIgnoreCase(b.toString()))
                {
                    return b;
                }
            }
        }
        throw new IllegalArgumentException("Unknown state");
    }
}
