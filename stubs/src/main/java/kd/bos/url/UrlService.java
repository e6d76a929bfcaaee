// Stand-in for the platform class of this name: the full URL of a stored attachment is a local
// file URL.
package kd.bos.url;

import kd.bos.fileservice.FileService;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        return FileService.getRoot().resolve(path.startsWith("/") ? path.substring(1) : path).toUri().toString();
    }
}
