// Stand-in for the platform class of this name: the full URL of a stored attachment is the local
// folder's file URL followed by the stored path as it is.
package kd.bos.url;

import kd.bos.fileservice.FileService;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        String root = FileService.getRoot().toUri().toString().replaceAll("/$", "");
        return root + (path.startsWith("/") ? path : "/" + path);
    }
}
