/*
 * Holds what one progress ring needs: a float progress, value and name labels, start and end
 * colors and a RectF for its bounds. The bounds are set only through setRectFRing and stay null
 * until then; the other fields are filled by the constructors or setters.
 */
package com.mirevan.lib.ringProgress;

import android.graphics.RectF;

public class Ring {

    private RectF rectFRing;
    private String name;
    private float progress;
    private String value;
    private int startColor;
    private int endColor;

    public Ring(){}

    public Ring(float progress, String value, String name, int startColor, int endColor){
        this.progress = progress;
        this.value = value;
        this.name = name;
        this.startColor = startColor;
        this.endColor = endColor;
    }

    /**
     * Value and name become empty strings here, not null; the no-argument constructor leaves both
     * null.
     */
    public Ring(float progress, int startColor, int endColor){
        this.progress = progress;
        this.value = "";
        this.name = "";
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public int getEndColor() {
        return endColor;
    }

    public String getName() {
        return name;
    }

    public float getProgress() {
        return progress;
    }

    public RectF getRectFRing() {
        return rectFRing;
    }

    public int getStartColor() {
        return startColor;
    }

    public String getValue() {
        return value;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Takes an int although the field and the constructors use float, so a fractional progress can
     * only be given through a constructor.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRectFRing(RectF rectFRing) {
        this.rectFRing = rectFRing;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
