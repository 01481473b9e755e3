/*
 * Holds a named calculator control: an id, a name, an owning teacher id, and a list of disabled
 * function names that addDisabledFunction keeps free of repeats. Instances sort by name ignoring
 * case and are equal only when all four fields match. They are Serializable, so they can be put
 * into an intent as an extra.
 */
package com.pelranix.pelranix.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class CalcControl implements Serializable, Comparable<CalcControl> {

    private String id;
    private String name;
    private String teacherId;
    private ArrayList<String> disabledFunctions;

    public CalcControl(String id, String name) {
        this.id = id;
        this.name = name;
        disabledFunctions = new ArrayList<>();
    }

    /**
     * Leaves id and teacherId null. equals copes with that through Objects.equals, and hashCode
     * then returns 0.
     */
    public CalcControl(String name) {
        this.name = name;
        disabledFunctions = new ArrayList<>();
    }

    /**
     * The contains check means adding "sin" twice leaves one entry. The scan is linear in the list
     * size.
     */
    public void addDisabledFunction(String function) {
        if(!disabledFunctions.contains(function)) {
            disabledFunctions.add(function);
        }
    }

    /**
     * Removes the first equal entry. An absent name leaves the list unchanged.
     */
    public void removeDisabledFunction(String function) {
        disabledFunctions.remove(function);
    }

    @Override
    public int compareTo(CalcControl input) {
        // Both names must be non-null. Ignoring case puts "abs" before "Basic".
        return this.getName().compareToIgnoreCase(input.getName());
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof CalcControl) {
            CalcControl c = (CalcControl) o;

            // List equality depends on order, so ["sin","cos"] and ["cos","sin"] make otherwise
            // identical controls unequal.
            return Objects.equals(this.id, c.id) && Objects.equals(this.name, c.name) && Objects.equals(this.teacherId, c.teacherId)
                    && Objects.equals(this.disabledFunctions, c.disabledFunctions);
        }
        return false;
    }

    /**
     * Kept consistent with equals through the id alone, so a control keeps its hash when its name
     * or functions are edited in place.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.id);
    }

    @Override
    public String toString() {
        return String.format("id: %s, name: %s, teacherId: %s, disabledFunctions: %s", id, name, teacherId, disabledFunctions);
    }

    public void copy(CalcControl input) {
        this.id = input.id;
        this.name = input.name;
        this.teacherId = input.teacherId;
        // The list is assigned, not duplicated, so afterwards both controls share one list. An add
        // or remove on either shows in both.
        this.disabledFunctions = input.disabledFunctions;
    }

    public ArrayList<String> getDisabledFunctions() {
        return disabledFunctions;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTeacherId() {
        return teacherId;
    }

    public void setDisabledFunctions(ArrayList<String> disabledFunctions) {
        this.disabledFunctions = disabledFunctions;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }
}
