package obdanor;

import java.time.Instant;

/** The platform's permission to run one development script JAR on one server until expiresAt. */
public record DevelopmentGrant(
        String scriptId,
        String scriptName,
        String scriptVersion,
        String entrypoint,
        String scriptSha256,
        String serverId,
        Instant expiresAt
) {
    public boolean isExpired() {
        // A grant counts as expired at exactly expiresAt, not only after it.
        return !Instant.now().isBefore(expiresAt);
    }
}
