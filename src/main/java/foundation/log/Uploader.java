package foundation.log;

import java.util.List;

/**
 * Logger.upload calls the configured Uploader without a null check, so one must be set before any
 * upload.
 */
public interface Uploader {

    //on app start.
    int ONOPEN = 0;
    //when log print
    int INSTANT = 1;

    void upload(LogBean log);
    void upload(String log);
    void upload(List<LogBean> list);
    //upload the exception
    void upload(Throwable exception);
}
