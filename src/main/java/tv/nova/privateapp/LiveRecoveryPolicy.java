/*
 * Decides how live playback recovers from errors. reserve rations recovery attempts per stream
 * location. httpStatus digs an HTTP status out of an exception's cause chain, which retryable and
 * the load-error policy use to give up on 401, 403, 404, 410 and 429. allowAlternate decides
 * whether switching to another source is allowed.
 */
package tv.nova.privateapp;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

final class LiveRecoveryPolicy {
    private String scope = "";
    private long since;
    private int attempts;

    /**
     * Returns attempt 1, then 2, then 0 (no more) for the same location. The count restarts when
     * the location changes, or when streamStartedAt is 180 s or more past the window start or
     * before it. For example, with the window starting at 0, calls at 10 s, 20 s and 30 s return
     * 1, 2 and 0, and a call at 190 s returns 1 again.
     */
    int reserve(String location, long streamStartedAt) {
        if (!location.equals(scope) || streamStartedAt - since >= 180_000 || streamStartedAt < since) {
            scope = location; since = streamStartedAt; attempts = 0;
        }
        if (attempts >= 2) return 0;
        return ++attempts;
    }

    static int httpStatus(Throwable error) {
        // The depth limit of 12 stops the walk on very long or looping cause chains. It returns 0
        // when no status is found.
        for (int depth = 0; error != null && depth < 12; depth++, error = error.getCause()) {
            if (error instanceof DirectSource.ResponseFailure)
                return ((DirectSource.ResponseFailure) error).status;
            if (error instanceof HttpDataSource.InvalidResponseCodeException)
                return ((HttpDataSource.InvalidResponseCodeException) error).responseCode;
        }
        return 0;
    }

    static boolean retryable(PlaybackException error) {
        int status = httpStatus(error);
        if (status == 401 || status == 403 || status == 404 || status == 410 || status == 429) return false;
        // A null error counts as retryable, as do network and IO failures in the range below 3000
        // and timeouts.
        return error == null || (error.errorCode >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                && error.errorCode < 3000)
                || error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT;
    }

    /**
     * The 6 sets the minimum number of load retries. Returning TIME_UNSET means the error is not
     * retried, so a direct live source never retries at this level.
     */
    static DefaultLoadErrorHandlingPolicy loading(final boolean directLive) {
        return new DefaultLoadErrorHandlingPolicy(6) {
            @Override
            public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo info) {
                int status = httpStatus(info.exception);
                if (status == 401 || status == 403 || status == 404 || status == 410 || status == 429)
                    return C.TIME_UNSET;
                if (directLive) return C.TIME_UNSET;
                return super.getRetryDelayMsFor(info);
            }
        };
    }

    /**
     * Switching is refused only when the source looks live and an alternate exists.
     */
    static boolean allowAlternate(boolean sourceLooksLive, boolean alternateAvailable) {
        return !sourceLooksLive || !alternateAvailable;
    }
}
