/*
 * Holds a system message and converts it to and from JSON, rewriting a plain date in createtime
 * into the app's localized display format on read.
 */
package module.protocol;

import com.zenrinex.madv.R;

import java.io.Serializable;
import java.util.Date;

import module.utils.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

import uikit.component.Util;

public class SYSMSG implements Serializable{

	public String id;
	public String createtime;
	public int sys;
	public String version;
	public String title;
	public String sysinfo;

	/**
	 * Candidate values for the sys field read from JSON.
	 */
	public static int SYS_IOS = 1;
	public static int SYS_ANDROID = 2;
	public static int SYS_FIRMWARE = 3;

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			id = jSONObject.optString("id");
			createtime = jSONObject.optString("createtime");
			// Only a value of exactly four, two and two digits separated by hyphens is parsed as
			// yyyy-MM-dd and re-rendered through DateUtil with the pattern from
			// R.string.date_format_text_3; any other text is kept as received.
			if(createtime != null && createtime.matches("\\d{4}-\\d{2}-\\d{2}")){
				Date date =  DateUtil.formatStringByFormat(createtime ,"yyyy-MM-dd") ;
				createtime = DateUtil.format(date,Util.getString(R.string.date_format_text_3));
			}
			sys = jSONObject.optInt("sys");
			version = jSONObject.optString("version");
			title = jSONObject.optString("title");
			sysinfo = jSONObject.optString("sysinfo");
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("id",id);
		// Writes the possibly reformatted createtime, so a message parsed and then serialized no
		// longer carries the received yyyy-MM-dd form.
		localItemObject.put("createtime",createtime);
		localItemObject.put("sys",sys);
		localItemObject.put("version",version);
		localItemObject.put("title",title);
		localItemObject.put("sysinfo",sysinfo);
		return localItemObject;
	}

}
