/*
 * Holds a process-wide, ordered selection of local media matched by local path, with flags for
 * selecting mode and select-all. It keeps no lookup map, so each query scans the list. reset also
 * clears the flags, while clearData only empties the list.
 */
package module.imagepicker.utils;

import com.zenrinex.madv.media.MVMedia;

import java.util.ArrayList;

import uikit.component.Util;

public class LocalVideoSelectedDataCenter {
    static LocalVideoSelectedDataCenter s_sharedInstance = null;
    private ArrayList<MVMedia> mSelectedMVMedias = new ArrayList<MVMedia>();
    private boolean isCameraSelectingMode = false;
    private boolean isLocalSelectAll = false;

    public static void init(){
        s_sharedInstance = new LocalVideoSelectedDataCenter();
    }
    /**获取被选择的照片**/
    public ArrayList<MVMedia> getSeletedMVMedias(){
        return mSelectedMVMedias;
    }
    /**是否是选择模式*/
    public void setIsSelectingMode(boolean isCameraSelectingMode) {
        this.isCameraSelectingMode = isCameraSelectingMode;
    }
    /**获取模式*/
    public boolean getIsSelectingMode(){
        return isCameraSelectingMode;
    }
    /**选择全部*/
    public void setSelectAll(boolean bool){
        isLocalSelectAll = bool;
    }
    /**获取是否全部选择*/
    public boolean getIsSelectAll(){
        return isLocalSelectAll;
    }
    /**照片被选择的顺序*/
    public int getSelectedIndex(MVMedia tmpMedia){
        int totalSize = mSelectedMVMedias.size();
        MVMedia mvMedia = null;
        for(int i=0; i<totalSize; i++){
            mvMedia = mSelectedMVMedias.get(i);
            if(tmpMedia.getLocalPath().equals(mvMedia.getLocalPath())){
                return i+1;
            }
        }
        return 1;
    }
    /**增加选择的照片*/
    public void addMedia(MVMedia mvMedia){
        // No duplicate check. removeMedia drops one match per call, so a second copy of the same
        // path survives one removal.
        mSelectedMVMedias.add(mvMedia);
    }
    /**照片是否被选择*/
    public boolean isMediaSelected(MVMedia mvMedia){
        // A null media, or an empty path on either side, counts as not selected.
        if(mvMedia != null){
            for(MVMedia localMedia : mSelectedMVMedias){
                if(Util.isAllNotEmptyAndEquals(mvMedia.getLocalPath(),localMedia.getLocalPath())){
                    return true;
                }
            }
        }
        return false;
    }
    /**移除照片*/
    public void removeMedia(MVMedia mvMedia){
        int totalSize = mSelectedMVMedias.size();
        MVMedia tempMedia = null;
        for(int i=0;  i<totalSize; i++){
            tempMedia = mSelectedMVMedias.get(i);
            // Removes only the first match. mvMedia and its local path must not be null.
            if(mvMedia.getLocalPath().equals(tempMedia.getLocalPath())){
                mSelectedMVMedias.remove(i);
                break;
            }
        }
    }
    public void reset(){
        mSelectedMVMedias.clear();
        isCameraSelectingMode = false;
        isLocalSelectAll = false;
    }
    /**清除所有缓存*/
    public void clearData(){
        mSelectedMVMedias.clear();
    }
    /**懒加载，保证线程安全*/
    public synchronized static LocalVideoSelectedDataCenter sharedInstance(){
        if(s_sharedInstance==null){
            s_sharedInstance=new LocalVideoSelectedDataCenter();
        }
        return s_sharedInstance;
    }
}
