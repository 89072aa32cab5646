package com.obsatro.fitui.inputfield;

/**
 * An input field that can flag its content to the user.
 */
public interface TTInputFieldInterface {

    enum InputFieldMode {
        /** Plain field. */
        NORMAL,
        /** The content was rejected, e.g. a wrong password; shown in red. */
        WARN
    }

    void setMode(InputFieldMode mode);
}
