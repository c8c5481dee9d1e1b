/*
 * Plain holder for four integer edges (left, top, right and bottom). Each starts at 0 and changes
 * only through its setter, and no unit or range is enforced.
 */
package com.evtevio.onemercerapp.model;

public class Insets {
    private int left;
    private int top;
    private int right;
    private int bottom;

    public int getTop() {
        return top;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getRight() {
        return right;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getBottom() {
        return bottom;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }
}
