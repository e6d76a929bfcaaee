// Stand-in for the platform class of this name.
package kd.bos.fileservice.path;

public class FilePathFactory {
    private static final FilePath FILE_PATH = new FilePath();

    public static FilePath getFilePath() {
        return FILE_PATH;
    }
}
