/*
 * Issues and checks login tokens. initToken produces an opaque random hex token. The JWT methods
 * create a 30-day HMAC256 token carrying the user name, verify its signature, issuer and time
 * claims, and read the name back.
 */
package cn.mirevo.crm.common.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.common.collect.ImmutableMap;

import java.security.SecureRandom;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.shiro.crypto.hash.ConfigurableHashService;
import org.apache.shiro.crypto.hash.DefaultHashService;
import org.apache.shiro.crypto.hash.HashRequest;
import org.apache.shiro.util.ByteSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppTokenUtil {
    private static final Logger log = LoggerFactory.getLogger(AppTokenUtil.class);
    private static final SecureRandom RANDOM = new SecureRandom();
    private AppTokenUtil() { }

    /**
     * Hashes 32 fresh random bytes with MD5 over two iterations, salted by name and a fixed
     * private salt. Two calls for the same name therefore give different tokens, each a
     * 32-character hex string.
     */
    public static String initToken(String name) {
        ConfigurableHashService hashService = new DefaultHashService();
        hashService.setPrivateSalt(ByteSource.Util.bytes("."));
        hashService.setHashAlgorithmName("MD5");
        hashService.setHashIterations(2);

        byte[] randomBytes = new byte[32];
        RANDOM.nextBytes(randomBytes);
        HashRequest request = new HashRequest.Builder().setSalt(name)
                .setSource(ByteSource.Util.bytes(randomBytes)).build();
        return hashService.computeHash(request).toHex();
    }

    public static String initJwtToken(String name) {
        Date now = new Date();
        // Not-before and issued-at are both the current time, and the expiry is that time plus 30
        // days; the same fixed HMAC256 key is used in verifyJwtToken.
        return JWT.create()
                .withHeader(ImmutableMap.of("alg", "HS256", "typ", "JWT"))
                .withClaim("username", name)
                .withIssuer("zxq")
                .withSubject("zxq jwt token")
                .withNotBefore(now)
                .withAudience("zxq app")
                .withIssuedAt(now)
                .withExpiresAt(DateUtils.addDays(now, 30))
                .sign(Algorithm.HMAC256("JWT_SECRET_PLACEHOLDER"));
    }

    public static boolean verifyJwtToken(String token) {
        boolean pass = true;
        try {
            // Verification also rejects tokens outside their not-before/expiry window. Any
            // failure, such as a bad signature, a wrong issuer or an expired token, is logged and
            // turned into false rather than thrown.
            JWT.require(Algorithm.HMAC256("JWT_SECRET_PLACEHOLDER"))
                    .withIssuer("zxq")
                    .build().verify(token);
        } catch (Exception ex) {
            log.info("token失效,需从新登陆,{}", ex.getMessage());
            pass = false;
        }

        return pass;
    }

    public static String drawJwtTokenUserName(String token) {
        // Only decodes the token; its signature and expiry are not checked here, which is what
        // verifyJwtToken is for. A malformed token throws, and a missing username claim yields
        // null.
        return JWT.decode(token).getClaim("username").asString();
    }
}
