/*
 * Holds a feature group's attribute fields and not-null attribute names exactly as they were set,
 * with no copying or checks.
 */
package oracle.mapviewer.share;

import java.io.Serializable;

/**
 * The plain feature descriptor: the attribute fields and not-null names as given.
 */
public class BasicFeatureDescriptor implements FeatureDescriptor, Serializable
{
    /**
     * Starts as an empty array, so the getter gives no fields rather than null before a setter
     * runs.
     */
    private Field[] attributeTypes = new Field[0];
    /**
     * Unlike the fields, this stays null until set, so readers must test it first.
     */
    private String[] notNullAttributes = null;

    public Field[] getAttributeTypes() {
        return attributeTypes;
    }

    public void setAttributeTypes(Field[] attributeTypes) {
        this.attributeTypes = attributeTypes;
    }

    public String[] getNotNullAttributes() {
        return notNullAttributes;
    }

    public void setNotNullAttributes(String[] notNullAttributes) {
        this.notNullAttributes = notNullAttributes;
    }
}
