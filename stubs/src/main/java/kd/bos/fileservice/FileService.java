// Stand-in for the platform class of this name: the attachment file service, keeping files in a
// local folder (system property kd.attachment.dir, a temporary folder by default).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileService {
    private static Path root;

    /** The folder that holds the stored files. */
    public static synchronized Path getRoot() {
        if (root == null) {
            try {
                String dir = System.getProperty("kd.attachment.dir");
                root = dir == null ? Files.createTempDirectory("pmct-attachments") : Files.createDirectories(Paths.get(dir));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return root;
    }

    /** Stores the file under its path and returns the stored path. */
    public String upload(FileItem item) {
        String path = item.getPath().startsWith("/") ? item.getPath() : "/" + item.getPath();
        try {
            Path target = getRoot().resolve(path.substring(1));
            if (item.isCreateNewFileWhenExists()) {
                String name = target.getFileName().toString();
                int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
                for (int i = 1; Files.exists(target); i++) {
                    target = target.resolveSibling(name.substring(0, dot) + "(" + i + ")" + name.substring(dot));
                }
            }
            Files.createDirectories(target.getParent());
            Files.write(target, item.getInputStream().readAllBytes());
            return "/" + getRoot().relativize(target).toString().replace('\\', '/');
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
