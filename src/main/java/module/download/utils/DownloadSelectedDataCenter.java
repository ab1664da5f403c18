/*
 * Keeps the edit mode of the download list and the selected media in one lazily created shared
 * instance. Each selection sits in both an ordered list and a map keyed by remote path. addMedia
 * and removeMedia change the two together, and isMediaSelected reads only the map.
 */
package module.download.utils;

import com.zenrinex.madv.media.MVMedia;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadSelectedDataCenter {

    public static DownloadSelectedDataCenter s_sharedInstance = null;
    private ArrayList<MVMedia> mSelectedMVMedias = new ArrayList<MVMedia>();
    private HashMap<String, Boolean> selectionMap = new HashMap<>();
    private boolean isEditMode = false;


    /**
     * Replaces the shared instance, which drops any earlier selection and edit mode.
     */
    public static void init() {
        s_sharedInstance = new DownloadSelectedDataCenter();
    }

    public void SeletedDataCenter() {
        s_sharedInstance = this;
    }

    /**
     * Hands out the internal map itself, not a copy, so changes made by the caller alter the
     * selection.
     */
    public HashMap<String, Boolean> getSelectionMap() {
        return selectionMap;
    }

    public ArrayList<MVMedia> getSeletedMVMedias() {
        return mSelectedMVMedias;
    }

    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
    }

    public boolean getEditMode() {
        return isEditMode;
    }

    public void addMedia(MVMedia mvMedia) {
        mSelectedMVMedias.add(mvMedia);
        selectionMap.put(mvMedia.getRemotePath(), true);
    }

    public boolean isMediaSelected(MVMedia mvMedia) {
        // containsKey runs first, so get never returns null into the boolean unboxing.
        return selectionMap.containsKey(mvMedia.getRemotePath()) && selectionMap.get(mvMedia.getRemotePath());
    }

    public void removeMedia(MVMedia mvMedia) {
        int totalSize = mSelectedMVMedias.size();
        // Only the first list entry with an equal remote path is removed, along with its map key;
        // the loop stops there, so the indices stay valid.
        for (int i = 0; i < totalSize; i++) {
            MVMedia tempMedia = mSelectedMVMedias.get(i);
            if (mvMedia.getRemotePath().equals(tempMedia.getRemotePath())) {
                mSelectedMVMedias.remove(i);
                selectionMap.remove(tempMedia.getRemotePath());
                break;
            }
        }
    }

    public void reset() {
        isEditMode = false;
        mSelectedMVMedias.clear();
        selectionMap.clear();
    }

    public void clearData() {
        mSelectedMVMedias.clear();
        selectionMap.clear();
    }

    public synchronized static DownloadSelectedDataCenter sharedInstance() {
        if (s_sharedInstance == null) {
            s_sharedInstance = new DownloadSelectedDataCenter();
        }
        return s_sharedInstance;
    }
}
