/*
 * Wraps JCA and BouncyCastle calls for P-256 elliptic-curve keys, AES-CBC, HMAC-SHA256 and PKCS#10
 * requests, and converts between key objects and raw byte values. Raw values come in as Object
 * arguments that Util turns into bytes or numbers. The toEC* methods rebuild those values into key
 * objects, which then feed ECDH, CSR generation and address derivation. The toRawBytes* methods
 * turn keys back into fixed-width bytes. No instance state is kept; the only shared state is the
 * JCA provider list, which several methods extend with BouncyCastle before they look up algorithms
 * by name alone.
 */
package com.aldetec.pufusim;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jcajce.provider.digest.SHA3;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.ECPointUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;

public class CryptoUtil {

    /**
     * Subject name template; cn is inserted verbatim, so a value containing commas or equals signs
     * changes how X500Name splits the name into attributes.
     */
    private static final String CN_PATTERN = "CN=%s, O=ExampleOrg, C=XX ,L=AA";


    /**
     * Creates a fresh random P-256 key pair through BouncyCastle; calling addProvider again on
     * each call is harmless because the JCA does not add a provider already installed under the
     * same name.
     */
    public static KeyPair KeyGenerate() throws GeneralSecurityException, IOException {
        // add BouncyCastle as a security provider
        Security.addProvider( new BouncyCastleProvider() );
        
        // generate keypair
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance( "ECDSA", "BC" );
        // secp256r1 is the same curve the toEC* methods load as prime256v1, so keys made here
        // round-trip through the raw byte converters.
        ECGenParameterSpec ecParamSpec = new ECGenParameterSpec( "secp256r1" );
        keyGen.initialize( ecParamSpec );
        
        return keyGen.generateKeyPair();
    }


    
    /**
     * Rebuilds a public key from coordinates that lack the point-format byte: the uncompressed
     * marker 04 is joined in front, so input is expected to be X then Y, 32 bytes each, as
     * toRawBytesFromPublicKey produces; a malformed or off-curve point ends in an exception.
     */
    public static ECPublicKey toECPublicKey( Object input ) throws IOException, GeneralSecurityException {    
        // select named curve
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec( "prime256v1" );

        // initialize key factory
        KeyFactory kf = KeyFactory.getInstance( "ECDSA", new BouncyCastleProvider() );
        ECNamedCurveSpec params = new ECNamedCurveSpec( "prime256v1", spec.getCurve(), spec.getG(), spec.getN() );

        // create uncompressed 65-byte public key
        ECPoint point = ECPointUtil.decodePoint( params.getCurve(), Util.joinBytes( "04", input ) );
        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec( point, params );
        return (ECPublicKey) kf.generatePublic( pubKeySpec );
    }

    /**
     * Same as toECPublicKey but decodes the input as given, so it must already carry its leading
     * format byte, for example 65 bytes beginning with 04.
     */
    public static ECPublicKey toECPublicKeyFromRowWith1Header( Object input ) throws IOException, GeneralSecurityException {
        // select named curve
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec( "prime256v1" );

        // initialize key factory
        KeyFactory kf = KeyFactory.getInstance( "ECDSA", new BouncyCastleProvider() );
        ECNamedCurveSpec params = new ECNamedCurveSpec( "prime256v1", spec.getCurve(), spec.getG(), spec.getN() );

        // create uncompressed 65-byte public key
        ECPoint point = ECPointUtil.decodePoint( params.getCurve(), Util.toBytes( input ) );
        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec( point, params );
        return (ECPublicKey) kf.generatePublic( pubKeySpec );
    }

