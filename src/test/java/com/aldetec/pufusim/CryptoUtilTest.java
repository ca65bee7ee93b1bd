/*
 * Checks CryptoUtil against fixed curve points and published vectors, comparing results as
 * lowercase hex. Points are written as x then y in hex, and private scalars as short hex strings
 * such as "02". The constants support each other: G2 is checked against BouncyCastle's doubling of
 * the generator, and scalar 2 with G2 then serves as a matching key pair for the CSR test. The AES
 * test removes the BC provider first, so CryptoUtil must register one itself.
 */
package com.aldetec.pufusim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;

/**
 * One test for each group of CryptoUtil calls, with public vectors: P-256 multiples of the
 * generator G, NIST SP 800-38A, RFC 4231 and the TLS 1.2 PRF.
 */
public class CryptoUtilTest {

    /**
     * Each point constant is 128 hex digits, 32-byte x then 32-byte y with no header byte, the raw
     * form toECPublicKey reads. X_G6 is a 32-byte x coordinate alone, the form calcEcdhByRawBytes
     * returns.
     */
    private static final String G = "6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296"
            + "4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5";
    private static final String G2 = "7cf27b188d034f7e8a52380304b51ac3c08969e277f21b35a60b48fc47669978"
            + "07775510db8ed040293d9ac69f7430dbba7dade63ce982299e04b79d227873d1";
    private static final String G3 = "5ecbe4d1a6330a44c8f7ef951d4bf165e6c6b721efada985fb41661bc6e7fd6c"
            + "8734640c4998ff7e374b06ce1a64a2ecd82ab036384fb83d9a79b127a27d5032";
    private static final String X_G6 = "b01a172a76a4602c92d3242cb897dde3024c740debb215b4c6b0aae93c2291a9";

    /**
     * Util.toHexStr gives uppercase, while the constants and vectors here are lowercase.
     */
    private static String hex( byte[] bytes ) {
        return Util.toHexStr( bytes ).toLowerCase();
    }

    @Test
    public void generatedKeyPairSurvivesRawExportAndImport() throws Exception {
        KeyPair pair = CryptoUtil.KeyGenerate();
        byte[] puk = CryptoUtil.toRawBytesFromPublicKey( (ECPublicKey) pair.getPublic() );
        byte[] prk = CryptoUtil.toRawBytesFromPrivateKey( (ECPrivateKey) pair.getPrivate() );

        // A field size of 256 bits shows that KeyGenerate works on a 256-bit curve.
        assertEquals( 256, ( (ECPublicKey) pair.getPublic() ).getParams().getCurve().getField().getFieldSize() );
        assertArrayEquals( puk, CryptoUtil.toRawBytesFromPublicKey( CryptoUtil.toECPublicKey( puk ) ) );
        assertArrayEquals( prk, CryptoUtil.toRawBytesFromPrivateKey( CryptoUtil.toECPrivateKey( prk ) ) );
        // The raw public key is 64 bytes, x and y of 32 each without a 04 prefix; the raw private
        // key is the 32-byte scalar.
        assertEquals( 64, puk.length );
        assertEquals( 32, prk.length );
    }

    @Test
    public void rawKeysImportInEachForm() throws Exception {
        assertEquals( G3, hex( CryptoUtil.toRawBytesFromPublicKey( CryptoUtil.toECPublicKey( G3 ) ) ) );
        // With the 04 header the input is 65 bytes; export drops the header again and gives back
        // the 64-byte form.
        assertEquals( G3, hex( CryptoUtil.toRawBytesFromPublicKey( CryptoUtil.toECPublicKeyFromRowWith1Header( "04" + G3 ) ) ) );
        // A one-byte hex string is accepted as a private key and read as the unsigned scalar 2.
        assertEquals( BigInteger.valueOf( 2 ), CryptoUtil.toECPrivateKey( "02" ).getS() );
        // Dropping the first byte leaves 63 bytes, which must be refused with
        // IllegalArgumentException.
        assertThrows( IllegalArgumentException.class, () -> CryptoUtil.toECPublicKey( G3.substring( 2 ) ) );
    }

    @Test
    public void rawExportPadsToFixedWidth() throws Exception {
        // BouncyCastle's own doubling of the generator, normalized to affine coordinates, is the
        // reference, so G2 is shown to be twice the generator.
        org.bouncycastle.math.ec.ECPoint g2 = ECNamedCurveTable.getParameterSpec( "prime256v1" ).getG().twice().normalize();
        assertEquals( G2, hex( CryptoUtil.toRawBytesFromECPointBC( g2 ) ) );
        assertEquals( G2, hex( CryptoUtil.toRawBytesFromECPointJava( CryptoUtil.toECPublicKey( G2 ).getW() ) ) );
        byte[] three = new byte[ 32 ];
        three[ 31 ] = 3;
        // Scalar 3 exports as 31 zero bytes followed by 03, so the private export is left-padded
        // to 32 bytes.
        assertArrayEquals( three, CryptoUtil.toRawBytesFromPrivateKey( CryptoUtil.toECPrivateKey( "03" ) ) );
    }

