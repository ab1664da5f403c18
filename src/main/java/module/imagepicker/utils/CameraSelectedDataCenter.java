/*
 * Holds a process-wide selection of camera media keyed by remote path. It keeps an ordered list of
 * the selected items, a map for lookup, and flags for selecting mode and select-all. addMedia and
 * removeMedia update the list and map together. reset also clears both flags, while clearData
 * leaves them alone.
 */
package module.imagepicker.utils;

import com.zenrinex.madv.media.MVMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraSelectedDataCenter {
    static CameraSelectedDataCenter s_sharedInstance = null;
    private List<MVMedia> mSelectedMVMedias = new ArrayList<MVMedia>();
    private HashMap<String,Boolean> selectionMap = new HashMap<String,Boolean>();
    private boolean isCameraSelectingMode = false;
    private boolean isCameraSelectAll = false;

    public static void init(){
        s_sharedInstance = new CameraSelectedDataCenter();
    }

    /**
     * A plain method, not a constructor: it makes this instance the shared one.
     */
    public void SeletedDataCenter(){
        s_sharedInstance = this;
    }
    /**
     * Returns the live map, not a copy. Changes made through it bypass the list.
     */
    public HashMap<String,Boolean> getSelectionMap(){
        return selectionMap;
    }
    /**获取被选择的照片**/
    public List<MVMedia> getSelectedMVMedias(){
        return mSelectedMVMedias;
    }
    /**是否是选择模式*/
    public void setIsSelectingMode(boolean bool){
        isCameraSelectingMode = bool;
    }
    /**获取模式*/
    public boolean getIsSelectingMode(){
        return isCameraSelectingMode;
    }
    /**增加选择的照片*/
    public void addMedia(MVMedia mvMedia){
        // No duplicate check: adding the same remote path twice leaves two list entries but one
        // map key.
        mSelectedMVMedias.add(mvMedia);
        selectionMap.put(mvMedia.getRemotePath(),true);
    }
    /**选择全部*/
    public void setSelectAll(boolean bool){
        isCameraSelectAll = bool;
    }
    /**获取是否全部选择*/
    public boolean getIsSelectAll(){
        return isCameraSelectAll;
    }
    /**照片是否被选择*/
    public boolean isMediaSelected(MVMedia mvMedia){
        // Map values are only ever true here, so this comes down to a key check.
        return selectionMap.containsKey(mvMedia.getRemotePath()) && selectionMap.get(mvMedia.getRemotePath());
    }
    /**移除照片*/
    public void removeMedia(MVMedia mvMedia){
        int totalSize = mSelectedMVMedias.size();
        MVMedia tempMedia = null;
        for(int i=0; i<totalSize; i++){
            tempMedia = mSelectedMVMedias.get(i);
            // Removes only the first match and drops the key. After a duplicate add, the item then
            // reads as unselected while one copy stays in the list.
            if(mvMedia.getRemotePath().equals(tempMedia.getRemotePath())){
                mSelectedMVMedias.remove(i);
                selectionMap.remove(tempMedia.getRemotePath());
                break;
            }
        }
    }
    public void reset(){
        mSelectedMVMedias.clear();
        selectionMap.clear();
        isCameraSelectingMode = false;
        isCameraSelectAll = false;
    }
    /**清除所有缓存*/
    public void clearData(){
        mSelectedMVMedias.clear();
        selectionMap.clear();
    }
    /**懒加载，线程安全*/
    public synchronized static CameraSelectedDataCenter sharedInstance(){
        if(s_sharedInstance==null){
            s_sharedInstance=new CameraSelectedDataCenter();
        }
        return s_sharedInstance;
    }
}
