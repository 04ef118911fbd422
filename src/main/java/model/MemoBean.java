/*
 * Plain data holder for one memo whose public fields are read and written directly. A new instance
 * stamps both dates with the current time, and toString gives a one-line summary.
 */
package model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MemoBean {

    public Integer memoId  = null;
    public String content = null;
    // 使用标准日期时间格式
    public String createDate;
    public String updateDate;
    
    public MemoBean() {
        // 默认构造函数设置当前时间，确保使用统一的格式
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String currentDate = format.format(new Date());
        this.createDate = currentDate;
        this.updateDate = currentDate;
    }

    @Override
    public String toString() {
        // 只显示备忘录的第一行内容，不包含换行符
        String firstLineContent = "";
        if (content != null) {
            firstLineContent = content;
            // Cutting at the first "\n" keeps the summary to one line, so "a\nb" shows as "a".
            if (firstLineContent.contains("\n")) {
                firstLineContent = firstLineContent.substring(0, firstLineContent.indexOf("\n"));
            }
        }
        
        return "MemoBean{" +
                "memoId=" + memoId +
                ", memoContent='" + firstLineContent +
                "', createDate='" + createDate + '\'' +
                ", updateDate='" + updateDate + '\'' +
                '}';
    }
}