    /**
     * Builds a P-256 private key from its scalar d as converted by Util.toBigInteger; pairs with
     * toRawBytesFromPrivateKey, which writes d back as 32 bytes.
     */
    public static ECPrivateKey toECPrivateKey( Object input ) throws IOException, GeneralSecurityException {    
        // select named curve
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec( "prime256v1" );

        // initialize key factory
        KeyFactory kf = KeyFactory.getInstance( "ECDSA", new BouncyCastleProvider() );
        ECNamedCurveSpec params = new ECNamedCurveSpec( "prime256v1", spec.getCurve(), spec.getG(), spec.getN() );

        // create d-value private key
        BigInteger dvalue = Util.toBigInteger( input );
        ECPrivateKeySpec prKeySpec = new ECPrivateKeySpec( dvalue, params );
        return (ECPrivateKey) kf.generatePrivate( prKeySpec );
    }

    
    /**
     * Serializes an affine point as X then Y, each requested at 32 bytes (the P-256 field size),
     * giving 64 bytes with no format prefix, the layout toECPublicKey and makeAddressFromPuk64
     * take.
     */
    public static byte[] toRawBytesFromECPointJava( ECPoint input ) throws IOException, GeneralSecurityException {    
        // extract public key value and return
        byte[] X = Util.toBytesFromBigInteger( input.getAffineX(), 32 );
        byte[] Y = Util.toBytesFromBigInteger( input.getAffineY(), 32 );

        return Util.joinBytes( X, Y );
    }

    /**
     * BouncyCastle-point variant with the same 64-byte X||Y layout; getXCoord returns stored
     * coordinates, so the point should already be normalized to affine form.
     */
    public static byte[] toRawBytesFromECPointBC( org.bouncycastle.math.ec.ECPoint input ) throws IOException, GeneralSecurityException {    
        // extract public key value and return
        byte[] X = Util.toBytesFromBigInteger( input.getXCoord().toBigInteger(), 32 );
        byte[] Y = Util.toBytesFromBigInteger( input.getYCoord().toBigInteger(), 32 );
    
        return Util.joinBytes( X, Y );
    }
    
    public static byte[] toRawBytesFromPublicKey( ECPublicKey input ) throws IOException, GeneralSecurityException {    
        // extract public key value and return
        return toRawBytesFromECPointJava( input.getW() );
    }
    
    /**
     * Writes the scalar s at a fixed 32 bytes so toECPrivateKey can read it back.
     */
    public static byte[] toRawBytesFromPrivateKey( ECPrivateKey input ) throws IOException, GeneralSecurityException {    
        // extract 32-byte private key value and return
        return Util.toBytesFromBigInteger( input.getS(), 32 );
    }  
    
    
    /**
     * @param type ENC for encryption, or DEC for decryption
     * @param aes_key 16-byte raw binary, or 32-byte hex string
     * @param msg plaintext in raw binary, hex string, or text string
     * @param iv IV in 16-byte raw binary, or 32-byte hex string
     * @param transformation the Cipher transformation, such as AES/CBC/PKCS7Padding
     * @return result value depending on ENC/DEC types respectively
     * @throws GeneralSecurityException
     */
    protected static byte[] encdecValue( String type, Object aes_key, Object msg, Object iv, String transformation ) throws GeneralSecurityException {    
        byte[] baes_key = Util.toBytes( aes_key );
        byte[] bmsg = Util.toBytes( msg );
        byte[] biv = Util.toBytes( iv );
        
        // Registers BouncyCastle before the lookup below, which names no provider, so
        // transformations that BouncyCastle supplies, such as AES/CBC/PKCS7Padding, can be found.
        Security.addProvider( new BouncyCastleProvider() );
        Cipher cipher = Cipher.getInstance( transformation );                
        // AES accepts only 16-, 24- or 32-byte keys; any other length fails in init with
        // InvalidKeyException.
        Key key = new SecretKeySpec( baes_key, "AES" );

        // Only the exact, case-sensitive string ENC encrypts; any other value, including enc,
        // decrypts, and a null type throws NullPointerException. CBC needs a 16-byte IV or init
        // throws.
        cipher.init( ( type.equals( "ENC" ) ) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec( biv ) );
        // With PKCS7 padding, 20 bytes of plaintext encrypt to 32, and 16 bytes also encrypt to 32
        // because a full padding block is added; decryption fails on input that is not a multiple
        // of 16 or has bad padding.
        return cipher.doFinal( bmsg );
    }

    /**
     * @param type ENC for encryption, or DEC for decryption
     * @param aes_key 16-byte raw binary, or 32-byte hex string
     * @param msg plaintext in raw binary, hex string, or text string
     * @param iv IV in 16-byte raw binary, or 32-byte hex string
     * @return result in raw bytes: ciphertext for ENC; plaintext for DEC
     * @throws GeneralSecurityException
     */
    public static byte[] encdecValuePkcs7Padding( String type, Object aes_key, Object msg, Object iv ) throws GeneralSecurityException {    
    	return encdecValue( type, aes_key, msg, iv, "AES/CBC/PKCS7Padding" );
    }
    
