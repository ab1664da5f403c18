/*
 * Contract for a component that uploads a given file.
 */
package foundation.fds;

import java.io.File;

public interface IFileUploader {
    void upload(File file);//上传文件
}
