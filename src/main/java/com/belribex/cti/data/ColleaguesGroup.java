/*
 * Names a group of colleagues kept as an array. The List constructor copies the list into a new
 * array, and getColleagues returns the stored array itself, not a copy.
 */
package com.belribex.cti.data;

import java.util.List;

public class ColleaguesGroup {
    protected String name;
    protected Colleague[] colleagues;

    public ColleaguesGroup(String name, List<Colleague> colleagues) {
        this(name, colleagues.toArray(new Colleague[colleagues.size()]));
    }

    public ColleaguesGroup(String name, Colleague[] colleagues) {
        this.name = name;
        this.colleagues = colleagues;
    }

    public String getName() {
        return name;
    }

    public Colleague[] getColleagues() {
        return colleagues;
    }
}
