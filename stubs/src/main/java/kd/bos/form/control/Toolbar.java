// Stand-in for the platform class of this name: a toolbar, whose upload button hands files to its
// upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public Toolbar(String key, IFormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Stand-in: the client's upload button (callbackKey) has uploaded these files. */
    public void upload(String callbackKey, Object[] urls) {
        UploadEvent event = new UploadEvent(this, callbackKey, urls);
        for (UploadListener listener : uploadListeners) {
            listener.afterUpload(event);
        }
    }
}
