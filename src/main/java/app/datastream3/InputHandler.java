package app.datastream3;

import com.draronex.appcore.diagnosis.BaseProcessor;

/**
 * Takes the user's input for the data stream being shown (the CDS processor).
 */
public interface InputHandler {

    boolean handleInput(BaseProcessor.UserInput input);
}
