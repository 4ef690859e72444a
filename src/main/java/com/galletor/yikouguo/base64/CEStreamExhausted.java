/*
 * An IOException subtype with only the implicit no-argument constructor, so it carries no message.
 */
package com.galletor.yikouguo.base64;

import java.io.IOException;

/**
 * Stream is exhausted.
 */

public class CEStreamExhausted extends IOException {
    private static final long serialVersionUID = 1L;
}
