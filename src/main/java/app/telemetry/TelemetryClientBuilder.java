/*
 * Creates the connection object for the telemetry Api: GoogleApi calls buildClient with the
 * options given to TelemetryClient, and the builder casts them to TelemetryLoggingOptions and
 * forwards everything to a new TelemetryServiceClient.
 */
package app.telemetry;

import com.google.android.gms.common.api.Api;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import android.content.Context;
import android.os.Looper;

final class TelemetryClientBuilder extends Api.AbstractClientBuilder {
    @Override // api.ClientApi.ClientBuilder
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings config, Object obj, ConnectionCallbacks connectedListener, OnConnectionFailedListener failedListener) {
        // The options arrive untyped; anything other than TelemetryLoggingOptions (or null) fails
        // the cast with ClassCastException.
        TelemetryLoggingOptions options = (TelemetryLoggingOptions) obj;
        return new TelemetryServiceClient(context, looper, config, options, connectedListener, failedListener);
    }
}
