/*
 * Writer whose two write methods accept beans and do nothing with them.
 */
package foundation.log;

import java.util.List;

public class SimpleWriter implements Writer{
    @Override
    public void write(LogBean bean) {

    }

    @Override
    public void write(List<LogBean> list) {

    }
}
