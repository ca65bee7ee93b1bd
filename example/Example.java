/*
 * Runs one key agreement end to end and prints every stage as hex. Two fresh key pairs are
 * exported to raw bytes, and each side combines its own private key with the other's public key.
 * The shared secret is expanded into an AES key and IV, which encrypt, decrypt and MAC one
 * message. The first pair's raw keys then go into a CSR and an address.
 */
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import com.aldetec.pufusim.CryptoUtil;
import com.aldetec.pufusim.Util;

/**
 * Two parties agree on a secret with ECDH, derive an AES key and IV from it, and exchange one
 * encrypted, MACed message; then a CSR and an address for the first party's key.
 */
public class Example {

    public static void main( String[] args ) throws Exception {
        KeyPair alice = CryptoUtil.KeyGenerate();
        KeyPair bob = CryptoUtil.KeyGenerate();
        byte[] alicePrk = CryptoUtil.toRawBytesFromPrivateKey( (ECPrivateKey) alice.getPrivate() );
        byte[] alicePuk = CryptoUtil.toRawBytesFromPublicKey( (ECPublicKey) alice.getPublic() );
        byte[] bobPrk = CryptoUtil.toRawBytesFromPrivateKey( (ECPrivateKey) bob.getPrivate() );
        byte[] bobPuk = CryptoUtil.toRawBytesFromPublicKey( (ECPublicKey) bob.getPublic() );
        System.out.println( "alice public key: " + Util.toHexStr( alicePuk ) );
        System.out.println( "bob public key:   " + Util.toHexStr( bobPuk ) );

        // Both calls should print the same bytes; only secretA is used from here on, so every
        // later step depends on that agreement.
        byte[] secretA = CryptoUtil.calcEcdhByRawBytes( alicePrk, bobPuk );
        byte[] secretB = CryptoUtil.calcEcdhByRawBytes( bobPrk, alicePuk );
        System.out.println( "ECDH secret (alice): " + Util.toHexStr( secretA ) );
        System.out.println( "ECDH secret (bob):   " + Util.toHexStr( secretB ) );

        // The 32-byte PRF output is split in two: bytes 0 to 15 become the 16-byte AES key and
        // bytes 16 to 31 the IV.
        byte[] keyBlock = CryptoUtil.PRF( 32, secretA, "key expansion" );
        byte[] aesKey = Util.subBytes( keyBlock, 0, 16 );
        byte[] iv = Util.subBytes( keyBlock, 16, 32 );
        System.out.println( "AES key: " + Util.toHexStr( aesKey ) + "  IV: " + Util.toHexStr( iv ) );

        byte[] cipherText = CryptoUtil.encValue( aesKey, "hello, usim", iv );
        System.out.println( "ciphertext: " + Util.toHexStr( cipherText ) );
        System.out.println( "decrypted:  " + new String( CryptoUtil.decValue( aesKey, cipherText, iv ), "UTF-8" ) );
        // The MAC is keyed with the raw ECDH secret, not the derived AES key, and covers the
        // ciphertext rather than the plaintext.
        System.out.println( "HMAC:       " + Util.toHexStr( CryptoUtil.calcHmac( secretA, cipherText ) ) );

        // The private and public keys go in as the raw bytes exported above; the returned text is
        // printed as it is.
        System.out.print( CryptoUtil.generateCSR( alicePrk, alicePuk, "alice", "secret" ) );
        System.out.println( "address: " + CryptoUtil.makeAddressFromPuk64( alicePuk ) );
    }
}
