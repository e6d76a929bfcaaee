// Stand-in for the platform's file path service: stored paths are already real paths.
package kd.bos.fileservice.path;

public class FilePath {

    public String getRealPath(String path) {
        return path;
    }
}
