// Stand-in for the WeChat Pay / Alipay gateways: the key material and ids, kept in the stand-in's folder.
package standin.gateway;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.nio.file.Files;
import java.security.*;
import java.security.spec.*;
import java.util.*;

/** Made once at random into gateway-keys.properties, loaded from it later; writes pems/ and config-snippet.yml. */
final class GatewayKeys {
    static final String PRIVATE_PEM = "apiclient_key.pem", PUBLIC_PEM = "pub_key.pem";
    static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] PAIRS = {"wechat.merchant", "wechat.platform", "alipay.app", "alipay.platform"};

    final KeyPair wxMerchant, wxPlatform, aliApp, aliPlatform;
    final String wxMchId, wxSerialNo, wxAppId, wxPublicKeyId, wxApiV3Key, aliAppId;

    private GatewayKeys(Properties p) throws Exception {
        wxMerchant = pair(p, PAIRS[0]);
        wxPlatform = pair(p, PAIRS[1]);
        aliApp = pair(p, PAIRS[2]);
        aliPlatform = pair(p, PAIRS[3]);
        wxMchId = p.getProperty("wechat.mchid");
        wxSerialNo = p.getProperty("wechat.serial-no");
        wxAppId = p.getProperty("wechat.appid");
        wxPublicKeyId = p.getProperty("wechat.public-key-id");
        wxApiV3Key = p.getProperty("wechat.api-v3-key");
        aliAppId = p.getProperty("alipay.app-id");
    }

    static GatewayKeys loadOrCreate(File dir) throws Exception {
        File state = new File(dir, "gateway-keys.properties");
        Properties p = new Properties();
        if (state.isFile()) {
            try (Reader r = Files.newBufferedReader(state.toPath())) {
                p.load(r);
            }
        } else {
            // The real gateways hand out or register these keys through their merchant portals;
            // here all four RSA pairs are made locally, so the private halves of the platform
            // pairs, which only the gateways hold in reality, can sign the notifications and
            // answers.
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            for (String name : PAIRS) {
                KeyPair kp = gen.generateKeyPair();
                p.setProperty(name + ".private", b64(kp.getPrivate().getEncoded()));
                p.setProperty(name + ".public", b64(kp.getPublic().getEncoded()));
            }
            p.setProperty("wechat.mchid", "19" + random("0123456789", 8));
            // A real serial-no is the serial number of the merchant's API certificate; this one is
            // random and belongs to no certificate.
            p.setProperty("wechat.serial-no", random("0123456789ABCDEF", 40));
            p.setProperty("wechat.appid", "wx" + random("0123456789abcdef", 16));
            p.setProperty("wechat.public-key-id", "PUB_KEY_ID_01" + random("0123456789", 30));
            p.setProperty("wechat.api-v3-key", random(ALNUM, 32));
            p.setProperty("alipay.app-id", "2021" + random("0123456789", 12));
            try (Writer w = Files.newBufferedWriter(state.toPath())) {
                p.store(w, "Payment gateway stand-in: its keys and ids (delete the file to make new ones)");
            }
        }
        GatewayKeys k = new GatewayKeys(p);
        File pems = new File(dir, "pems");
        pems.mkdirs();
        // A real merchant makes apiclient_key.pem with its certificate and downloads the platform
        // public key from the portal; here both files come from the locally made pairs.
        Files.writeString(new File(pems, PRIVATE_PEM).toPath(), pem("PRIVATE KEY", k.wxMerchant.getPrivate().getEncoded()));
        Files.writeString(new File(pems, PUBLIC_PEM).toPath(), pem("PUBLIC KEY", k.wxPlatform.getPublic().getEncoded()));
        Files.writeString(new File(dir, "config-snippet.yml").toPath(), """
                # Written by the payment gateway stand-in (standin.gateway.PaymentGateway) from gateway-keys.properties.
                # Copy pems/%s and pems/%s from this folder into plugins/YuPay/pems/, then put
                # these two blocks in place of the wechat: and alipay: blocks of plugins/YuPay/config.yml.
                wechat:
                  enabled: true
                  appid: '%s'
                  mchid: '%s'
                  serial-no: '%s'
                  api-v3-key: '%s'
                  private-key-path: %1$s
                  public-key-path: %2$s
                  public-key-id: '%s'
                  notify-url: 'http://127.0.0.1:8080/pay/wechat/notify'
                alipay:
                  enabled: true
                  mode: public_key
                  app-id: '%s'
                  merchant-private-key: '%s'
                  alipay-public-key: '%s'
                  notify-url: 'http://127.0.0.1:8080/pay/alipay/notify'
                  return-url: 'http://127.0.0.1:8080/return'
                  logger: true
                  performance:
                    enabled: true
                    max-idle-connections: 5
                    connect-timeout: 3000
                    read-timeout: 15000
                    keep-alive-duration: 10000
                """.formatted(PRIVATE_PEM, PUBLIC_PEM, k.wxAppId, k.wxMchId, k.wxSerialNo, k.wxApiV3Key, k.wxPublicKeyId,
                k.aliAppId, b64(k.aliApp.getPrivate().getEncoded()), b64(k.aliPlatform.getPublic().getEncoded())));
        return k;
    }

    static String sign(PrivateKey key, String text) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(key);
            s.update(text.getBytes(UTF_8));
            return b64(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean verify(PublicKey key, String text, String signature) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(text.getBytes(UTF_8));
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static String random(String alphabet, int n) {
        StringBuilder sb = new StringBuilder(n);
        while (sb.length() < n) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static KeyPair pair(Properties p, String name) throws Exception {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return new KeyPair(kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(p.getProperty(name + ".public")))),
                kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(p.getProperty(name + ".private")))));
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
