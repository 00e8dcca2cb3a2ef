/*
 * Plain holder for one bundle's abo data: ids, labels, group, description and duration strings,
 * with no logic.
 */
package com.cyrovan.gsonmodel;

public class Abo {
    public String fileName;
    public String _label;
    public String id;
    public String group;
    public String label;
    public String _description;
    public String duration;
    public String durationLabel;
}
