/*
 * Lists MESSEGE_LIST entries as collapsible rows. The title is always set, and the content is
 * shown only when the message id is in mExpandSet. Tapping a row's arrow toggles that id and
 * redraws the list. Before each row is filled, handleExpandAll applies any pending expandAll(true)
 * request and, on the first bind only, expands the first message.
 */
package module.home.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrinex.madv.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import module.protocol.MESSEGE_LIST;

import uikit.component.base.BaseListAdapter;

public class NotificationAdapter extends BaseListAdapter<MESSEGE_LIST> {
    /**
     * Ids of expanded messages, keyed by id rather than position, so a message stays expanded
     * wherever it sits in the list.
     */
    private Set<String> mExpandSet = new HashSet<String>();
    private boolean mIsFirst = true;
    private boolean mExpandAll;

    public NotificationAdapter(Context context) {
        super(context);
    }

    /**
     * expandAll(false) only clears the pending flag and does not collapse rows whose ids are
     * already in mExpandSet.
     */
    public void expandAll(boolean b) {
        mExpandAll = b;
        notifyDataSetChanged();
    }

    private void handleExpandAll() {
        if (mExpandAll) {
            Iterator<MESSEGE_LIST> iterator = mData.iterator();
            while (iterator.hasNext()) {
                MESSEGE_LIST m = iterator.next();
                if (m != null && m.msg != null) {
                    mExpandSet.add(m.msg.id);
                }
            }
            // The flag is reset after one pass, so later binds do not add back ids the user has
            // since collapsed.
            mExpandAll = false;
        }

        // Runs on the first bind only, so the first message is open when the list is first drawn.
        if (mIsFirst) {
            MESSEGE_LIST m = mData.get(0);
            if (m != null && m.msg != null) {
                mExpandSet.add(m.msg.id);
            }
            mIsFirst = false;
        }
    }

    @Override
    protected void fillUp(View convertView, int position) {
        handleExpandAll();
        final MESSEGE_LIST message = getItem(position);
        final boolean ok = message != null && message.msg != null;

        TextView tvTitle = (TextView) getViewById(convertView, R.id.message_title);
        TextView tvContent = (TextView) getViewById(convertView, R.id.message_content);
        ImageView ivExpand = (ImageView) getViewById(convertView, R.id.iv_expand);

        // Entries with no msg stay collapsed, and tapping their arrow does nothing.
        final boolean expanded = ok && mExpandSet.contains(message.msg.id);
        ivExpand.setImageResource(expanded ? R.drawable.img_arrow_up : R.drawable.img_arrow_down);
        tvContent.setVisibility(expanded ? View.VISIBLE : View.GONE);
        ivExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ok) {
                    String msgId = message.msg.id;
                    if (expanded) {
                        mExpandSet.remove(msgId);
                    } else {
                        mExpandSet.add(msgId);
                    }
                    notifyDataSetChanged();
                }
            }
        });

        if (ok) {
            tvTitle.setText(message.msg.title);
            tvContent.setText(message.msg.content);
        } else {
            tvTitle.setText(null);
            tvContent.setText(null);
        }
    }

    @Override
    protected int getItemLayoutResId(int position) {
        return R.layout.notifaction_item;
    }

}
