/*
 * Binds a list of MemoBean objects to list rows, and each row shows the memo content and a line
 * with its create and update dates. The adapter reads the caller's list directly, so getCount and
 * getView reflect that list's current contents. Recycled row views keep their TextView lookups in
 * a ViewHolder stored as the view tag.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivotra.memo.R;

import model.MemoBean;

import java.util.List;

public class MemoAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<MemoBean> memos;

    public MemoAdapter(Context context, List<MemoBean> memos) {
        this.memos = memos;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return memos.size();
    }

    @Override
    public Object getItem(int position) {
        return memos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids shift when items are inserted or removed before a
        // row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to reuse. Inflating with attachToRoot false
        // lets the list attach the row itself, and the holder saves repeated findViewById calls
        // when the row is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item, parent, false);
            holder.tvContent = convertView.findViewById(R.id.tv_content);
            holder.tvDate = convertView.findViewById(R.id.tv_update_date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MemoBean memo = memos.get(position);
        
        // 设置备忘录内容
        String content = memo.content;
        if (content == null) {
            content = "";
        }
        holder.tvContent.setText(content);
        
        // 设置创建和更新日期
        String createDate = memo.createDate;
        // Missing dates show as "-", so a memo with neither date reads "创建：-   更新：-".
        if (createDate == null) {
            createDate = "-";
        }
        
        String updateDate = memo.updateDate;
        if (updateDate == null) {
            updateDate = "-";
        }
        
        // 拼接日期显示文本
        String dateText = "创建：" + createDate + "   更新：" + updateDate;
        holder.tvDate.setText(dateText);

        return convertView;
    }

    private static class ViewHolder {
        TextView tvContent;
        TextView tvDate;
    }
}
