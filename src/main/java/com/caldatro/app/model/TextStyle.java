/*
 * Pairs a label with a font size, a spacing value and a typeface that both constructors start at
 * Typeface.DEFAULT; size and typeface can be changed later, while label and spacing are fixed at
 * construction.
 */
package com.caldatro.app.model;

import android.graphics.Typeface;

public class TextStyle {
    private String label;
    private Typeface typeface;
    private int size;
    private int spacing;

    public TextStyle(String label, int size) {
        this.label = label;
        this.typeface = Typeface.DEFAULT;
        this.size = size;
        // The two-argument constructor always uses a spacing of 8.
        this.spacing = 8;
    }

    public int getSpacing() {  return spacing; }

    public String getLabel() {
        return label;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public int getSize() {
        return size;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public TextStyle(String label, int size, int spacing) {
        this.label = label;
        this.typeface = Typeface.DEFAULT;
        this.size = size;
        this.spacing = spacing;
    }
}
