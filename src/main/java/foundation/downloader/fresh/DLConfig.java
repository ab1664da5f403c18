/*
 * Default thread pool sizes and timeouts handed to DLEngine and each DLTask.
 */
package foundation.downloader.fresh;

/**
 * Description: 下载引擎配置
 */
public class DLConfig {
    /**并发数*/
    public int maxAtSameTime = 3;
    public int connectTimeout = 30*1000;
    public int readTimeOut = 30*1000;
    public int coreSize = 3;
}
