/*
 * Describes UI changes sent by the server: the array constructor builds a container whose
 * uiUpdates holds one item per element, and the object constructor fills target, value and updated
 * for a single item.
 */
package com.dravivex.weiboreader.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIUpdate implements Serializable {
    private static final long serialVersionUID = -7787192026316463718L;
    private String target;
    private int value;
    private boolean updated;
    private List<UIUpdate> uiUpdates;

    /**
     * The container itself keeps a null target, value 0 and updated false; an array of two objects
     * gives a list of two items.
     */
    public UIUpdate(JSONArray jsonArray) throws JSONException {
        int length = jsonArray.length();
        uiUpdates = new ArrayList<UIUpdate>(length);
        for (int i = 0; i < length; i++) {
            uiUpdates.add(new UIUpdate(jsonArray.getJSONObject(i)));
        }
    }

    /**
     * All three keys are required; a missing one throws JSONException, and uiUpdates stays null
     * for a single item.
     */
    public UIUpdate(JSONObject obj) throws JSONException {
        target = obj.getString("target");
        value = obj.getInt("value");
        updated = obj.getBoolean("updated");
    }

    public String getTarget() {
        return target;
    }

    public int getValue() {
        return value;
    }

    public boolean isUpdated() {
        return updated;
    }

    public List<UIUpdate> getUiUpdates() {
        return uiUpdates;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setUiUpdates(List<UIUpdate> uiUpdates) {
        this.uiUpdates = uiUpdates;
    }

}
