package app.telemetry;

import api.ClientApi;

import apicall.ConnectedListener;
import apicall.ConnectionFailedListener;

import client.ClientConfig;
import client.TelemetryOptions;

import android.content.Context;
import android.os.Looper;

/**
 * Builds the connection client for the telemetry API; the options object must be a
 * TelemetryOptions, or the cast throws ClassCastException.
 */
final class TelemetryClientBuilder extends ClientApi.ClientBuilder {
    @Override // api.ClientApi.ClientBuilder
    public final ClientApi.Client buildClient(Context context, Looper looper, ClientConfig config, Object obj, ConnectedListener connectedListener, ConnectionFailedListener failedListener) {
        TelemetryOptions options = (TelemetryOptions) obj;
        return new TelemetryServiceClient(context, looper, config, options, connectedListener, failedListener);
    }
}
