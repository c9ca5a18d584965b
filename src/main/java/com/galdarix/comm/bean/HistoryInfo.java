/*
 * Serializable holder of a float id and an isView flag, defaulting to 0 and false, with plain
 * getters and setters.
 */
package com.galdarix.comm.bean;

import java.io.Serializable;

public class HistoryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private float id;
    private boolean isView;





    public float getId() {
        return id;
    }

    public void setId(float id) {
        this.id = id;
    }

    public boolean isView() {
        return isView;
    }

    public void setView(boolean isView) {
        this.isView = isView;
    }
}
