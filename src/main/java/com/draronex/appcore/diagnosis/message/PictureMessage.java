package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Picture screen (code 26): a title, a prompt and the picture's path.
 */
public class PictureMessage implements Serializable {
    public String title;
    public String prompt;
    public String path;
}
