/*
 * An IOException subtype whose only constructor takes a message, so every instance carries a
 * caller-supplied description and no cause.
 */
package com.galletor.yikouguo.base64;

import java.io.IOException;

public class CEFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    public CEFormatException(String msg) {
        super(msg);
    }
}
