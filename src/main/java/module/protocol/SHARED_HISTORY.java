/*
 * Defines a persisted record, one row per shared file in the SHARED_HISTORY table, with each
 * public field bound to the column named in its annotation.
 */
package module.protocol;

import foundation.activeandroid.Model;
import foundation.activeandroid.annotation.Column;
import foundation.activeandroid.annotation.Table;

import java.util.ArrayList;

@Table(name = "SHARED_HISTORY")
public class SHARED_HISTORY extends Model {

	public SHARED_HISTORY(){
		
	}
	
	/**
	 * filename is declared unique, so two records in this table may not share one file name.
	 */
	@Column(name = "filename",unique = true)
	public String filename ;
	
	@Column(name = "author_name")
	public String author_name ;
	
	@Column(name = "author_avatar")
	public String author_avatar;
	
	@Column(name = "time")
	public long time ;
	
	@Column(name = "title")
	public String title;
	
	@Column(name = "thumbnail")
	public String thumbnail;
	
	@Column(name = "type")
	public int type;
	
	@Column(name = "favored")
	public int favored;
	
	@Column(name = "removed")
	public long removed;
	
	@Column(name = "favor")
	public int favor;

	@Column(name = "keyword")
	public ArrayList<String> keyword;	

	@Column(name = "isUpload")
	public boolean isUpload;
	
	
	
}