    public static byte[] encValue( Object aes_key, Object msg, Object iv ) throws GeneralSecurityException {    
    	return encdecValuePkcs7Padding( "ENC", aes_key, msg, iv );
    }

    public static byte[] decValue( Object aes_key, Object msg, Object iv ) throws GeneralSecurityException {    
    	return encdecValuePkcs7Padding( "DEC", aes_key, msg, iv );
    }
    
    
        
    /**
     * Runs ECDH between a's private key and b's public key, which must be on the same curve; the
     * result is the shared point's x-coordinate, 32 bytes for P-256, and is the same when computed
     * from either side's keys.
     */
    public static byte[] calcEcdh( PrivateKey prk_a, PublicKey puk_b ) throws GeneralSecurityException {    
        // add BouncyCastle as a security provider
        Security.addProvider( new BouncyCastleProvider() );
        
        // set key agreement = ECDH
        KeyAgreement ka = KeyAgreement.getInstance( "ECDH" );

        ka.init( prk_a );
        // lastPhase is true because two-party ECDH needs exactly one phase before generateSecret.
        ka.doPhase( puk_b, true );
        return ka.generateSecret();
    }
    
    /**
     * Raw-value form: prk_a is the scalar taken by toECPrivateKey, and puk_b is the 64-byte X||Y
     * taken by toECPublicKey.
     */
    public static byte[] calcEcdhByRawBytes( Object prk_a, Object puk_b ) throws GeneralSecurityException, IOException {    
        return calcEcdh( toECPrivateKey( prk_a ), toECPublicKey( puk_b ) );
    }
    
    
    
    /**
     * Returns the 32-byte HMAC-SHA256 of in; SecretKeySpec rejects an empty key with
     * IllegalArgumentException.
     */
    public static byte[] calcHmac( Object key, Object in ) throws GeneralSecurityException {    
    	byte[] bkey = Util.toBytes( key );
    	byte[] bin = Util.toBytes( in );
    	
        Mac sha_mac = Mac.getInstance( "HmacSHA256" );
        SecretKeySpec keySha256 = new SecretKeySpec( bkey, 0, bkey.length, "HmacSHA256" );

        sha_mac.init( keySha256 );
        return sha_mac.doFinal( bin );
    }

