/*
 * Declares a checked IOException subtype carrying no message, cause or extra fields.
 */
package com.aldetec.pufusim;

import java.io.IOException;

public class UsimConnectionException extends IOException {}
