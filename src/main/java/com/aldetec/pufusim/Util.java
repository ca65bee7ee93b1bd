/*
 * Converts between the loosely typed inputs CryptoUtil accepts and byte arrays. joinBytes and
 * toBigInteger both go through toBytes, so the same hex-or-text rule applies everywhere;
 * toBytesFromBigInteger and toHexStr turn results into fixed-width bytes and printable hex.
 */
package com.aldetec.pufusim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/**
 * Byte helpers for CryptoUtil: its inputs may be raw bytes, hex strings or text strings.
 */
public class Util {

    /**
     * A byte[] comes back as it is; a String of even length made only of hex digits is decoded as
     * hex; any other String gives its UTF-8 bytes.
     */
    public static byte[] toBytes( Object input ) {
        if( input instanceof byte[] ) {
            // The caller's own array is returned, so a change to the result also changes the
            // caller's array.
            return (byte[]) input;
        }
        // Anything other than byte[] or String fails this cast with ClassCastException, and null
        // fails at length with NullPointerException.
        String str = (String) input;
        // Hex wins whenever it fits: "cafe" becomes the two bytes CA FE, while "Jefe" and "abc"
        // fall through to UTF-8.
        if( str.length() % 2 != 0 || !str.matches( "[0-9A-Fa-f]*" ) ) {
            return str.getBytes( StandardCharsets.UTF_8 );
        }
        return Hex.decode( str );
    }

    public static byte[] joinBytes( Object a, Object b ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each part is converted on its own, so one may be hex while the other is text or raw
        // bytes.
        out.write( toBytes( a ) );
        out.write( toBytes( b ) );
        return out.toByteArray();
    }

    /**
     * The unsigned big-endian value of the bytes.
     */
    public static BigInteger toBigInteger( Object input ) {
        // Signum 1 keeps a leading byte of 0x80 or more positive: FF gives 255, not -1.
        return new BigInteger( 1, toBytes( input ) );
    }

    /**
     * Unsigned big-endian in exactly length bytes: the sign byte of toByteArray is dropped and a
     * short value is left-padded with zeros.
     */
    public static byte[] toBytesFromBigInteger( BigInteger value, int length ) {
        byte[] raw = value.toByteArray();
        int n = Math.min( raw.length, length );
        byte[] out = new byte[ length ];
        // The low-order n bytes land at the right end: for 3 and length 32, raw is [03] and goes
        // to out[31]. A 32-byte value with its top bit set arrives as 33 bytes, and its leading 00
        // is skipped.
        System.arraycopy( raw, raw.length - n, out, length - n, n );
        return out;
    }

    public static String toHexStr( byte[] input ) {
        StringBuilder sb = new StringBuilder();
        for( byte b : input ) {
            // A negative byte such as -1 prints as FF, and 0x0A prints as 0A.
            sb.append( String.format( "%02X", b ) );
        }
        return sb.toString();
    }

    /**
     * The bytes from index from up to to, exclusive.
     */
    public static byte[] subBytes( byte[] input, int from, int to ) {
        // A to beyond the array's end pads with zero bytes; a from beyond it throws.
        return Arrays.copyOfRange( input, from, to );
    }
}
