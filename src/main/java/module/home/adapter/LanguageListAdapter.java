/*
 * Lists LANGUAGE_ITEM entries, each titled from its string resource, and marks the entry whose
 * languageType equals the current language type with a check icon. Only a change of that type
 * triggers a redraw.
 */
package module.home.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrinex.madv.R;

import module.protocol.LANGUAGE_ITEM;

import uikit.component.base.BaseListAdapter;

public class LanguageListAdapter extends BaseListAdapter<LANGUAGE_ITEM> {
    /**
     * Stays null until setCurLanguageType is called, so equals on each item's languageType yields
     * false and no row is marked.
     */
    private String curLanguageType;

    public LanguageListAdapter(Context context) {
        super(context);
    }
    @Override
    protected void fillUp(View convertView, int position) {
        LANGUAGE_ITEM item = getItem(position);
        ImageView imageView = (ImageView) getViewById(convertView, R.id.language_setting_param_icon);
        TextView textView = getTextViewById(convertView, R.id.language_setting_param_title,item.resId);

        if(item.languageType.equals(curLanguageType)) {
            imageView.setImageResource(R.drawable.select_icon);
            textView.setSelected(true);
        } else {
            imageView.setImageDrawable(null);
            textView.setSelected(false);
        }
    }
    @Override
    protected int getItemLayoutResId(int position) {
        return R.layout.language_setting_param_item;
    }

    public String getCurLanguageType(){
        return curLanguageType;
    }

    public void setCurLanguageType(String curLanguageType){
        // Comparing first skips a redraw when the same language is set again; the argument itself
        // must not be null, because equals is called on it.
        if(!curLanguageType.equals(this.curLanguageType)){
            this.curLanguageType = curLanguageType;
            notifyDataSetChanged();
        }
    }
}