    /**
     * Expands secret and seed into dstlength bytes by chaining HMAC-SHA256. A(1) is HMAC(seed),
     * each output block is HMAC(A(i) followed by seed), and A(i+1) is HMAC(A(i)). For example,
     * dstlength 48 runs the loop twice, taking all 32 bytes of the first block and 16 of the
     * second; dstlength 0 returns an empty array.
     */
    public static byte[] PRF( int dstlength, Object secret, Object seed ) throws GeneralSecurityException {    
    	byte[] bsecret = Util.toBytes( secret );
    	byte[] bseed = Util.toBytes( seed );
    	byte[] out = new byte[ dstlength ];
    	
        Mac sha_mac = Mac.getInstance( "HmacSHA256" );
        int sha_mac_length = sha_mac.getMacLength();

        SecretKeySpec keySha256 = new SecretKeySpec( bsecret, 0, bsecret.length, "HmacSHA256" );
        sha_mac.init( keySha256 );
        
        byte[] block;
        int i, pos = 0;
        // hash holds A(1) before the loop starts, so the first block already mixes one chained
        // step with the seed.
        byte[] hash = sha_mac.doFinal( bseed );
        
        while( pos < out.length ) {
            // update followed by doFinal(bseed) MACs A(i) then the seed as one message; doFinal
            // also resets the Mac for the next call.
            sha_mac.update( hash );
            block = sha_mac.doFinal( bseed );
            
            for( i=0; i < sha_mac_length && pos < out.length; i++ ) {
                // out starts zeroed, so the XOR here copies the block byte.
                out[ pos++ ] ^= block[ i ];
            }
            
            // Advances the chain to A(i+1) for the next block.
            hash = sha_mac.doFinal( hash );
        }
        
        return out;
    }

  
    /**
     * Builds a PEM-encoded PKCS#10 request that carries puk64 and is signed with SHA256withECDSA
     * by prk32, so puk64 must be the public half of prk32 for the signature to verify.
     */
    public static String generateCSR( Object prk32, Object puk64, 
    		String cn, String passwd ) throws IOException, OperatorCreationException, GeneralSecurityException {

        String principal = String.format( CN_PATTERN, cn );

    	// build key pair from the raw key values
        KeyPair keyPair = new KeyPair( toECPublicKey( puk64 ), toECPrivateKey( prk32 ) );

        // create signer and CSR builder
        ContentSigner signer = new JcaContentSignerBuilder( "SHA256withECDSA" ).setProvider( new BouncyCastleProvider() ).build( keyPair.getPrivate() );
        PKCS10CertificationRequestBuilder csrBuilder = new JcaPKCS10CertificationRequestBuilder( new X500Name( principal ), keyPair.getPublic() );

        // Subject KeyIdentifier
        JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();

        SubjectKeyIdentifier subjectId = extensionUtils.createSubjectKeyIdentifier( keyPair.getPublic() );
        byte[] keyid = subjectId.getKeyIdentifier();
        encodeUsingBigIntegerStringFormat( keyid );

    	new ASN1ObjectIdentifier( "1.2.840.113549.1.9.7" ).intern();
        
        ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
        // Requests a non-CA certificate; this extension is marked non-critical, while the subject
        // key identifier below is marked critical.
        extensionsGenerator.addExtension( Extension.basicConstraints, false, new BasicConstraints( false ) );   
        extensionsGenerator.addExtension( Extension.subjectKeyIdentifier, true, subjectId );
        // passwd travels as the PKCS#9 challengePassword attribute, encoded as a UTF8String.
        csrBuilder.addAttribute( PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERUTF8String( passwd ) );
        // Both extensions reach the CA only through this extensionRequest attribute, so generate()
        // must run after all addExtension calls.
        csrBuilder.addAttribute( PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate() );
        
        // Signing fixes the request contents, so every attribute must be added before build.
        PKCS10CertificationRequest csr = csrBuilder.build( signer ); 
        return certificationRequestToPEM( csr );
    }

    
    /**
     * Hex-encodes bytes as unsigned and pads to two digits per byte, so leading zero bytes
     * survive: {0x00, 0x0A} gives 000a, not a.
     */
    public static String encodeUsingBigIntegerStringFormat( byte[] bytes ) {
        BigInteger bigInteger = new BigInteger( 1, bytes );
        return String.format( "%0" + ( bytes.length * 2 ) + "x", bigInteger );
    }
  
    private static String certificationRequestToPEM( PKCS10CertificationRequest csr ) throws IOException {
        PemObject pemCSR = new PemObject( "CERTIFICATE REQUEST", csr.getEncoded() );
        StringWriter str = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter( str );

        pemWriter.writeObject( pemCSR );
        // Closing the PEM writer flushes its buffered output into the StringWriter; reading str
        // before this could return incomplete text.
        pemWriter.close();

        str.close();
        return str.toString();
    }
    
    /**
     * Derives a 0x-prefixed identifier from a 64-byte X||Y key: it prepends 04, hashes the
     * lowercase hex text (its characters, not the raw key bytes) with SHA3-256, and keeps the last
     * 20 of the 32 hash bytes, which is 40 hex digits after 0x.
     */
    public static String makeAddressFromPuk64( byte[] puk64bytes ) throws NoSuchAlgorithmException, IOException {
    	byte[] puk65 = Util.joinBytes( "04", puk64bytes );
    	
    	String strpuk65 = Util.toHexStr( puk65 ).toLowerCase( Locale.ROOT );
    	
        SHA3.DigestSHA3 digestSHA3 = new SHA3.Digest256();
        byte[] hashbytes = digestSHA3.digest( strpuk65.getBytes() );
        
        // Using last 20 bytes of hash
        return "0x" + Util.toHexStr( Util.subBytes( hashbytes, hashbytes.length-20, hashbytes.length ) );
    }
    
}
