/*
 * Holds the detail of a system message, including a url, and converts it to and from JSON with the
 * same createtime rewriting as SYSMSG.
 */
package module.protocol;

import com.zenrinex.madv.R;

import java.io.Serializable;
import java.util.Date;

import module.utils.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

import uikit.component.Util;

public class SYSMSGDETAIL implements Serializable{

	public String id;
	public String createtime;
	public int sys;
	public String version;
	public String sysinfo;
	public String url;

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			id = jSONObject.optString("id");
			createtime = jSONObject.optString("createtime");
			// A value of four, two and two digits joined by hyphens is parsed as yyyy-MM-dd and
			// re-rendered in the format from R.string.date_format_text_3; other text stays
			// unchanged.
			if(createtime != null && createtime.matches("\\d{4}-\\d{2}-\\d{2}")){
				Date date =  DateUtil.formatStringByFormat(createtime ,"yyyy-MM-dd") ;
				createtime = DateUtil.format(date,Util.getString(R.string.date_format_text_3));
			}
			sys = jSONObject.optInt("sys");
			version = jSONObject.optString("version");
			sysinfo = jSONObject.optString("sysinfo");
			url = jSONObject.optString("url");
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("id",id);
		// Outputs createtime as stored, so after fromJson it may be the localized form rather than
		// the one received.
		localItemObject.put("createtime",createtime);
		localItemObject.put("sys",sys);
		localItemObject.put("version",version);
		localItemObject.put("sysinfo",sysinfo);
		localItemObject.put("url",url);
		return localItemObject;
	}

}