    @Test
    public void ecdhAgreesFromBothSides() throws Exception {
        // Scalar 2 against G3 and scalar 3 against G2 must reach the same shared x coordinate,
        // X_G6, just as two parties would.
        assertEquals( X_G6, hex( CryptoUtil.calcEcdhByRawBytes( "02", G3 ) ) );
        assertEquals( X_G6, hex( CryptoUtil.calcEcdhByRawBytes( "03", G2 ) ) );

        KeyPair a = CryptoUtil.KeyGenerate();
        KeyPair b = CryptoUtil.KeyGenerate();
        // For random pairs only agreement is checked, here through the key-object overload instead
        // of raw bytes.
        assertArrayEquals( CryptoUtil.calcEcdh( a.getPrivate(), b.getPublic() ), CryptoUtil.calcEcdh( b.getPrivate(), a.getPublic() ) );
    }

    @Test
    public void aesCbcMatchesNistVectorAsFirstCall() throws Exception {
        // A plain JVM has no provider of PKCS7Padding until the library registers BC itself.
        Security.removeProvider( "BC" );
        // Key, IV and plaintext are even-length hex strings; the plaintext is 32 bytes, two AES
        // blocks.
        String key = "2b7e151628aed2a6abf7158809cf4f3c";
        String iv = "000102030405060708090a0b0c0d0e0f";
        String plain = "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51";
        byte[] enc = CryptoUtil.encValue( key, plain, iv );

        // The expected 48 bytes are the two ciphertext blocks plus one more, because a
        // block-aligned input still gets a full block of padding.
        assertEquals( "7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b255e21d7100b988ffec32feeafaf23538", hex( enc ) );
        assertEquals( plain, hex( CryptoUtil.decValue( key, enc, iv ) ) );
        // Dropping one byte leaves a 15-byte key, which must fail with a GeneralSecurityException.
        assertThrows( GeneralSecurityException.class, () -> CryptoUtil.encValue( key.substring( 2 ), plain, iv ) );
    }

    @Test
    public void csrCarriesSubjectPasswordAndRequestedExtensions() throws Exception {
        // The verifier uses an explicit BouncyCastle provider, so it works whether or not BC is
        // registered.
        ContentVerifierProvider verifier = new JcaContentVerifierProviderBuilder().setProvider( new BouncyCastleProvider() ).build( CryptoUtil.toECPublicKey( G2 ) );
        // Scalar 2 and G2 form a matching pair, so this signature must verify; the PEM text is
        // read back with PEMParser.
        PKCS10CertificationRequest csr = parseCsr( CryptoUtil.generateCSR( "02", G2, "device-1", "s3cr3t" ) );

        assertTrue( csr.isSignatureValid( verifier ) );
        assertEquals( "device-1", IETFUtils.valueToString( csr.getSubject().getRDNs( BCStyle.CN )[ 0 ].getFirst().getValue() ) );
        assertEquals( "s3cr3t", ( (ASN1String) csr.getAttributes( PKCSObjectIdentifiers.pkcs_9_at_challengePassword )[ 0 ].getAttrValues().getObjectAt( 0 ) ).getString() );
        Extensions ext = csr.getRequestedExtensions();
        assertNotNull( ext.getExtension( Extension.basicConstraints ) );
        assertNotNull( ext.getExtension( Extension.subjectKeyIdentifier ) );

        // Signing with scalar 3 while declaring G2 yields a request whose signature fails against
        // G2.
        PKCS10CertificationRequest mismatched = parseCsr( CryptoUtil.generateCSR( "03", G2, "device-1", "s3cr3t" ) );
        assertFalse( mismatched.isSignatureValid( verifier ) );
    }

    private static PKCS10CertificationRequest parseCsr( String pem ) throws Exception {
        try( PEMParser parser = new PEMParser( new StringReader( pem ) ) ) {
            return (PKCS10CertificationRequest) parser.readObject();
        }
    }

    @Test
    public void hmacMatchesRfc4231AndRefusesEmptyKey() throws Exception {
        // Key and message are plain text, not hex.
        assertEquals( "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                hex( CryptoUtil.calcHmac( "Jefe", "what do ya want for nothing?" ) ) );
        // An empty HMAC key must be refused with IllegalArgumentException.
        assertThrows( IllegalArgumentException.class, () -> CryptoUtil.calcHmac( "", "data" ) );
    }

    @Test
    public void prfMatchesTls12Vector() throws Exception {
        // The label goes in as ASCII bytes and the 16-byte seed as hex, joined so that the label
        // comes first and the seed follows it.
        byte[] seed = Util.joinBytes( "test label".getBytes( "US-ASCII" ), "a0ba9f936cda311827a6f796ffd5198c" );
        // 100 bytes is not a multiple of the 32-byte SHA-256 output, so cutting the last block
        // short is tested as well.
        assertEquals( "e3f229ba727be17b8d122620557cd453c2aab21d07c3d495329b52d4e61edb5a6b301791e90d35c9c9a46b4e14baf9af"
                + "0fa022f7077def17abfd3797c0564bab4fbc91666e9def9b97fce34f796789baa48082d122ee42c5a72e5a5110fff70187347b66",
                hex( CryptoUtil.PRF( 100, "9bbe436ba940f017b17652849a71db35", seed ) ) );
    }

    @Test
    public void hexKeepsLeadingZeroBytes() {
        // The leading zero byte must appear as 00, and the digits must be lowercase.
        assertEquals( "000a", CryptoUtil.encodeUsingBigIntegerStringFormat( new byte[] { 0x00, 0x0A } ) );
    }

    @Test
    public void addressOfGeneratorPoint() throws Exception {
        // The address is 0x plus 40 hex digits; case is ignored when comparing.
        assertEquals( "0x5511c7577bfc4fbca5ca9059ab7e530608225344",
                CryptoUtil.makeAddressFromPuk64( Util.toBytes( G ) ).toLowerCase() );
    }
}
