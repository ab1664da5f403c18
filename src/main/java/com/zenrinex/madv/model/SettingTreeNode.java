package com.zenrinex.madv.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One node of the camera settings tree (res/raw/camera_settings*.json) or of the shooting-mode
 * parameter tree (res/raw/camera_mode_params*.json): a group, an option or a parameter.
 *
 * For an option, msgID is the camera's id of the setting (0 for options the app keeps itself) and
 * viewType picks its row (0 picker, 1 seek bar, 2 text, 3 action, 4 navigation). For a parameter,
 * msgID is the value the camera knows it by and value is its step index (1 for the first).
 */
public class SettingTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    public int uid;
    public int msgID;
    public String name;
    public int viewType;
    public float value;
    public ArrayList<SettingTreeNode> subOptions = new ArrayList<>();

    /**
     * uid of the selected sub-option, -1 while none is known.
     */
    private int selectedSubOptionUID = -1;

    public SettingTreeNode findSubOptionByMsgID(int msgID) {
        if (subOptions != null) {
            for (SettingTreeNode node : subOptions) {
                if (node.msgID == msgID) {
                    return node;
                }
            }
        }
        return null;
    }

    public SettingTreeNode findSubOptionByUID(int uid) {
        if (subOptions != null) {
            for (SettingTreeNode node : subOptions) {
                if (node.uid == uid) {
                    return node;
                }
            }
        }
        return null;
    }

    public int getSelectedSubOptionUID() {
        return selectedSubOptionUID;
    }

    /**
     * An unknown msgID leaves the selection unchanged.
     */
    public void setSelectedSubOptionByMsgID(int msgID) {
        SettingTreeNode node = findSubOptionByMsgID(msgID);
        if (node != null) {
            selectedSubOptionUID = node.uid;
        }
    }

    /**
     * The selected sub-option, or null.
     */
    public SettingTreeNode getSelectedSubOption() {
        return findSubOptionByUID(selectedSubOptionUID);
    }
}
