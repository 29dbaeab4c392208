/*
 * Holds one reading's level, weight and index, set once by the constructor and read through
 * getters. There are no setters, so values never change after construction.
 */
package net.ixralix.mobkiosk.util;

public class Reading {
    private int level = 0;
    private Double weight = 0.0;
    private int index = 0;

    public Reading(int level, Double weight, int index, long timestamp){
        this.level  = level;
        this.weight = weight;
        this.index  = index;
    }

    public int getLevel() {
        return this.level;
    }

    public Double getWeight() {
        return this.weight;
    }

    public int getIndex() {
        return this.index;
    }

}
