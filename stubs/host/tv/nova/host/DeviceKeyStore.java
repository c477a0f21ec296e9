/*
 * Stand-in for the TV's Android keystore (the "AndroidKeyStore" security provider, part of the
 * device): the KeyStore type and the EC KeyPairGenerator that DevicePartyMedia uses. A key pair is
 * generated from a KeyGenParameterSpec (alias, curve, certificate subject, serial and validity) and
 * kept under its alias with a self-signed certificate, as the device makes for a new key. Keys live
 * as long as the host's process. install() registers it, as the system does before an app starts.
 */
package tv.nova.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceKeyStore extends Provider {
    static final String NAME = "AndroidKeyStore";
    /** The device's keys: alias to its private key and certificate. */
    static final Map<String, Object[]> KEYS = new ConcurrentHashMap<>();

    DeviceKeyStore() {
        super(NAME, "1.0", "Stand-in for the TV's Android keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    /** Registers the keystore, replacing one that an earlier app start registered. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new DeviceKeyStore());
    }

    static final class Generator extends KeyPairGeneratorSpi {
        KeyGenParameterSpec spec;

        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("Use a KeyGenParameterSpec"); }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("Use a KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
                ec.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = ec.generateKeyPair();
                byte[] name = spec.getCertificateSubject().getEncoded();
                byte[] algorithm = der(0x30, der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x02}));
                byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] {2})), der(0x02, spec.getCertificateSerialNumber().toByteArray()),
                        algorithm, name, der(0x30, time(spec.getCertificateNotBefore()), time(spec.getCertificateNotAfter())),
                        name, pair.getPublic().getEncoded());
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(pair.getPrivate());
                signer.update(tbs);
                byte[] signature = signer.sign();
                byte[] bits = new byte[signature.length + 1];
                System.arraycopy(signature, 0, bits, 1, signature.length);
                Certificate certificate = CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(der(0x30, tbs, algorithm, der(0x03, bits))));
                KEYS.put(spec.getKeystoreAlias(), new Object[] {pair.getPrivate(), certificate});
                return pair;
            } catch (Exception failure) {
                throw new IllegalStateException("Key generation failed", failure);
            }
        }

        /** UTCTime up to 2049, GeneralizedTime after, as X.509 asks. */
        static byte[] time(Date date) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(date);
            boolean utc = calendar.get(Calendar.YEAR) < 2050;
            SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
            format.setTimeZone(calendar.getTimeZone());
            return der(utc ? 0x17 : 0x18, format.format(date).getBytes());
        }

        static byte[] der(int tag, byte[]... parts) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (byte[] part : parts) body.writeBytes(part);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(tag);
            int length = body.size();
            if (length < 128) out.write(length);
            else {
                byte[] size = BigInteger.valueOf(length).toByteArray();
                int skip = size[0] == 0 ? 1 : 0;
                out.write(0x80 | size.length - skip);
                out.write(size, skip, size.length - skip);
            }
            out.writeBytes(body.toByteArray());
            return out.toByteArray();
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { Object[] entry = KEYS.get(alias); return entry == null ? null : (Key) entry[0]; }
        @Override public Certificate engineGetCertificate(String alias) { Object[] entry = KEYS.get(alias); return entry == null ? null : (Certificate) entry[1]; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate one = engineGetCertificate(alias); return one == null ? null : new Certificate[] {one}; }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * This stub keeps no creation time and returns null, whereas the Android keystore returns
         * the date the entry was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * This stub returns null for any certificate, whereas the Android keystore returns the
         * alias of the entry that holds it.
         */
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * This stub throws for any imported key, whereas the Android keystore accepts a private
         * key with its certificate chain under an alias.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException("Keys are generated on the device"); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException("Keys are generated on the device"); }
        /**
         * This stub throws, whereas the Android keystore stores trusted certificate entries.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException("Keys are generated on the device"); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException("The device keeps its keys"); }
    }
}
