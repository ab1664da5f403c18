/*
 * Uploader whose four upload methods take log beans, strings, lists or throwables and leave every
 * body empty.
 */
package foundation.log.bugly;

import foundation.log.LogBean;
import foundation.log.Uploader;

import java.util.List;

public class BuglyUploader implements Uploader{
    @Override
    public void upload(LogBean log) {

    }

    @Override
    public void upload(List<LogBean> list) {
    }

    @Override
    public void upload(String log) {
    }

    @Override
    public void upload(Throwable exception) {
    }
}
