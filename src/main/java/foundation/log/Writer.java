/*
 * Receives log beans from Logger.write, either one at a time or as a list.
 */
package foundation.log;

import java.util.List;

public interface Writer {
    void write(LogBean bean);
    void write(List<LogBean> list);
}
